/*
 * Reads a DTD character by character from the stream held by the XMLPatternMatcher base. Each
 * comment, processing instruction and declaration is reported through protected hook methods,
 * which forward to an optional DTDParserDelegate and may be overridden by subclasses. parse()
 * handles an external subset that may open with an XML declaration, and parseInternal() handles an
 * internal subset ending at ']'. matchDeclarations dispatches on the characters after '<' to one
 * matcher per construct; each matcher pushes back that lookahead so it can re-read its whole
 * keyword with match(). Element and notation names share one map for duplicate checks, and NDATA
 * references are checked against it once every declaration has been read.
 */
package com.drabenix.parser.dtd;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.AbortException;
import com.drabenix.parser.AutoDetectionXMLStream;
import com.drabenix.parser.EntityResolver;
import com.drabenix.parser.ExternalEntity;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.XMLParserConstants;
import com.drabenix.parser.XMLPatternMatcher;
import com.drabenix.parser.XMLStream;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * DTD - Document Type Definition Parser.
 * 
 *
 */
public class DTDParser extends XMLPatternMatcher 
{
    /**
     * Holds element and notation declarations under a kind prefix plus the name. Duplicate
     * declarations are caught through it, and postValidate looks notations up in it by name.
     */
    private final HashMap m_uniqueSet;
    /**
     * NDATA notation names found in entity declarations, each with the position where it was read.
     * They are checked only after the whole DTD is parsed, so a notation may be declared after an
     * entity uses it.
     */
    private final ArrayList m_notations;
    /**
     * One spec object is reused for every ATTLIST and cleared at the start of each list. A
     * delegate that keeps it past the attributeList callback sees its contents replaced by the
     * next list.
     */
    private final AttributeSpec m_attributeSpec;
    /**
     * When null, every event hook does nothing, so the DTD is still checked but no events are
     * reported.
     */
    private DTDParserDelegate m_delegate;
    protected QNameTable m_nameTable;
    /**
     * Only needed once an external parameter entity is declared; resolve throws IOException if it
     * is still null at that point.
     */
    protected EntityResolver m_entityResolver;
  
    /**
     * Construct a DTD parser from an InputStream.
     *
     * @param in the input stream to read
     */ 
    public DTDParser ( InputStream in ) 
	throws java.io.IOException {
	this( new AutoDetectionXMLStream( in, true, true ) );
    }
  
    /**
     * Construct a DTD parser from a reader.
     *
     * @param reader the reader to read
     */ 
    public DTDParser ( Reader reader ) {
	this( new XMLStream( reader, true, true ) );
    } 

    /**
     * Construct a DTD parser from an XMLStream.
     *
     * @param xmlStream the stream to read
     */ 
   public DTDParser ( XMLStream xmlStream ) {
	this( xmlStream, null );
    } 
  
    /**
     * Construct an DTD parser.
     *
     * @param xmlStream contains the DTD to read
     * @param er contains the EntityResolver that will handle the
     *    resolution of references
     */ 
    public DTDParser ( XMLStream xmlStream, EntityResolver er ) {
	super( xmlStream );
	m_entityResolver = er;

	// Parameter entity expansion is switched on and general entity expansion off for the whole
	// parse. Matchers below turn parameter expansion off for a while wherever a '%' must be read
	// as plain text.
	m_stream.enableParameterEntities();
	m_stream.disableGeneralEntities();

	m_uniqueSet = new HashMap();
	m_attributeSpec = new AttributeSpec();
	m_notations = new ArrayList();
	m_delegate = null;
	m_nameTable = new QNameTable();
    }
  
    /**
     * Parse the DTD and inform the delegate if we get one.
     */ 
    public void parse()
	throws Exception, java.io.IOException, WellFormedException {
	// The order matters: an XML declaration can only come first, and postValidate needs every
	// notation declared before it checks NDATA references. An AbortException ends the parse
	// quietly, so endDocument is not reported in that case.
	try {
	    startDocument();

	    matchXMLDeclaration();
	    matchDeclarations( false );
	    postValidate();

	    endDocument();
	} catch ( AbortException e ) {
	    // This just means the parser has been instructed to stop processing
	    return;
	}
    }

    /**
     * Parse internalDTD valid.
     */ 
    public void parseInternal()
	throws Exception, java.io.IOException, WellFormedException {
	// An internal subset has no XML declaration. matchDeclarations(true) consumes the closing ']'
	// and treats end of input before it as an error.
	try {
	    startDocument();
	    matchDeclarations( true );
	    postValidate();
	    endDocument();
	} catch ( AbortException e ) {
	    // This just means the parser has been instructed to stop processing
	    return;
	}
    }

    /**
     * The hooks read this field at each event, so it should be set before parse is called.
     */
    public final void setDelegate( DTDParserDelegate delegate ) { 
	m_delegate = delegate; 
    }

    /**
     * Must be set before parsing a DTD that declares an external parameter entity.
     */
    public final void setEntityResolver( EntityResolver resolver ) {
	m_entityResolver = resolver;
    }

    /**
     * Override this method if you need to do something before matching the DTD
     */ 
    protected void startDocument() throws Exception {
	// Each event hook follows this pattern: forward to the delegate only when one is set.
	if ( m_delegate != null ) {
	    m_delegate.startDocument();
	}
    }
  
