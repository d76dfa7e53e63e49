package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.io.AutoDetectionStream;
import com.drabenix.parser.io.BufferingStream;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.StringPool;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QNameTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The base class for all XML parsers. This class provides shared resources and
 * methods for use by all parser implementations.
 * 
 */
public abstract class AbstractXMLParser implements ErrorListener {

    protected static final String VERSION = "version";

    protected static final String ENCODING = "encoding";

    protected static final String STANDALONE = "standalone";

    protected static final String COMMENT_OPENER = "<!--";

    protected static final String COMMENT_CLOSER = "-->";

    /**
     * The default value for the maximum chunk size.
     */
    protected static final int DEFAULT_MAX_CHUNK_SIZE = 1024 * 1024;

    /**
     * Used to mark the start of XML declarations and text declarations.
     */
    protected static final String XML_DECL_OPENER = "<?xml";

    /**
     * Used in the external ID of the document type declaration or a notation
     * declaration.
     */
    protected static final String PUBLIC = "PUBLIC";

    /**
     * Used in the external id of the document type declaration or a notation
     * declaration.
     */
    protected static final String SYSTEM = "SYSTEM";

    /**
     * Used to mark hex numeric character references.
     */
    protected static final char HEXADECIMAL_MARK = 'x';

    /**
     * "?"
     */
    protected static final CharString QUESTION_MARK = new CharString("?");

    /**
     * "-"
     */
    protected static final CharString DASH = new CharString("-");

    // The version of the xml document
    private static final String VERSION_10 = "1.0";
    private static final String YES = "yes";
    private static final String NO = "no";

    /**
     * Set to <code>true</code> if the document being parsed is standalone.
     */
    protected boolean m_isStandalone;

    /**
     * The entity resolver which is used to resolve entities.
     */
    protected EntityResolver m_entityResolver;

    /**
     * Set to <code>true</code> if this parser shares its buffering stream with
     * another parser. A dependent parser neither begins nor closes the stream.
     */
    protected boolean m_isDependent;

    /**
     * Records whether the entire contents of the document (including the prolog
     * and all referenced external parsed entities was parsed successfully.
     */
    protected boolean m_parseWasSuccessful;

    /**
     * The maximum size of the internal character buffers.
     */
    protected int m_maximumChunkSize;

    /**
     * The parser context which contains the user settings that affect parser
     * behavior.
     */
    protected ParserContext m_parserContext;

    /**
     * The error listener to which errors are delegated.
     */
    protected ErrorListener m_errorListener;

    /**
     * The string pool used for interning data values and strings.
     */
    protected StringPool m_stringPool;

    /**
     * The buffering stream which is used to read characters from the document.
     */
    protected BufferingStream m_bufferingStream;

    /**
     * The <code>URI</code> of the document being parsed.
     */
    protected CharArrayReference m_documentURI;

    /**
     * The table which is used to intern qualified names.
     */
    protected QNameTable m_qNameTable;

    /**
     * Creates a new parser and creates a parser context with which to
     * initialize it.
     */
    protected AbstractXMLParser() {
        this((ParserContext) null);
    }

    /**
     * Creates a new parser using the specified <code>ParserContext</code>
     * 
     * @param parserContext
     *            The parser context from which the parser property values are
     *            taken.
     */
    protected AbstractXMLParser(ParserContext parserContext) {
        m_parserContext = parserContext != null ? parserContext
                : new DefaultParserContext();

        m_maximumChunkSize = DEFAULT_MAX_CHUNK_SIZE;
        m_qNameTable = m_parserContext.getNameTable();
        m_stringPool = new StringPool();
        m_entityResolver = null;

        m_parseWasSuccessful = true;
    }

    /**
     * Creates a new parser using the parser context of the specified parser to
     * initialize it.
     * 
     * @param parser
     *            The parser from which the parser context and data members
     *            should be copied.
     */
    protected AbstractXMLParser(AbstractXMLParser parser) {
        m_bufferingStream = parser.m_bufferingStream;
        m_parserContext = parser.m_parserContext;
        m_maximumChunkSize = parser.m_maximumChunkSize;
        m_qNameTable = parser.m_qNameTable;
        m_stringPool = parser.m_stringPool;
        m_entityResolver = parser.m_entityResolver;
        m_parseWasSuccessful = true;
        m_isStandalone = parser.m_isStandalone;
        setErrorListener(parser);
    }

    /**
     * Obtains a value which indicates whether the document is marked as
     * standalone.
     * 
     * @return A value which indicates whether the document is marked as
     *         standalone.
     */
    public final boolean isStandalone() {
        return m_isStandalone;
    }

    /**
     * Sets the parser context for this parser. This parser will retain a
     * reference to this parser context.
     * 
     * @param parserContext
     *            The parser context to be used for this parser.
     */
    public void setParserContext(ParserContext parserContext) {
        assert parserContext != null : "XMLParser::setParserContext():"
                + " parserContext is null.";
        m_parserContext = parserContext;
        m_qNameTable = parserContext.getNameTable();
    }

