package com.drabenix.parser.entity;

/**
 * One of the five predefined entities (amp, lt, gt, quot, apos).
 */
class BuiltInGeneralEntity extends GeneralEntity
{
    /**
     * Constructor.
     *
     * @param name the entity's name.
     * @param value its replacement text.
     */
    BuiltInGeneralEntity(String name, String value)
    {
        super(name, value);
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
