/*
 * Holds an internally declared general entity: a name and replacement text kept as character
 * references, plus a flag computed once at construction that tells whether the text is included as
 * markup. Callers read the text in slices through getValue, and the kind queries report a general,
 * internal, parsed, resolved entity.
 */
package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class GeneralEntity implements Entity
{

    public GeneralEntity(String name, String value)
    {
        assert name != null : "GeneralEntity(): name is null.";
        assert value != null : "GeneralEntity(): value is null.";
        m_name = new CharString(name);
        m_value = new CharString(value);
        // The markup flag is derived once from the value and never recomputed, since the value
        // field cannot change after construction.
        m_isMarkup = ContentValidator.validate(m_value);
    }

    public GeneralEntity(CharArrayReference name, CharArrayReference value)
    {
        assert name != null : "GeneralEntity(): name is null.";
        assert value != null : "GeneralEntity(): value is null.";
        m_name = name;
        m_value = value;
        m_isMarkup = ContentValidator.validate(m_value);
    }

    public final boolean isGeneral()
    {
        return true;
    }

    public boolean isFinal()
    {
        return false;
    }

    public final boolean isParameter()
    {
        return false;
    }

    public final boolean isExternal()
    {
        return false;
    }

    public boolean isParsed()
    {
        return true;
    }

    public final CharArrayReference getName()
    {
        return m_name;
    }

    /**
     * Returns the slice from offset up to offset plus length, cut at the end of the value; for a
     * 10-character value, offset 4 and length 20 give characters 4 to 9.
     */
    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean forParameter)
            throws TLException
    {
        assert !forParameter : "GeneralEntity::getValue(): whitespace included in general entity.";
        return m_value.getSubSequence(offset, Math.min(offset + length, m_value.length()));
    }

    public boolean isBuiltIn()
    {
        return false;
    }

    public final boolean isResolved()
    {
        return true;
    }

    public final boolean isIncludedAsMarkup()
    {
        return m_isMarkup;
    }

    private final CharArrayReference m_name;

    private final CharArrayReference m_value;

    private boolean m_isMarkup;

}
