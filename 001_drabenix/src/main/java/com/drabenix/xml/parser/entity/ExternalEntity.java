/*
 * Represents an external general entity whose replacement text is read from its system identifier
 * through the parser context. Both getValue forms call ensureValue first. It opens the resource,
 * wraps it in an AutoDetectionStream, runs stripXMLDeclaration over a leading XML declaration and
 * drains what remains into m_value. The slice form returns part of that text, and the iterator
 * form walks it one character at a time. Problems go through error(), which hands them to the
 * parser context and throws only when the context refuses them, so loading can finish with partial
 * or empty text.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.io.AutoDetectionStream;
import com.drabenix.xml.parser.io.BufferingStream;
import com.drabenix.xml.parser.io.CharacterIterator;
import com.drabenix.xml.parser.io.TruncatedStreamException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ExternalEntity extends AbstractEntity
{

    /**
     * The name reference is kept as given, but a copy(true) of the system id is stored. The line
     * number and offset mark where the entity was declared and position the resource and
     * end-of-file errors raised while loading.
     */
    public ExternalEntity(final CharArrayReference name, final int lineNumber, final int lineOffset, final CharArrayReference systemId, final boolean isParsed)
    {
        m_name = name;
        m_systemId = systemId.copy(true);
        m_lineNumber = lineNumber;
        m_lineOffset = lineOffset;
        m_isParsed = isParsed;
    }

    public final boolean isGeneral()
    {
        return true;
    }

    public final boolean isParameter()
    {
        return false;
    }

    public final boolean isFinal()
    {
        return false;
    }

    public final boolean isExternal()
    {
        return true;
    }

    public final boolean isParsed()
    {
        return m_isParsed;
    }

    public final CharArrayReference getName()
    {
        return m_name;
    }

    /**
     * Every call reloads the text, then returns the part starting at offset, with the end clamped
     * to the text length. For a 10-character value, offset 4 and length 20 give the slice from 4
     * to 10. The whitespace flag must be false, as the assert demands, and errorListener is not
     * used.
     */
    public CharArrayReference getValue(final ErrorListener errorListener, final ParserContext parserContext, final int offset, final int length, final boolean includeWhitespace)
        throws TLException
    {
        assert !includeWhitespace : "ExternalEntity::getValue(): whitespace included in general entity.";
        ensureValue(parserContext);
        return m_value.getSubSequence(offset, Math.min(offset + length, m_value.length()));
    }

    /**
     * includeWhitespace has no effect here, so unlike the parameter entity no padding spaces
     * surround the text.
     */
    public final CharacterIterator getValue(final ParserContext parserContext, final boolean includeWhitespace)
        throws TLException
    {
        ensureValue(parserContext);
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
                // Looks ahead without moving and gives -1 once the look-ahead runs past the end,
                // so callers can tell the end from a real character.
                return m_offset + offset < m_length ? ((int) (m_value.charAt(m_offset + offset))) : -1;
            }

            public void backup()
            {
                // Steps back one character so the next call to next() returns it again.
                m_offset--;
            }

            int m_offset;
            final int m_length;

            
            {
                m_offset = 0;
                // The length is fixed when the iterator is built, from the m_value just stored by
                // ensureValue.
                m_length = m_value.length();
            }
        }