    /**
     * Sets the document <code>URI</code> for this parser. This parser will
     * retain a reference to the <code>URI</code>.
     * 
     * @param documentURI
     *            The new document <code>URI</code>.
     */
    public final void setDocumentURI(CharArrayReference documentURI) {
        m_documentURI = documentURI;
    }

    /**
     * Obtains the underlying <code>BufferingStream</code> used to read
     * characters from the document.
     * 
     * @return The underlying <code>BufferingStream</code> used to read
     *         characters from the document.
     */
    public final BufferingStream getStream() {
        return m_bufferingStream;
    }

    /**
     * Sets the stream which will provide the document data for this parser.
     * 
     * @param inputStream
     *            The stream which will provide the document data.
     */
    public void setStream(InputStream inputStream) throws IOException,
            ParserException {
        // Validate the parameters.
        assert inputStream != null : "AbstractXMLParser::setStream():"
                + " inputStream is null.";
        m_bufferingStream = new AutoDetectionStream(
                m_parserContext.getBufferAllocator(), inputStream,
                trackLineNumbers(m_parserContext));
    }

    /**
     * Sets the reader which will provide data for this parser.
     * 
     * @param reader
     *            The reader which will provide data for this parser.
     */
    public void setStream(Reader reader) throws IOException, ParserException {
        assert reader != null : "AbstractXMLParser::setStream():"
                + " reader is null.";
        m_bufferingStream = new BufferingStream(
                m_parserContext.getBufferAllocator(), reader,
                trackLineNumbers(m_parserContext));
    }

    /**
     * Sets the stream which will provide characters for this parser.
     * 
     * @param bufferingStream
     *            The stream which will provide characters for this parser.
     */
    public void setStream(BufferingStream bufferingStream) {
        assert bufferingStream != null : "AbstractXMLParser::setStream():"
                + " bufferingStream is null.";
        m_bufferingStream = bufferingStream;
    }

    /**
     * Sets the maximum chunk size for this parser. This value limits the size
     * of the internal character buffers.
     * 
     * @param maximumChunkSize
     *            The maximum chunk size for this parser.
     */
    public void setMaximumChunkSize(int maximumChunkSize) {
        m_maximumChunkSize = maximumChunkSize;
    }

    /**
     * Performs the parse operation.
     */
    public void parse() throws Exception, IOException, TLException {
        // Flag used to determine whether endDocument() needs to be invoked.
        boolean startDocumentIsCalled = false;
        try {
            // Prepare the stream.
            if (!m_isDependent) {
                m_bufferingStream.begin();
            }

            // Fire the start document event.
            startDocument();

            startDocumentIsCalled = true;

            // Determine whether the entire document is parsed successfully.
            m_parseWasSuccessful = false;

            // Do the actual parse operation.
            doParse();

            // The document was parsed successfully. Otherwise an exception will
            // be thrown and this will not get executed.
            m_parseWasSuccessful = true;
        } catch (AbortException exception) {
            // Issue the parsing aborted message.
            info(ParserException.parsingAborted());
        } finally {
            // Fire the end document event.
            if (startDocumentIsCalled) {
                try {
                    endDocument();
                } finally {
                    cleanup();
                }
            } else {
                cleanup();
            }
        }
    }

    /**
     * Sets the entity resolver that is consulted to resolve entities requested
     * by this parser. This resolver is retained by the parser for all external
     * entity requests.
     * 
     * @param entityResolver
     *            The entity resolver that is consulted to resolve entities
     *            requested by this parser.
     */
    public final void setEntityResolver(EntityResolver entityResolver) {
        m_entityResolver = entityResolver;
    }

    /**
     * Sets the error listener which will receive error notifications from this
     * parser. This error listener is retained by the parser.
     * 
     * @param errorListener
     *            The error listener which will receive error notifications from
     *            this parser. This error listener is retained by the parser.
     */
    public final void setErrorListener(ErrorListener errorListener) {
        m_errorListener = errorListener;
    }

    /**
     * Receives document start notification.
     * 
     * @note Implement this in the subclass to handle document start events.
     */
    protected void startDocument() throws Exception {
    }

    /**
     * Receives document end notification.
     * 
     * @note Implement this in the subclass to handle document end events.
     */
    protected void endDocument() throws Exception {
    }

    /**
     * Receives notification of the XML declaration.
     * 
     * @note Implement this in the subclass to handle XML declaration events.
     * @param version
     *            The version of the XML declaration.
     * @param encoding
     *            The encoding of the XML declaration.
     * @param standalone
     *            The standalone value of the XML declaration.
     * @param declaration
     *            The complete text of the declaration.
     */
    protected void xmlDeclaration(CharArrayReference version,
            CharArrayReference encoding, CharArrayReference standalone,
            CharArrayReference declaration) throws Exception {
    }

