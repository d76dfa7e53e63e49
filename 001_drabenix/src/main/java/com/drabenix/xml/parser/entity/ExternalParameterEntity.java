/*
 * Represents an external parameter entity whose replacement text is read from its system
 * identifier the first time either getValue form is called, and is then kept in m_resolved.
 * ensureValue drives the load: it opens the resource through the parser context, wraps it in an
 * AutoDetectionStream, runs stripXMLDeclaration over a leading XML declaration and drains the
 * remainder. The slice form returns part of that text unchanged. The iterator form can surround it
 * with one space on each side when includeWhitespace asks for it. Problems go through error(),
 * which throws only when the parser context rejects them; a missing encoding is the exception and
 * is only reported.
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
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.xml.parser.io.AutoDetectionStream;
import com.drabenix.xml.parser.io.BufferingStream;
import com.drabenix.xml.parser.io.CharacterIterator;
import com.drabenix.xml.parser.io.TruncatedStreamException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ExternalParameterEntity extends ParameterEntity
{

    /**
     * Passes name, false and the declaration position to ParameterEntity. The system id must not
     * be null, and a copy(true) of it is kept for loading.
     */
    public ExternalParameterEntity(final EntityProvider entityManager, final CharArrayReference name, final int lineNumber, final int lineOffset, final CharArrayReference systemId)
    {
        super(entityManager, name, false, lineNumber, lineOffset);
        assert systemId != null : "ExternalParameterEntity(): systemId is null.";
        m_systemId = systemId.copy(true);
    }

    public final boolean isExternal()
    {
        return true;
    }

    /**
     * Ignores includeWhitespace and errorListener: the slice comes from the unpadded text with its
     * end clamped to the length. Offset 2 and length 50 on a 5-character value give characters 2
     * to 5.
     */
    public CharArrayReference getValue(final ErrorListener errorListener, final ParserContext parserContext, final int offset, final int length, final boolean includeWhitespace)
        throws TLException
    {
        ensureValue(parserContext);
        return m_resolved.getSubSequence(offset, Math.min(offset + length, m_resolved.length()));
    }

    /**
     * When includeWhitespace is true the iterator yields a space before and after the text, so
     * "ab" comes out as ' ', 'a', 'b', ' '.
     */
    public final CharacterIterator getValue(final ParserContext parserContext, final boolean includeWhitespace)
        throws TLException
    {
        ensureValue(parserContext);
        return new CharacterIterator() {

            public boolean hasNext()
            {
                // Pending padding spaces count as remaining characters, so an empty value with
                // padding still yields two spaces.
                return m_offset < m_length || m_wsAtStart || m_wsAtEnd;
            }

            public char next()
            {
                // The order of the checks gives the leading space, then the content, then the
                // trailing space.
                if(m_wsAtStart)
                {
                    m_wsAtStart = false;
                    return ' ';
                }
                if(m_offset < m_length)
                {
                    final char ch = m_resolved.charAt(m_offset);
                    m_offset++;
                    return ch;
                }
                if(m_wsAtEnd)
                {
                    m_wsAtEnd = false;
                    return ' ';
                }
                
                	return '\uFFFF';
                
            }

            public int peek(final int offset)
            {
                // While the leading space is still pending, m_offset is 0, so look-ahead 0 is that
                // space and look-ahead n maps to content index n-1. For "ab" with padding, peek(0)
                // is 32, peek(1) is 'a', peek(2) is 'b', peek(3) is 32 for the trailing space and
                // peek(4) is -1.
                if(m_wsAtStart)
                {
                    if(offset == 0)
                        return 32;
                    // the leading space shifts the content by one position
                    final int index = offset - 1;
                    return index >= m_length ? index != m_length || !m_wsAtEnd ? -1 : 32 : ((int) (m_resolved.charAt(index)));
                }
                // After the leading space is consumed, positions map straight onto the content.
                // The one position just past the end is the trailing space while it is still
                // pending.
                final int value = m_offset + offset;
                return value >= m_length ? value != m_length || !m_wsAtEnd ? -1 : 32 : ((int) (m_resolved.charAt(value)));
            }

            public void backup()
            {
                // With padding, backing up at offset 0 restores the leading space. Backing up at
                // the end after the trailing space was read restores that space; any other case
                // steps back one content character. From the end of " ab ", one backup restores
                // the trailing space and a second one returns to 'b'.
                if(m_hasWhitespace)
                    if(m_offset == 0)
                        m_wsAtStart = true;
                    else
                    if(m_offset == m_length && !m_wsAtEnd)
                        m_wsAtEnd = true;
                    else
                        m_offset--;
                else
                    m_offset--;
            }

            int m_offset;
            final int m_length;
            boolean m_wsAtStart;
            boolean m_wsAtEnd;
            // Remembers whether padding was requested, since the two pending flags change as the
            // iterator moves.
            boolean m_hasWhitespace;

            
            {
                m_offset = 0;
                m_length = m_resolved.length();
                m_wsAtStart = includeWhitespace;
                m_wsAtEnd = includeWhitespace;
                m_hasWhitespace = includeWhitespace;
            }
        }
;
    }

    private void ensureValue(final ParserContext parserContext)
        throws TLException
    {
        // The load happens once, because m_resolved is set even after a reported error. Later
        // calls reuse the partial or empty text and do not read the resource again.
        if(m_resolved == null)
        {
            InputStream inputStream;
            AutoDetectionStream buffer;
            UnsyncStringBuffer str;
            inputStream = null;
            buffer = null;
            str = new UnsyncStringBuffer();
            try
            {
                // The resource comes from parserContext.read, and the AutoDetectionStream takes
                // its buffers from the context's allocator.
                inputStream = new BufferedInputStream(parserContext.read(m_systemId));
                buffer = new AutoDetectionStream(parserContext.getBufferAllocator(), inputStream, false);
                buffer.begin();
                // The declaration check runs before drain, which then copies what the stream still
                // holds into str.
                stripXMLDeclaration(parserContext, buffer);
                buffer.drain(str);
            }
            catch(final MalformedURLException mue)
            {
                // Placed at the entity's declaration. This catch has to stay ahead of the
                // IOException catch because MalformedURLException extends IOException.
                error(parserContext, WellFormedException.unrecognizedResource(m_systemId.toString(), m_lineNumber, m_lineOffset));
            }
            catch(final TruncatedStreamException tse)
            {
                // the stream ended before the entity was complete
                error(parserContext, WellFormedException.unexpectedEndOfFile(m_lineNumber, m_lineOffset));
            }
            catch(final IOException ioe)
            {
                // Other I/O failures are wrapped and follow the same accept-or-throw rule.
                error(parserContext, new TLException(ioe));
            }
            finally
            {
                // The AutoDetectionStream closes first, and a failure while closing the raw input
                // is ignored so it cannot mask an exception already being thrown.
                if(buffer != null)
                    buffer.close();
                try
                {
                    if(inputStream != null)
                        inputStream.close();
                }
                catch(final IOException e) { }
            }
            // Assigned after the finally block, so a reported failure still leaves a non-null
            // value that stops further loads.
            m_resolved = str;
        }
    }

    /**
     * Applies the same scan as ExternalEntity: name, '=', quoted value, repeated up to the '?' of
     * "?>". It differs only in how a missing encoding is reported.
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
                // For "<?xml encoding='x'?>", 20 characters, length is 18, the index of the '?'.
                // The character at index 5 must be whitespace.
                final int length = str.length() - ("?>").length();
                if(length < 8 || !CharacterClasses.isWhitespace(str.charAt("<?xml".length())) || str.charAt(length) != '?')
                    illegalCharacter(parserContext, str.charAt(0), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                int offset;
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
                    // The name ends at the first non-name character. In "version = '1.0'", nend
                    // falls on the space and the next loop skips ahead to '='.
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
                    // Skips to the matching quote without examining the value; the loop's offset++
                    // then steps past it.
                    for(offset++; offset < length && str.charAt(offset) != qc; offset++);
                    // version='1.0' encoding='x' passes. Encoding first and then version reports
                    // an incorrect order, and any other name reports an illegal attribute.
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
                        // Releasing the earlier name first keeps at most one substring held, and
                        // the finally block frees the last.
                        if(att != null)
                            att.release();
                        att = str.getSubSequence(nstart, nend);
                        final TLException nie = WellFormedException.illegalXMLDeclarationAttribute(att.toString(), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                        error(parserContext, nie);
                    }
                }

                // Unlike error(), this call does not throw whatever addMessage returns, so a
                // missing encoding is reported as a DTD constraint and loading goes on.
                if(!encodingSeen)
                    parserContext.addMessage(2, DTDConstraint.encodingRequired(str.toString()));
            }
            finally
            {
                // Both stream references are released even if error() throws mid-scan.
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
     * Throws only when addMessage with code 2 returns false; otherwise the caller continues.
     */
    private void error(final ParserContext parserContext, final TLException error)
        throws TLException
    {
        if(!parserContext.addMessage(2, error))
            throw error;
        else
            return;
    }

    private final CharArrayReference m_systemId;
    /**
     * Null until ensureValue first loads the text. This null check is what limits loading to once.
     */
    private CharArrayReference m_resolved;
    private static final String XML_DECL_PREFIX = "<?xml";
    private static final String VERSION = "version";
    private static final String ENCODING = "encoding";

}
