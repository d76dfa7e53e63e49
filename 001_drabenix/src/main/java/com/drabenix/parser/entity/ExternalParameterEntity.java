/*
 * Parameter entity whose replacement text is loaded from an external resource named by a system
 * id. The constructor resolves a relative id against the base URI. On the first getValue() the
 * resource is opened through the parser context, any leading XML declaration is checked, and the
 * remaining text is cached in m_resolved. Each call then returns a slice of that text, optionally
 * padded with spaces. Read and declaration problems go to the ErrorListener rather than ending the
 * read.
 */
package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.io.AutoDetectionStream;
import com.drabenix.parser.io.BufferingStream;
import com.drabenix.parser.io.TruncatedStreamException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.exception.DTDConstraint;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ExternalParameterEntity extends ParameterEntity
{
    /**
     * Either joined to the base URI or a copy of the declared id, so it never shares the caller's
     * buffer.
     */
    private final CharArrayReference m_systemId;
    private CharArrayReference m_resolved; // cached value, read on first use

    private static final String XML_DECL_PREFIX = "<?xml";
    private static final String VERSION = "version";
    private static final String ENCODING = "encoding";

    public ExternalParameterEntity(EntityProvider entityProvider, CharArrayReference entityName, int lineNumber, int lineOffset, CharArrayReference systemId, CharArrayReference baseURI)
    {
        super(entityProvider, entityName, false, lineNumber, lineOffset);

        assert systemId != null : "ExternalParameterEntity(): systemId is null.";

        // An id without ':' counts as relative, so "ext.dtd" with base "file:/dir" becomes
        // "file:/dir/ext.dtd". When baseURI is null, the id is kept as given.
        if(systemId.indexOf(':') == -1 && baseURI != null)
        {// relative URI; use the base URI
            UnsyncStringBuffer buffer = new UnsyncStringBuffer();

            buffer.append(baseURI);
            buffer.append('/');
            buffer.append(systemId);

            m_systemId = buffer;
        }
        else
            m_systemId = systemId.copy(true);
    }

    public final boolean isExternal() { return true; }

    /**
     * Returns length characters starting at offset, clamped to the text's end. For example,
     * resolved text "abc" with includeWhitespace gives " abc ", and offset 0 with length 10 yields
     * all five characters.
     */
    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean includeWhitespace)
        throws TLException
    {
        if(m_resolved == null)
        {
            InputStream inputStream = null;
            AutoDetectionStream autoDetectionStream = null;
            UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();

            try
            {
                // The order matters: begin() runs first, then the declaration check, and then
                // drain() copies the stream's remaining text into the buffer.
                inputStream = new BufferedInputStream(parserContext.read(m_systemId));
                autoDetectionStream = new AutoDetectionStream(parserContext.getBufferAllocator(), inputStream, false);
                autoDetectionStream.begin();

                stripXMLDeclaration(errorListener, autoDetectionStream);

                autoDetectionStream.drain(unsyncStringBuffer);
            }
            catch(MalformedURLException e)
            {// the resource could not be located
                // MalformedURLException is a subclass of IOException, so this handler must come
                // before the general one. It reports the position where the entity was declared.
                errorListener.error(WellFormedException.unrecognizedResource(m_systemId.toString(), m_lineNumber, m_lineOffset));
            }
            catch(TruncatedStreamException e)
            {// ignored
            }
            catch(IOException e)
            {
                // The failure is reported with the system id, and whatever was buffered so far
                // still becomes the value.
                TLException exception = DTDConstraint.readExternalEntity(e, m_systemId.toString());
                errorListener.error(exception);
            }
            finally
            {
                // Both streams are closed on every path. A failure while closing the input stream
                // is ignored, so it cannot hide the outcome of the read.
                if(autoDetectionStream != null) autoDetectionStream.close();

                try
                {// close the input stream
                    if(inputStream != null) inputStream.close();
                }
                catch(IOException ioException) {}
            }

            // Cached whether or not the read succeeded, so later calls reuse it without reopening
            // the resource.
            m_resolved = unsyncStringBuffer;
        }

        CharArrayReference value = m_resolved;

        // The padding is built afresh on each call, so the cached text stays unpadded.
        if(includeWhitespace)
        {// surround the replacement text with spaces
            UnsyncStringBuffer padded = new UnsyncStringBuffer();
            padded.append(' ');
            padded.append(m_resolved);
            padded.append(' ');
            value = padded;
        }

        return value.getSubSequence(offset, Math.min(offset + length, value.length()));
    }

    /**
     * Checks an optional leading XML declaration in an external entity. Only version and encoding
     * may appear, version may not follow encoding, and encoding must be present. Each violation is
     * reported to the listener.
     */
    protected void stripXMLDeclaration(ErrorListener errorListener, BufferingStream bufferingStream)
        throws IOException, TLException
    {
        assert bufferingStream != null : "ExternalParameterEntity::matchXMLDeclaration(): bufferingStream is null.";

        boolean encodingSeen = false;

        // When the stream does not match the prefix, nothing is checked and no error is reported.
        if(bufferingStream.match(XML_DECL_PREFIX, false))
        {// match a subsequence of the markup
            CharArrayReference markup = null;
            CharArrayReference attributeName = null;

            try
            {
                bufferingStream.mark();

                // note that the sub-sequence must contain both the initial '<?xml' and the final '?>'
                markup = bufferingStream.match('>', true, 0);

                // This is the index where '?' must sit, just before the final '>'. For "<?xml
                // a='b'?>" the length is 13, so this is 11, which holds '?'.
                final int length = markup.length() - 2;

                // The text must have at least 8 characters before "?>", whitespace right after
                // "<?xml", and '?' before '>'. Otherwise the error reports the first character of
                // the markup.
                if(length < 8 || !CharacterClasses.isWhitespace(markup.charAt(5)) || markup.charAt(length) != '?')
                    illegalCharacter(errorListener, markup.charAt(0), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());

                // Scanning starts at 6, past "<?xml" and the whitespace required after it, and
                // stops before "?>".
                for(int index = XML_DECL_PREFIX.length() + 1; index < length; index++)
                {
                    char ch = markup.charAt(index);

                    if(!CharacterClasses.isWhitespace(ch))
                    {// parse an attribute
                        if(CharacterClasses.isLegalNameStart(ch))
                        {// set the start mark for the attributeName
                            // Here [position, nameEnd) brackets the attribute name. Whitespace is
                            // then skipped before the '=' and again after it.
                            int position = index;

                            // match characters until the first non-NAME character
                            while(++index < length && CharacterClasses.isNameCharacter(markup.charAt(index)));

                            // set the end mark for the attributeName
                            int nameEnd = index;

                            while(CharacterClasses.isWhitespace(markup.charAt(index))) index++; // match all white-space

                            if((ch = markup.charAt(index)) != '=')
                            {// NAME followed by a character other than '='
                                illegalCharacter(errorListener, ch, bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                                break;
                            }

                            while(CharacterClasses.isWhitespace(markup.charAt(++index))); // match all white-space

                            // The quote character is kept in ch, so the skip that follows stops at
                            // the matching closing quote. The loop's index++ then moves past it.
                            if((ch = markup.charAt(index)) != '\'' && ch != '"')
                            {// attempt to assign a value to an attribute without a quoted string
                                illegalCharacter(errorListener, ch, bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                                break;
                            }

                            // skip the quoted characters
                            while(++index < length && markup.charAt(index) != ch);

                            if(Strings.equalsSubsequence(markup, position, nameEnd, VERSION))
                            {
                                if(encodingSeen)
                                {// 'version' needs to be declared before 'encoding'
                                    TLException exception = WellFormedException.incorrectDeclarationOrder(VERSION, bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                                    errorListener.error(exception);
                                }
                            }
                            else if(Strings.equalsSubsequence(markup, position, nameEnd, ENCODING))
                            {// encoding declaration field
                                encodingSeen = true;
                            }
                            else
                            {// any other name is illegal in the XML declaration
                                // Only the latest illegal name is held, and each earlier one is
                                // released before being replaced.
                                if(attributeName != null) attributeName.release();
                                attributeName = markup.getSubSequence(position, nameEnd);
                                errorListener.error(WellFormedException.illegalXMLDeclarationAttribute(attributeName.toString(), bufferingStream.getLineNumber(), bufferingStream.getLineOffset()));
                            }

                            continue;
                        }
                        else
                        {// this is an illegal name character
                            illegalCharacter(errorListener, ch, bufferingStream.getLineNumber(), bufferingStream.getLineOffset());
                            break;
                        }
                    }
                }

                // This is also reported when the loop stopped early on an error before reaching an
                // encoding attribute.
                if(!encodingSeen)
                {// encoding is required in the XML decl
                    errorListener.error(DTDConstraint.encodingRequired(markup.toString()));
                }
            }
            finally
            {
                // Releasing in finally frees both references even when a listener call throws.
                if(attributeName != null) attributeName.release();
                if(markup != null) markup.release();
            }
        }
    }

    /**
     * An end-of-input marker is reported as an unexpected end of file rather than as an illegal
     * character.
     */
    protected final void illegalCharacter(ErrorListener errorListener, char ch, int lineNumber, int lineOffset)
        throws TLException
    {
        TLException e;

        if(ch != '\uFFFF') // '\uFFFF' marks the end of the input
            e = WellFormedException.illegalCharacter(ch, lineNumber, lineOffset);
        else
            e = WellFormedException.unexpectedEndOfFile(lineNumber, lineOffset);

        errorListener.error(e);
    }
}