    /**
     * Receives notification of a processing instruction.
     * 
     * @note Implement this in the subclass to handle processing instruction
     *       events.
     * @param target
     *            The processing instruction target.
     * @param data
     *            The processing instruction data.
     * @param whiteSpace
     *            The white space characters that separate the target from the
     *            data.
     * @param isComplete
     *            A value which indicates whether the processing instruction is
     *            complete and will not be delivered in multiple parts.
     */
    protected void processingInstruction(CharArrayReference target,
            CharArrayReference data, CharArrayReference whiteSpace,
            boolean isComplete) throws Exception {
    }

    /**
     * Receives notification of a comment.
     * 
     * @note Implement this in the subclass to handle comment events.
     * @param comment
     *            The content of the comment.
     * @param isComplete
     *            A value which indicates whether the comment is complete and
     *            will not be delivered in multiple parts.
     */
    protected void comment(CharArrayReference comment, boolean isComplete)
            throws Exception {
    }

    /**
     * Performs the parse operation.
     * 
     * @note This is overridden by the implementing subclass to parse the data
     *       being parsed.
     */
    protected abstract void doParse() throws Exception, IOException,
            ParserException;

    /**
     * Matches the optional XML declaration or text declaration.
     * 
     * @note Errors are reported through the warning() and error() methods of
     *       the ErrorListener interface.
     * @complexity This method is of low complexity.
     * @param isVersionRequired
     *            Set to <b>true</b> if an error is to be produced if the match
     *            operation fails to find a version specification.
     */
    protected void matchXMLDeclaration(boolean isVersionRequired)
            throws Exception, IOException, WellFormedException {
        // Variables that store the values in the declaration.
        CharArrayReference version = null;
        CharArrayReference encoding = null;
        CharArrayReference standalone = null;
        CharArrayReference declaration = null;

        try {
            // Get the line and column numbers for the beginning of the
            // XML declaration or text declaration.
            int lineNumber = m_bufferingStream.getLineNumber();
            int lineOffset = m_bufferingStream.getLineOffset();

            // Determine whether there is in fact a declaration. If no
            // declaration is found, return to process any optional
            // processing instructions. Only the opener followed by white
            // space opens a declaration; "<?xml-stylesheet" is an instruction.
            if (!m_bufferingStream.match(XML_DECL_OPENER, false)
                    || !CharacterClasses.isWhitespace(m_bufferingStream
                            .lookahead(XML_DECL_OPENER.length()))) {
                return;
            }

            // Mark the stream position and match the whole declaration up to
            // and including the closing angle bracket.
            m_bufferingStream.mark();
            declaration = m_bufferingStream.match('>', true, m_maximumChunkSize);
            m_bufferingStream.unmark();
            if (declaration == null) {
                fatal(WellFormedException.unexpectedEndOfFile(
                        m_bufferingStream.getLineNumber(),
                        m_bufferingStream.getLineOffset()));
                return;
            }
            // The index of the question mark before the closing angle bracket.
            int length = declaration.length() - 2;
            // The opener must be followed by white space and the declaration
            // must be closed by the question mark and angle bracket sequence.
            if (length < 8
                    || !CharacterClasses.isWhitespace(declaration
                            .charAt(XML_DECL_OPENER.length()))
                    || declaration.charAt(length) != '?') {
                illegalCharacter(declaration.charAt(0));
            }

            // Continue after the white space following the declaration opener.
            int index = XML_DECL_OPENER.length() + 1;

            // Loop to read all the attributes.
            while (index < length) {
                char next = declaration.charAt(index);

                if (CharacterClasses.isWhitespace(next)) {
                    // Handle whitespace. Increment the index to consume the
                    // whitespace character.
                    index++;
                } else if (CharacterClasses.isLegalNameStart(next)) {
                    // Handle the attribute name.
                    // White space is required before each attribute.
                    if (!CharacterClasses
                            .isWhitespace(declaration.charAt(index - 1))) {
                        illegalCharacter(next);
                    }
                    int nameStart = index;
                    index++;
                    while (index < length
                            && CharacterClasses.isNameCharacter(declaration
                                    .charAt(index))) {
                        index++;
                    }
                    int nameEnd = index;

                    // Determine the presence of the equals sign.
                    while (CharacterClasses.isWhitespace(declaration
                            .charAt(index))) {
                        index++;
                    }
                    char character = declaration.charAt(index);
                    if (character != '=') {
                        illegalCharacter(character);

                        // Terminate the loop.
                        break;
                    }
                    index++;

                    // Determine the opening quote character.
                    while (CharacterClasses
                            .isWhitespace(declaration.charAt(index))) {
                        index++;
                    }
                    character = declaration.charAt(index);
                    if (character != '\'' && character != '"') {
                        illegalCharacter(character);

                        // Terminate the loop.
                        break;
                    }
                    char quoteCharacter = character;
                    index++;

                    // Find the closing quote character.
                    int valueStart = index;
                    while (index < length
                            && declaration.charAt(index) != quoteCharacter) {
                        index++;
                    }

                    // Check that the parsing reached a valid closing quote.
                    if (declaration.charAt(index) != quoteCharacter) {
                        String qName = declaration.getSubSequence(nameStart,
                                nameEnd).toString();
                        error(WellFormedException
                                .illegalXMLDeclarationAttribute(qName,
                                        lineNumber, lineOffset));
                    }

                    // Increment the index to consume the quote character.
                    index++;

                    // Handle the value for each type of attribute.

                    // Handle the version attribute.
                    if (Strings.equalsSubsequence(declaration, nameStart,
                            nameEnd, VERSION)) {
                        // Verify that the attribute order is correct.
                        if (version != null || encoding != null
                                || standalone != null) {
                            error(WellFormedException.incorrectDeclarationOrder(
                                    VERSION, lineNumber, lineOffset));
                        }
                        version = declaration
                                .getSubSequence(valueStart, index - 1);
                        continue;
                    }

                    // Handle the encoding attribute.
                    if (Strings.equalsSubsequence(declaration, nameStart,
                            nameEnd, ENCODING)) {
                        // Verify that the attribute order is correct.
                        if (encoding != null
                                || (isVersionRequired && version == null)
                                || standalone != null) {
                            error(WellFormedException.incorrectDeclarationOrder(
                                    ENCODING, lineNumber, lineOffset));
                        }
                        encoding = declaration
                                .getSubSequence(valueStart, index - 1);
                        continue;
                    }

                    // Handle the standalone attribute.
                    if (Strings.equalsSubsequence(declaration, nameStart,
                            nameEnd, STANDALONE)) {
                        // Verify that the attribute order is correct.
                        if (standalone != null || version == null) {
                            error(WellFormedException.incorrectDeclarationOrder(
                                    STANDALONE, lineNumber, lineOffset));
                        }
                        standalone = declaration.getSubSequence(valueStart,
                                index - 1);
                        continue;
                    }

                    // This is an unrecognized attribute.
                    String qName = declaration.getSubSequence(nameStart, nameEnd)
                            .toString();
                    error(WellFormedException.illegalXMLDeclarationAttribute(
                            qName, lineNumber, lineOffset));
                } else {
                    illegalCharacter(next);

                    // Terminate the loop.
                    break;
                }
            }

            // Verify that the version attribute has been found and has a value
            // of "1.0".
            if (isVersionRequired && version == null) {
                error(WellFormedException.versionNotFound(
                        m_bufferingStream.getLineNumber(),
                        m_bufferingStream.getLineOffset()));
            } else if (version != null) {
                if (!version.equals(VERSION_10)) {
                    error(WellFormedException.illegalXMLDeclarationAttribute(
                            VERSION, lineNumber, lineOffset));
                }
            }

            // Store the document's standalone value for quick retrieval.
            if (standalone != null) {
                if (standalone.equals(YES)) {
                    m_isStandalone = true;
                } else if (!standalone.equals(NO)) {
                    error(WellFormedException.invalidStandaloneValue(
                            standalone.toString(), lineNumber, lineOffset));
                }
            }

            // Fire the declaration event.
            xmlDeclaration(version, encoding, standalone, declaration);
        } finally {
            if (version != null) {
                version.release();
            }
            if (encoding != null) {
                encoding.release();
            }
            if (standalone != null) {
                standalone.release();
            }
            if (declaration != null) {
                declaration.release();
            }
        }
    }

