package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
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

public class ExternalEntity implements Entity
{
    /** The entityName. */
    private final CharArrayReference m_name;
    /** The cached value of the entity. This field is null until the entity is first read, then
      * remains for the lifetime of this object. */
    private CharArrayReference m_value;
    /** The SystemID */
    private final CharArrayReference m_systemId;
    /** The line number this entity was declared at. */
    protected final int m_lineNumber;
    /** The column number this entity was declared at. */
    protected final int m_lineOffset;
    /** Whether this entity is parsed. */
    private final boolean m_isParsed;

    private static final String XML_DECL_PREFIX = "<?xml";
    private static final String VERSION = "version";
    private static final String ENCODING = "encoding";

    public ExternalEntity(CharArrayReference name, int lineNumber, int lineOffset, CharArrayReference systemId, boolean isParsed, CharArrayReference baseURI)
    {
        m_name = name;
        m_lineNumber = lineNumber;
        m_lineOffset = lineOffset;
        m_isParsed = isParsed;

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

    public final boolean isGeneral() { return true; }
    public final boolean isParameter() { return false; }
    public final boolean isFinal() { return false; } // non-literal entity
    public final boolean isExternal() { return true; }
    public final boolean isParsed() { return m_isParsed; }
    public final CharArrayReference getName() { return m_name; }

    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean includeWhitespace)
        throws TLException
    {
        assert !includeWhitespace : "ExternalEntity::getValue(): whitespace included in general entity.";

        if(m_value == null)
        {
            InputStream inputStream = null;
            AutoDetectionStream autoDetectionStream = null;
            UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();

            try
            {
                inputStream = new BufferedInputStream(parserContext.read(m_systemId));
                autoDetectionStream = new AutoDetectionStream(parserContext.getBufferAllocator(), inputStream, false);
                autoDetectionStream.begin();

                stripXMLDeclaration(errorListener, autoDetectionStream);

                autoDetectionStream.drain(unsyncStringBuffer);
            }
            catch(MalformedURLException e)
            {// the resource could not be located
                errorListener.error(WellFormedException.unrecognizedResource(m_systemId.toString(), m_lineNumber, m_lineOffset));
            }
            catch(TruncatedStreamException e)
            {// the end of the stream was reached in an unexpected manner; ignore it
            }
            catch(IOException e)
            {// the external entity could not be read
                errorListener.error(new TLException(e));
            }
            finally
            {
                if(autoDetectionStream != null) autoDetectionStream.close();

                try
                {// close the input stream
                    if(inputStream != null) inputStream.close();
                }
                catch(IOException e) {}
            }

            m_value = unsyncStringBuffer;
        }

        return m_value.getSubSequence(offset, Math.min(offset + length, m_value.length()));
    }

    public final boolean isBuiltIn() { return false; }
    public final boolean isResolved() { return true; } // always resolved
    public final boolean isIncludedAsMarkup() { return true; } // always included as markup

    protected void stripXMLDeclaration(ErrorListener errorListener, BufferingStream bufferingStream)
        throws IOException, TLException
    {
        assert bufferingStream != null : "ExternalParameterEntity::matchXMLDeclaration(): bufferingStream is null.";

        boolean encodingSeen = false;

        if(bufferingStream.match(XML_DECL_PREFIX, false))
        {// match a subsequence of the markup
            CharArrayReference markup = null;
            CharArrayReference attributeName = null;

            try
            {
                bufferingStream.mark();

                // note that the sub-sequence must contain both the initial '<?xml' and the final '?>'
                markup = bufferingStream.match('>', true, 0);

                final int length = markup.length() - 2;

                if(length < 8 || !CharacterClasses.isWhitespace(markup.charAt(5)) || markup.charAt(length) != '?')
                    illegalCharacter(errorListener, markup.charAt(0), bufferingStream.getLineNumber(), bufferingStream.getLineOffset());

                for(int index = XML_DECL_PREFIX.length() + 1; index < length; index++)
                {
                    char ch = markup.charAt(index);

                    if(!CharacterClasses.isWhitespace(ch))
                    {// parse an attribute
                        if(CharacterClasses.isLegalNameStart(ch))
                        {// set the start mark for the attributeName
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

                if(!encodingSeen)
                {// encoding is required in the XML decl
                    errorListener.error(DTDConstraint.encodingRequired(markup.toString()));
                }
            }
            finally
            {
                if(attributeName != null) attributeName.release();
                if(markup != null) markup.release();
            }
        }
    }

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
