package com.drabenix.xml.parser.entity;

/**
 * One of the five predefined entities (amp, lt, gt, quot, apos).
 */
class BuiltInGeneralEntity extends GeneralEntity
{
    /**
     * Constructor. The replacement text is character data, never markup,
     * even for lt and amp.
     *
     * @param name the entity's name.
     * @param value its replacement text.
     */
    BuiltInGeneralEntity(final String name, final String value)
    {
        super(name, value, false);
    }

    /**
     * @return true.
     */
    public boolean isBuiltIn()
    {
        return true;
    }

    /**
     * @return true: the replacement text is never expanded further.
     */
    public boolean isFinal()
    {
        return true;
    }
}