    /**
     * Matches a processing instruction.
     * 
     * @note Errors are reported through the warning() and error() methods of
     *       the ErrorListener interface.
     * @complexity This method is of low complexity.
     */
    protected void matchProcessingInstruction() throws Exception, IOException,
            WellFormedException {
        // The PI target.
        CharArrayReference target = null;
        // The whitespace between the target and data.
        CharArrayReference whiteSpace = null;
        // The PI data.
        CharArrayReference data = null;

        // Skip over any white space and line breaks.
        m_bufferingStream.skipByClass((short) 32);

        // Match the less than character.
        char character = m_bufferingStream.next();
        if (character != '<') {
            illegalCharacter(character);
            return;
        }

        // Match the question mark.
        character = m_bufferingStream.next();
        if (character != '?') {
            illegalCharacter(character);
        }

        // Match the target.
        target = matchName();
        if (Strings.equalsIgnoreCase(target, "xml")) {
            error(WellFormedException.illegalPITarget(
                    m_bufferingStream.getLineNumber(),
                    m_bufferingStream.getLineOffset()));
        }

        // Peek ahead for the presence of the end of processing instruction.
        character = m_bufferingStream.lookahead(0);
        if (character != '?') {
            // Detect the presence of the data.
            if (!CharacterClasses.isWhitespace(character)) {
                illegalCharacter(character);
            }

            // Match the whitespace.
            m_bufferingStream.mark();
            whiteSpace = m_bufferingStream.matchByClass(
                    (short) 32, false, false,
                    m_maximumChunkSize);
            m_bufferingStream.unmark();

            // Loop for processing instructions that are not contained in a
            // single buffer.
            while (true) {
                try {
                    // Match the data.
                    m_bufferingStream.mark();
                    data = m_bufferingStream.match('?', false, 0);
                    m_bufferingStream.unmark();

                    // Check if we got to the end of the stream w/o finding the
                    // end of the PI.
                    if (data == null) {
                        fatal(WellFormedException.unexpectedEndOfFile(
                                m_bufferingStream.getLineNumber(),
                                m_bufferingStream.getLineOffset()));
                        return;
                    }

                    // Validate the data.
                    int length = data.length();
                    for (int i = 0; i < length; i++) {
                        if (!CharacterClasses.isSimpleStringCharacter(data
                                .charAt(i))) {
                            illegalCharacter(data.charAt(i));
                        }
                    }

                    // Peek ahead for a matching PI closer.
                    character = m_bufferingStream.lookahead(0);
                    if (character == '?') {
                        character = m_bufferingStream.lookahead(1);

                        // Don't forget to consume the processing instruction
                        // delimiter.
                        if (character == '>') {
                            m_bufferingStream.advance(2);

                            // Fire the processing instruction event.
                            processingInstruction(target, data, whiteSpace,
                                    true);
                            return;
                        }

                        // Don't forget to consume the question mark that was
                        // matched.
                        m_bufferingStream.advance(1);

                        // Fire the processing instruction event.
                        processingInstruction(target, data, whiteSpace, false);
                        processingInstruction(target, QUESTION_MARK,
                                whiteSpace, false);
                    } else if (character == '\uffff') {
                        fatal(WellFormedException.unexpectedEndOfFile(
                                m_bufferingStream.getLineNumber(),
                                m_bufferingStream.getLineOffset()));
                        return;
                    } else {
                        // Fire the processing instruction event.
                        processingInstruction(target, data, whiteSpace, false);
                    }
                } finally {
                    // Clean up.
                    if (data != null) {
                        data.release();
                        data = null;
                    }
                    if (whiteSpace != null) {
                        whiteSpace.release();
                        whiteSpace = null;
                    }
                }
            }
        } else {
            // This is a processing instruction without data. Make sure that
            // the following character is a match for the terminator.
            if (m_bufferingStream.lookahead(1) != '>') {
                illegalCharacter(character);
            }

            // Don't forget to consume both characters.
            m_bufferingStream.advance(2);

            // Fire the processing instruction event.
            processingInstruction(target,
                    CharArrayReference.NULL_REFERENCE,
                    CharArrayReference.NULL_REFERENCE, true);
        }
    }

