/*
 * Implements an internal parameter entity whose literal value is expanded in two stages. At
 * construction, resolve replaces each '&' reference, character references by their character and
 * general entities by their full value, and marks the entity complex when a '%' remains. A later
 * getValue on a complex entity goes through resolveDynamic, which expands parameter references
 * through the entity provider and stores the result back in m_value; otherwise the stored text is
 * sliced directly. With forParameter set, the text is padded by one space on each side before
 * slicing, so offsets count those spaces.
 */
package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;

public class InternalParameterEntity extends ParameterEntity
{

    public InternalParameterEntity(ParserContext parserContext, EntityProvider entityProvider, CharArrayReference name, boolean isStandalone,
            int lineNumber, int lineOffset, CharArrayReference value) throws TLException
    {
        super(entityProvider, name, isStandalone, lineNumber, lineOffset);
        assert value != null : "InternalParameterEntity(): value is null.";
        // The entity provider is passed as the error listener, so problems found while expanding
        // the literal are reported to it.
        m_value = resolve(entityProvider, parserContext, value);
    }

    public final boolean isExternal()
    {
        return false;
    }

    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean forParameter)
            throws TLException
    {
        assert m_value != null : "InternalParameterEntity::getValue(): m_value is null.";
        assert offset >= 0 : "InternalParameterEntity::getValue(): offset is negative.";
        assert length >= 0 : "InternalParameterEntity::getValue(): length is negative.";
        // Expansion of '%' references is deferred to the first read and repeated while unresolved
        // references remain.
        if (m_isComplex)
            return resolveDynamic(errorListener, parserContext, offset, length, forParameter);
        // pad releases the reference it receives, so it is handed a sub-sequence rather than
        // m_value itself.
        CharArrayReference value = forParameter ? pad(m_value.getSubSequence(0, m_value.length())) : m_value;
        int diff = value.length() - offset;
        // Clamps to the characters left after offset; for a padded 5-character value (length 7),
        // offset 3 and length 10 give diff 4, so characters 3 to 6 are returned.
        int actual = length < diff ? length : diff;
        return value.getSubSequence(offset, offset + actual);
    }

    protected CharArrayReference resolve(ErrorListener errorListener, ParserContext parserContext, CharArrayReference value) throws TLException
    {
        assert parserContext != null : "InternalParameterEntity::resolve(): parserContext is null.";
        assert value != null : "InternalParameterEntity::resolve(): value is null.";
        int next = value.indexOf('&');
        if (next >= 0)
        {
            UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
            int i = 0;
            do
            {
                if (next < 0)
                    break;
                unsyncStringBuffer.append(value, i, next - i);
                int end = value.indexOf(';', next + 1);
                if (end < 0)
                {
                    // An '&' with no later ';' is reported, and everything from that '&' onward is
                    // copied as plain text.
                    errorListener.error(ParserException.unterminatedEntity(m_lineNumber, m_lineNumber + next));
                    i = next;
                    break;
                }
                resolveGeneral(errorListener, parserContext, unsyncStringBuffer, value, next + 1, end);
                // Resumes after the ';'; for "a&b;c" the first pass copies "a", expands "b" and
                // continues the search at "c".
                i = end + 1;
                next = value.indexOf('&', i);
            } while (true);
            unsyncStringBuffer.append(value, i, value.length() - i);
            value = unsyncStringBuffer;
        }
        // Only '%' references can be left at this point; their presence makes getValue take the
        // resolveDynamic path.
        m_isComplex = value.indexOf('%') >= 0;
        return value;
    }

    /**
     * Expands one reference whose name lies between start and end, the positions just after '&'
     * and of the closing ';'.
     */
    protected void resolveGeneral(ErrorListener errorListener, ParserContext parserContext, UnsyncStringBuffer unsyncStringBuffer,
            CharArrayReference charArrayReference, int start, int end) throws TLException
    {
        assert parserContext != null : "InternalParameterEntity::resolveGeneral(): parserContext is null.";
        assert unsyncStringBuffer != null : "InternalParameterEntity::resolveGeneral(): unsyncStringBuffer is null.";
        assert charArrayReference != null : "InternalParameterEntity::resolveGeneral(): charArrayReference is null.";
        assert start >= 0 : "InternalParameterEntity::resolveGeneral(): start is negative.";
        assert end >= start : "InternalParameterEntity::resolveGeneral(): end less than start.";
        // An empty name, as in "&;", is reported as a reference error and appends nothing.
        if (end - start > 0)
            if (charArrayReference.charAt(start) == '#')
                resolveCharacterReference(errorListener, parserContext, unsyncStringBuffer, charArrayReference, start, end);
            else
            {
                CharArrayReference entityName = charArrayReference.getSubSequence(start, end);
                Entity entity = m_entityProvider.retrieve(entityName, false);
                // In a standalone context a missing general entity is an error; otherwise it is
                // silently dropped, while a found one contributes its whole value.
                if (m_isStandalone && entity == null)
                    errorListener.error(WellFormedException.entityDeclaredOriginator(m_name.toString(), entityName.toString()));
                else if (entity != null)
                    unsyncStringBuffer.append(entity.getValue(errorListener, parserContext, 0, 0x7fffffff, false));
            }
        else
            errorListener.error(ParserException.peReferenceError(m_lineNumber, (m_lineNumber + start) - 1));
    }

    /**
     * Appends the single character named by a character reference; start points at '#' and end at
     * the closing ';'.
     */
    protected void resolveCharacterReference(ErrorListener errorListener, ParserContext parserContext, UnsyncStringBuffer unsyncStringBuffer,
            CharArrayReference charArrayReference, int start, int end) throws TLException
    {
        assert parserContext != null : "InternalParameterEntity::resolveCharacterReference(): parserContext is null.";
        assert unsyncStringBuffer != null : "InternalParameterEntity::resolveCharacterReference(): unsyncStringBuffer is null.";
        assert charArrayReference != null : "InternalParameterEntity::resolveCharacterReference(): charArrayReference is null.";
        assert start >= 0 : "InternalParameterEntity::resolveCharacterReference(): start is negative.";
        assert end >= start : "InternalParameterEntity::resolveCharacterReference(): end less than start.";
        int length = end - start;
        char first = charArrayReference.charAt(start);
        char second = length > 1 ? charArrayReference.charAt(start + 1) : '\0';
        if (first == '#')
        {
            int accumulator = 0;
            // Hexadecimal digits are read from right to left, each shifted four bits further; for
            // "#x41" the '1' adds 1 and the '4' adds 4 << 4 = 64, giving 65.
            if (second == 'x')
            {
                // digits follow the "#x" prefix
                for (int i = end - 1, factor = 0; i > start + 1;)
                {
                    char b = charArrayReference.charAt(i--);
                    if (b >= '0' && b <= '9')
                        accumulator += b - 48 << factor;
                    else if (b >= 'A' && b <= 'F')
                        accumulator += (b - 'A' + 10) << factor;
                    else if (b >= 'a' && b <= 'f')
                        accumulator += (b - 'a' + 10) << factor;
                    else
                        errorListener.error(ParserException.invalidCharRefDigit(m_lineNumber, (m_lineNumber + start) - 1));
                    factor += 4;
                }

            } else
            {
                // Decimal digits are read from right to left, stopping before '#'; for "#65" the
                // '5' adds 5 and the '6' adds 6 * 10, giving 65.
                for (int i = end - 1, factor = 1; i > start;)
                {
                    char b = charArrayReference.charAt(i--);
                    if (!CharacterClasses.isDigit(b))
                    {
                        ParserException parserException = ParserException.invalidCharRefDigit(m_lineNumber, (m_lineNumber + start) - 1);
                        // The problem is kept as a message if the context accepts it; otherwise
                        // the exception ends the expansion.
                        if (!parserContext.addMessage(2, parserException))
                            throw parserException;
                    }
                    else
                        accumulator += (b - 48) * factor;
                    // Multiplies factor by ten as eight times plus two times.
                    factor = (factor << 3) + (factor << 1);
                }

            }
            unsyncStringBuffer.append((char)accumulator);
        }
    }

    /**
     * Runs only when a '%' occurs at or after offset; it then rebuilds the whole value with each
     * parameter reference replaced, and slices the result as getValue does.
     */
    protected CharArrayReference resolveDynamic(ErrorListener errorListener, ParserContext parserContext, int offset, int length,
            boolean forParameter) throws TLException
    {
        assert errorListener != null : "InternalParameterEntity::resolveDynamic(): errorListener is null.";
        assert parserContext != null : "InternalParameterEntity::resolveDynamic(): parserContext is null.";
        assert m_value != null : "InternalParameterEntity::resolveDynamic(): m_value is null.";
        assert offset >= 0 : "InternalParameterEntity::resolveDynamic(): offset is negative.";
        assert length >= 0 : "InternalParameterEntity::resolveDynamic(): length is negative.";
        int parameterIndex;
        boolean unparsedEntities = false;
        if ((parameterIndex = m_value.indexOf('%', offset)) >= offset)
        {
            UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
            int i = 0;
            for (int next = parameterIndex; next >= 0;)
            {
                unsyncStringBuffer.append(m_value, i, next - i);
                int end = m_value.indexOf(';', next + 1);
                if (end < 0)
                {
                    ParserException parserException = ParserException.unterminatedEntity(m_lineNumber, m_lineNumber + next);
                    // An unterminated reference is recorded when the context allows it, and the
                    // rest of the value from that '%' is copied unchanged.
                    if (!parserContext.addMessage(2, parserException))
                        throw parserException;
                    i = next;
                    break;
                }
                CharArrayReference entityName = m_value.getSubSequence(next + 1, end);
                Entity entityValue = m_entityProvider.retrieve(entityName, true);
                if (entityValue == null)
                    if (m_isStandalone)
                    {
                        TLException tlException = WellFormedException.entityDeclaredOriginator(m_name.toString(), entityName.toString());
                        if (!parserContext.addMessage(2, tlException))
                            throw tlException;
                    }
                    else
                    {
                        // Outside standalone mode an unknown reference is kept verbatim, '%' and
                        // ';' included, and leaves the entity marked for later expansion.
                        unsyncStringBuffer.append(m_value, next, end + 1 - next);
                        unparsedEntities = true;
                    }
                else
                {
                    int pos = 0;
                    // The referenced value is read in 4096-character windows until a window comes
                    // back shorter; a 9000-character value takes windows of 4096, 4096 and 808.
                    CharArrayReference stream = entityValue.getValue(errorListener, parserContext, pos, 4096, false);
                    for (int size = stream.length(); size == 4096; size = stream.length())
                    {
                        unsyncStringBuffer.append(stream, 0, size);
                        pos += 4096;
                        stream = entityValue.getValue(errorListener, parserContext, pos, 4096, false);
                    }

                    unsyncStringBuffer.append(stream, 0, stream.length());
                }
                i = end + 1;
                next = m_value.indexOf('%', i);
            }

            unsyncStringBuffer.append(m_value, i, m_value.length() - i);
            // The expanded text replaces m_value, and m_isComplex stays set only when unknown
            // references were kept, so later reads skip this pass once all are resolved.
            m_value = unsyncStringBuffer;
            m_isComplex = unparsedEntities;
        }
        CharArrayReference value = forParameter ? pad(m_value.getSubSequence(0, m_value.length())) : m_value;
        int actual = value.length() - offset;
        if (actual < length)
        {
            return value.getSubSequence(offset, offset + actual);
        }
        else
        {
            return value.getSubSequence(offset, offset + length);
        }
    }

    /**
     * Returns a new buffer holding a space, the value and another space, and releases the value
     * passed in.
     */
    public final CharArrayReference pad(CharArrayReference value)
    {
        UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer(value.length() + 2);
        unsyncStringBuffer.append(' ');
        unsyncStringBuffer.append(value);
        unsyncStringBuffer.append(' ');
        value.release();
        return unsyncStringBuffer;
    }

    /**
     * Starts as the expanded literal from the constructor and is replaced by the output of each
     * dynamic pass.
     */
    private CharArrayReference m_value;

    /**
     * Set while m_value may still contain '%' references that getValue must expand.
     */
    private boolean m_isComplex;

    /**
     * Character code of the 'x' that marks a hexadecimal character reference.
     */
    protected static final char HEX_MARK = 120;

    /**
     * Equals the window size used when resolveDynamic reads referenced values.
     */
    protected static final int STREAM_WINDOW_SIZE = 4096;

}
