/*
 * Parses XML as its superclass does and also stores the exact source form in the OutputSequence,
 * so the document can be written back as it was read. That form covers the white space around
 * attribute names and '=', each attribute's quote character, white space in the prolog and between
 * nodes, and the white-space pieces of a document type declaration. Every stored node takes its id
 * from m_counter. White space can arrive in several pieces, and m_lastNodeComplete, shared by
 * startElement, matchProlog and whiteSpace, decides whether a piece opens a new id or continues
 * the previous one. The casts in startElement and matchAttribute expect a RoundTrippedAttributes,
 * the type getAttributes returns.
 */
package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class RoundTrippingXMLParser
    extends XMLParser
{

    /**
     * Each constructor passes its arguments straight to the matching XMLParser constructor and
     * adds no state of its own.
     */
    public RoundTrippingXMLParser(OutputSequence output)
    {
        super(output);
    }

    public RoundTrippingXMLParser(OutputSequence output, ParserContext context)
    {
        super(output, context);
    }

    public RoundTrippingXMLParser(OutputSequence output, InputStream input)
    {
        super(output, input);
    }

    public RoundTrippingXMLParser(OutputSequence output, Reader reader)
    {
        super(output, reader);
    }

    public RoundTrippingXMLParser(OutputSequence output, InputStream input, ParserContext context)
    {
        super(output, input, context);
    }

    public RoundTrippingXMLParser(OutputSequence output, Reader reader, ParserContext context)
    {
        super(output, reader, context);
    }

    /**
     * Stores the element and then each of its attributes, each under the next id from m_counter,
     * so an element with two attributes given id n uses n, n+1 and n+2. The depth stored is
     * m_depth for an empty element and one less for any other: with m_depth at 3, a non-empty
     * element is stored at depth 2.
     */
    protected void startElement(QName name, CharArrayReference markup, Attributes attributes, boolean empty, ElementAnnotation elementAnnotation)
        throws Exception
    {
        m_outputSequence.storeElement(++m_counter, markup, name, empty ? m_depth : m_depth - 1, elementAnnotation, empty);
        int length = attributes.getLength();
        // Namespace declarations and ordinary attributes go to different store calls, both with
        // the markup kept by matchAttribute. For a declaration with a prefix, the local name is
        // the prefix being declared; a declaration without one is stored with a null name, the
        // default namespace.
        for(int i = 0; i < length; i++)
            if(m_attributes.isNamespace(i))
                m_outputSequence.storeNamespace(++m_counter, m_attributes.getPrefix(i) != null ? m_attributes.getLocalName(i) : null, m_attributes.getValue(i), m_attributes.getDepth(i), ((RoundTrippedAttributes)m_attributes).getAttributeMarkup(i), true);
            else
                m_outputSequence.storeAttribute(++m_counter, m_attributes.getPrefix(i), m_attributes.getQName(i), m_attributes.getValue(i), m_attributes.getDepth(i), m_attributes.getTypeAnnotation(i), ((RoundTrippedAttributes)m_attributes).getAttributeMarkup(i), true);

        // An element always closes the current node, so the white space after it starts a new id
        // instead of extending earlier white space.
        m_lastNodeComplete = true;
    }

    /**
     * Reads one attribute and keeps the white space before its name, before '=' and after '=',
     * along with the quote character, so RoundTrippedAttributes can rebuild it. Returns false when
     * the input ends or no name starts here, and true once an attribute has been added.
     */
    protected boolean matchAttribute()
        throws IOException, TLException
    {
        CharArrayReference data = null;
        try
        {
            m_bufferingStream.mark();
            CharArrayReference whitespaceBeforeName = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            m_bufferingStream.mark();
            // A null QName means the input ended. An empty one means no name starts at this point,
            // so no attribute is added.
            data = m_bufferingStream.matchQName();
            if(data == null)
            {
                fatal(WellFormedException.unexpectedEndOfFile(m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
                return false;
            }
            if(data.length() == 0)
                return false;
            m_bufferingStream.mark();
            CharArrayReference whitespaceBeforeEqual = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            char c = m_bufferingStream.next();
            if(c != '=')
                illegalCharacter(c);
            m_bufferingStream.mark();
            CharArrayReference whitespaceAfterEqual = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            char matchedQuote = m_bufferingStream.next();
            if(matchedQuote != '"' && matchedQuote != '\'')
                illegalCharacter(matchedQuote);
            m_bufferingStream.mark();
            // The name goes to the validator before matchCheckEntity reads the value, and the
            // validator is passed to that call.
            m_attributeValidator.associateName(data);
            CharArrayReference value = m_bufferingStream.matchCheckEntity(m_parserContext, this, matchedQuote, false, m_maximumChunkSize, m_attributeValidator);
            // A missing value is reported as an error, not a fatal one, and is replaced by
            // NULL_REFERENCE so the attribute is still added.
            if(value == null)
            {
                error(WellFormedException.unexpectedEndOfFile(m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
                value = CharArrayReference.NULL_REFERENCE;
            }
            // skip the closing quote
            m_bufferingStream.advance(1);
            // A name equal to XMLNS declares the default namespace and is mapped with a null
            // prefix at the current depth. A name made of XMLNS, a colon and more declares the
            // prefix after the colon: for XMLNS followed by ":svg", the prefix starts at
            // XMLNS.length() + 1 and is data.length() - XMLNS.length() - 1 characters long, giving
            // svg. Either way the attribute is still added to the list below, flagged as a
            // namespace.
            int colonIndex = data.indexOf(':');
            boolean hasColon = colonIndex >= 0;
            boolean isNamespace = false;
            if(!hasColon && data.equals(XMLNS))
            {
                m_prefixMapping.put(this, null, m_stringPool.get(value), m_depth);
                isNamespace = true;
            } else
            if(hasColon && Strings.equalsSubsequence(data, 0, XMLNS.length(), XMLNS) && data.charAt(XMLNS.length()) == ':')
            {
                CharArrayReference declaredPrefix = m_stringPool.get(data, XMLNS.length() + 1, (data.length() - XMLNS.length()) - 1);
                m_prefixMapping.put(this, declaredPrefix, m_stringPool.get(value), m_depth);
                isNamespace = true;
            }
            // Splits at the first colon: for a:b, colonIndex is 1, the prefix is a and the local
            // part is b. With no colon the prefix is null and the whole name is the local part.
            CharArrayReference prefix = hasColon ? m_stringPool.get(data, 0, colonIndex) : null;
            CharArrayReference localPart = hasColon ? m_stringPool.get(data, colonIndex + 1, (data.length() - colonIndex) - 1) : m_stringPool.get(data);
            ((RoundTrippedAttributes)m_attributes).add(prefix, localPart, value, m_depth,
                                                       matchedQuote, whitespaceBeforeName,
                                                       whitespaceBeforeEqual,
                                                       whitespaceAfterEqual,
                                                       isNamespace
                                                       );
            return true;
        }
        finally
        {
            // Only the name buffer is released here; the white-space pieces and the value went to
            // the attribute list.
            if(data != null)
            {
                data.release();
                data = null;
            }
        }
    }

    /**
     * Handles the white space, processing instructions, comments and document type declarations
     * before the root element. It stops at a '<' that starts anything else; that '<' is only
     * looked at through lookahead. Any other non-white-space character is reported and ends the
     * method.
     */
    protected void matchProlog()
        throws Exception, IOException, WellFormedException
    {
        boolean done;
        done = false;
        do
        {
            if(done)
                break;
            CharArrayReference whiteSpace;
            whiteSpace = null;
            try
            {
                m_bufferingStream.mark();
                whiteSpace = m_bufferingStream.matchByClass((short)32, false, false, 0);
                char next = m_bufferingStream.lookahead(0);
                // If the character after the run is still white space, the run was cut short, so
                // lastNode is false and the piece is stored as unfinished; the next pass stores
                // the rest under the same id. Prolog white space is always stored at depth 0.
                boolean lastNode = !CharacterClasses.isWhitespace(next);
                if(whiteSpace.length() > 0)
                {
                    int id = m_lastNodeComplete ? ++m_counter : m_counter;
                    m_outputSequence.storeWhiteSpace(id, whiteSpace, 0, lastNode);
                    m_lastNodeComplete = lastNode;
                }
                // After an unfinished run the loop goes round again to read more white space
                // before it looks at any markup.
                if(!lastNode)
                    continue;
                if(next != '<')
                {
                    illegalCharacter(next);
                    return;
                }
                next = m_bufferingStream.lookahead(1);
                // '<?' leads to a processing instruction and '<!-' to a comment. Any other '<!' is
                // handed to matchDocTypeDeclaration, which reports a malformed keyword itself.
                if(next == '?')
                {
                    matchProcessingInstruction();
                    continue;
                }
                if(next == '!')
                {
                    next = m_bufferingStream.lookahead(2);
                    if(next == '-')
                    {
                        matchComment();
                        continue;
                    }
                    matchDocTypeDeclaration();
                    continue;
                }
                // A '<' followed by anything else ends the prolog.
                done = true;
            }
            finally
            {
                // Each pass releases its white space, including passes that leave through continue
                // or return.
                if(whiteSpace != null)
                {
                    whiteSpace.release();
                    whiteSpace = null;
                }
            }
        } while(true);
    }

    /**
     * Reads a document type declaration into a DocTypeMarkup: the white space before the name,
     * before the external identifier, before the '[' or '>', and before the closing '>'. It then
     * passes the declaration on through docTypeDeclaration.
     */
    protected void matchDocTypeDeclaration()
        throws Exception, IOException, WellFormedException
    {
        CharArrayReference ph;
        CharArrayReference name;
        CharArrayReference systemId;
        ph = null;
        name = null;
        systemId = null;
        // When the keyword does not match, the next nine characters (the keyword's length) are
        // reported as an illegal sequence, input is read up to '>', and nothing is stored.
        if(!m_bufferingStream.match("<!DOCTYPE", true))
        {
            try
            {
                checkEndInKeyword("<!DOCTYPE", m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset());
                ph = m_bufferingStream.next("<!DOCTYPE".length());
                error(WellFormedException.illegalSequence(ph.toString(), m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
                name = m_bufferingStream.match('>', true, m_maximumChunkSize);
            }
            finally
            {
                if(ph != null)
                {
                    ph.release();
                    ph = null;
                }
                if(name != null)
                {
                    name.release();
                    name = null;
                }
            }
            return;
        }
        DocTypeMarkup docTypeMarkup;
        char c;
        docTypeMarkup = new DocTypeMarkup();
        try
        {
            m_bufferingStream.mark();
            ph = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            docTypeMarkup.setWhiteSpaceBeforeName(ph);
            name = matchName();
            // A second declaration is reported, and the first name stays in m_docTypeName.
            if(m_docTypeName != null)
                error(WellFormedException.docTypeAlreadyDeclared(m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
            else
                m_docTypeName = name;
            m_bufferingStream.mark();
            ph = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            docTypeMarkup.setWhiteSpaceBeforeExternalId(ph);
            m_bufferingStream.mark();
            // After PUBLIC, six characters are skipped, the same length as PUBLIC. The quoted
            // public identifier is then checked character by character but not kept; only the
            // system literal that follows is stored.
            if(m_bufferingStream.match("PUBLIC", false))
            {
                m_bufferingStream.advance("SYSTEM".length());
                m_bufferingStream.skipByClass((short)32);
                char quote = m_bufferingStream.next();
                if(quote != '\'' && quote != '"')
                {
                    illegalCharacter(quote);
                    return;
                }
                // Stops at the closing quote or at the first character not allowed in a public
                // identifier, which the next test reports.
                while((c = m_bufferingStream.next()) != quote && CharacterClasses.isPublicIdCharacter(c))
                    ;
                if(c != quote)
                {
                    illegalCharacter(c);
                    return;
                }
                m_bufferingStream.skipByClass((short)32);
                c = m_bufferingStream.next();
                if(c != '\'' && c != '"')
                {
                    illegalCharacter(c);
                    return;
                }
                // Reads up to the same quote character that opened the literal; null means the
                // input ended.
                systemId = m_bufferingStream.match(c, true, m_maximumChunkSize);
                if(systemId == null)
                    error(WellFormedException.unexpectedEndOfFile(m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
            } else
            if(m_bufferingStream.match("SYSTEM", false))
            {
                m_bufferingStream.advance("SYSTEM".length());
                m_bufferingStream.skipByClass((short)32);
                c = m_bufferingStream.next();
                if(c != '\'' && c != '"')
                    illegalCharacter(c);
                systemId = m_bufferingStream.match(c, true, m_maximumChunkSize);
                if(systemId == null)
                    error(WellFormedException.unexpectedEndOfFile(m_bufferingStream.getLineNumber(), m_bufferingStream.getLineOffset()));
            }
            // With neither keyword no external identifier is read, and systemId stays null.
            m_bufferingStream.mark();
            ph = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
            docTypeMarkup.setWhiteSpaceBeforeMarkup(ph);
            c = m_bufferingStream.next();
            // '[' opens an internal subset. matchInternalDTD gets the DocTypeMarkup before the
            // white space in front of the closing '>' is known.
            if(c == '[')
            {
                // a part of the subset stored before its end has no white space before the '>' yet
                docTypeMarkup.setWhiteSpaceBeforeClosingTag(CharArrayReference.NULL_REFERENCE);
                matchInternalDTD(m_docTypeName, systemId, docTypeMarkup);
                c = m_bufferingStream.next();
                if(c != ']')
                    illegalCharacter(c);
                m_bufferingStream.mark();
                ph = m_bufferingStream.matchByClass((short)32, false, false, m_maximumChunkSize);
                // null when the document ends here; the end of file is reported below
                docTypeMarkup.setWhiteSpaceBeforeClosingTag(ph != null ? ph : CharArrayReference.NULL_REFERENCE);
                // Calls super directly, so the held-back m_lastSubsetPart is passed on with the
                // complete markup and is not held back a second time by the override.
                super.docTypeDeclaration(m_docTypeName, systemId, m_lastSubsetPart, docTypeMarkup, true);
                c = m_bufferingStream.next();
                if(c != '>')
                    illegalCharacter(c);
            } else
            if(c == '>')
            {
                // with no subset, the white space before the '>' was read above as the white space before the markup
                docTypeMarkup.setWhiteSpaceBeforeClosingTag(CharArrayReference.NULL_REFERENCE);
                // text is null here, so the override passes the call straight to the superclass.
                docTypeDeclaration(m_docTypeName, systemId, null, docTypeMarkup, true);
            } else
            {
                illegalCharacter(c);
            }
        }
        finally
        {
            // Runs on every exit, including the early returns after illegal characters.
            docTypeMarkup.clear();
            if(systemId != null)
            {
                systemId.release();
                systemId = null;
            }
        }
    }

    /**
     * Holds the text of a well-formed declaration in m_lastSubsetPart, replacing any earlier one,
     * until matchDocTypeDeclaration has read the white space before '>'. Calls without text, or
     * that are not well-formed, go straight to the superclass.
     */
    protected void docTypeDeclaration(CharArrayReference name, CharArrayReference systemId, CharArrayReference text, DocTypeMarkup markup, boolean wellFormed)
        throws Exception
    {
        // the last part of an internal subset waits for the white space before the closing '>'
        if(wellFormed && text != null)
            m_lastSubsetPart = text.copy(true);
        else
            super.docTypeDeclaration(name, systemId, text, markup, wellFormed);
    }

    /**
     * startElement and matchAttribute cast the attribute list to RoundTrippedAttributes, so this
     * type is required.
     */
    protected Attributes getAttributes()
    {
        return new RoundTrippedAttributes();
    }

    /**
     * Uses the same id rule as matchProlog but at the current depth. A piece that follows an
     * unfinished one keeps its id, so three pieces of one run, the first two unfinished, share a
     * single id.
     */
    protected void whiteSpace(CharArrayReference whiteSpace, boolean lastNode)
        throws Exception
    {
        int id = m_lastNodeComplete ? ++m_counter : m_counter;
        m_outputSequence.storeWhiteSpace(id, whiteSpace, m_depth, lastNode);
        m_lastNodeComplete = lastNode;
    }

    /**
     * The last subset text held back by docTypeDeclaration. Nothing clears it after use, so a
     * later subset replaces it.
     */
    private CharArrayReference m_lastSubsetPart;
}