    /**
     * Matches a comment and reports its contents.
     * 
     * @note Errors are reported through the warning() and error() methods of
     *       the ErrorListener interface.
     * @complexity This method is of low complexity.
     */
    protected void matchComment() throws Exception, IOException,
            WellFormedException {
        // Temporary reference to matched text that must be released.
        CharArrayReference singleCharacterMatch = null;

        try {
            // Match the header.
            if (!m_bufferingStream.match(COMMENT_OPENER, true)) {
                // We couldn't match the comment header.
                singleCharacterMatch = m_bufferingStream.next(COMMENT_OPENER
                        .length());
                error(WellFormedException.illegalSequence(singleCharacterMatch
                        .toString(), m_bufferingStream.getLineNumber(),
                        m_bufferingStream.getLineOffset()));
                singleCharacterMatch.release();
                singleCharacterMatch = null;
                singleCharacterMatch = m_bufferingStream.match('>', true, 0);
                return;
            }

            while (true) {
                CharArrayReference contents = null;
                try {
                    // Match the text up to the first '-' but don't consume the
                    // dash. Do not enforce the chunk size, because we need to
                    // get a continuous chunk of data to work with this.
                    m_bufferingStream.mark();
                    contents = m_bufferingStream.match('-', false, 0);
                    m_bufferingStream.unmark();

                    // Check to see if the end of stream was reached.
                    if (contents == null) {
                        error(WellFormedException.unexpectedEndOfFile(
                                m_bufferingStream.getLineNumber(),
                                m_bufferingStream.getLineOffset()));
                        return;
                    }

                    // Validate the string.
                    validateAs(contents, (short) 8192);

                    // Check for '--', which must not be in the document, or
                    // '-' which can occur on a boundary.
                    char character = m_bufferingStream.lookahead(0);
                    if (character == '-') {
                        // Depending on the next character we are either at the
                        // end of the comment or in illegal territory.
                        char next = m_bufferingStream.lookahead(1);
                        if (next == '-') {
                            // Validate that next character is '>'.
                            character = m_bufferingStream.lookahead(2);
                            if (character == '>') {
                                m_bufferingStream.advance(3);
                                comment(contents, true);
                                return;
                            } else {
                                // '--' is illegal to occur in a comment.
                                error(WellFormedException.illegalComment(
                                        m_bufferingStream.getLineNumber(),
                                        m_bufferingStream.getLineOffset()));
                                return;
                            }
                        } else {
                            // Single dash; fire text event and dash event.
                            comment(contents, false);
                            comment(DASH, false);

                            // Advance a single character.
                            m_bufferingStream.advance(1);
                        }
                    } else {
                        // We have encountered the end-of-stream before finding
                        // the closer.
                        if (character == '\uffff') {
                            fatal(WellFormedException.unexpectedEndOfFile(
                                    m_bufferingStream.getLineNumber(),
                                    m_bufferingStream.getLineOffset()));
                            return;
                        }
                        comment(contents, false);
                    }
                } finally {
                    if (contents != null) {
                        contents.release();
                        contents = null;
                    }
                }
            }
        } finally {
            // Clean up any temporary objects.
            if (singleCharacterMatch != null) {
                singleCharacterMatch.release();
                singleCharacterMatch = null;
            }
        }
    }