;
    }

    public final boolean isBuiltIn()
    {
        return false;
    }

    public final boolean isResolved()
    {
        return true;
    }

    /**
     * External entities always report markup inclusion, unlike GeneralEntity, which derives it
     * from its value.
     */
    public final boolean isIncludedAsMarkup()
    {
        return true;
    }

    /**
     * When the stream begins with "<?xml", the text up to the next '>' is taken and each
     * pseudo-attribute is scanned as name, optional whitespace, '=', optional whitespace, quoted
     * value. A version after encoding, any other name and a missing encoding are each reported. A
     * stream that does not begin with "<?xml" is left unchecked.
     */
    protected void stripXMLDeclaration(final ParserContext parserContext, final BufferingStream bufferingStream)
        throws IOException, TLException
    {
        assert bufferingStream != null : "ExternalParameterEntity::matchXMLDeclaration(): bufferingStream is null.";
        boolean encodingSeen = false;
        if(bufferingStream.match("<?xml", false))
        {
            CharArrayReference str = null;
            CharArrayReference att = null;
            try
            {
                bufferingStream.mark();
                str = bufferingStream.match('>', true, 0);
                // length is the index of the '?' in the closing "?>". For "<?xml encoding='x'?>"
                // (20 characters) it is 18. Values under 8 are rejected, and the character at
                // index 5, just after "<?xml", must be whitespace.
                final int length = str.length() - ("?>").length();
                // When error() does not throw, scanning goes on after this report.
                if(length < 8 || !CharacterClasses.isWhitespace(str.charAt("<?xml".length())) || str.charAt(length) != '?')
                    illegalCharacter(parserContext, str.charAt(0), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                int offset;
                // Scanning starts just past the whitespace after "<?xml" and stops before the '?',
                // so the closing "?>" is never read as an attribute.
                for(offset = "<?xml".length() + 1; offset < length; offset++)
                {
                    final char ch = str.charAt(offset);
                    if(CharacterClasses.isWhitespace(ch))
                        continue;
                    if(!CharacterClasses.isLegalNameStart(ch))
                    {
                        illegalCharacter(parserContext, ch, bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                        break;
                    }
                    final int nstart = offset;
                    for(offset++; offset < length && CharacterClasses.isNameCharacter(str.charAt(offset)); offset++);
                    final int nend = offset;
                    for(; CharacterClasses.isWhitespace(str.charAt(offset)); offset++);
                    if(str.charAt(offset) != '=')
                    {
                        illegalCharacter(parserContext, str.charAt(offset), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                        break;
                    }
                    do
                        offset++;
                    while(CharacterClasses.isWhitespace(str.charAt(offset)));
                    final char qc = str.charAt(offset);
                    if(qc != '\'' && qc != '"')
                    {
                        illegalCharacter(parserContext, str.charAt(offset), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                        break;
                    }
                    // Moves to the closing quote, and the loop's offset++ then steps past it. The
                    // value between the quotes is not examined.
                    for(offset++; offset < length && str.charAt(offset) != qc; offset++);
                    // Only the order of version and encoding and the set of allowed names are
                    // checked. version='1.0' encoding='UTF-8' reports nothing, while encoding
                    // followed by version reports an incorrect order.
                    if(Strings.equalsSubsequence(str, nstart, nend, "version"))
                    {
                        if(encodingSeen)
                        {
                            final TLException nie = WellFormedException.incorrectDeclarationOrder("version", bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                            error(parserContext, nie);
                        }
                    } else
                    if(Strings.equalsSubsequence(str, nstart, nend, "encoding"))
                        encodingSeen = true;
                    else
                    {
                        // The previous name is released before a new substring replaces it, so at
                        // most one is held and the finally block frees the last.
                        if(att != null)
                            att.release();
                        att = str.getSubSequence(nstart, nend);
                        final TLException nie = WellFormedException.illegalXMLDeclarationAttribute(att.toString(), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                        error(parserContext, nie);
                    }
                }

                if(!encodingSeen)
                {
                    // The whole declaration text goes into the message.
                    final TLException nie = WellFormedException.encodingNotFound(str.toString());
                    error(parserContext, nie);
                }
            }
            finally
            {
                // Both references came from the stream and are released even when error() throws.
                if(att != null)
                    att.release();
                if(str != null)
                    str.release();
            }
        }
    }

    protected final void illegalCharacter(final ParserContext parserContext, final char ch, final int lineNumber, final int lineOffset)
        throws TLException
    {
        final TLException cause;
        if(ch != '\uFFFF')
            cause = WellFormedException.illegalCharacter(ch, lineNumber, lineOffset);
        else
            cause = WellFormedException.unexpectedEndOfFile(lineNumber, lineOffset);
        error(parserContext, cause);
    }

    /**
     * m_value is assigned after the finally block. So when error() accepts a problem, the entity
     * still keeps whatever was read, possibly nothing.
     */
    private void ensureValue(final ParserContext parserContext)
        throws TLException
    {
        InputStream inputStream;
        AutoDetectionStream buffer;
        UnsyncStringBuffer str;
        inputStream = null;
        buffer = null;
        str = new UnsyncStringBuffer();
        try
        {
            inputStream = new BufferedInputStream(parserContext.read(m_systemId));
            buffer = new AutoDetectionStream(parserContext.getBufferAllocator(), inputStream, false);
            buffer.begin();
            stripXMLDeclaration(parserContext, buffer);
            buffer.drain(str);
        }
        catch(final MalformedURLException mue)
        {
            // MalformedURLException extends IOException, so this catch has to stay ahead of the
            // general one. The error is placed at the entity's declaration.
            error(parserContext, WellFormedException.unrecognizedResource(m_systemId.toString(), m_lineNumber, m_lineOffset));
        }
        catch(final TruncatedStreamException tse)
        {
            // keep whatever content was read before the stream ended
            error(parserContext, WellFormedException.unexpectedEndOfFile(m_lineNumber, m_lineOffset));
        }
        catch(final IOException ioe)
        {
            // Any other I/O failure is wrapped in a TLException and follows the same
            // accept-or-throw rule.
            error(parserContext, new TLException(ioe));
        }
        finally
        {
            // The AutoDetectionStream is closed before the raw input stream. A failure while
            // closing the input is ignored, so it cannot replace an exception already being
            // thrown.
            if(buffer != null)
                buffer.close();
            try
            {
                if(inputStream != null)
                    inputStream.close();
            }
            catch(final IOException e) { }
        }
        m_value = str;
    }

    /**
     * Passes the problem to addMessage with code 2. It throws only when addMessage returns false;
     * on true the caller keeps going.
     */
    private void error(final ParserContext parserContext, final TLException error)
        throws TLException
    {
        if(!parserContext.addMessage(2, error))
            throw error;
        else
            return;
    }

    private final CharArrayReference m_name;
    /**
     * Null until the first getValue call stores the loaded text.
     */
    private CharArrayReference m_value;
    private final CharArrayReference m_systemId;
    protected final int m_lineNumber;
    protected final int m_lineOffset;
    private final boolean m_isParsed;
    private static final String XML_DECL_PREFIX = "<?xml";
    private static final String VERSION = "version";
    private static final String ENCODING = "encoding";

}