    /**
     * Override this method if you need to do something when the DTD is done
     */ 
    protected void endDocument() throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.endDocument();
	}
    }

    protected void processingInstruction( CharArrayReference target,
					  CharArrayReference data )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.processingInstruction( target, data );
	}
    }
  
    protected void comment( CharArrayReference comment ) throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.comment( comment );
	}
    }
  
    protected void xmlDeclaration( CharArrayReference version,
				   CharArrayReference encoding,
				   CharArrayReference standalone ) 
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.xmlDeclaration( version, encoding, standalone );
	}
    }

    protected void elementDeclaration( CharArrayReference elementName,
				       ContentSpec contentSpec )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.elementDeclaration( elementName, contentSpec );
	}
    }
  
    protected void attributeList( CharArrayReference elementName,
				  AttributeSpec attributeSpec ) 
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.attributeList( elementName, attributeSpec );
	}
    }
  
    protected void notationDeclaration( CharArrayReference name,
					boolean isPublic,
					CharArrayReference publicId, 
					CharArrayReference systemLiteral )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.notationDeclaration( name, isPublic, publicId,
					    systemLiteral );
	}
    }
  
    protected void parameterEntityDeclaration( CharArrayReference name,
					       CharArrayReference value )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.parameterEntityDeclaration( name, value );
	}
    }

    protected void parameterEntityDeclaration( CharArrayReference name,
					       CharArrayReference publicId,
					       CharArrayReference systemLiteral )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.parameterEntityDeclaration( name, publicId,
						   systemLiteral );
	}
    }

    protected void generalEntityDeclaration ( CharArrayReference name,
					      CharArrayReference value )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.generalEntityDeclaration( name, value );
	}
    }

    protected void generalEntityDeclaration ( CharArrayReference name,
					      CharArrayReference publicId,
					      CharArrayReference systemLiteral,
					      CharArrayReference notation )
	throws Exception {
	if ( m_delegate != null ) {
	    m_delegate.generalEntityDeclaration( name, publicId, systemLiteral,
						 notation );
	}
    }

    private void matchDeclarations( boolean isInternal ) 
	throws Exception, IOException, WellFormedException {
	char c;
	for ( ;; )
	{
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	    if ( c == '\uffff' )
	    {
		if ( isInternal )
		{
		    throw WellFormedException.unexpectedEndOfFile( 
						m_stream.getLineNumber(), 
						m_stream.getLineOffset() );
		}

		break;
	    }

	    // The ']' is consumed here, so callers resume right after it: matchConditionalSection then
	    // expects "]>", and parseInternal simply returns.
	    if ( isInternal && c == ']' )
	    {
		break;
	    }

	    if ( c != '<' )
	    {
		throw illegalCharacter( c );
	    }
      
	    c = getNextChar();

	    if ( c == '!' )
	    {
		c = getNextChar();

		if ( c == '-' )
		{
		    // Pushes back '<', '!' and '-' so matchComment can re-read the whole "<!--" opener
		    // itself.
		    pushBackChar( 3 );
		    matchComment();
		}
		else if ( c == XMLParserConstants.ELEMENT[ 0 ] )
		{
		    // ELEMENT and ENTITY are both reached through this first-character test, so a second
		    // character is read to tell them apart. Pushing back four characters restores "<!" and
		    // both letters for the keyword match.
		    c = getNextChar();

		    if ( c == XMLParserConstants.ELEMENT[ 1 ] )
		    {
			pushBackChar( 4 );
			matchElementDeclaration();
		    }
		    else if ( c == XMLParserConstants.ENTITY[ 1 ] )
		    {
			pushBackChar( 4 );
			matchEntityDeclaration();
		    }
		    else
		    {
			throw illegalCharacter( c );
		    }
		}
		else if ( c == XMLParserConstants.ATTLIST[ 0 ] )
		{
		    // Each single-letter lookahead pushes back three characters ('<', '!' and the letter),
		    // so the chosen matcher sees the full "<!KEYWORD" text.
		    pushBackChar( 3 );
		    matchAttList();
		}
		else if ( c == XMLParserConstants.NOTATION[ 0 ] )
		{
		    pushBackChar( 3 );
		    matchNotation();
		}
		else if ( c == '[' ) 
		{
		    // "<![" opens a conditional section; the matcher re-reads it with match.
		    pushBackChar( 3 );
		    matchConditionalSection();
		}
		else
		{
		    throw illegalCharacter( c );
		}
	    }
	    else if ( c == '?' )
	    {
		// Restores "<?" so matchProcessingInstruction sees the whole opener.
		pushBackChar( 2 );
		matchProcessingInstruction();
	    }
	    else
	    {
		throw illegalCharacter( c );
	    }
	}
    }
  
    /**
     * Runs once, after all declarations. Each NDATA reference in m_notations must name a notation
     * in m_uniqueSet; otherwise notationDoesNotExist is thrown with the position where the
     * reference was read.
     */
    private void postValidate() throws WellFormedException {
	Iterator iterator = m_notations.iterator();
	Declaration notation;
	Declaration notationDeclaration;

	while ( iterator.hasNext() ) {
	    notation = (Declaration)iterator.next();
	    notationDeclaration = getNotation( notation.getName() );
	    if ( notationDeclaration == null ) {
		throw WellFormedException.notationDoesNotExist( 
						notation.getName().toString(),
						notation.getLineNumber(),
						notation.getLineOffset() );
	    }
	} 
    }

    /**
     * Handles "<![ IGNORE [ ... ]]>" and "<![ INCLUDE [ ... ]]>". After "<![", at most one
     * whitespace character is skipped, because only a single character is read and pushed back if
     * it is not whitespace.
     */
    private void matchConditionalSection() 
	throws Exception, IOException, WellFormedException {
	match( "<![" );

	if ( !CharacterClasses.isWhitespace( getNextChar() ) ) {
	    pushBackChar();
	}

	// Both keywords start with the same letter, so the first character only has to match IGNORE's
	// and the second picks the branch. Anything else falls to the INCLUDE match, which throws on a
	// mismatch.
	char c = getNextChar();

	if ( c != "IGNORE".charAt( 0 ) ) {
	    throw illegalCharacter( c );
	}

	c = getNextChar();

	if ( c == "IGNORE".charAt( 1 ) ) {
	    // Two characters are pushed back so that match re-reads the complete IGNORE keyword.
	    this.pushBackChar( 2 );
	    match( "IGNORE" );

	    c = getNextChar();

	    // One optional whitespace character may sit between the keyword and '['.
	    if ( CharacterClasses.isWhitespace( c ) ) {
		c = getNextChar();
		if ( c != '[' ) {
		    throw illegalCharacter( c );
		}
	    } else if ( c != '[' ) {
		throw illegalCharacter( c );
	    }

	    // Ignored content is skipped without parsing until the first "]]>". When a ']' is not
	    // followed by "]>", the two lookahead characters are pushed back and rescanned. So "]]]>"
	    // still ends the section: the first ']' reads ']' and ']' and pushes them back, then the
	    // second ']' reads ']' and '>'.
	    for ( ;; ) {
		c = getNextChar();

		if ( c == '\uffff' ) {
		    throw WellFormedException.unexpectedEndOfFile(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		}

		if ( c == ']' ) {
		    char c1 = getNextChar();
		    char c2 = getNextChar();
		    if ( c1 == ']' && c2 == '>' ) {
			break;
		    }
		    pushBackChar( 2 );
		}
	    }
	} else {
	    pushBackChar( 2 );
	    match( "INCLUDE" );

	    c = getNextChar();

	    if ( CharacterClasses.isWhitespace( c ) ) {
		c = getNextChar();
		if ( c != '[' ) {
		    throw illegalCharacter( c );
		}
	    } else if ( c != '[' ) {
		throw illegalCharacter( c );
	    }

	    // Included declarations are parsed by a nested call in internal mode. That call consumes
	    // the first ']' of the closing "]]>", leaving "]>" for the checks below.
	    matchDeclarations( true );

	    c = getNextChar();
	    char c2 = getNextChar();

	    if ( c != ']' ) {
		throw illegalCharacter( c );
	    }

	    if ( c2 != '>' ) {
		throw illegalCharacter( c2 );
	    }
	}
    }

    private void matchElementDeclaration()
	throws Exception, IOException, WellFormedException
    {
	// The position is taken before the keyword is read, so a duplicate is reported at the start of
	// its declaration.
	int lineNumber = m_stream.getLineNumber();
	int lineOffset = m_stream.getLineOffset();
	match( "<!ELEMENT" );
	CharArrayReference elementName = matchName();

	Declaration element = getElement( elementName );

	if ( element != null ) {
	    throw WellFormedException.duplicateElement( elementName.toString(),
							lineNumber,
							lineOffset );
	}

	// The element is registered before its content model is parsed. Its content spec reaches
	// elementDeclaration only after the closing '>' is verified.
	addElement( elementName, lineNumber, lineOffset );
	
	ContentSpec contentSpec = matchContentSpec();
	char c;

	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	if ( c != '>' ) {
	    throw illegalCharacter( c );
	}
	elementDeclaration( elementName, contentSpec );
    }

    /**
     * After whitespace, '(' leads to mixed content when the next non-space character is '#', and
     * to a child model otherwise. A first letter matching EMPTY or ANY must be followed by the
     * rest of that keyword, and any other first character leaves the result null. The opening '('
     * is consumed here, so both group parsers start inside it.
     */
    private ContentSpec matchContentSpec()
	throws IOException, WellFormedException
    {
	char c;
  
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	ContentSpec contentSpec = null;

	if ( c == '(' )
	{
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	    if ( c == '#' )
	    {
		pushBackChar();
		contentSpec = matchMixedContent();
	    }
	    else
	    {
		pushBackChar();
		contentSpec = matchChildContent();
	    }
	}
	else if ( c == XMLParserConstants.EMPTY[ 0 ] )
	{
	    // The remaining characters of the keyword are compared one by one, starting after the
	    // first, which already selected this branch.
	    for ( int i = 1; i < XMLParserConstants.EMPTY.length; i++ )
	    {
		c = getNextChar();
		if ( c != XMLParserConstants.EMPTY[ i ] )
		{
		    throw illegalCharacter( c );
		}
	    }

	    contentSpec = ContentSpec.EMPTY;
	}
	else if ( c == XMLParserConstants.ANY[ 0 ] )
	{
	    for ( int i = 1; i < XMLParserConstants.ANY.length; i++ )
	    {
		c = getNextChar();
		if ( c != XMLParserConstants.ANY[ i ] )
		{
		    throw illegalCharacter( c );
		}
	    }
	    contentSpec = ContentSpec.ANY;
	}
	
	return contentSpec;
    }

    /**
     * Parses "#PCDATA" and any "| name" alternatives up to ')'. Each name becomes an
     * AtomicParticle in one choice, looked up in m_nameTable with a null namespace URI. For
     * "(#PCDATA|a|b)*" the choice holds a and b, and the '*' makes it occur from zero to unbounded
     * times. For "(#PCDATA)" the choice stays empty and the root is null.
     */
    private ContentSpec matchMixedContent()
	throws IOException, WellFormedException
    {
	ContentSpec contentSpec = new ContentSpec();
	match( "#PCDATA" );
	contentSpec.setIsMixed( true );
	char c;
	ChoiceParticle choice = new ChoiceParticle();
	CharArrayReference nsURI = null;

	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	while ( c != ')' ) {
	    if ( c != '|' ) {
		throw illegalCharacter( c );
	    }

	    QName qName = m_nameTable.get( nsURI, matchName() );

	    try {
		// A ValidationException from adding the particle is discarded, and the loop goes on with
		// the next alternative.
		choice.add( null, new AtomicParticle( qName ) );
	    } catch ( ValidationException ex ) {}

	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	}

	c = getNextChar();

	if ( c == '*' ) {
	    choice.setMinimum( 0 );
	    choice.setMaximum( "unbounded" );
	} else {
	    // Any character after ')' other than '*' is not part of this model and is returned to the
	    // stream.
	    pushBackChar();
	}

	contentSpec.setRoot( choice.isEmpty() ? null : choice );

	return contentSpec;
    }

    /**
     * The outer '(' was consumed by matchContentSpec, so matchParticle is called with firstTime
     * set, which makes it parse the group body without reading a '(' of its own.
     */
    private ContentSpec matchChildContent()
	throws IOException, WellFormedException
    {
	ContentSpec contentSpec = new ContentSpec();
	contentSpec.setIsMixed( false );
	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	pushBackChar();
	Particle particle = matchParticle( true );
	contentSpec.setRoot( particle );

	return contentSpec;
    }
  
    /**
     * Recursive descent over one content particle. With firstTime false it skips whitespace and
     * reads either '(' for a nested group or a name start for an element name; with firstTime true
     * the group's '(' was already consumed. A group gathers members separated by ',' into a
     * SequenceParticle or by '|' into a ChoiceParticle.
     */
    private Particle matchParticle( boolean firstTime )
	throws IOException, WellFormedException
    { 
	char c = 0;
  
	if ( firstTime == false )
	{
	    for ( c = getNextChar(); CharacterClasses.isWhitespace( c );
		  c = getNextChar() );
	}

	if ( firstTime == true || c == '(' )
	{
	    char c1;

	    while ( CharacterClasses.isWhitespace( c1 = getNextChar() ) );
	    pushBackChar();

	    ContainerParticle container = null;
	    Particle particle = null;

	    // Each pass parses one member and then reads the character after it. A separator adds the
	    // member just parsed; the member before ')' has no separator and is added after the loop.
	    for ( ;; )
	    {
		particle = matchParticle( false );

		while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

		if ( c == '\uffff' )
		{
		    throw WellFormedException.unexpectedEndOfFile(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		}

		if ( c == ',' )
		{
		    // The first separator fixes the container kind. A later separator is checked against
		    // the container's class id, and mixedChoiceAndSequence is thrown when it does not
		    // match.
		    if ( container == null )
		    {
			container = new SequenceParticle();
		    }
		    else if ( container.getClassId() != 4 )
		    {
			throw WellFormedException.mixedChoiceAndSequence(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		    }

		    try {
			container.add( null, particle );
		    } catch ( ValidationException ex ) {}
		}
		else if ( c == '|' )
		{
		    if ( container == null )
		    {
			container = new ChoiceParticle();
		    }
		    else if ( container.getClassId() != 5 )
		    {
			throw WellFormedException.mixedChoiceAndSequence(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		    }

		    try {
			container.add( null, particle );
		    } catch ( ValidationException ex ) {}
		}
		else
		{
		    break;
		}
	    }
      
	    // After the member loop, ')' is the only accepted terminator; end of input was already
	    // reported inside the loop.
	    if ( c != ')' ) {
		throw illegalCharacter( c );
	    }

	    c = getNextChar();

	    // a one-member group with an occurrence keeps the member's own in a group of its own
	    if ( container == null && ( c == '*' || c == '?' || c == '+' ) && ( particle.getMinimum() != 1 || particle.getMaximum() != 1 ) )
	    {
		container = new SequenceParticle();
	    }
	    // In "(a*)+" the lone member a has its own '*', so it is wrapped in a new sequence that
	    // takes the '+' (one to unbounded) while a keeps zero to unbounded. If a's own minimum and
	    // maximum are both one, as in "(a)*", no wrapper is made and the '*' goes on a itself.
	    Particle last = container != null ? (Particle)container : particle;
	    
	    // Occurrence indicators set minimum and maximum: '*' gives 0 to "unbounded", '?' gives 0
	    // to 1, and '+' gives 1 to "unbounded". Any other character is pushed back for the caller.
	    if ( c == '*' )
	    {
		last.setMinimum( 0 );
		last.setMaximum( "unbounded" );
	    }
	    else if ( c == '?' )
	    {
		last.setMinimum( 0 );
		last.setMaximum( 1 );
	    }
	    else if ( c == '+' )
	    {
		last.setMinimum( 1 );
		last.setMaximum( "unbounded" );
	    }
	    else
	    {
		pushBackChar();
	    }

	    // The particle before ')' still belongs to the container
	    if ( container != null ) {
		try {
		    container.add( null, particle );
		} catch ( ValidationException ex ) {}
	    }

	    // The returned particle carries the group's occurrence: the container when there is one,
	    // otherwise the lone member.
	    return last;
	}
	else if ( CharacterClasses.isLegalNameStart( c ) == true )
	{
	    CharArrayReference nsURI = null;

	    m_stringBuffer1.append( c );
	    while ( CharacterClasses.isNameCharacter( c = getNextChar() ) ==
		    true )
	    {
		m_stringBuffer1.append( c );
	    }
	    
	    QName qName = m_nameTable.get( nsURI, m_stringBuffer1 );
	    AtomicParticle particle = new AtomicParticle( qName );
	    m_stringBuffer1.clear();
	    
	    if ( c == '*' )
	    {
		particle.setMinimum( 0 );
		particle.setMaximum( "unbounded" );
	    }
	    else if ( c == '?' )
	    {
		particle.setMinimum( 0 );
		particle.setMaximum( 1 );
	    }
	    else if ( c == '+' )
	    {
		particle.setMinimum( 1 );
		particle.setMaximum( "unbounded" );
	    }
	    else
	    {
		pushBackChar();
	    }

	    return particle;
	}
	else
	{
	    throw illegalCharacter( c );
	}
    }

    /**
     * Parses a general or parameter entity with a quoted value, a PUBLIC identifier or a SYSTEM
     * identifier. Parameter expansion is off while the optional '%' and the name are read, so the
     * '%' marks the declaration kind instead of starting a reference. Expansion is back on
     * afterwards, so references inside the value are expanded.
     */
    private void matchEntityDeclaration() throws Exception, IOException, WellFormedException {
	match( "<!ENTITY" );
	m_stream.disableParameterEntities();

	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	boolean isParameterEntity;
      
	if ( c == '%' )
	{
	    isParameterEntity = true;
	}
	else
	{
	    pushBackChar();
	    isParameterEntity = false;
	}

	CharArrayReference name = matchName();
	m_stream.enableParameterEntities();
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	if ( c == '\'' || c == '"' ) {
	    char quote = c;
	    c = getNextChar();
	    // A quote produced by an expanded entity reference does not close the literal; only a
	    // quote read directly from the DTD does. The end-of-input check stops an unterminated
	    // value.
	    while ( c != quote || m_stream.lastCharacterWasEntity() == true )
	    {
		if ( c == '\uffff' ) {
		    throw WellFormedException.unexpectedEndOfFile(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		}
		
		m_stringBuffer1.append( c );
		c = getNextChar();
	    }
	    CharArrayReference value = m_stringBuffer1.copy( false );
	    m_stringBuffer1.clear();
	    
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	    
	    if ( c != '>' ) {
		throw illegalCharacter( c );
	    }
	    
	    // A parameter entity is registered with the stream so later references expand to its
	    // value, while a general entity goes to the addEntity hook. Both are then reported through
	    // the event hooks.
	    if ( isParameterEntity ) {
		m_stream.addParameterEntity( name, value );
		parameterEntityDeclaration( name, value );
	    } else {
		addEntity( name, value );
		generalEntityDeclaration( name, value );
	    }
	} else if ( c == XMLParserConstants.PUBLIC[ 0 ] ) {
	    pushBackChar();
	    match( "PUBLIC" );
	    CharArrayReference publicId = matchPublicId();
	    CharArrayReference systemLiteral = matchSystemLiteral();
	    CharArrayReference notation = null;
	    
	    // Only general entities may carry NDATA. The next non-space character is pushed back, and
	    // if it matches NOTATION's first letter, "NDATA" and a notation name must follow. That
	    // name and its position are queued for postValidate.
	    if ( isParameterEntity == false ) {
		while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
		pushBackChar();
		
		if ( c == XMLParserConstants.NOTATION[ 0 ] ) {
		    int lineNumber = m_stream.getLineNumber();
		    int lineOffset = m_stream.getLineOffset();
		    match( "NDATA" );
		    notation = matchName();
		    m_notations.add( new Declaration( 2,
						      notation, lineNumber,
						      lineOffset ) );
		}
	    }
	    
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	    
	    if ( c != '>' ) {
		throw illegalCharacter( c );
	    }
	    
	    if ( isParameterEntity ) {
		// An external parameter entity is fetched and read in full right away through resolve.
		// Declaring one without an entity resolver therefore fails with IOException, even if the
		// entity is never referenced.
		m_stream.addParameterEntity( name, resolve( systemLiteral ) );
		parameterEntityDeclaration( name, publicId, systemLiteral );
	    } else {
		addEntity( name, publicId );
		generalEntityDeclaration( name, publicId, systemLiteral,
					  notation );
	    }
	} else if ( c == XMLParserConstants.SYSTEM[ 0 ] ) {
	    pushBackChar();
	    match( "SYSTEM" );
	    CharArrayReference systemLiteral = matchSystemLiteral();
	    CharArrayReference notation = null;
	    
	    if ( isParameterEntity == false ) {
		while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
		pushBackChar();
		
		if ( c == XMLParserConstants.NOTATION[ 0 ] ) {
		    int lineNumber = m_stream.getLineNumber();
		    int lineOffset = m_stream.getLineOffset();
		    match( "NDATA" );
		    notation = matchName();
		    m_notations.add( new Declaration( 2,
						      notation, lineNumber,
						      lineOffset ) );
		}
	    }
	    
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	    
	    if ( c != '>' ) {
		throw illegalCharacter( c );
	    }
	    
	    if ( isParameterEntity ) {
		m_stream.addParameterEntity( name, resolve( systemLiteral ) );
		parameterEntityDeclaration( name, null, systemLiteral );
	    } else {
		addEntity( name, systemLiteral );
		generalEntityDeclaration( name, null, systemLiteral, notation );
	    }
	} else {
	    throw illegalCharacter( c );
	}
	
	// Every branch above that returns normally has already checked that c is '>', so this final
	// check passes without reading more input.
	while ( CharacterClasses.isWhitespace( c ) )
	{
	    c = getNextChar();
	}
	
	if ( c != '>' ) {
	    throw illegalCharacter( c );
	}
    }
  
    /**
     * Reads "<!ATTLIST name" and its attribute definitions up to '>', then reports them using the
     * shared m_attributeSpec.
     */
    private void matchAttList()
	throws Exception, IOException, WellFormedException {
	match( "<!ATTLIST" );
	CharArrayReference name = matchName();
	matchAttributeDefinitions();
	char c;
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	if ( c != '>' ) {
	    throw illegalCharacter( c );
	}
	attributeList( name, m_attributeSpec );
    }
  
    /**
     * Clears the shared spec, then parses definitions until the next non-whitespace character is
     * '>'. That '>' is pushed back so matchAttList can check it as the terminator; end of input
     * throws.
     */
    private void matchAttributeDefinitions()
	throws Exception, IOException, WellFormedException {
	m_attributeSpec.clear();

	char c;

	for ( ;; ) {
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	    if ( c == '>' ) {
		break;
	    } else if ( c == '\uffff' ) {
		throw WellFormedException.unexpectedEndOfFile(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
	    }

	    pushBackChar();

	    matchAttributeDefinition();
	}

	pushBackChar();
    }

    /**
     * The type text goes into m_stringBuffer1 and the default value into m_stringBuffer2. A buffer
     * left empty is passed on as null, so "CDATA #IMPLIED" adds null for both extras, while an
     * enumeration with a quoted default adds the enumeration text and the default.
     */
    private void matchAttributeDefinition()
	throws Exception, IOException, WellFormedException {

	CharArrayReference attName = matchName();
	char c;
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	pushBackChar();
      
	int type = matchAttributeType( m_stringBuffer1 );
	int decl = matchAttributeDecl( m_stringBuffer2 );

	CharArrayReference typeAdditional = m_stringBuffer1.length() != 0 ?
	    m_stringBuffer1.copy( false ) : null;
	CharArrayReference declAdditional = m_stringBuffer2.length() != 0 ?
	    m_stringBuffer2.copy( false ) : null;

	m_stringBuffer1.clear();
	m_stringBuffer2.clear();

	m_attributeSpec.add( attName, type, typeAdditional, decl,
			     declAdditional );
    }

    /**
     * Returns -1 for an enumeration and -2 for a NOTATION type. For both, the text between the
     * parentheses, '|' separators included, is copied into additional without the parentheses. Any
     * other type is a run of letters mapped by DTDTypes.getTypeId; a result of 0 means unknown and
     * throws illegalType.
     */
    private int matchAttributeType( UnsyncStringBuffer additional )
	throws IOException, WellFormedException {

	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	int type;
	short mask;
      
	if ( c == '(' ) {
	    // Enumerated type
	    type = -1;
	    mask = (short) 160;
	    c = getNextChar();

	    while ( c != ')' )
		{
		    if ( CharacterClasses.isOfType( c, mask ) == false &&
			 c != '|' )
			{
			    throw illegalCharacter( c );
			}

		    additional.append( c );
		    c = getNextChar();
		}
	}
	else if ( c == XMLParserConstants.NOTATION[ 0 ] &&
		  ( getNextChar() ==
		    XMLParserConstants.NOTATION[ 1 ] ) ) {
	    // The condition read a second character only because the first matched. Both are pushed
	    // back so match reads the whole NOTATION keyword.
	    pushBackChar( 2 ); 
	    match( XMLParserConstants.NOTATION );
	    // Notation type
	    type = -2;
	    
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	    mask = (short) 160;
	    
	    if ( c != '(' ) {
		throw illegalCharacter( c );
	    }

	    for ( c = getNextChar(); c != ')'; c = getNextChar() ) {
	    
		if ( CharacterClasses.isOfType( c, mask ) == false &&
		     c != '|' )
		    {
			throw illegalCharacter( c );
		    }
		    
		additional.append( c );
	    }
	} else {
	    // When only the first letter matched NOTATION's, as with a type such as NMTOKEN, the extra
	    // character read by the condition goes back to the stream. The loop then starts from c,
	    // which still holds the first letter.
	    if ( c == XMLParserConstants.NOTATION[ 0 ] ) {
		m_stream.pushBackChar();
	    }
	    while ( CharacterClasses.isLetter( c ) ) {
		m_stringBuffer1.append( c );
		c = getNextChar();
	    }

	    // The non-letter that ended the keyword is consumed; matchAttributeDecl skips leading
	    // whitespace anyway.
	    CharArrayReference typeString = m_stringBuffer1.copy( false );
	    m_stringBuffer1.clear();
	    type = DTDTypes.getTypeId( typeString );
	    
	    if ( type == 0 ) {
		throw WellFormedException.illegalType(
						typeString.toString(),
						m_stream.getLineNumber(),
						m_stream.getLineOffset() );
	    }
	}

	return type;
    }

    /**
     * Returns 2 for #REQUIRED, 3 for #IMPLIED, 1 for #FIXED and 4 for a plain default. #FIXED and
     * a plain default must be followed by a quoted value, which is appended to value without its
     * quotes.
     */
    private int matchAttributeDecl( UnsyncStringBuffer value )
	throws IOException, WellFormedException {
	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	boolean requiresDefault;
	int decl;
	char[] buffer;
      
	if ( c == '#' )
	{
	    c = getNextChar();

	    if ( c == XMLParserConstants.REQUIRED[ 0 ] )
	    {
		buffer = XMLParserConstants.REQUIRED;
		requiresDefault = false;
		decl = 2;
	    }
	    else if ( c == XMLParserConstants.IMPLIED[ 0 ] )
	    {
		buffer = XMLParserConstants.IMPLIED;
		requiresDefault = false;
		decl = 3;
	    }
	    else if ( c == XMLParserConstants.FIXED[ 0 ] )
	    {
		buffer = XMLParserConstants.FIXED;
		requiresDefault = true;
		decl = 1;
	    }
	    else
	    {
		throw illegalCharacter( c );
	    }

	    // Only the characters after the first are compared, since the first already picked the
	    // keyword.
	    for ( int i = 1; i < buffer.length; i++ )
	    {
		c = getNextChar();
		if ( c != buffer[ i ] )
		{
		    throw illegalCharacter( c );
		}
	    }
	}
	else
	{
	    requiresDefault = true;
	    decl = 4;
	    // Without '#', the character read should be the default's opening quote, so it is pushed
	    // back for the value loop.
	    pushBackChar();
	}
      
	if ( requiresDefault )
	{
	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	    if ( c != '"' && c != '\'' )
	    {
		throw illegalCharacter( c );
	    }

	    // Parameter references are not expanded inside a default value, and a literal '<' there is
	    // rejected. Unlike entity values, the first matching quote always ends the default.
	    m_stream.disableParameterEntities(); 

	    char quote = c;
	    c = getNextChar();

	    while ( c != quote )
	    {
		if ( c == '\uffff' )
		{
		    throw WellFormedException.unexpectedEndOfFile(
							m_stream.getLineNumber(),
							m_stream.getLineOffset() );
		}

		if ( c == '<' )
		{
		    throw illegalCharacter( c );
		}

		value.append( c );
		c = getNextChar();
	    }

	    m_stream.enableParameterEntities();
	}
      
	return decl;
    }

    /**
     * Reads "<!NOTATION name" followed by either SYSTEM and a system literal, or PUBLIC and a
     * public id with an optional system literal. The name is registered before its identifiers are
     * read, and a repeated name throws duplicateNotation at the position where the repeated
     * declaration starts.
     */
    private void matchNotation() throws Exception, IOException, WellFormedException {

	int lineNumber = m_stream.getLineNumber();
	int lineOffset = m_stream.getLineOffset();
	match( "<!NOTATION" );
	CharArrayReference name = matchName();
       
	Declaration notation = getNotation( name );

	if ( notation != null ) {
	    throw WellFormedException.duplicateNotation( name.toString(),
							 lineNumber,
							 lineOffset );
	}

	addNotation( name, lineNumber, lineOffset );
      
	char c;
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	boolean isPublic;
      
	if ( c == XMLParserConstants.SYSTEM[ 0 ] )
	{
	    pushBackChar(); 
	    match( "SYSTEM" );
	    isPublic = false;
	}
	else if ( c == XMLParserConstants.PUBLIC[ 0 ] )
	{
	    pushBackChar(); 
	    match( "PUBLIC" );
	    isPublic = true;
	}
	else
	{
	    throw illegalCharacter( c );
	}

	CharArrayReference publicId = null;
	CharArrayReference systemLiteral = null;
      
	if ( isPublic == true )
	{
	    publicId = matchPublicId();

	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	    // After a public id, a '>' means no system literal follows; in both cases the character is
	    // pushed back.
	    if ( c != '>' )
	    {
		pushBackChar();
		systemLiteral = matchSystemLiteral();
	    }
	    else
	    {
		pushBackChar();
	    }
	}
	else
	{
	    systemLiteral = matchSystemLiteral();
	}
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	if ( c != '>' )
	{
	    throw illegalCharacter( c );
	}
      
	notationDeclaration( name, isPublic, publicId, systemLiteral );
    }

    /**
     * Reads one name="value" pair of the XML declaration into the two buffers, which the caller
     * clears between calls. It returns false, with the character pushed back, when the next
     * non-space character is '>', '?' or '/'. Whitespace is allowed around '=', and the value runs
     * to the matching quote with no further checks.
     */
    private boolean matchAttribute( UnsyncStringBuffer name,
				    UnsyncStringBuffer value )
	throws IOException, WellFormedException {
	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	if ( CharacterClasses.isLegalNameStart( c ) == false ) {
	    if ( c == '>' || c == '?' || c == '/' ) {
		pushBackChar();
		return false;
	    } else {
		throw illegalCharacter( c );
	    }
	}
      
	name.append( c );
      
	while ( CharacterClasses.isNameCharacter( c = getNextChar() ) ==
		true )
	{
	    name.append( c );
	}
      
	while ( CharacterClasses.isWhitespace( c ) )
	{
	    c = getNextChar();
	}

	if ( c != '=' )
	{
	    throw illegalCharacter( c );
	}
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	char quote = c;
      
	if ( c != '"' && c != '\'' )
	{
	    throw illegalCharacter( c );
	}

	for ( c = getNextChar(); c != quote; c = getNextChar() )
	{
	    if ( c == '\uffff' )
	    {
		throw WellFormedException.unexpectedEndOfFile(
						m_stream.getLineNumber(),
						m_stream.getLineOffset() );
	    }
	    value.append( c );
	}
    
	return true;
    }

    /**
     * Handles an optional "<?xml ...?>" at the start of an external subset. Leading whitespace is
     * skipped and the first character must be '<', so empty input fails here. If the next
     * characters do not spell the declaration opener, every character read so far is pushed back
     * for matchDeclarations; for "<!ELEMENT", for example, two are pushed back.
     */
    private void matchXMLDeclaration( ) 
	throws Exception, IOException, WellFormedException {
	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
      
	if ( c != '<' ) {
	    throw WellFormedException.illegalCharacterInProlog( 
						c,
						m_stream.getLineNumber(), 
						m_stream.getLineOffset() );
	}
	
	if ( ( c = getNextChar() ) != '?' ) {
	    pushBackChar( 2 );
	} else if ( ( c = getNextChar() ) != XMLParserConstants.XML[ 0 ] ) {
	    pushBackChar( 3 );
	} else if ( ( c = getNextChar() ) != XMLParserConstants.XML[ 1 ] ) {
   	    pushBackChar( 4 );
	} else if ( ( c = getNextChar() ) != XMLParserConstants.XML[ 2 ] ) {
   	    pushBackChar( 5 );
	} else {
	    CharArrayReference version = null;
	    CharArrayReference encoding = null;
	    CharArrayReference standalone = null;
	    
	    // Only version, encoding and standalone are accepted, in any order. Version is required,
	    // and the declaration must close with "?>".
	    while ( matchAttribute( m_stringBuffer1, m_stringBuffer2 ) )
		{
		    if ( m_stringBuffer1.equals( VERSION ) ) {
			version = m_stringBuffer2.copy( false );
		    } else if ( m_stringBuffer1.equals( ENCODING ) ) {
			encoding = m_stringBuffer2.copy( false );
		
		    } else if ( m_stringBuffer1.equals( STANDALONE ) ) {
			standalone = m_stringBuffer2.copy( false );
		    } else {
			throw WellFormedException.illegalXMLDeclarationAttribute(  
						m_stringBuffer1.toString(),
						m_stream.getLineNumber(),
						m_stream.getLineOffset() );
		    }

		    m_stringBuffer1.clear();
		    m_stringBuffer2.clear();
		}

	    if ( version == null ) {
		throw WellFormedException.versionNotFound(
						m_stream.getLineNumber(),
						m_stream.getLineOffset() );
	    }

	    while ( CharacterClasses.isWhitespace( c = getNextChar() ) );
	    
	    if ( c != '?' ) {
		throw illegalCharacter( c );
	    }

	    c = getNextChar();

	    if ( c != '>' )
		{
		    throw illegalCharacter( c );
		}
	    
	    xmlDeclaration( version, encoding, standalone );
	}
    }
  
    /**
     * Parameter expansion is turned off so a '%' in a comment stays as text. A '-' followed by
     * another character keeps both, while "--" not followed by '>' throws illegalComment. So "a-b"
     * is kept whole and "a--b" is rejected.
     */
    private void matchComment() throws Exception, IOException, WellFormedException {
	m_stream.disableParameterEntities();

	char c = getNextChar();
	if ( c != '<' ) {
	    throw illegalCharacter( c );
	}

	c = getNextChar();
	if ( c != '!' ) {
	    throw illegalCharacter( c );
	}

	c = getNextChar();
	if ( c != '-' ) {
	    throw illegalCharacter( c );
	}

	c = getNextChar();
	if ( c != '-' ) {
	    throw illegalCharacter( c );
	}
      
	for ( ;; ) {
	    c = getNextChar();

	    if ( c == '\uffff' ) {
		throw WellFormedException.unexpectedEndOfFile(
					m_stream.getLineNumber(),
					m_stream.getLineOffset() );
	    }

	    if ( c == '-' ) {
		c = getNextChar();

		if ( c == '-' ) {
		    c = getNextChar();

		    if ( c == '>' ) {
			comment( m_stringBuffer1.copy( false ) );
			m_stringBuffer1.clear();
			break;
		    } else {
			throw WellFormedException.illegalComment(
					m_stream.getLineNumber(),
					m_stream.getLineOffset() );
		    }
		} else {
		    m_stringBuffer1.append( '-' );
		    m_stringBuffer1.append( c );
		}
	    } else {
		m_stringBuffer1.append( c );
	    }
	}

	m_stream.enableParameterEntities();
    }

    /**
     * The target must be a name followed by whitespace; it goes into m_stringBuffer1, and
     * everything up to "?>" goes into m_stringBuffer2. A '?' not followed by '>' is kept together
     * with the character after it. A target equal to the XML constant is rejected with
     * illegalPITarget, since that name belongs to the XML declaration.
     */
    private void matchProcessingInstruction()
	throws Exception, IOException, WellFormedException
    {
	char c;
      
	while ( CharacterClasses.isWhitespace( c = getNextChar() ) );

	if ( c != '<' ) {
	    throw illegalCharacter( c );
	}

	if ( ( c = getNextChar() ) != '?' ) {
	    throw illegalCharacter( c );
	}
	
	if ( CharacterClasses.isLegalNameStart( c = getNextChar() ) == false ) {
	    throw illegalCharacter( c );
	}
	
	m_stringBuffer1.append( c );
	
	while ( CharacterClasses.isNameCharacter( c = getNextChar() ) == true ) {
	    m_stringBuffer1.append( c );
	}
	
	if ( CharacterClasses.isWhitespace( c ) == false ) {
	    throw illegalCharacter( c );
	}
	
	char test;
	
	for ( ;; ) {
	    c = getNextChar();

	    if ( c == '\uffff' ) {
		throw WellFormedException.unexpectedEndOfFile(
					m_stream.getLineNumber(),
					m_stream.getLineOffset() );
	    }

	    if ( c == '?' ) {
		test = getNextChar();

		if ( test == '>' ) {
		    if ( m_stringBuffer1.equals( new String( XMLParserConstants.XML ) ) ) {
			throw WellFormedException.illegalPITarget(
						m_stream.getLineNumber(),
						m_stream.getLineOffset() );
		    } else {
			processingInstruction( m_stringBuffer1.copy( false ), 
					       m_stringBuffer2.copy( false ) );
			m_stringBuffer1.clear();
			m_stringBuffer2.clear();
			return;
		    }
		} else {
		    m_stringBuffer2.append( c );
		    m_stringBuffer2.append( test );
		}
	    } else {
		m_stringBuffer2.append( c );
	    }
	}
    }
  
    private final Declaration getNotation( CharArrayReference name )
    {
	// Keys are the kind prefix plus the name's string form, so an element and a notation with the
	// same name are stored separately.
	return (Declaration)m_uniqueSet.get( "!N-" + name );
    }
  
    private final Declaration getElement( CharArrayReference name )
    {
	return (Declaration)m_uniqueSet.get( "!E-" + name );
    }
  
    private final void addNotation( CharArrayReference name, int lineNumber,
				    int lineOffset )
    {
	m_uniqueSet.put( "!N-" + name,
			 new Declaration( 2, name,
					  lineNumber, lineOffset ) );
    }

    private final void addElement( CharArrayReference name, int lineNumber,
				   int lineOffset )
    {
	m_uniqueSet.put( "!E-" + name,
			 new Declaration( 3, name,
					  lineNumber, lineOffset ) );
    }

    /**
     * Reads an external entity into memory. The resolver fills an ExternalEntity from the system
     * literal, and its input stream is read through an AutoDetectionXMLStream.
     * removeXMLDeclaration is applied before the rest is flushed into a new buffer. The input
     * stream is closed whether reading succeeds or fails.
     */
    private CharArrayReference resolve( CharArrayReference systemLiteral )
	throws TLException, IOException {
	if ( m_entityResolver == null ) {
	    throw new IOException( "No entity resolver defined" );
	}
	
	ExternalEntity externalEntity = new ExternalEntity();
	
	m_entityResolver.resolve( externalEntity, systemLiteral );
	
	try {
	    AutoDetectionXMLStream reader = 
		new AutoDetectionXMLStream( externalEntity.getInputStream(),
					    true, false );
	    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
	    
	    reader.removeXMLDeclaration();
	    reader.flushAll( buffer );
	    
	    return (CharArrayReference)buffer;
	} catch ( IOException e ) {
	    throw e;
	} finally {
	    externalEntity.getInputStream().close();
	}
    }
  
    /**
     * Called for each general entity with its literal value or external identifier. It does
     * nothing here, so a subclass overrides it to keep general entities.
     */
    protected void addEntity( CharArrayReference name, 
			      CharArrayReference value) { 
	// Do nothing.
    }

    /**
     * Names accepted in the XML declaration, compared against the name buffer filled by
     * matchAttribute.
     */
    private static final CharString VERSION = new CharString( "version" );
    private static final CharString ENCODING = new CharString( "encoding" );
    private static final CharString STANDALONE = 
	new CharString( "standalone" );
}