    /**
     * Immediately aborts the scanning process and optionally halts the parsing
     * process.
     * 
     * @note This method must be called in a try-catch block with AbortException
     *       being the parameter of the catch block.
     */
    protected void abort() {
        throw new AbortException();
    }

    /**
     * Reports a warning.
     * 
     * @note The specified warning is delivered to the resident error listener.
     *       If no error listener is defined, the warning will be added to the
     *       <code>ParserContext</code> associated with this parser. If the
     *       parser context does not accept it, the specified
     *       <code>TLException</code> instance will be thrown.
     * @param tlException
     *            The warning which is to be reported.
     */
    public void warning(TLException tlException) throws TLException {
        // Check if the parser context is defined.
        assert m_parserContext != null : "AbstractXMLParser::warning(): m_parserContext is null.";

        // The tlException should be be reported by somebody.
        assert tlException != null : "AbstractXMLParser::warning():"
                + " tlException is null.";

        if (m_errorListener == null) {
            // Add the warning to the parser context or throw the exception.
            if (!m_parserContext.addMessage(4,
                    tlException)) {
                throw tlException;
            }
        } else {
            m_errorListener.warning(tlException);
        }
    }

    /**
     * Reports an error.
     * 
     * @note The specified error is delivered to the resident error listener. If
     *       no error listener is defined, the error will be added to the
     *       <code>ParserContext</code> associated with this parser. If the
     *       parser context does not accept it, the specified
     *       <code>TLException</code> instance will be thrown.
     * @param tLException
     *            The error which is to be reported.
     */
    public void error(TLException tLException) throws TLException {
        // Check if the parser context is defined.
        assert m_parserContext != null : "AbstractXMLParser::error(): m_parserContext is null.";

        // The tLException should be non null
        assert tLException != null : "AbstractXMLParser::error():"
                + " tLException is null.";

        if (m_errorListener == null) {
            // Add the error to the parser context or throw the exception.
            if (!m_parserContext.addMessage(2,
                    tLException)) {
                throw tLException;
            }
        } else {
            m_errorListener.error(tLException);
        }
    }

    /**
     * Reports a fatal error.
     * 
     * @note The specified fatal error <code>TLException</code> is delivered
     *       to the resident error listener. If no error listener is defined,
     *       the fatal error will be added to the <code>ParserContext</code>
     *       associated with this parser. If the parser context does not
     *       accept it, the specified <code>TLException</code> instance will
     *       be thrown.
     * @param tlException
     *            The <code>TLException</code> describing fatal error which is
     *            to be reported.
     */
    public void fatal(TLException tlException) throws TLException {
        // Check if the parser context is defined.
        assert m_parserContext != null : "AbstractXMLParser::fatal(): m_parserContext is null.";

        // The tlException should be non null
        assert tlException != null : "AbstractXMLParser::fatal():"
                + " tlException is null.";

        if (m_errorListener == null) {
            // Add the fatal to the parser context or throw the exception.
            if (!m_parserContext.addMessage(1,
                    tlException)) {
                throw tlException;
            }
        } else {
            m_errorListener.fatal(tlException);
        }
    }

    /**
     * Reports an info message.
     * 
     * @note The message is delivered to the resident error listener. If no
     *       error listener is defined, the info message will be added to the
     *       ParserContext associated with this parser. If the parser context
     *       does not accept it, the specified TLException instance will be
     *       thrown.
     * @param tlException
     *            The message which is to be reported.
     */
    public void info(TLException tlException) throws TLException {
        // Check if the parser context is defined.
        assert m_parserContext != null : "AbstractXMLParser::info(): m_parserContext is null.";
        // The tlException should be non null
        assert tlException != null : "AbstractXMLParser::info():"
                + " tlException is null.";

        if (m_errorListener == null) {
            // Add the info message to the parser context or throw the exception.
            if (!m_parserContext.addMessage(8,
                    tlException)) {
                throw tlException;
            }
        } else {
            m_errorListener.info(tlException);
        }
    }

