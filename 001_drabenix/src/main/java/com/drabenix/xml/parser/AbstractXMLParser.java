/*
 * Provides the shared core of a streaming XML parser. It holds the current XMLReader, a parser
 * context and its name table, and parse() wraps a subclass's doParse() between startDocument() and
 * endDocument(), running cleanup() last. The matchers for the XML declaration, processing
 * instructions, comments, names, public ids and system literals are called from doParse(). They
 * deliver what they read through overridable hooks, which do nothing by default. Processing
 * instructions and comments can arrive as several chunks flagged incomplete until the last one.
 * Every problem goes through warning/error/fatal/info/debug, which forward it to a set
 * ErrorListener or else record it in the context, rethrowing it when the context refuses.
 * escape()/unescape() swap the reader to read entity replacement text and back.
 */
package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.AbortException;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.entity.BuiltInEntityProvider;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xml.parser.io.AutoDetect;
import com.drabenix.xml.parser.io.CharXMLReaderFactory;
import com.drabenix.xml.parser.io.EntityReader;
import com.drabenix.xml.parser.io.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Subclasses implement doParse() and override the hooks. Since this class is itself an
 * ErrorListener, another parser can forward its diagnostics here.
 */
public abstract class AbstractXMLParser implements com.drabenix.parser.ErrorListener {

  protected AbstractXMLParser() {
    // Passes null so that the other constructor creates a DefaultParserContext.
    this((com.drabenix.parser.ParserContext) null);
  }

  protected AbstractXMLParser(com.drabenix.parser.ParserContext pc) {
    m_parserContext = pc != null ? pc : new com.drabenix.parser.DefaultParserContext();
    m_maximumChunkSize = DEFAULT_MAX_CHUNK_SIZE;
    // The name table is cached from the context; setParserContext refreshes it so that the two
    // never come from different contexts.
    m_qNameTable = m_parserContext.getNameTable();
    m_parseWasSuccessful = true;
  }

  /**
   * Shares the other parser's reader, context, name table and standalone flag, and makes that
   * parser the error listener, so every diagnostic raised here is handled by the other parser's
   * warning/error/fatal/info/debug.
   */
  protected AbstractXMLParser(AbstractXMLParser xmlParser) {
    m_xmlReader = xmlParser.m_xmlReader;
    m_parserContext = xmlParser.m_parserContext;
    m_maximumChunkSize = xmlParser.m_maximumChunkSize;
    m_qNameTable = xmlParser.m_qNameTable;
    m_parseWasSuccessful = true;
    m_isStandalone = xmlParser.m_isStandalone;
    this.setErrorListener(xmlParser);
  }

  public final void escape(Entity entity, boolean ws) throws TLException {
    // Wraps the current reader, with a 4096-character buffer, so that reads come from the entity's
    // replacement text until unescape() restores the wrapped reader. Each escape() must be paired
    // with one unescape().
    m_xmlReader = new EntityReader(m_xmlReader, 4096);
    m_xmlReader.initialize(m_parserContext, getEntityProvider());
    m_xmlReader.replace(entity, ws);
  }

  public final void unescape() {
    // Pops one level of escape() nesting by going back to the reader the EntityReader wrapped.
    m_xmlReader = m_xmlReader.getReader();
  }

  public final boolean isStandalone() {
    return m_isStandalone;
  }

  public void setParserContext(com.drabenix.parser.ParserContext parserContext) {
    assert (parserContext != null) : "XMLParser::setParserContext(): parserContext is null.";
    m_parserContext = parserContext;
    m_qNameTable = m_parserContext.getNameTable();
  }

  public final void setDocumentURI(CharArrayReference documentURI) {
    m_documentURI = documentURI;
  }

  public final XMLReader getStream() {
    return m_xmlReader;
  }

  public void setStream(InputStream is) throws IOException, TLException {
    assert (is != null) : "AbstractXMLParser::setStream(): inputStream is null.";
    try {
      // AutoDetect picks the character decoding from the stream. Charset failures become
      // ParserException encoding errors, so callers see a single exception family.
      setStream(AutoDetect.autoDetect(is));
    } catch (UnsupportedCharsetException uce) {
      throw ParserException.encodingError(uce.getCharsetName());
    } catch (IllegalCharsetNameException ice) {
      throw ParserException.encodingError(ice.getCharsetName());
    }
  }

