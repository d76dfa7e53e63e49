/*
 * Holds an internal general entity whose replacement text is given directly as a name and a value.
 * The constructors without a markup flag let ContentValidator.validate set a MutableBoolean to
 * decide it; the others take the flag as given. The iterator form of getValue first reports an
 * entity content mismatch when markInvalid has been called, then walks the stored value. The slice
 * form returns part of the value without that check.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.MutableBoolean;
import com.drabenix.xml.parser.io.CharacterIterator;

public class GeneralEntity extends AbstractEntity
{

    /**
     * Wraps both strings in CharString and lets the value decide the markup flag.
     */
    public GeneralEntity(final String name, final String value)
    {
        this(new CharString(name), new CharString(value));
    }

    public GeneralEntity(final CharArrayReference name, final CharArrayReference value)
    {
        // The markup flag is derived from the value by isMarkup.
        this(name, value, isMarkup(value));
    }

    public GeneralEntity(final String name, final String value, final boolean isMarkup)
    {
        this(new CharString(name), new CharString(value), isMarkup);
    }

    /**
     * Both references must be non-null and are kept as given.
     */
    public GeneralEntity(final CharArrayReference name, final CharArrayReference value, final boolean isMarkup)
    {
        assert name != null : "GeneralEntity(): name is null.";
        assert value != null : "GeneralEntity(): value is null.";
        m_name = name;
        m_value = value;
        m_isMarkup = isMarkup;
    }

    public final boolean isGeneral()
    {
        return true;
    }

    /**
     * isFinal, isParsed and isBuiltIn are not final, so subclasses may change these answers.
     */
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

    public CharArrayReference getValue(final ErrorListener errorListener, final ParserContext parserContext, final int offset, final int length, final boolean includeWhitespace)
        throws TLException
    {
        assert !includeWhitespace : "GeneralEntity::getValue(): whitespace included in general entity.";
        // The end is clamped to the value's length: offset 3 and length 10 on a 5-character value
        // give characters 3 to 5.
        return m_value.getSubSequence(offset, Math.min(offset + length, m_value.length()));
    }

    public CharacterIterator getValue(final ParserContext parserContext, final boolean includeWhitespace)
        throws TLException
    {
        // Reported each time an iterator is requested after markInvalid. If addMessage accepts the
        // report, an iterator is still returned.
        if(m_isInvalid)
        {
            final TLException e = WellFormedException.entityContentMismatch(m_name.toString(), m_value.toString());
            if(!parserContext.addMessage(2, e))
                throw e;
        }
        return new CharacterIterator() {

            public boolean hasNext()
            {
                return m_offset < m_length;
            }

            public char next()
            {
                final char ch = m_value.charAt(m_offset);
                m_offset++;
                return ch;
            }

            public int peek(final int offset)
            {
                final int index = m_offset + offset;
                // -1 signals a look-ahead past the end of the value.
                return index >= m_length ? -1 : ((int) (m_value.charAt(index)));
            }

            public void backup()
            {
                m_offset--;
            }

            int m_offset;
            final int m_length;

            
            {
                m_offset = 0;
                m_length = m_value.length();
            }
        }
;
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

    public String toString()
    {
        // Formats as "name = value".
        return (new StringBuffer()).append(m_name).append(" = ").append(m_value).toString();
    }

    public final void markInvalid()
    {
        m_isInvalid = true;
    }

    private static boolean isMarkup(final CharArrayReference value)
    {
        // The flag starts false, and ContentValidator.validate may set it while examining the
        // value.
        final MutableBoolean isMarkup = new MutableBoolean(false);
        ContentValidator.validate(value, isMarkup);
        return isMarkup.getBooleanValue();
    }

    private final CharArrayReference m_name;
    /**
     * Protected so that subclasses can read the value.
     */
    protected final CharArrayReference m_value;
    private boolean m_isMarkup;
    private boolean m_isInvalid;

}