    /**
     * Reports an debug message.
     * 
     * @note The message is delivered to the resident error listener. If no
     *       error listener is defined, the debug message will be added to the
     *       ParserContext associated with this parser. If the parser context
     *       does not accept it, the specified TLException instance will be
     *       thrown.
     * @param tlException
     *            The message which is to be reported.
     */
    public void debug(TLException tlException) throws TLException {
        // Check if the parser context is defined.
        assert m_parserContext != null : "AbstractXMLParser::info(): m_parserContext is null.";
        // The tlException should be non null
        assert tlException != null : "AbstractXMLParser::info():"
                + " tlException is null.";

        if (m_errorListener == null) {
            // Add the debug message to the parser context or throw the exception.
            if (!m_parserContext.addMessage(16,
                    tlException)) {
                throw tlException;
            }
        } else {
            m_errorListener.debug(tlException);
        }
    }

    /**
     * Reports an illegal character.
     * 
     * @note <code>WellFormedException</code> is used to report the character
     *       violation.
     * @note If <code>EOF </code> is encountered a fatal error will be
     *       reported via <code>unexpectedEndOfFile</code> method.
     * @param character
     *            The illegal character.
     */
    protected final void illegalCharacter(char character) throws TLException {
        // Verify that the current character is an EOF.
        if (character != '\uffff') {
            error(WellFormedException.illegalCharacter(character,
                    m_bufferingStream.getLineNumber(),
                    m_bufferingStream.getLineOffset()));
        } else {
            fatal(WellFormedException.unexpectedEndOfFile(
                    m_bufferingStream.getLineNumber(),
                    m_bufferingStream.getLineOffset()));
        }
    }

    /**
     * Reports an illegal sequence.
     * 
     * @note <code>WellFormedException</code> is used to report the sequence
     *       violation.
     * @param characters
     *            The number of illegal characters.
     */
    protected void illegalSequence(int characters) throws TLException {
        // Get the line and column at which the expected characters were not
        // found.
        CharArrayReference token = null;
        try {
            int lineNumber = m_bufferingStream.getLineNumber();
            int lineOffset = m_bufferingStream.getLineOffset();
            token = m_bufferingStream.next(characters);
            error(WellFormedException.illegalSequence(token.toString(),
                    lineNumber, lineOffset));
        } finally {
            if (token != null) {
                token.release();
                token = null;
            }
        }
    }

    /**
     * Reports the end of input when it comes inside a keyword, which the
     * caller found not to match; otherwise the input is left as it was. The
     * characters are read, not looked ahead at, since only reading past the
     * last one meets the end marker.
     */
    protected void checkEndInKeyword(String keyword, int lineNumber,
            int lineOffset) throws IOException, TLException {
        int i = 0;
        char c;
        while ((c = m_bufferingStream.next()) == keyword.charAt(i)) {
            i++;
        }
        if (c == '\uffff') {
            fatal(WellFormedException.unexpectedEndOfFile(lineNumber, lineOffset));
        } else {
            m_bufferingStream.pushBackChars(i + 1);
        }
    }

    /**
     * Matches a name, interns it in the string pool, then returns the interned
     * value.
     * 
     * @note The <code>ErrorListener</code> interface will be called to
     *       generate any warnings or errors.
     * @complexity This method is of low complexity.
     * @return The interned name.
     */
    protected CharArrayReference matchName() throws IOException, TLException {
        // The qualified name to be returned.
        CharArrayReference qualifiedName = null;

        try {
            // Match the name as a qName which will ignore colons.
            m_bufferingStream.mark();
            qualifiedName = m_bufferingStream.matchQName();
            m_bufferingStream.unmark();

            // Check the name to ensure that it conforms to the rules for a
            // legal name.
            if (qualifiedName == null || qualifiedName.length() == 0) {
                illegalCharacter(m_bufferingStream.next());
            } else if (!CharacterClasses.isLegalNameStart(qualifiedName
                    .charAt(0))) {
                illegalCharacter(qualifiedName.charAt(0));
            }

            // Put the string into the string pool if it is not contained in it
            // already and return the cached instance.
            return m_stringPool.get(qualifiedName);
        } finally {
            // Release the qualified name. This match was not a pool match.
            if (qualifiedName != null) {
                qualifiedName.release();
                qualifiedName = null;
            }
        }
    }

    /**
     * Matches text for use as a public identifier.
     * 
     * @note Errors are reported through the warning() and error() methods of
     *       the ErrorListener interface.
     * @complexity This method is of low complexity.
     * @return The matched text, or <b>null</b> if the match failed.
     */
    protected CharArrayReference matchPublicId() throws IOException,
            TLException {
        // Match the opening quote character.
        char quoteCharacter = m_bufferingStream.next();
        if (quoteCharacter != '\'' && quoteCharacter != '"') {
            illegalCharacter(quoteCharacter);
            return null;
        }

        // Match the ID.
        m_bufferingStream.mark();
        CharArrayReference match = m_bufferingStream.match(quoteCharacter,
                false, m_maximumChunkSize);

        // Report an error if EOF occurred.
        if (match == null) {
            error(WellFormedException.unexpectedEndOfFile(
                    m_bufferingStream.getLineNumber(),
                    m_bufferingStream.getLineOffset()));
            match = CharArrayReference.NULL_REFERENCE;
        }
        m_bufferingStream.unmark();

        // Match the closing quote character.
        m_bufferingStream.advance(1);

        // Validate the public ID.
        int length = match.length();
        for (int i = 0; i < length; i++) {
            if (!CharacterClasses.isPublicIdCharacter(match.charAt(i))) {
                illegalCharacter(match.charAt(i));
            }
        }

        return match;
    }