  public void setStream(Reader inputReader) throws IOException, TLException {
    assert (inputReader != null) : "AbstractXMLParser::setStream(): reader is null.";
    // Wraps the plain Reader in an XMLReader with a 4096-character buffer.
    setStream(CharXMLReaderFactory.getInstance().newInstance(inputReader, 4096));
  }

  public void setStream(XMLReader xr) {
    assert (xr != null) : "AbstractXMLParser::setStream(): xmlReader is null.";
    m_xmlReader = xr;
  }

  public void setMaximumChunkSize(int maximumSize) {
    m_maximumChunkSize = maximumSize;
  }

  @SuppressWarnings("finally")
  public void parse() throws IOException, TLException {
    boolean startDocumentIssued = false;
    try {
      // A dependent parser reads from a reader whose lifetime is managed elsewhere, so it neither
      // begins it here nor ends it in cleanup().
      if (!m_isDependent) {
        m_xmlReader.begin();
      }
      startDocument();
      // Recorded so that endDocument() runs only if startDocument() returned normally; a throwing
      // startDocument() leads straight to cleanup().
      startDocumentIssued = true;
      // Stays false while doParse() runs, so a doParse() that throws leaves it false until
      // cleanup() resets it.
      m_parseWasSuccessful = false;
      doParse();
      m_parseWasSuccessful = true;
    } catch (AbortException ae) {
      info(ParserException.parsingAborted());
    } finally {
      // The nested finally makes cleanup() run even when endDocument() throws.
      if (startDocumentIssued) {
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

  public final void setErrorListener(com.drabenix.parser.ErrorListener erl) {
    m_errorListener = erl;
  }

  protected void startDocument() throws TLException {};

  protected void endDocument() throws TLException {};

  /**
   * Receives the declaration's values plus its whole text. matchXMLDeclaration releases all four
   * references after this returns.
   */
  protected void xmlDeclaration(
    CharArrayReference version,
    CharArrayReference encoding,
    CharArrayReference standalone,
    CharArrayReference whiteSpace)
    throws TLException {};

  /**
   * With isComplete false, further chunks for the same target follow; the last chunk comes with
   * isComplete true.
   */
  protected void processingInstruction(
    CharArrayReference target,
    CharArrayReference instruction,
    CharArrayReference whiteSpace,
    boolean isComplete)
    throws TLException {};

  protected void comment(CharArrayReference comment, boolean isComplete)
    throws TLException {};

  /**
   * Supplies the built-in entities for escape(); subclasses override it to add others.
   */
  protected EntityProvider getEntityProvider() {
    return BuiltInEntityProvider.getInstance();
  }

  protected abstract void doParse() throws IOException, TLException;

  /**
   * Returns false without consuming anything unless "<?xml" and white space come next. Otherwise
   * it consumes the declaration through '>' and parses its pseudo-attributes. With requireVersion
   * true (document declaration) version is required and standalone is allowed. With false (text
   * declaration) encoding is required and standalone counts as an illegal attribute.
   */
  @SuppressWarnings("finally")
  protected boolean matchXMLDeclaration(boolean requireVersion)
    throws IOException, TLException {
    CharArrayReference versionNumber = null;
    CharArrayReference encoding = null;
    CharArrayReference standalone = null;
    CharArrayReference whiteSpace = null;
    boolean declarationFound = false;
    try {
      // Captured before anything is consumed, so attribute errors point at the declaration's
      // start.
      int lineNumber = m_xmlReader.getLineNumber();
      int lineOffset = m_xmlReader.getLineOffset();
      // only "<?xml" followed by white space opens a declaration; "<?xml-stylesheet" is a PI
      if (!m_xmlReader.matchNoConsume(XML_DECL_OPENER)
        || !CharacterClasses.isWhitespace((char) m_xmlReader.peek(XML_DECL_OPENER.length()))) {
        return false;
      }
      // Despite its name, this holds the whole declaration: the index checks below treat it as
      // running from '<' through the closing '>', so end indexes the '?' of "?>".
      whiteSpace = m_xmlReader.matchUpTo('>', true);
      int end = whiteSpace.length() - 2;
      // For "<?xml version='1.0'?>" (length 21), end is 19, which is '?', and index 5 is the space
      // after "<?xml". "<?xml ?>" gives end 6, below 8, so it is rejected as too short.
      if ((end < 8)
        || !CharacterClasses.isWhitespace(whiteSpace.charAt(5))
        || (whiteSpace.charAt(end) != '?')) {
        illegalCharacter(whiteSpace.charAt(0));
      }
      // Scans from index 6, just past the opener and its required space, and stops before "?>".
      for (int i = XML_DECL_OPENER.length() + 1; i < end; ++i) {
        char c = whiteSpace.charAt(i);
        if (CharacterClasses.isWhitespace(c)) {
          continue;
        }
        if (CharacterClasses.isLegalNameStart(c)) {
          // Ensure that the character prior to the one we have just
          // matched is whitespace.
          if (!CharacterClasses.isWhitespace(whiteSpace.charAt(i - 1))) {
            illegalCharacter(c);
          }
          int nameStart, nameEnd;
          nameStart = i;
          for (i++; i < end; i++) {
            if (!CharacterClasses.isNameCharacter(whiteSpace.charAt(i))) {
              break;
            }
          }
          nameEnd = i;
          // Skips white space between the name and '='.
          while (CharacterClasses.isWhitespace(whiteSpace.charAt(i))) {
            i++;
          }
          char equalSign = whiteSpace.charAt(i);
          if (equalSign != '=') {
            illegalCharacter(equalSign);
            // If error() returns (because the context accepted it), the scan stops and the
            // remaining attributes are ignored.
            break;
          }
          do {
            i++;
          } while (CharacterClasses.isWhitespace(whiteSpace.charAt(i)));
          char quoteCharacter = whiteSpace.charAt(i);
          if (quoteCharacter != '\'' && quoteCharacter != '"') {
            illegalCharacter(quoteCharacter);
            break;
          }
          // The scan below stops on the matching quote, or at end when the value is unterminated.
          // At end the character is '?', so the check that follows reports it.
          int valueStart = i + 1;
          while (++i < end && whiteSpace.charAt(i) != quoteCharacter);
          if (i >= whiteSpace.length() || whiteSpace.charAt(i) != quoteCharacter) {
            error(
              WellFormedException.illegalXMLDeclarationAttribute(
                whiteSpace.getSubSequence(nameStart, nameEnd).toString(),
                lineNumber,
                lineOffset));
          }
          // Order rules: version first and once; encoding once, after version when one is
          // required, and before standalone; standalone once, after version.
          if (Strings.equalsSubsequence(
            whiteSpace,
            nameStart,
            nameEnd,
            VERSION)) {
            if (versionNumber != null
              || encoding != null
              || standalone != null) {
              error(
                WellFormedException.incorrectDeclarationOrder(
                  VERSION,
                  lineNumber,
                  lineOffset));
            }
            // valueStart..i excludes both quotes: version="1.0" yields 1.0.
            versionNumber = whiteSpace.getSubSequence(valueStart, i);
          } else if (
            Strings.equalsSubsequence(whiteSpace, nameStart, nameEnd, ENCODING)) {
            if (encoding != null
              || (versionNumber == null && requireVersion)
              || standalone != null) {
              error(
                WellFormedException.incorrectDeclarationOrder(
                  ENCODING,
                  lineNumber,
                  lineOffset));
            }
            encoding = whiteSpace.getSubSequence(valueStart, i);
          } else if (
            Strings.equalsSubsequence(
              whiteSpace,
              nameStart,
              nameEnd,
              STANDALONE)
              && requireVersion) {
            if (standalone != null || versionNumber == null) {
              error(
                WellFormedException.incorrectDeclarationOrder(
                  STANDALONE,
                  lineNumber,
                  lineOffset));
            }
            standalone = whiteSpace.getSubSequence(valueStart, i);
          } else {
            // Any other pseudo-attribute name is reported but does not stop the scan.
            error(
              WellFormedException.illegalXMLDeclarationAttribute(
                whiteSpace.getSubSequence(nameStart, nameEnd).toString(),
                lineNumber,
                lineOffset));
          }
          // i is on the closing quote, so the loop's ++i moves past it to the next attribute.
          continue;
        } else {
          illegalCharacter(c);
        }
        // Reached only after a character that cannot start a name; scanning stops.
        break;
      }
      if (requireVersion && versionNumber == null) {
        error(
          WellFormedException.versionNotFound(
            m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
      }
      // A text declaration without encoding gets only that error. Otherwise a present version must
      // be exactly "1.0".
      if (!requireVersion && encoding == null) {
        error(WellFormedException.encodingNotFound(whiteSpace.toString()));
      } else {
        if (versionNumber != null && !versionNumber.equals(VERSION_10)) {
          error(
            WellFormedException.illegalXMLDeclarationAttribute(
              VERSION,
              lineNumber,
              lineOffset));
        }
      }
      if (standalone != null) {
        // "yes" sets the flag, which cleanup() clears. "no" leaves it false, and any other value
        // is an error.
        if (standalone.equals(YES)) {
          m_isStandalone = true;
        } else if (!standalone.equals(NO)) {
          error(
            WellFormedException.invalidStandaloneValue(
              standalone.toString(),
              lineNumber,
              lineOffset));
        }
      }
      xmlDeclaration(versionNumber, encoding, standalone, whiteSpace);
      // Set only once the hook returns; an exception from the hook still runs the finally block.
      declarationFound = true;
    } finally {
      // Releases whichever references were obtained, on both normal return and exception.
      if (versionNumber != null) {
        versionNumber.release();
      }
      if (encoding != null) {
        encoding.release();
      }
      if (standalone != null) {
        standalone.release();
      }
      if (whiteSpace != null) {
        whiteSpace.release();
      }
    }
    return declarationFound;
  }

  /**
   * Returns false only when the next non-skipped character is not '<'. After '<' the input counts
   * as a processing instruction even if '?' is missing, which is reported instead.
   */
  protected boolean matchProcessingInstruction() throws IOException, TLException {
    boolean isPIMatched = false;
    m_xmlReader.skip((short) 32);
    int c = m_xmlReader.next();
    if (c != '<') {
      illegalCharacter(c);
      return isPIMatched;
    }
    isPIMatched = true;
    c = m_xmlReader.next();
    if (c != '?') {
      illegalCharacter(c);
    }
    CharArrayReference target = matchName();
    // The target "xml" is reserved in any mix of case.
    if (Strings.equalsIgnoreCase(target, "xml")) {
      error(
        WellFormedException.illegalPITarget(
          m_xmlReader.getLineNumber(),
          m_xmlReader.getLineOffset()));
    }
    c = m_xmlReader.peek(0);
    // "<?pi?>" has no data: the hook gets null references and isComplete true.
    if (c == '?') {
      if (m_xmlReader.peek(1) != '>') {
        illegalCharacter(c);
      }
      m_xmlReader.skip(2);
      processingInstruction(
        target,
        CharArrayReference.NULL_REFERENCE,
        CharArrayReference.NULL_REFERENCE,
        true);
      return true;
    }
    // The target must be followed by white space before any data.
    if (!CharacterClasses.isWhitespace((char) c)) {
      illegalCharacter(c);
    }
    // The white space between target and data is copied once and passed with every chunk.
    CharArrayReference whiteSpace =
      m_xmlReader.match((short) 32).copy(true);
    // Data arrives in chunks ending at each '?'. For "<?pi a?b?>" the hook receives "a"
    // (incomplete), "?" (incomplete), then "b" (complete).
    while (true) {
      CharArrayReference data = m_xmlReader.matchUpTo('?');
      // A null chunk means input ended inside the instruction.
      if (data == null) {
        fatal(
          WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
        break;
      }
      int dataLength = data.length();
      for (int i = 0; i < dataLength; i++) {
        char c2 = data.charAt(i);
        if (!CharacterClasses.isSimpleStringCharacter(c2)) {
          // A high surrogate followed by a low surrogate is taken as a surrogate pair, and both
          // are skipped.
          if ((i + 1 < dataLength)
            && Character.isHighSurrogate(c2)
            && Character.isLowSurrogate(data.charAt(i + 1))) {
            i++; // Surrogate pair.
          } else {
            illegalCharacter(data.charAt(i));
          }
        }
      }
      c = m_xmlReader.peek(0);
      if (c == '?') {
        // Only "?>" ends the instruction. A lone '?' is consumed and delivered as its own
        // incomplete QUESTION_MARK chunk after the data before it.
        if (m_xmlReader.peek(1) == '>') {
          m_xmlReader.skip(2);
          processingInstruction(target, data, whiteSpace, true);
          break;
        } else {
          m_xmlReader.skip(1);
          processingInstruction(target, data, whiteSpace, false);
          processingInstruction(target, QUESTION_MARK, whiteSpace, false);
        }
      } else if (c < 0) {
        fatal(
          WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
        return true;
      } else {
        processingInstruction(target, data, whiteSpace, false);
      }
    }
    return isPIMatched;
  }

  protected boolean matchComment() throws IOException, TLException {
    boolean commentMatched = false;
    // Consumes "<!--" only when it matches; otherwise the next four characters are reported and
    // skipped.
    if (m_xmlReader.matchConsume(COMMENT_OPENER)) {
      commentMatched = true;
    } else {
      CharArrayReference badSequence =
        m_xmlReader.next(COMMENT_OPENER.length());
      error(
        WellFormedException.illegalSequence(
          badSequence.toString(),
          m_xmlReader.getLineNumber(),
          m_xmlReader.getLineOffset()));
      // Resynchronizes by skipping up to the next '>'. The method returns false, and a fatal error
      // follows if input has ended.
      m_xmlReader.matchUpTo('>');
      if (m_xmlReader.peek(0) < 0) {
        illegalCharacter(-1);
      }
      return commentMatched;
    }
    while (true) {
      // The comment body arrives in chunks ending at each '-'. For "<!--a-b-->" the hook receives
      // "a", "-" (both incomplete), then "b" (complete).
      CharArrayReference comment = m_xmlReader.matchUpTo('-');
      if (comment == null) {
        error(
          WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
        break;
      }
      // Every chunk's characters are checked against a character class before the chunk is
      // delivered.
      validateAs(comment, (short) 8192);
      int c = m_xmlReader.peek(0);
      if (c == '-') {
        int c2 = m_xmlReader.peek(1);
        // "--" may appear only as part of "-->". Any other character after it is an illegal
        // comment and ends the scan.
        if (c2 == '-') {
          int c3 = m_xmlReader.peek(2);
          if (c3 == '>') {
            m_xmlReader.skip(3);
            comment(comment, true);
            break;
          } else if (c3 < 0) {
            illegalCharacter(c3);
            break;
          } else {
            error(
              WellFormedException.illegalComment(
                m_xmlReader.getLineNumber(),
                m_xmlReader.getLineOffset()));
            break;
          }
        } else {
          // A single '-' is part of the text. It is delivered as the separate DASH chunk and then
          // consumed.
          comment(comment, false);
          comment(DASH, false);
          m_xmlReader.skip(1);
        }
      } else if (c < 0) {
        fatal(
          WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
        break;
      } else {
        comment(comment, false);
      }
    }
    return commentMatched;
  }

  /**
   * Unchecked, so it can unwind through any depth of doParse(); parse() catches it and finishes
   * with endDocument() and cleanup().
   */
  protected void abort() {
    throw new AbortException();
  }

  /**
   * With a listener set, the diagnostic goes to that listener. Otherwise the context records it
   * with this method's severity code (fatal 1, error 2, warning 4, info 8, debug 16), and a
   * refused diagnostic is thrown. The other four reporting methods follow the same pattern.
   */
  public void warning(TLException tle) throws TLException {
    assert (m_parserContext != null)
      : "AbstractXMLParser::warning(): m_parserContext is null.";
    assert (tle != null) : "AbstractXMLParser::warning(): tlException is null.";
    if (m_errorListener == null) {
      // If this is a WARNING error, and it was not accepted, then throw it.
      if (!m_parserContext.addMessage(4, tle)) {
        throw tle;
      }
    } else {
      m_errorListener.warning(tle);
    }
  }

  public void error(TLException tle) throws TLException {
    assert (m_parserContext != null)
      : "AbstractXMLParser::error(): m_parserContext is null.";
    assert (tle != null)
      : "AbstractXMLParser::error(): tLException is null.";
    if (m_errorListener == null) {
      // If this is a ERROR error, and it was not accepted, then throw it.
      if (!m_parserContext.addMessage(2, tle)) {
        throw tle;
      }
    } else {
      m_errorListener.error(tle);
    }
  }

  public void fatal(TLException tle) throws TLException {
    assert (m_parserContext != null)
      : "AbstractXMLParser::fatal(): m_parserContext is null.";
    assert (tle != null)
      : "AbstractXMLParser::fatal(): tlException is null.";
    if (m_errorListener == null) {
      // If this is a FATAL error, and it was not accepted, then throw it.
      if (!m_parserContext.addMessage(1, tle)) {
        throw tle;
      }
    } else {
      m_errorListener.fatal(tle);
    }
  }

  /**
   * Also used by parse() for aborts. If the context refuses it there, the exception leaves parse()
   * after endDocument() and cleanup().
   */
  public void info(TLException tle) throws TLException {
    assert (m_parserContext != null)
      : "AbstractXMLParser::info(): m_parserContext is null.";
    assert (tle != null)
      : "AbstractXMLParser::info(): tlException is null.";
    if (m_errorListener == null) {
      if (!m_parserContext.addMessage(8, tle)) {
        throw tle;
      }
    } else {
      m_errorListener.info(tle);
    }
  }

  public void debug(TLException tle) throws TLException {
    assert (m_parserContext != null)
      : "AbstractXMLParser::info(): m_parserContext is null.";
    assert (tle != null)
      : "AbstractXMLParser::info(): tlException is null.";
    if (m_errorListener == null) {
      if (!m_parserContext.addMessage(16, tle)) {
        throw tle;
      }
    } else {
      m_errorListener.debug(tle);
    }
  }

  /**
   * Non-negative values are characters and are reported as errors at the reader's current
   * position. Negative values mean end of input and are reported as fatal.
   */
  protected final void illegalCharacter(int c) throws TLException {
    if (c >= 0) {
      error(
        WellFormedException.illegalCharacter(
          (char) c,
          m_xmlReader.getLineNumber(),
          m_xmlReader.getLineOffset()));
    } else {
      fatal(
        WellFormedException.unexpectedEndOfFile(
          m_xmlReader.getLineNumber(),
          m_xmlReader.getLineOffset()));
    }
  }

  protected void stack() {};

  /**
   * The position is recorded before the count characters are consumed, so the error points at
   * where the sequence starts.
   */
  @SuppressWarnings("finally")
  protected void illegalSequence(int count) throws IOException, TLException {
    CharArrayReference illegalSequence = null;
    try {
      int lineNumber = m_xmlReader.getLineNumber();
      int lineOffset = m_xmlReader.getLineOffset();
      illegalSequence = m_xmlReader.next(count);
      error(
        WellFormedException.illegalSequence(
          illegalSequence.toString(),
          lineNumber,
          lineOffset));
    } finally {
      if (illegalSequence != null) {
        illegalSequence.release();
      }
    }
  }

  /**
   * A missing or empty name consumes and reports the offending character. An empty match still
   * returns an empty copy; null is returned only if the reader gave null.
   */
  protected CharArrayReference matchName() throws IOException, TLException {
    CharArrayReference name = m_xmlReader.matchNCName();
    if (name == null || name.length() == 0) {
      illegalCharacter(m_xmlReader.next());
    }
    return name != null ? name.copy(true) : null;
  }

  protected CharArrayReference matchPublicId() throws IOException, TLException {
    int c = m_xmlReader.next();
    if ((c != '\'') && (c != '"')) {
      illegalCharacter(c);
      return null;
    }
    // The literal runs up to the same quote character that opened it.
    CharArrayReference publicId = m_xmlReader.matchUpTo((char) c);
    if (publicId == null) {
      error(
        WellFormedException.unexpectedEndOfFile(
          m_xmlReader.getLineNumber(),
          m_xmlReader.getLineOffset()));
      // At end of input the literal becomes NULL_REFERENCE after the error, so the character check
      // below has no characters to inspect.
      publicId = CharArrayReference.NULL_REFERENCE;
    }
    // Consumes the closing quote.
    m_xmlReader.skip(1);
    int publicLength = publicId.length();
    // Each character must be a legal public-id character; each bad one is reported separately.
    for (int i = 0; i < publicLength; i++) {
      if (!CharacterClasses.isPublicIdCharacter(publicId.charAt(i))) {
        illegalCharacter(publicId.charAt(i));
      }
    }
    return publicId;
  }

  /**
   * Returns null when no quote opens the literal. The result may also be null when input ends
   * inside the literal.
   */
  protected CharArrayReference matchSystemLiteral()
    throws IOException, TLException {
    int c = m_xmlReader.next();
    CharArrayReference systemLiteral;
    if ((c != '\'') && (c != '"')) {
      illegalCharacter(c);
      return null;
    }
    systemLiteral = m_xmlReader.matchUpTo((char) c);
    // A system literal may not contain a '#' fragment.
    if (systemLiteral != null && systemLiteral.indexOf('#') >= 0) {
      error(
        WellFormedException.fragmentInSystemIdentifier(
          systemLiteral.toString()));
    }
    m_xmlReader.skip(1);
    return systemLiteral;
  }

  protected void cleanup() {
    // Resets per-parse state so that the same parser can run parse() again.
    m_parseWasSuccessful = true;
    m_isStandalone = false;
    if (!m_isDependent && m_xmlReader != null) {
      m_xmlReader.end();
    }
  }

  /**
   * Index 0 is skipped. If index 1 is 'x', the digits from index 2 are read as hex, otherwise
   * those from index 1 as decimal. "#x41" and "#65" both give 'A'. Any parse failure, including no
   * digits, and a code point beyond U+FFFF, which no char holds, report an error and return 0.
   */
  protected char getCharRef(CharArrayReference charRef) throws TLException {
    assert (charRef != null)
      : "AbstractXMLParser::getCharRef(): charRef is null.";
    try {
      int c;
      boolean hex = charRef.charAt(1) == HEXADECIMAL_MARK;
      String substring =
        new String(
          charRef.getArray(),
          charRef.getOffset() + (hex ? 2 : 1),
          charRef.getLength() - (hex ? 2 : 1));
      c = Integer.parseInt(substring, (hex ? 16 : 10));
      if (c > Character.MAX_VALUE) {
        throw new NumberFormatException(substring);
      }
      return (char) c;
    } catch (Exception e) {
      error(WellFormedException.illegalCharacterEntity(charRef.toString()));
      return 0;
    }
  }

  /**
   * True only for a non-null context whose TRACK_LINE_NUMBERS option is exactly "true"; a missing
   * option means false.
   */
  protected static boolean trackLineNumbers(
    com.drabenix.parser.ParserContext parserContext) {
    boolean isLineNumbersTracked = false;
    if (parserContext != null) {
      CharArrayReference option =
        parserContext.getOption(ParserOptions.TRACK_LINE_NUMBERS);
      if (option != null && option.equals("true")) {
        isLineNumbersTracked = true;
      }
    }
    return isLineNumbersTracked;
  }

  /**
   * Checks each character of string separately against the given class and reports each failing
   * character through illegalCharacter().
   */
  protected void validateAs(CharArrayReference string, short type)
    throws TLException {
    assert (string != null)
      : "AbstractXMLParser::validateAs(): string is null.";
    for (int i = 0, length = string.length(); i < length; i++) {
      if (!CharacterClasses.isOfType(string.charAt(i), type)) {
        illegalCharacter(string.charAt(i));
      }
    }
  }

  // Instance variables.
  protected com.drabenix.parser.ParserContext m_parserContext;
  /**
   * The reader currently in use; escape() and unescape() replace it.
   */
  protected XMLReader m_xmlReader;
  protected int m_maximumChunkSize;
  protected QNameTable m_qNameTable;
  protected boolean m_isStandalone;
  /**
   * When true, parse() neither begins nor ends the reader.
   */
  protected boolean m_isDependent;
  protected CharArrayReference m_documentURI;
  /**
   * False only while doParse() runs inside parse(); cleanup() sets it back to true.
   */
  protected boolean m_parseWasSuccessful;
  /**
   * When set, all five reporting methods forward to it instead of the context.
   */
  protected com.drabenix.parser.ErrorListener m_errorListener;

  // Static constants.
  protected static final String VERSION = "version";
  protected static final String ENCODING = "encoding";
  protected static final String STANDALONE = "standalone";
  protected static final String COMMENT_OPENER = "<!--";
  protected static final String COMMENT_CLOSER = "-->";
  /**
   * 1 << 20 is 1,048,576, the value each constructor without a source parser assigns.
   */
  protected static final int DEFAULT_MAX_CHUNK_SIZE = 1 << 20; // 1 Mb
  protected static final String XML_DECL_OPENER = "<?xml";
  protected static final String PUBLIC = "PUBLIC";
  protected static final String SYSTEM = "SYSTEM";
  protected static final char HEXADECIMAL_MARK = 'x';
  /**
   * A lone '?' in a processing instruction and a lone '-' in a comment are delivered as these
   * one-character chunks.
   */
  protected static final CharString QUESTION_MARK = new CharString("?");
  protected static final CharString DASH = new CharString("-");

  /**
   * The only version value matchXMLDeclaration accepts.
   */
  private static final String VERSION_10 = "1.0";
  private static final String YES = "yes";
  private static final String NO = "no";

}