    /**
     * Matches text for use as a system literal.
     * 
     * @note The <code>ErrorListener</code> interface will be called to
     *       generate any warnings or errors.
     * @complexity This method is of low complexity.
     * @return The matched text.
     */
    protected CharArrayReference matchSystemLiteral() throws IOException,
            TLException {
        // Match the opening quote character.
        char quoteCharacter = m_bufferingStream.next();
        if (quoteCharacter != '\'' && quoteCharacter != '"') {
            illegalCharacter(quoteCharacter);
            return null;
        }

        // Match the system ID.
        m_bufferingStream.mark();
        CharArrayReference match = m_bufferingStream.match(quoteCharacter,
                false, m_maximumChunkSize);

        // The URI must not include a fragment identifier.
        if (match != null && match.indexOf('#') != -1) {
            throw WellFormedException.fragmentIdentifierNotAllowed(match
                    .subSequence(match.indexOf('#'),
                            match.length()).toString(), match.toString());
        }
        m_bufferingStream.unmark();

        // Match the closing quote character.
        m_bufferingStream.advance(1);

        // Return the match.
        return match;
    }

    /**
     * Places all reserved names into the string pool.
     */
    protected void preloadStringPool() {
        m_stringPool.get(PrefixMapping.XML_PREFIX);
        m_stringPool.get(PrefixMapping.XML_URI);
        m_stringPool.get(PrefixMapping.XMLNS);
    }

    /**
     * Performs cleanup for this parser after a successful or unsuccessful
     * parse.
     */
    protected void cleanup() {
        // By default the parse is successful.
        m_parseWasSuccessful = true;

        // Release the exclusive stream instance. Dependent parsers must not
        // release the buffering stream because it is owned by another parser.
        if (!m_isDependent && m_bufferingStream != null) {
            m_bufferingStream.close();
        }
    }

    /**
     * Returns the character represented by the specified reference.
     * 
     * @param reference
     *            The reference from which the character will be derived.
     * @return The character represented by the specified reference.
     */
    protected char getCharRef(CharArrayReference reference) throws TLException {
        // The reference should not be null.
        assert reference != null : "AbstractXMLParser::getCharRef():"
                + " charRef is null.";

        // Extract the character encoding number from the reference.
        try {
            boolean isHex = (reference.charAt(1) == HEXADECIMAL_MARK);
            String encoding = new String(reference.getArray(),
                    reference.getOffset() + (isHex ? 2 : 1),
                    reference.getLength() - (isHex ? 2 : 1));
            int character = Integer.parseInt(encoding, isHex ? 16 : 10);
            // A code point beyond U+FFFF fits no char, so it is reported too.
            if (character > Character.MAX_VALUE) {
                throw new NumberFormatException(encoding);
            }
            return (char) character;
        } catch (Exception exception) {
            // The character reference is invalid.
            error(WellFormedException.illegalCharacterEntity(reference
                    .toString()));
        }
        return '\u0000';
    }

    /**
     * Determines whether line numbers should be tracked for the parser based on
     * value of the TRACK_LINE_NUMBERS parser option contained in the specified
     * parser context.
     * 
     * @param parserContext
     *            The parser context from which the parser option is obtained.
     * @return <code>true</code> if line numbers should be tracked for the
     *         parser based on the value of a TRACK_LINE_NUMBERS parser option
     *         contained in the specified parser context; <code>false</code>
     *         otherwise.
     */
    protected static boolean trackLineNumbers(ParserContext parserContext) {
        CharArrayReference option;
        boolean trackLineNumbers = false;
        if (parserContext != null) {
            option = parserContext
                    .getOption(ParserOptions.TRACK_LINE_NUMBERS);
            if (option != null && option.equals("true")) {
                trackLineNumbers = true;
            }
        }
        return trackLineNumbers;
    }

    /**
     * Validates that all characters in the specified string match the specified
     * mask.
     * 
     * @param string
     *            The <code>CharArrayReference</code> instance containing the
     *            string to validate.
     * @param mask
     *            The mask used to validate the contents of the string.
     */
    protected void validateAs(CharArrayReference string, short mask)
            throws TLException {
        assert string != null : "AbstractXMLParser::validateAs(): string is null.";

        // Validate the strings.
        int length = string.length();
        for (int i = 0; i < length; i++) {
            if (!CharacterClasses.isOfType(string.charAt(i), mask)) {
                illegalCharacter(string.charAt(i));
            }
        }
    }

}
