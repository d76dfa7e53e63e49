/*
 * Parses the markup declarations of a DTD from a buffered character stream: element,
 * attribute-list, entity and notation declarations, comments, processing instructions, and
 * INCLUDE/IGNORE conditional sections. doParse reads an XML declaration unless the parser is in
 * internal mode, then hands control to matchDeclarations. matchDeclarations chooses one matcher
 * per declaration kind from up to four lookahead characters. Each matcher consumes its keyword and
 * expands "%name;" references through checkParameterEntity and overlay, then reports the result
 * through an overridable hook. Declared entities are kept in a general map and a parameter map,
 * which retrieve serves to the entity machinery. Bit vectors indexed by qualified-name ids record
 * declared elements, declared notations and used notations, and postValidate checks the notation
 * vectors once the outermost declaration list ends.
 */
package com.drabenix.parser.dtd;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.parser.AbstractXMLParser;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.XMLParserConstants;
import com.drabenix.parser.entity.ContentValidator;
import com.drabenix.parser.entity.EntityIterator;
import com.drabenix.parser.entity.EntityProvider;
import com.drabenix.parser.entity.ExternalEntity;
import com.drabenix.parser.entity.ExternalParameterEntity;
import com.drabenix.parser.entity.GeneralEntity;
import com.drabenix.parser.entity.InternalParameterEntity;
import com.drabenix.parser.entity.ParameterEntity;
import com.drabenix.parser.io.BufferingStream;
import com.drabenix.parser.io.CharacterValidator;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseDTDParser extends AbstractXMLParser implements EntityProvider {
	/**
	 * One bit per element name already declared, indexed by the QName unique id;
	 * ensureElementUniqueness tests and sets it to catch a second declaration of the same name.
	 */
	protected BitVector	m_elementUniqueness;
	/**
	 * Bits for notation names declared by "<!NOTATION", indexed by QName unique id and filled by
	 * ensureNotationUniqueness.
	 */
	protected final BitVector	m_notationUniqueness;
	/**
	 * Bits for notation names used by NDATA clauses or NOTATION attribute types; postValidate
	 * reports any bit here that is not also set in m_notationUniqueness.
	 */
	protected final BitVector	m_notationUsage;
	/**
	 * True while parsing an internal subset: doParse then skips the XML declaration, ']' ends the
	 * declaration list, and each declaration sets m_isParameterEntityProhibited. setIsInternal
	 * also copies the value into m_isDependent.
	 */
	protected boolean	m_isInternal;
	/**
	 * General entities keyed by name; addEntity keeps only the first declaration of a name.
	 */
	protected final com.drabenix.parser.entity.EntityMap	m_generalEntities;
	/**
	 * Parameter entities keyed by the name reference returned from Entity.getName(); retrieve and
	 * overlay look them up with a CharArrayReference, so lookups depend on that type's equals and
	 * hashCode.
	 */
	protected final Map	m_parameterEntities;
	/**
	 * Optional listener told of every entity that entityDeclaredInternal sees; null means no
	 * notification.
	 */
	protected EntityListener	m_entityListener;
	/**
	 * Optional receiver of notation declarations; null means they are only checked.
	 */
	protected NotationListener	m_notationListener;
	/**
	 * Validator passed to the stream when an entity's quoted value is read.
	 */
	private final EntityValueValidator	m_entityValueValidator;
	/**
	 * Set from m_isInternal after a declaration keyword and cleared in the declaration's cleanup;
	 * while true, overlay and EntityValueValidator report parameter-entity references as errors.
	 */
	private boolean	m_isParameterEntityProhibited;
	/**
	 * Number of INCLUDE sections being parsed. While positive, ']' ends the nested declaration list.
	 */
	private int	m_conditionalDepth;
	/**
	 * Validator for default attribute value literals; it keeps the element name of the current
	 * ATTLIST for its error messages.
	 */
	private final AttributeValidator	m_attributeValidator;
	/**
	 * Iterator over the entity references inside one value; only checkRecursion uses it.
	 */
	private final EntityIterator	m_entityIterator;
	/**
	 * Worklist of entity names reached while checkRecursion follows references; cleared at the
	 * start of each check so names do not carry over between entities.
	 */
	private final ArrayList	m_set;
	/**
	 * Every AtomicParticle built from content models, in creation order; getAtomicParticlesCreated
	 * exposes this live list.
	 */
	private final ArrayList	m_atomicParticlesCreated;
	/**
	 * Reused for every ATTLIST: matchAttributeDefinitions clears it first, so the instance passed
	 * to attributeList has its contents replaced by the next attribute-list declaration.
	 */
	private final AttributeSpec	m_attributeSpec;
	/**
	 * Keyword texts, assigned in the static block. The "<!" forms include the markup opener, and
	 * REQUIRED, FIXED and IMPLIED lack the '#' because matchAttributeDecl consumes that character
	 * before matching them.
	 */
	protected static final String	EMPTY;
	protected static final String	ANY;
	protected static final String	ELEMENT_OPEN;
	protected static final String	ENTITY_OPEN;
	protected static final String	ATTLIST_OPEN;
	protected static final String	NOTATION;
	protected static final String	NDATA;
	protected static final String	REQUIRED;
	protected static final String	FIXED;
	protected static final String	IMPLIED;
	protected static final String	NOTATION_OPEN;
	protected static final String	CONDITIONAL_OPEN;
	protected static final String	CONDITIONAL_CLOSE;
	protected static final String	IGNORE;
	protected static final String	INCLUDE;
	protected static final String	PCDATA;
	private static final String	LBRACKET;
	private static final String	PUBLIC;
	private static final String	SYSTEM;

	/**
	 * Wraps the reader in a BufferingStream that takes its buffers from the context's allocator
	 * and tracks lines as trackLineNumbers(parserContext) decides.
	 */
	public BaseDTDParser(Reader reader, ParserContext parserContext) {
		super(parserContext);
		setStream(new BufferingStream(parserContext.getBufferAllocator(), reader, trackLineNumbers(parserContext)));
		this.m_elementUniqueness = new BitVector();
		this.m_notationUniqueness = new BitVector();
		this.m_notationUsage = new BitVector();
		this.m_attributeSpec = new AttributeSpec();
		this.m_isInternal = false;
		this.m_generalEntities = new com.drabenix.parser.entity.EntityMap();
		this.m_parameterEntities = new HashMap();
		this.m_entityValueValidator = this.new EntityValueValidator();
		this.m_attributeValidator = this.new AttributeValidator();
		this.m_entityIterator = new EntityIterator();
		this.m_set = new ArrayList();
		this.m_atomicParticlesCreated = new ArrayList();
	}

	/**
	 * With a null stream no input is attached here; matchDeclarations asserts that a buffering
	 * stream is present, so one has to be set before parsing.
	 */
	public BaseDTDParser(final InputStream stream, final ParserContext parserContext) throws IOException, ParserException {
		super(parserContext);
		if (stream != null) {
			this.setStream(stream);
		}
		this.m_elementUniqueness = new BitVector();
		this.m_notationUniqueness = new BitVector();
		this.m_notationUsage = new BitVector();
		this.m_attributeSpec = new AttributeSpec();
		this.m_isInternal = false;
		this.m_generalEntities = new com.drabenix.parser.entity.EntityMap();
		this.m_parameterEntities = new HashMap();
		this.m_entityValueValidator = this.new EntityValueValidator();
		this.m_attributeValidator = this.new AttributeValidator();
		this.m_entityIterator = new EntityIterator();
		this.m_set = new ArrayList();
		this.m_atomicParticlesCreated = new ArrayList();
	}

	/**
	 * Builds a parser on the caller parser's state through super(caller) and attaches no stream of
	 * its own; the entity maps and uniqueness vectors start empty.
	 */
	public BaseDTDParser(final AbstractXMLParser caller) {
		super(caller);
		this.m_elementUniqueness = new BitVector();
		this.m_notationUniqueness = new BitVector();
		this.m_notationUsage = new BitVector();
		this.m_attributeSpec = new AttributeSpec();
		this.m_isInternal = false;
		this.m_generalEntities = new com.drabenix.parser.entity.EntityMap();
		this.m_parameterEntities = new HashMap();
		this.m_entityValueValidator = this.new EntityValueValidator();
		this.m_attributeValidator = this.new AttributeValidator();
		this.m_entityIterator = new EntityIterator();
		this.m_set = new ArrayList();
		this.m_atomicParticlesCreated = new ArrayList();
	}

	/**
	 * EntityProvider lookup: the parameter map answers when isParameter is true, otherwise the
	 * general map. Either returns null for an undeclared name.
	 */
	public final Entity retrieve(final CharArrayReference entityName, final boolean isParameter) {
		if (isParameter) {
			return (Entity) this.m_parameterEntities.get(entityName);
		}
		return this.m_generalEntities.get(entityName);
	}

	/**
	 * Returns the list itself, so callers see particles added by later declarations.
	 */
	protected final ArrayList getAtomicParticlesCreated() {
		return this.m_atomicParticlesCreated;
	}

	/**
	 * An internal subset has no XML declaration of its own, so only an external DTD is checked for
	 * one before the declarations are read.
	 */
	protected void doParse() throws Exception, IOException, ParserException {
		if (!this.m_isInternal) {
			this.matchXMLDeclaration(false);
		}
		this.matchDeclarations();
	}

	/**
	 * Event hooks with empty bodies; subclasses override the ones they need.
	 */
	protected void startDocument() throws Exception {
	}

	protected void endDocument() throws Exception {
	}

	protected void processingInstruction(final CharArrayReference target, final CharArrayReference data) throws Exception {
	}

	protected void comment(final CharArrayReference data) throws Exception {
	}

	protected void xmlDeclaration(final CharArrayReference version, final CharArrayReference encoding, final CharArrayReference standalone, final CharArrayReference entireDeclaration) throws Exception {
	}

	/**
	 * contentSpec is null when the content specification starts with a character that is neither
	 * '(' nor the first letter of EMPTY or ANY, because matchContentSpec returns null in that
	 * case.
	 */
	protected void elementDeclaration(final CharArrayReference name, final ContentSpec contentSpec) throws Exception {
	}

	protected void attributeList(final CharArrayReference name, final AttributeSpec attrDeclList) throws Exception {
	}

	/**
	 * The name is interned through the context's name table with a null namespace before the
	 * listener sees it. The public id is null for SYSTEM notations, and systemLiteral is null for
	 * a PUBLIC notation written without one.
	 */
	protected void notationDeclaration(final CharArrayReference nam, final boolean isPublic, final CharArrayReference pubidCharArrayReference, final CharArrayReference systemLiteral) throws Exception {
		if (this.m_notationListener != null) {
			this.m_notationListener.notationDeclaration(this.m_parserContext.getNameTable().get(null, nam), isPublic, pubidCharArrayReference, systemLiteral);
		}
	}

	/**
	 * Only resolved, parsed, non-external entities are checked for self-reference, since only
	 * their replacement text is available here. The listener is called afterwards, including when
	 * the recursion check reported an error.
	 */
	protected void entityDeclaredInternal(final Entity entity) throws TLException {
		if (entity.isResolved() && entity.isParsed() && !entity.isExternal()) {
			this.checkRecursion(entity);
		}
		if (this.m_entityListener != null) {
			this.m_entityListener.entityDeclared(entity);
		}
	}

	public final void setEntityListener(final EntityListener listener) {
		this.m_entityListener = listener;
	}

	public final void setNotationListener(final NotationListener listener) {
		this.m_notationListener = listener;
	}

	/**
	 * Both flags are kept equal because an internal subset is parsed as a dependent part of its
	 * document.
	 */
	public final void setIsInternal(final boolean value) {
		this.m_isInternal = value;
		this.m_isDependent = value;
	}

	/**
	 * Breadth-first search over entity references. The iterator yields each '%' or '&' reference
	 * in the current value, and every new name goes into m_set once. When the iterator runs dry,
	 * the next unvisited name from m_set is retrieved and, if parsed, its value becomes the new
	 * target. The search ends when both the iterator and the worklist are exhausted. Example: A =
	 * "&B;" and B = "&A;": checking A queues B, B's value yields A, and A equals the checked name,
	 * so recursiveEntity is reported. Cycles that avoid A, such as B to C to B, still end because
	 * each name is queued only once.
	 */
	private void checkRecursion(final Entity entity) throws TLException {
		assert entity != null : "EntityValidator::checkRecursion(): entity is null.";
		assert entity.isResolved() : "EntityValidator::checkRecursion(): entity is not resolved.";
		CharArrayReference value = null;
		try {
			value = entity.getValue(this, this.m_parserContext, 0, Integer.MAX_VALUE, false);
			// Clears names left over from the previous entity's check.
			this.m_set.clear();
			this.m_entityIterator.target(value);
			this.m_entityIterator.setEscape(entity.isParameter() ? '%' : '&');
			int offset = 0;
			// Walk references in the value, then follow each collected reference in turn
			while (this.m_entityIterator.hasNext() || offset < this.m_set.size()) {
				if (this.m_entityIterator.hasNext()) {
					final CharArrayReference name = (CharArrayReference) this.m_entityIterator.next();
					if (name.equals(entity.getName())) {
						this.error(WellFormedException.recursiveEntity(name.toString()));
					}
					else if (!this.m_set.contains(name)) {
						// The set keeps copies because the current value is released and replaced
						// while the names taken from it are still needed.
						this.m_set.add(name.copy(true));
					}
				}
				else {
					final CharArrayReference name = (CharArrayReference) this.m_set.get(offset++);
					final Entity sub = this.retrieve(name, entity.isParameter());
					// Undeclared or unparsed entities are skipped; their names stay in the set, so
					// they are never looked up again.
					if (sub != null && sub.isParsed()) {
						// The previous value is released before being replaced; the finally block
						// releases whichever value is current at the end.
						value.release();
						value = sub.getValue(this, this.m_parserContext, 0, Integer.MAX_VALUE, false);
						this.m_entityIterator.target(value);
					}
				}
			}
		}
		finally {
			if (value != null) {
				value.release();
				value = null;
			}
		}
	}

	/**
	 * Main declaration loop. Each pass skips whitespace, expands any parameter-entity references,
	 * then reads lookahead: "<?" starts a processing instruction, "<!-" a comment, "<!E" an
	 * element or entity declaration, "<!A" an attribute list, "<!N" a notation, and "<![" a
	 * conditional section. It returns at end of input, and also at ']' inside the internal subset
	 * or an INCLUDE section. That ']' is not consumed, because the caller checks what follows it.
	 */
	protected void matchDeclarations() throws Exception, IOException, TLException {
		assert this.m_bufferingStream != null : "BaseDTDParser::matchDeclarations(): m_bufferingStream is null.";
		while (true) {
			this.m_bufferingStream.skipByClass((short)32);
			this.checkParameterEntity(true, true);
			final char lookahead0 = this.m_bufferingStream.lookahead(0);
			if (lookahead0 == '\uffff' || ((this.m_isInternal || this.m_conditionalDepth > 0) && lookahead0 == ']')) {
				// Notation usage can only be judged once all declarations are seen, so
				// postValidate runs only when the outermost list ends, not when an INCLUDE section
				// closes.
				if (this.m_conditionalDepth == 0) {
					this.postValidate();
				}
				return;
			}
			if (lookahead0 != '<') {
				this.illegalCharacter(lookahead0);
				// At least one character is consumed after an illegal one, so the loop always
				// makes progress.
				this.m_bufferingStream.next();
			}
			else {
				final char lookahead1 = this.m_bufferingStream.lookahead(1);
				if (lookahead1 != '!') {
					if (lookahead1 != '?') {
						this.illegalCharacter(lookahead1);
						this.m_bufferingStream.next();
					}
					else {
						this.matchProcessingInstruction();
					}
				}
				else {
					final char lookahead2 = this.m_bufferingStream.lookahead(2);
					if (lookahead2 == '-') {
						this.matchComment();
					}
					else if (lookahead2 == XMLParserConstants.ELEMENT[0]) {
						// "<!EL..." is an element declaration, otherwise "<!EN..." an entity declaration
						final char lookahead3 = this.m_bufferingStream.lookahead(3);
						if (lookahead3 == XMLParserConstants.ELEMENT[1]) {
							this.matchElementDeclaration();
						}
						else {
							this.matchEntityDeclaration();
						}
					}
					else if (lookahead2 == XMLParserConstants.ATTLIST[0]) {
						this.matchAttList();
					}
					else if (lookahead2 == XMLParserConstants.NOTATION[0]) {
						this.matchNotation();
					}
					else if (lookahead2 == '[') {
						this.matchConditionalSection();
					}
					else {
						this.illegalCharacter(lookahead2);
						this.m_bufferingStream.next();
					}
				}
			}
		}
	}

	/**
	 * Matches "<!ELEMENT name contentspec>". On a keyword mismatch it reports the next
	 * keyword-length characters as an illegal sequence and skips them. Otherwise it requires
	 * whitespace, reads the name, checks uniqueness, parses the content spec, expects '>', and
	 * calls elementDeclaration. The finally block clears the parameter-entity prohibition and
	 * releases the name after the hook has returned.
	 */
	protected void matchElementDeclaration() throws Exception, IOException, WellFormedException {
		CharArrayReference name = null;
		CharArrayReference sequence = null;
		try {
			if (!this.m_bufferingStream.match(BaseDTDParser.ELEMENT_OPEN, false)) {
				final int line = this.m_bufferingStream.getLineNumber();
				final int offset = this.m_bufferingStream.getLineOffset();
				this.checkEndInKeyword(BaseDTDParser.ELEMENT_OPEN, line, offset);
				sequence = this.m_bufferingStream.next(BaseDTDParser.ELEMENT_OPEN.length());
				this.error(WellFormedException.illegalSequence(sequence.toString(), line, offset));
				// Advances by the length actually read, which can be shorter than the keyword near
				// end of input.
				this.m_bufferingStream.advance(sequence.length());
				return;
			}
			this.m_bufferingStream.advance(BaseDTDParser.ELEMENT_OPEN.length());
			if (!this.m_bufferingStream.skipByClass((short)32)) {
				this.illegalCharacter(this.m_bufferingStream.lookahead(0));
			}
			// Set only after the keyword is consumed, so a reference that precedes a declaration
			// in the internal subset is still allowed. Inside the declaration in the internal
			// subset, overlay reports one.
			this.m_isParameterEntityProhibited = this.m_isInternal;
			name = this.matchName();
			// The position after the name is used both for an end-of-file report and for a
			// duplicate-element error.
			final int nameLine = this.m_bufferingStream.getLineNumber();
			final int nameOffset = this.m_bufferingStream.getLineOffset();
			if (name == null) {
				this.fatal(WellFormedException.unexpectedEndOfFile(nameLine, nameOffset));
				return;
			}
			// A duplicate is reported, but the declaration is still parsed and passed to the hook.
			this.ensureElementUniqueness(name, nameLine, nameOffset);
			final ContentSpec contentSpec = this.matchContentSpec();
			this.m_bufferingStream.skipByClass((short)32);
			final char c = this.m_bufferingStream.next();
			if (c != '>') {
				this.illegalCharacter(c);
			}
			this.elementDeclaration(name, contentSpec);
		}
		finally {
			this.m_isParameterEntityProhibited = false;
			if (name != null) {
				name.release();
				name = null;
			}
			if (sequence != null) {
				sequence.release();
				sequence = null;
			}
		}
	}

	/**
	 * Requires whitespace, then expands references and chooses by the first character: "("
	 * followed by '#' gives mixed content, "(" followed by anything else gives a children model,
	 * 'E' gives EMPTY and 'A' gives ANY. For any other character it returns null without
	 * reporting. When the text starts with 'E' or 'A' but the keyword does not match, an illegal
	 * sequence is reported and EMPTY or ANY is still returned.
	 */
	protected ContentSpec matchContentSpec() throws IOException, TLException {
		if (!this.m_bufferingStream.skipByClass((short)32)) {
			this.illegalCharacter(this.m_bufferingStream.lookahead(0));
		}
		this.checkParameterEntity(true, true);
		ContentSpec contentSpec = null;
		char c = this.m_bufferingStream.lookahead(0);
		if (c == '(') {
			// The opening parenthesis is consumed here, so both group parsers start inside the
			// group.
			this.m_bufferingStream.advance(1);
			this.m_bufferingStream.skipByClass((short)32);
			this.checkParameterEntity(true, true);
			c = this.m_bufferingStream.lookahead(0);
			if (c == '#') {
				contentSpec = this.matchMixedContent();
			}
			else {
				contentSpec = this.matchChildContent();
			}
		}
		else if (c == BaseDTDParser.EMPTY.charAt(0)) {
			if (!this.m_bufferingStream.match(BaseDTDParser.EMPTY, false)) {
				this.illegalSequence(BaseDTDParser.EMPTY.length());
			}
			else {
				this.m_bufferingStream.advance(BaseDTDParser.EMPTY.length());
			}
			contentSpec = ContentSpec.EMPTY;
		}
		else if (c == BaseDTDParser.ANY.charAt(0)) {
			if (!this.m_bufferingStream.match(BaseDTDParser.ANY, false)) {
				this.illegalSequence(BaseDTDParser.ANY.length());
			}
			else {
				this.m_bufferingStream.advance(BaseDTDParser.ANY.length());
			}
			contentSpec = ContentSpec.ANY;
		}
		return contentSpec;
	}

	/**
	 * Matches "<!ENTITY". An optional '%' marks a parameter entity, and the name is followed by a
	 * quoted literal, a PUBLIC id plus system literal, or a SYSTEM literal. Only general external
	 * entities may take "NDATA name". The keyword position recorded first is the one given to the
	 * created entity and its redeclaration warnings. The finally block releases the value, ids and
	 * notation name, and clears the prohibition on every exit.
	 */
	private void matchEntityDeclaration() throws Exception, IOException, WellFormedException {
		final int line = this.m_bufferingStream.getLineNumber();
		final int offset = this.m_bufferingStream.getLineOffset();
		CharArrayReference sequence = null;
		try {
			if (!this.m_bufferingStream.match(BaseDTDParser.ENTITY_OPEN, false)) {
				this.checkEndInKeyword(BaseDTDParser.ENTITY_OPEN, line, offset);
				sequence = this.m_bufferingStream.next(BaseDTDParser.ENTITY_OPEN.length());
				this.error(WellFormedException.illegalSequence(sequence.toString(), line, offset));
				this.m_bufferingStream.advance(sequence.length());
				return;
			}
			this.m_bufferingStream.advance(BaseDTDParser.ENTITY_OPEN.length());
		}
		finally {
			if (sequence != null) {
				sequence.release();
				sequence = null;
			}
		}
		// Set after the keyword so that references inside the internal-subset declaration are
		// reported by overlay and by EntityValueValidator.
		this.m_isParameterEntityProhibited = this.m_isInternal;
		CharArrayReference value = null;
		CharArrayReference publicId = null;
		CharArrayReference uri = null;
		CharArrayReference entityName = null;
		try {
			if (!this.m_bufferingStream.skipByClass((short)32)) {
				this.illegalCharacter(this.m_bufferingStream.lookahead(0));
			}
			boolean isParameter = false;
			final char c = this.m_bufferingStream.lookahead(0);
			// No reference expansion happens between the keyword and this check, so a '%' here is
			// always the parameter-entity marker, and whitespace must follow it.
			if (c == '%') {
				isParameter = true;
				this.m_bufferingStream.next();
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
			}
			CharArrayReference name = this.matchName();
			if (name == null) {
				this.fatal(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				return;
			}
			if (!this.m_bufferingStream.skipByClass((short)32)) {
				this.illegalCharacter(this.m_bufferingStream.lookahead(0));
			}
			final char quoteChar = this.m_bufferingStream.lookahead(0);
			// A quote means an internal entity; the value runs up to the matching quote character.
			if (quoteChar == '\'' || quoteChar == '\"') {
				this.m_bufferingStream.advance(1);
				this.checkParameterEntity(false, true);
				this.m_bufferingStream.mark();
				// '%' and '&' are reference starts for this read; EntityValueValidator answers
				// true in includeInLiteral and escapeEntity only for non-general entities. A null
				// result means the closing quote was not found.
				value = this.m_bufferingStream.matchCheckEntity(this.m_parserContext, this, quoteChar, false, this.m_maximumChunkSize, this.m_entityValueValidator);
				this.m_bufferingStream.unmark();
				if (value == null) {
					this.fatal(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
					return;
				}
				// Steps over the closing quote, which the literal read leaves in the stream.
				this.m_bufferingStream.advance(1);
				// After the value, whitespace or the closing '>' must follow.
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					final char next = this.m_bufferingStream.lookahead(0);
					if (next != '>') {
						this.illegalCharacter(next);
					}
				}
				Entity entity;
				if (isParameter) {
					// The name and value are taken from the string pool before the entity is
					// built.
					entity = new InternalParameterEntity(this.m_parserContext, this, this.m_stringPool.get(name), this.m_isStandalone, line, offset, this.m_stringPool.get(value));
					// This runs before the redeclaration check, so the recursion check and the
					// listener also see a redeclared parameter entity that is not stored.
					this.entityDeclaredInternal(entity);
					if (this.m_parameterEntities.containsKey(entity.getName())) {
						this.warning(WellFormedException.entityRedeclared(name.toString(), line, offset));
					}
					else {
						this.m_parameterEntities.put(entity.getName(), entity);
					}
				}
				else {
					// The replacement text of a general entity must pass ContentValidator; a
					// mismatch is reported, but the entity is still declared.
					if (!ContentValidator.validate(value)) {
						this.error(WellFormedException.entityContentMismatch(name.toString(), value.toString()));
					}
					entity = new GeneralEntity(name, value);
					// addEntity returns the first declaration when the name exists, so the
					// listener receives the binding entity, not this one.
					entity = this.addEntity(entity);
					this.entityDeclaredInternal(entity);
				}
			}
			else if (this.m_bufferingStream.match(BaseDTDParser.PUBLIC, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.PUBLIC.length());
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
				publicId = this.matchPublicId();
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
				uri = this.matchSystemLiteral();
				// entityName holds the NDATA notation name and stays null for a parsed entity; the
				// constructor below receives entityName == null as its flag.
				entityName = null;
				if (!isParameter) {
					// Whitespace is needed only when NDATA follows, as in the SYSTEM form.
					if (!this.m_bufferingStream.skipByClass((short)32) && this.m_bufferingStream.lookahead(0) != '>') {
						this.illegalCharacter(this.m_bufferingStream.lookahead(0));
					}
					final char ndataStart = this.m_bufferingStream.lookahead(0);
					// Only a leading 'N' commits to NDATA; any other character, such as '>',
					// leaves the entity parsed.
					if (ndataStart == BaseDTDParser.NDATA.charAt(0)) {
						if (!this.m_bufferingStream.match(BaseDTDParser.NDATA, false)) {
							this.illegalSequence(BaseDTDParser.NDATA.length());
						}
						else {
							this.m_bufferingStream.advance(BaseDTDParser.NDATA.length());
						}
						if (!this.m_bufferingStream.skipByClass((short)32)) {
							this.illegalCharacter(this.m_bufferingStream.lookahead(0));
						}
						entityName = this.matchName();
						// Records the notation as used; postValidate later reports it if no
						// matching "<!NOTATION" was declared.
						this.addNDataReference(entityName);
					}
				}
				Entity entity;
				if (isParameter) {
					entity = new ExternalParameterEntity(this, this.m_stringPool.get(name), line, offset, uri, this.m_parserContext.getBaseURI());
					// For external parameter entities the first declaration is kept, with a
					// warning.
					if (this.m_parameterEntities.containsKey(entity.getName())) {
						this.warning(WellFormedException.entityRedeclared(name.toString(), line, offset));
					}
					else {
						this.m_parameterEntities.put(entity.getName(), entity);
					}
					this.entityDeclaredInternal(entity);
				}
				else {
					// The context's base URI is passed along with the system literal.
					entity = new ExternalEntity(name, line, offset, uri, entityName == null, this.m_parserContext.getBaseURI());
					entity = this.addEntity(entity);
					this.entityDeclaredInternal(entity);
				}
			}
			else if (this.m_bufferingStream.match(BaseDTDParser.SYSTEM, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.SYSTEM.length());
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
				uri = this.matchSystemLiteral();
				// A missing system literal ends the SYSTEM form at once with a fatal end-of-file
				// report.
				if (uri == null) {
					this.fatal(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
					return;
				}
				entityName = null;
				if (!isParameter) {
					// Whitespace is read first so that NDATA written right after the literal is
					// reported and then still accepted.
					final boolean hasWhitespace = this.m_bufferingStream.skipByClass((short)32);
					if (this.m_bufferingStream.match(BaseDTDParser.NDATA, false)) {
						if (!hasWhitespace) {
							this.illegalCharacter(BaseDTDParser.NDATA.charAt(0));
						}
						this.m_bufferingStream.advance(BaseDTDParser.NDATA.length());
						if (!this.m_bufferingStream.skipByClass((short)32)) {
							this.illegalCharacter(this.m_bufferingStream.lookahead(0));
						}
						entityName = this.matchName();
						this.addNDataReference(entityName);
					}
				}
				// Trailing whitespace before '>' is skipped here and again at the end; the second
				// skip is then a no-op.
				this.m_bufferingStream.skipByClass((short)32);
				Entity entity;
				if (isParameter) {
					entity = new ExternalParameterEntity(this, this.m_stringPool.get(name), line, offset, uri, this.m_parserContext.getBaseURI());
					if (this.m_parameterEntities.containsKey(entity.getName())) {
						this.warning(WellFormedException.entityRedeclared(name.toString(), line, offset));
					}
					else {
						this.m_parameterEntities.put(entity.getName(), entity);
					}
					this.entityDeclaredInternal(entity);
				}
				else {
					entity = new ExternalEntity(name, line, offset, uri, entityName == null, this.m_parserContext.getBaseURI());
					entity = this.addEntity(entity);
					this.entityDeclaredInternal(entity);
				}
			}
			else {
				// Neither a quote, PUBLIC nor SYSTEM followed the name: the character is consumed
				// and reported, and the rest of the declaration is left to the main loop.
				this.illegalCharacter(this.m_bufferingStream.next());
				return;
			}
			this.m_bufferingStream.skipByClass((short)32);
			final char lastChar = this.m_bufferingStream.next();
			if (lastChar != '>') {
				this.illegalCharacter(lastChar);
			}
		}
		finally {
			// Runs on every exit, including the early returns, so the prohibition never outlives
			// this declaration.
			this.m_isParameterEntityProhibited = false;
			if (value != null) {
				value.release();
				value = null;
			}
			if (publicId != null) {
				publicId.release();
				publicId = null;
			}
			if (uri != null) {
				uri.release();
				uri = null;
			}
			if (entityName != null) {
				entityName.release();
				entityName = null;
			}
		}
	}

	/**
	 * Matches "<!ATTLIST element attdef* >". It checks the keyword as the other matchers do,
	 * expands references, reads the element name, and gives that name to the attribute validator
	 * for messages. It then fills m_attributeSpec with the definitions, expects '>', and calls
	 * attributeList. The keyword position is used for end-of-file and multiple-notation errors.
	 */
	protected void matchAttList() throws Exception, IOException, ParserException {
		CharArrayReference sequence = null;
		final int line = this.m_bufferingStream.getLineNumber();
		final int offset = this.m_bufferingStream.getLineOffset();
		try {
			if (!this.m_bufferingStream.match(BaseDTDParser.ATTLIST_OPEN, false)) {
				this.checkEndInKeyword(BaseDTDParser.ATTLIST_OPEN, line, offset);
				sequence = this.m_bufferingStream.next(BaseDTDParser.ATTLIST_OPEN.length());
				this.error(WellFormedException.illegalSequence(sequence.toString(), line, offset));
				this.m_bufferingStream.advance(sequence.length());
				return;
			}
			this.m_bufferingStream.advance(BaseDTDParser.ATTLIST_OPEN.length());
		}
		finally {
			if (sequence != null) {
				sequence.release();
				sequence = null;
			}
		}
		this.m_isParameterEntityProhibited = this.m_isInternal;
		// References are expanded without skipping whitespace, so the whitespace check below still
		// sees what follows the reference.
		this.checkParameterEntity(true, false);
		if (!this.m_bufferingStream.skipByClass((short)32)) {
			this.illegalCharacter(this.m_bufferingStream.lookahead(0));
		}
		final CharArrayReference name = this.matchName();
		// The element name is needed later when a default value contains '<' or an external entity
		// reference.
		this.m_attributeValidator.associateName(name);
		this.matchAttributeDefinitions(name, line, offset);
		this.m_bufferingStream.skipByClass((short)32);
		final char c = this.m_bufferingStream.next();
		if (c != '>') {
			this.illegalCharacter(c);
		}
		this.attributeList(name, this.m_attributeSpec);
		this.m_isParameterEntityProhibited = false;
	}

	/**
	 * Repeats until '>' or end of input. Each definition must be preceded by whitespace, and the
	 * '>' is left for matchAttList to consume. Example: "<!ATTLIST e a CDATA #IMPLIED b ID
	 * #REQUIRED>" adds two attributes, a and b.
	 */
	private void matchAttributeDefinitions(final CharArrayReference name, final int line, final int offset) throws Exception, IOException, TLException {
		this.m_attributeSpec.clear();
		while (true) {
			final boolean hasWhitespace = this.m_bufferingStream.skipByClass((short)32);
			final char c = this.m_bufferingStream.lookahead(0);
			if (c == '>') {
				break;
			}
			// End of input is fatal; the loop stops rather than reading past the marker.
			if (c == '\uffff') {
				this.fatal(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				break;
			}
			else {
				if (!hasWhitespace) {
					this.illegalCharacter(c);
				}
				this.matchAttributeDefinition(name, line, offset);
			}
		}
	}

	/**
	 * Expands references first because a reference may supply the whole definition. A new slot is
	 * appended, and its index is count - 1; matchAttributeType and matchAttributeDecl fill that
	 * same last slot.
	 */
	private void matchAttributeDefinition(final CharArrayReference name, final int line, final int offset) throws Exception, IOException, TLException {
		this.checkParameterEntity(true, true);
		final char c = this.m_bufferingStream.lookahead(0);
		if (c != '>') {
			final CharArrayReference attrName = this.matchName();
			if (!this.m_bufferingStream.skipByClass((short)32)) {
				this.illegalCharacter(this.m_bufferingStream.lookahead(0));
			}
			this.m_attributeSpec.add();
			this.m_attributeSpec.setName(this.m_attributeSpec.getNumberOfAttributes() - 1, attrName);
			this.matchAttributeType(name, line, offset);
			this.matchAttributeDecl();
		}
	}

	/**
	 * Handles three type forms. An enumeration "(a|b)" gets type -1 and is checked token by token.
	 * "NOTATION (n1|n2)" gets type -2, its names are recorded as used, and more than one NOTATION
	 * attribute per element is reported. Any other word is looked up with DTDTypes.getTypeId. The
	 * raw enumeration text is stored as the type's additional data. The token read here is
	 * released in the finally block.
	 */
	private void matchAttributeType(final CharArrayReference name, final int line, final int offset) throws IOException, TLException {
		CharArrayReference token = null;
		try {
			final int index = this.m_attributeSpec.getNumberOfAttributes() - 1;
			this.checkParameterEntity(false, true);
			char c = this.m_bufferingStream.lookahead(0);
			if (c == '(') {
				this.m_bufferingStream.advance(1);
				this.m_attributeSpec.setType(index, -1);
				this.m_bufferingStream.mark();
				// A reference may supply the enumeration body, so it is expanded after the
				// parenthesis.
				this.checkParameterEntity(true, true);
				token = this.m_bufferingStream.match(')', false, Integer.MAX_VALUE);
				this.m_bufferingStream.unmark();
				// Steps over the ')' that ends the enumeration.
				this.m_bufferingStream.advance(1);
				// The end-of-file error uses the ATTLIST start position, because no position
				// inside the enumeration is known.
				if (token == null) {
					this.error(WellFormedException.unexpectedEndOfFile(line, offset));
				}
				else {
					// States: 0 = expecting a name token, 1 = inside a name token, 2 = after a name token
					int mixedState = 0;
					// Example: "a | b" goes 'a' 0 to 1, ' ' 1 to 2, '|' 2 to 0, ' ' stays 0, 'b' 0
					// to 1, and ends in state 1, which is accepted. An illegal character is
					// reported without changing state.
					for (int length = token.length(), i = 0; i < length; ++i) {
						c = token.charAt(i);
						switch (mixedState) {
							case 0: {
								if (!CharacterClasses.isWhitespace(c)) {
									if (!CharacterClasses.isNameCharacter(c)) {
										this.illegalCharacter(c);
										break;
									}
									++mixedState;
									break;
								}
								break;
							}
							case 1: {
								if (!CharacterClasses.isNameCharacter(c)) {
									if (CharacterClasses.isWhitespace(c)) {
										++mixedState;
										break;
									}
									if (c == '|') {
										mixedState = 0;
										break;
									}
									this.illegalCharacter(c);
									break;
								}
								break;
							}
							case 2: {
								if (!CharacterClasses.isWhitespace(c)) {
									if (c == '|') {
										mixedState = 0;
										break;
									}
									this.illegalCharacter(c);
									break;
								}
								break;
							}
						}
					}
					// Ending in state 0 means the list was empty or ended with '|'; "a|" reports
					// the '|', and "()" reports ')'.
					if (mixedState == 0) {
						if (token.length() > 0) {
							this.illegalCharacter(token.charAt(token.length() - 1));
						}
						else {
							this.illegalCharacter(')');
						}
					}
					// The unparsed text between the parentheses is kept, whitespace and '|'
					// included.
					this.m_attributeSpec.setTypeAdditional(index, token);
				}
			}
			else if (this.m_bufferingStream.match(BaseDTDParser.NOTATION, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.NOTATION.length());
				// -2 marks NOTATION attributes; validateOneNotationPerElementType looks for this
				// value.
				this.m_attributeSpec.setType(index, -2);
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
				final char startEnum = this.m_bufferingStream.next();
				if (startEnum != '(') {
					this.illegalCharacter(startEnum);
				}
				this.m_bufferingStream.mark();
				token = this.m_bufferingStream.match(')', false, 0);
				this.m_bufferingStream.unmark();
				this.m_bufferingStream.advance(1);
				// Every character must be in class 160 or be '|'; only the first offending
				// character is reported.
				for (int length = token.length(), i = 0; i < length; ++i) {
					c = token.charAt(i);
					if (!CharacterClasses.isOfType(c, (short)160) && c != '|') {
						this.illegalCharacter(c);
						break;
					}
				}
				// Names are recorded as used before checking for a second NOTATION attribute on
				// this element.
				this.validateNotationAttributes(token);
				this.validateOneNotationPerElementType(name, line, offset);
				this.m_attributeSpec.setTypeAdditional(index, token);
			}
			else {
				this.m_bufferingStream.mark();
				// The type keyword is read as a run of class-512 characters.
				token = this.m_bufferingStream.matchByClass((short)512, false, false, 0);
				this.m_bufferingStream.unmark();
				final int tokenId = DTDTypes.getTypeId(token);
				// Id 0 means the word is not a known type; it is reported, and 0 is still stored.
				if (tokenId == 0) {
					this.error(WellFormedException.illegalType(token.toString(), this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				}
				this.m_attributeSpec.setType(index, tokenId);
			}
		}
		finally {
			if (token != null) {
				token.release();
				token = null;
			}
		}
	}

	/**
	 * Reads the default declaration of the last attribute: #REQUIRED gives 2, #IMPLIED 3, #FIXED 1
	 * followed by a literal, and a bare quoted literal gives 4. Whitespace is required before the
	 * default and may come before or after a parameter-entity reference. Literals are read with
	 * the attribute validator and stored as the declaration's additional data, null included.
	 */
	protected void matchAttributeDecl() throws IOException, TLException {
		final int offset = this.m_attributeSpec.getNumberOfAttributes() - 1;
		boolean hasWhitespace = this.m_bufferingStream.skipByClass((short)32);
		this.checkParameterEntity(true, false);
		// Whitespace on either side of an expanded reference counts, so "%t; #IMPLIED" and
		// "%t;#IMPLIED" both satisfy the check.
		hasWhitespace = (this.m_bufferingStream.skipByClass((short)32) || hasWhitespace);
		if (!hasWhitespace) {
			this.illegalCharacter(this.m_bufferingStream.lookahead(0));
		}
		// null: no default value follows; TRUE: #FIXED value (whitespace required); FALSE: plain default value
		Boolean consume = null;
		final char c = this.m_bufferingStream.lookahead(0);
		if (c == '#') {
			this.m_bufferingStream.advance(1);
			if (this.m_bufferingStream.match(BaseDTDParser.REQUIRED, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.REQUIRED.length());
				this.m_attributeSpec.setDecl(offset, 2);
			}
			else if (this.m_bufferingStream.match(BaseDTDParser.IMPLIED, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.IMPLIED.length());
				this.m_attributeSpec.setDecl(offset, 3);
			}
			else if (this.m_bufferingStream.match(BaseDTDParser.FIXED, false)) {
				this.m_bufferingStream.advance(BaseDTDParser.FIXED.length());
				this.m_attributeSpec.setDecl(offset, 1);
				consume = Boolean.TRUE;
			}
			else {
				// An unknown '#' keyword consumes one character, and no literal is read.
				this.illegalCharacter(this.m_bufferingStream.next());
			}
		}
		else {
			this.m_attributeSpec.setDecl(offset, 4);
			consume = Boolean.FALSE;
		}
		if (consume != null) {
			// Only #FIXED needs whitespace before its literal; for a plain default the whitespace
			// was already checked above.
			if (consume && !this.m_bufferingStream.skipByClass((short)32)) {
				this.illegalCharacter(this.m_bufferingStream.lookahead(0));
			}
			this.checkParameterEntity(true, false);
			final char quote = this.m_bufferingStream.next();
			if (quote != '\"' && quote != '\'') {
				this.illegalCharacter(quote);
			}
			else {
				this.m_bufferingStream.mark();
				// The attribute validator reports '<' and non-built-in general entity references
				// that break standalone or resolve to external entities.
				final CharArrayReference fixed = this.m_bufferingStream.matchCheckEntity(this.m_parserContext, this, quote, false, this.m_maximumChunkSize, this.m_attributeValidator);
				this.m_bufferingStream.unmark();
				this.m_bufferingStream.advance(1);
				// A missing literal is reported, but the null value is still stored as the
				// default.
				if (fixed == null) {
					this.error(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				}
				this.m_attributeSpec.setDeclAdditional(offset, fixed);
			}
		}
	}

	/**
	 * Matches "<!NOTATION name (SYSTEM literal | PUBLIC pubid [literal])>". The name is checked
	 * for uniqueness, PUBLIC requires whitespace and a public id with an optional system literal,
	 * and SYSTEM requires the literal. The result goes to notationDeclaration.
	 */
	private void matchNotation() throws Exception, IOException, WellFormedException {
		final int line = this.m_bufferingStream.getLineNumber();
		final int offset = this.m_bufferingStream.getLineOffset();
		CharArrayReference sequence = null;
		try {
			if (!this.m_bufferingStream.match(BaseDTDParser.NOTATION_OPEN, false)) {
				this.checkEndInKeyword(BaseDTDParser.NOTATION_OPEN, line, offset);
				sequence = this.m_bufferingStream.next(BaseDTDParser.NOTATION_OPEN.length());
				this.error(WellFormedException.illegalSequence(sequence.toString(), line, offset));
				this.m_bufferingStream.advance(sequence.length());
				return;
			}
			this.m_bufferingStream.advance(BaseDTDParser.NOTATION_OPEN.length());
		}
		finally {
			if (sequence != null) {
				sequence.release();
				sequence = null;
			}
		}
		this.m_isParameterEntityProhibited = this.m_isInternal;
		if (!this.m_bufferingStream.skipByClass((short)32)) {
			this.illegalCharacter(this.m_bufferingStream.lookahead(0));
		}
		final CharArrayReference name = this.matchName();
		// The uniqueness error carries the position after the name.
		this.ensureNotationUniqueness(name, this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset());
		if (!this.m_bufferingStream.skipByClass((short)32)) {
			this.illegalCharacter(this.m_bufferingStream.lookahead(0));
		}
		boolean isPublic;
		if (this.m_bufferingStream.match(BaseDTDParser.SYSTEM, false)) {
			isPublic = false;
			this.m_bufferingStream.advance(BaseDTDParser.SYSTEM.length());
		}
		else {
			if (!this.m_bufferingStream.match(BaseDTDParser.PUBLIC, false)) {
				// This return comes before the try block whose finally clears the flag, so it is
				// cleared here by hand.
				this.m_isParameterEntityProhibited = false;
				this.illegalCharacter(this.m_bufferingStream.next());
				return;
			}
			isPublic = true;
			this.m_bufferingStream.advance(BaseDTDParser.PUBLIC.length());
		}
		CharArrayReference pubid = null;
		CharArrayReference uri = null;
		try {
			if (isPublic) {
				if (!this.m_bufferingStream.skipByClass((short)32)) {
					this.illegalCharacter(this.m_bufferingStream.lookahead(0));
				}
				pubid = this.matchPublicId();
				this.m_bufferingStream.skipByClass((short)32);
				// The system literal is optional for public notations
				if (this.m_bufferingStream.lookahead(0) != '>') {
					uri = this.matchSystemLiteral();
				}
			}
			else {
				// For SYSTEM, whitespace before the literal is skipped but not required.
				this.m_bufferingStream.skipByClass((short)32);
				uri = this.matchSystemLiteral();
			}
			this.m_bufferingStream.skipByClass((short)32);
			final char c = this.m_bufferingStream.next();
			if (c != '>') {
				this.illegalCharacter(c);
			}
			this.notationDeclaration(name, isPublic, pubid, uri);
		}
		finally {
			this.m_isParameterEntityProhibited = false;
			if (pubid != null) {
				pubid.release();
				pubid = null;
			}
			if (uri != null) {
				uri.release();
				uri = null;
			}
		}
	}

	/**
	 * Matches "<![" followed by IGNORE or INCLUDE. If a parameter-entity reference supplied the
	 * keyword, verifyConditionalNesting checks that entity's text. IGNORE skips to the matching
	 * "]]>", and INCLUDE parses the body as declarations and then requires "]]>". With neither
	 * keyword it returns after "<![" and whitespace, and the main loop handles the remaining text.
	 */
	private void matchConditionalSection() throws Exception, IOException, ParserException {
		if (!this.m_bufferingStream.match(BaseDTDParser.CONDITIONAL_OPEN, false)) {
			this.illegalSequence(BaseDTDParser.CONDITIONAL_OPEN.length());
			return;
		}
		this.m_bufferingStream.advance(BaseDTDParser.CONDITIONAL_OPEN.length());
		this.m_bufferingStream.skipByClass((short)32);
		final ParameterEntity entity = this.checkParameterEntity(true, true);
		if (entity != null) {
			this.verifyConditionalNesting(entity);
		}
		if (this.m_bufferingStream.match(BaseDTDParser.IGNORE, false)) {
			this.m_bufferingStream.advance(BaseDTDParser.IGNORE.length());
			this.m_bufferingStream.skipByClass((short)32);
			final char c = this.m_bufferingStream.next();
			if (c != '[') {
				this.illegalCharacter(c);
			}
			// Skip the ignored section, counting nested "<![" so the matching "]]>" ends it
			int count = 0;
			char next;
			do {
				next = this.m_bufferingStream.next();
				if (next == '<') {
					if (this.m_bufferingStream.lookahead(0) == '!' && this.m_bufferingStream.lookahead(1) == '[') {
						++count;
					}
				}
				else if (next == ']' && this.m_bufferingStream.lookahead(0) == ']' && this.m_bufferingStream.lookahead(1) == '>') {
					if (count == 0) {
						// next() already consumed the first ']', so two characters remain of
						// "]]>".
						this.m_bufferingStream.advance(2);
						return;
					}
					--count;
				}
			} while (next != '\uffff');
			this.error(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
		}
		else if (this.m_bufferingStream.match(BaseDTDParser.INCLUDE, false)) {
			this.m_bufferingStream.advance(BaseDTDParser.INCLUDE.length());
			this.m_bufferingStream.skipByClass((short)32);
			final char c = this.m_bufferingStream.next();
			if (c != '[') {
				this.illegalCharacter(c);
			}
			// While m_conditionalDepth is positive, ']' ends the nested declaration list, leaving
			// "]]>" for the check below.
			++this.m_conditionalDepth;
			try {
				// Recursion shares the same stream, so the nested list stops at the ']' of "]]>"
				// and leaves it to be matched below.
				this.matchDeclarations();
			}
			finally {
				// Restored in finally so an exception inside the section does not leave ']'
				// treated as a terminator.
				--this.m_conditionalDepth;
			}
			// If the nested list ended at end of input instead, the missing "]]>" is reported as
			// an illegal sequence.
			if (!this.m_bufferingStream.match(BaseDTDParser.CONDITIONAL_CLOSE, false)) {
				this.illegalSequence(BaseDTDParser.CONDITIONAL_CLOSE.length());
			}
			else {
				this.m_bufferingStream.advance(BaseDTDParser.CONDITIONAL_CLOSE.length());
			}
		}
	}

	/**
	 * Entered at '#' just after "(". It reads "#PCDATA", then any "| name" alternatives into one
	 * ChoiceParticle. After ')', a '*' makes the choice repeat zero to unbounded times, and it is
	 * required when any names were given. Example: "(#PCDATA|a|b)*" gives a choice of a and b,
	 * while "(#PCDATA)" gives a null root and content that is still mixed.
	 */
	private ContentSpec matchMixedContent() throws IOException, TLException {
		final ContentSpec contentSpec = new ContentSpec();
		if (!this.m_bufferingStream.match(BaseDTDParser.PCDATA, false)) {
			this.illegalSequence(BaseDTDParser.PCDATA.length());
			return contentSpec;
		}
		this.m_bufferingStream.advance(BaseDTDParser.PCDATA.length());
		contentSpec.setIsMixed(true);
		final ChoiceParticle choice = new ChoiceParticle();
		this.m_bufferingStream.skipByClass((short)32);
		char c;
		// Loops until ')', so each iteration must consume at least the separator and a name.
		for (c = this.m_bufferingStream.lookahead(0); c != ')'; c = this.m_bufferingStream.lookahead(0)) {
			if (c == '\uffff') {
				this.error(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				return contentSpec;
			}
			if (c != '|') {
				this.illegalCharacter(c);
			}
			else {
				this.m_bufferingStream.advance(1);
			}
			this.m_bufferingStream.skipByClass((short)32);
			final CharArrayReference particleName = this.matchName();
			final QName qName = this.m_qNameTable.get(null, particleName);
			try {
				final AtomicParticle child = new AtomicParticle(qName);
				choice.add(null, child);
				this.m_atomicParticlesCreated.add(child);
			}
			catch (ValidationException e) {}
			this.m_bufferingStream.skipByClass((short)32);
		}
		// Steps over ')'.
		this.m_bufferingStream.advance(1);
		c = this.m_bufferingStream.lookahead(0);
		if (c != '*') {
			// A missing '*' is allowed only for plain "(#PCDATA)".
			if (choice.getCount() > 0) {
				this.illegalCharacter(c);
			}
		}
		else {
			this.m_bufferingStream.advance(1);
			choice.setMinimum(0);
			choice.setMaximum("unbounded");
		}
		// A choice with no names gives a null root, so "(#PCDATA)*" also has no particle tree.
		contentSpec.setRoot(choice.isEmpty() ? null : choice);
		return contentSpec;
	}

	/**
	 * The opening '(' has been consumed, so matchParticle is told with start = true that a group
	 * is already open.
	 */
	private ContentSpec matchChildContent() throws IOException, TLException {
		final ContentSpec contentSpec = new ContentSpec();
		contentSpec.setIsMixed(false);
		this.m_bufferingStream.skipByClass((short)32);
		final Particle particle = this.matchParticle(true);
		contentSpec.setRoot(particle);
		return contentSpec;
	}

	/**
	 * Recursive descent over a children model. A group, either already open when start is true or
	 * opened by '(', reads members until ')'. The first ',' or '|' fixes it as a sequence or a
	 * choice, and the other separator later is reported as mixing. A name gives an AtomicParticle
	 * with an optional '*', '?' or '+'. Any other character is reported and null is returned.
	 */
	private Particle matchParticle(final boolean start) throws IOException, TLException {
		if (!start) {
			this.m_bufferingStream.skipByClass((short)32);
		}
		this.checkParameterEntity(true, true);
		char c = this.m_bufferingStream.lookahead(0);
		boolean container = start;
		if (!container && c == '(') {
			container = true;
			this.m_bufferingStream.advance(1);
			this.m_bufferingStream.skipByClass((short)32);
		}
		if (container) {
			ContainerParticle parentParticle = null;
			while (true) {
				// Each member is parsed with start = false, so it may itself be a name or a nested
				// group.
				final Particle particle = this.matchParticle(false);
				this.m_bufferingStream.skipByClass((short)32);
				c = this.m_bufferingStream.lookahead(0);
				// End of input abandons the whole group and returns null.
				if (c == '\uffff') {
					this.error(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
					return null;
				}
				if (c == ',') {
					this.m_bufferingStream.advance(1);
					if (parentParticle == null) {
						parentParticle = new SequenceParticle();
					}
					else if (parentParticle.getClassId() != 4) {
						this.error(WellFormedException.mixedChoiceAndSequence(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
					}
				}
				else if (c == '|') {
					this.m_bufferingStream.advance(1);
					if (parentParticle == null) {
						parentParticle = new ChoiceParticle();
					}
					else if (parentParticle.getClassId() != 5) {
						this.error(WellFormedException.mixedChoiceAndSequence(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
					}
				}
				else {
					if (c != ')') {
						this.illegalCharacter(c);
						this.m_bufferingStream.advance(1);
						continue;
					}
					// Steps over ')' and peeks at a possible occurrence marker for the group.
					this.m_bufferingStream.advance(1);
					c = this.m_bufferingStream.lookahead(0);
					// A group with a single member has no container, so the member itself carries
					// the group's occurrence marker, unless the member has one of its own.
					if (parentParticle == null && (c == '*' || c == '?' || c == '+') && (particle.getMinimum() != 1 || particle.getMaximum() != 1)) {
						parentParticle = new SequenceParticle();
					}
					final Particle result = (parentParticle != null) ? parentParticle : particle;
					if (c == '*') {
						this.m_bufferingStream.advance(1);
						result.setMinimum(0);
						result.setMaximum("unbounded");
					}
					else if (c == '?') {
						this.m_bufferingStream.advance(1);
						result.setMinimum(0);
						result.setMaximum(1);
					}
					else if (c == '+') {
						this.m_bufferingStream.advance(1);
						result.setMinimum(1);
						result.setMaximum("unbounded");
					}
					// The last member before ')' is added here, because leaving the loop skips the
					// add at the bottom.
					if (parentParticle != null) {
						try {
							parentParticle.add(null, particle);
						}
						catch (ValidationException e) {}
					}
					return result;
				}
				// Reached only after a ',' or '|', which has already created parentParticle, so it
				// is never null here.
				try {
					parentParticle.add(null, particle);
				}
				catch (ValidationException schemaException) {}
			}
		}
		else if (CharacterClasses.isLegalNameStart(c)) {
			final CharArrayReference particleName = this.matchName();
			final QName qName = this.m_qNameTable.get(null, particleName);
			final AtomicParticle atomicParticle = new AtomicParticle(qName);
			this.m_atomicParticlesCreated.add(atomicParticle);
			c = this.m_bufferingStream.lookahead(0);
			if (c == '*') {
				this.m_bufferingStream.advance(1);
				atomicParticle.setMinimum(0);
				atomicParticle.setMaximum("unbounded");
			}
			else if (c == '?') {
				this.m_bufferingStream.advance(1);
				atomicParticle.setMinimum(0);
				atomicParticle.setMaximum(1);
			}
			else if (c == '+') {
				this.m_bufferingStream.advance(1);
				atomicParticle.setMinimum(1);
				atomicParticle.setMaximum("unbounded");
			}
			return atomicParticle;
		}
		this.illegalCharacter(c);
		return null;
	}

	/**
	 * Element names are compared by their QName unique id with a null namespace. A repeat is
	 * reported, and the bit stays set.
	 */
	protected void ensureElementUniqueness(final CharArrayReference name, final int line, final int offset) throws TLException {
		assert this.m_qNameTable != null : "BaseDTDParser::ensureElementUniqueness(): m_qNameTable is null.";
		final QName qName = this.m_qNameTable.get(null, name);
		final int ID = qName.getUniqueId();
		if (this.m_elementUniqueness.test(ID)) {
			this.error(WellFormedException.duplicateElement(name.toString(), line, offset));
		}
		this.m_elementUniqueness.set(ID);
	}

	/**
	 * The same check as for elements, on the notation vector; a repeated notation is reported and
	 * its later declaration is still passed on.
	 */
	protected void ensureNotationUniqueness(final CharArrayReference name, final int line, final int offset) throws TLException {
		assert this.m_qNameTable != null : "BaseDTDParser::ensureElementUniqueness(): m_qNameTable is null.";
		final QName qName = this.m_qNameTable.get(null, name);
		final int ID = qName.getUniqueId();
		if (this.m_notationUniqueness.test(ID)) {
			this.error(WellFormedException.duplicateNotation(name.toString(), line, offset));
		}
		this.m_notationUniqueness.set(ID);
	}

	/**
	 * Marks the notation named after NDATA as used, whether or not it has been declared yet.
	 */
	protected void addNDataReference(final CharArrayReference name) {
		final QName qName = this.m_qNameTable.get(null, name);
		final int ID = qName.getUniqueId();
		this.m_notationUsage.set(ID);
	}

	/**
	 * Run when the outermost declaration list ends. The loop runs only when the union shows a used
	 * notation that was never declared. The iterator returns a negative id when done.
	 */
	protected void postValidate() throws TLException {
		// Every notation that is used must also have been declared
		final BitVector unionVector = this.m_notationUniqueness.union(this.m_notationUsage);
		// The union differs from the declared set only if some used id was never declared.
		// Example: declared {3} and used {3, 7} gives a union of {3, 7}, so id 7 is looked up and
		// reported.
		if (!unionVector.equals(this.m_notationUniqueness)) {
			final BitVector.Iterator it = this.m_notationUsage.iterator();
			int ID = it.next();
			while (ID >= 0) {
				if (!this.m_notationUniqueness.test(ID)) {
					final QName qName = this.m_qNameTable.get(ID);
					final CharArrayReference charArrayRef = qName.getLocalName();
					// The error is not tied to a source position, so zero line and offset are
					// passed.
					this.error(WellFormedException.notationDoesNotExist(charArrayRef.toString(), 0, 0));
				}
				ID = it.next();
			}
		}
	}

	/**
	 * Splits a NOTATION enumeration at '|', trims each part, checks it as a name, and marks it
	 * used. Example: "n1 | n2" marks n1 and n2. The QName is fetched before validation, so an
	 * invalid name is still marked.
	 */
	protected void validateNotationAttributes(final CharArrayReference value) throws TLException {
		assert value != null : "BaseDTDParser::validateNotationAttributes(): enumeration is null.";
		int prev = 0;
		int cur = value.indexOf('|');
		while (cur >= 0) {
			final CharArrayReference s = Strings.trim(value.getSubSequence(prev, cur));
			final QName qName = this.m_qNameTable.get(null, s);
			this.validateName(s);
			this.m_notationUsage.set(qName.getUniqueId());
			prev = cur + 1;
			cur = value.indexOf('|', prev);
		}
		final CharArrayReference s = Strings.trim(value.getSubSequence(prev, value.length()));
		final QName qName2 = this.m_qNameTable.get(null, s);
		this.validateName(s);
		this.m_notationUsage.set(qName2.getUniqueId());
	}

	/**
	 * An empty name returns without a report. Otherwise characters from index 1 on must be name
	 * characters and index 0 a legal name start, and one error carries the stream's current
	 * position.
	 */
	protected void validateName(final CharArrayReference name) throws TLException {
		assert name != null : "BaseDTDParser::validateName(): name is null.";
		if (name.length() == 0) {
			return;
		}
		boolean valid = true;
		for (int length = name.length(), j = 1; j < length; ++j) {
			final char c = name.charAt(j);
			if (!CharacterClasses.isNameCharacter(c)) {
				valid = false;
				break;
			}
		}
		valid = (valid && CharacterClasses.isLegalNameStart(name.charAt(0)));
		if (!valid) {
			this.error(WellFormedException.illegalName(name.toString(), this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
		}
	}

	/**
	 * Consumes a "%name;" reference, reading up to ';' within m_maximumChunkSize characters and
	 * stepping over the ';'. A missing ';', an empty name, a prohibited context, a bad name or an
	 * undeclared entity each give an error. A prohibited context or a bad name does not stop the
	 * expansion. A declared entity passes ParameterEntity.checkNesting and is then handed to the
	 * stream's overlay with isIncludedDirect. The entity is returned, or null if it was not found.
	 */
	protected ParameterEntity overlay(final boolean isIncludedDirect) throws IOException, TLException {
		ParameterEntity entity = null;
		CharArrayReference entityName = null;
		try {
			final char c = this.m_bufferingStream.next();
			assert c == '%' : "BaseDTDParser::overlay(): not in parameter entity.";
			this.m_bufferingStream.mark();
			entityName = this.m_bufferingStream.match(';', false, this.m_maximumChunkSize);
			this.m_bufferingStream.unmark();
			this.m_bufferingStream.advance(1);
			if (entityName == null) {
				this.error(WellFormedException.unexpectedEndOfFile(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
			}
			else if (entityName.length() == 0) {
				this.error(ParserException.peReferenceError(this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
			}
			else {
				if (this.m_isParameterEntityProhibited) {
					this.error(WellFormedException.parameterEntityInInternalSubset(entityName.toString(), this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				}
				boolean isLegalName = CharacterClasses.isLegalNameStart(entityName.charAt(0));
				int j = 1;
				// Stops at the first character that fails, leaving isLegalName false.
				for (int length = entityName.length(); isLegalName && j < length; isLegalName = CharacterClasses.isNameCharacter(entityName.charAt(j)), ++j) {}
				if (!isLegalName) {
					this.error(WellFormedException.invalidParameterEntityName(entityName.toString(), this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
				}
				entity = (ParameterEntity) this.m_parameterEntities.get(entityName);
				if (entity == null) {
					this.error(DTDConstraint.entityDeclared(entityName.toString()));
				}
				else {
					ParameterEntity.checkNesting(this, this.m_parserContext, entity);
					this.m_bufferingStream.overlay(this, this.m_parserContext, entity, isIncludedDirect);
				}
			}
		}
		finally {
			if (entityName != null) {
				entityName.release();
				entityName = null;
			}
		}
		return entity;
	}

	/**
	 * Expands any leading references first, so a name may be supplied by a parameter entity.
	 */
	protected CharArrayReference matchName() throws IOException, TLException {
		this.checkParameterEntity(true, true);
		return super.matchName();
	}

	/**
	 * Expands references as long as the next character is '%', optionally skipping whitespace
	 * after each one. It returns the last entity expanded, or null if none was. Example: "%a; %b;"
	 * with skipWhitespace expands both and returns b.
	 */
	protected ParameterEntity checkParameterEntity(final boolean isIncludedDirect, final boolean skipWhitespace) throws IOException, TLException {
		ParameterEntity entity = null;
		while (this.m_bufferingStream.lookahead(0) == '%') {
			entity = this.overlay(isIncludedDirect);
			if (skipWhitespace) {
				this.m_bufferingStream.skipByClass((short)32);
			}
		}
		return entity;
	}

	/**
	 * Expands references first, so the public id may come from a parameter entity.
	 */
	protected CharArrayReference matchPublicId() throws IOException, TLException {
		this.checkParameterEntity(true, true);
		return super.matchPublicId();
	}

	/**
	 * Same expansion before the system literal is read.
	 */
	protected CharArrayReference matchSystemLiteral() throws IOException, TLException {
		this.checkParameterEntity(true, true);
		return super.matchSystemLiteral();
	}

	protected Entity addEntity(final Entity entity) throws TLException {
		assert entity != null : "BaseDTDParser::addEntity(): entity is null.";
		// The first declaration is binding: a later one is not stored, only a warning is issued,
		// and the first is returned in its place.
		final Entity first = this.m_generalEntities.get(entity.getName());
		if (first != null) {
			// The warning carries the stream's current position, not the position of the
			// redeclaration's keyword.
			this.warning(WellFormedException.entityRedeclared(entity.getName().toString(), this.m_bufferingStream.getLineNumber(), this.m_bufferingStream.getLineOffset()));
			return first;
		}
		this.m_generalEntities.put(entity.getName(), entity);
		return entity;
	}

	/**
	 * Counts attributes of type -2 declared so far in this ATTLIST and reports one error for each
	 * one beyond the first.
	 */
	protected void validateOneNotationPerElementType(final CharArrayReference name, final int line, final int offset) throws TLException {
		final int total = this.m_attributeSpec.getNumberOfAttributes();
		boolean foundNotation = false;
		for (int i = 0; i < total; ++i) {
			if (this.m_attributeSpec.getType(i) == -2) {
				if (foundNotation) {
					this.error(WellFormedException.multipleNotationAttributes(name.toString(), line, offset));
				}
				else {
					foundNotation = true;
				}
			}
		}
	}

	/**
	 * Checks the text of a parameter entity that supplied a conditional keyword. At the first 'I',
	 * end is set past IGNORE or INCLUDE, any whitespace, and one more character, so end - 1 should
	 * be the '['. An 'I' that starts neither keyword ends the check silently. Example:
	 * "<![INCLUDE[" gives end 11 and a '[' at 10, so both openers are present, but no "]]>" is at
	 * the end, which is reported.
	 */
	private void verifyConditionalNesting(final ParameterEntity entity) throws TLException {
		assert entity != null : "BaseDTDParser::verifyConditionalNesting(): parameterEntity is null.";
		final CharArrayReference value = entity.getValue(this, this.m_parserContext, 0, Integer.MAX_VALUE, false);
		assert value != null : "BaseDTDParser::verifyConditionalNesting(): value is null.";
		final int size = value.length();
		int end = 0;
		int start;
		for (start = 0; start < size; ++start) {
			if (value.charAt(start) != BaseDTDParser.IGNORE.charAt(0)) {
				continue;
			}
			if (Strings.equalsSubsequence(value, start, start + BaseDTDParser.IGNORE.length(), BaseDTDParser.IGNORE)) {
				// end is set past the keyword, any whitespace after it, and one more character. The
				// character at end - 1 is then compared with "[".
				end = start + BaseDTDParser.IGNORE.length();
				while (end < size && CharacterClasses.isWhitespace(value.charAt(end))) {
					++end;
				}
				++end;
				break;
			}
			if (Strings.equalsSubsequence(value, start, start + BaseDTDParser.INCLUDE.length(), BaseDTDParser.INCLUDE)) {
				end = start + BaseDTDParser.INCLUDE.length();
				while (end < size && CharacterClasses.isWhitespace(value.charAt(end))) {
					++end;
				}
				++end;
				break;
			}
			// Only the first 'I' is examined; if neither keyword starts there, no check is made.
			return;
		}
		// The entity must contain either all or none of "<![", "[" and "]]>"
		final boolean firstOpen = size >= BaseDTDParser.CONDITIONAL_OPEN.length() && Strings.equalsSubsequence(value, 0, BaseDTDParser.CONDITIONAL_OPEN.length(), BaseDTDParser.CONDITIONAL_OPEN);
		// When no keyword was found, end stays 0, and only "<![" and "]]>" can be present, so
		// "<![" alone is reported.
		final boolean secondOpen = end > 0 && end <= size && Strings.equalsSubsequence(value, end - 1, end, BaseDTDParser.LBRACKET);
		final boolean firstClose = size >= BaseDTDParser.CONDITIONAL_CLOSE.length() && Strings.equalsSubsequence(value, size - BaseDTDParser.CONDITIONAL_CLOSE.length(), size, BaseDTDParser.CONDITIONAL_CLOSE);
		if ((firstOpen || secondOpen || firstClose) && (!firstOpen || !secondOpen || !firstClose)) {
			this.error(DTDConstraint.conditionalEntityNesting(value.toString()));
		}
	}

	static {
		// Plain keyword texts matched against the stream; they are not decoded further.
		EMPTY = "EMPTY";
		ANY = "ANY";
		ELEMENT_OPEN = "<!ELEMENT";
		ENTITY_OPEN = "<!ENTITY";
		ATTLIST_OPEN = "<!ATTLIST";
		NOTATION = "NOTATION";
		NDATA = "NDATA";
		REQUIRED = "REQUIRED";
		FIXED = "FIXED";
		IMPLIED = "IMPLIED";
		NOTATION_OPEN = "<!NOTATION";
		CONDITIONAL_OPEN = "<![";
		CONDITIONAL_CLOSE = "]]>";
		IGNORE = "IGNORE";
		INCLUDE = "INCLUDE";
		PCDATA = "#PCDATA";
		LBRACKET = "[";
		PUBLIC = "PUBLIC";
		SYSTEM = "SYSTEM";
	}

	/**
	 * Validates the characters and references in a default attribute value literal.
	 */
	private final class AttributeValidator implements CharacterValidator {
		private CharArrayReference m_name;

		public final boolean isEntityEscape(final char ch) {
			return ch == '&';
		}

		/**
		 * For non-built-in general entities, a reference is reported in a standalone document or
		 * when the entity is resolved and external. The return value is the inverse of isEntity.
		 */
		public final boolean escapeEntity(final Entity entity, final boolean isEntity) throws TLException {
			if (entity.isGeneral() && !entity.isBuiltIn()) {
				if (BaseDTDParser.this.m_isStandalone) {
					BaseDTDParser.this.error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
				}
				else if (entity.isResolved() && entity.isExternal()) {
					BaseDTDParser.this.error(WellFormedException.attributeValueExternalEntityIndirect(this.m_name.toString(), entity.getName().toString()));
				}
			}
			return !isEntity;
		}

		/**
		 * Character references and internal general entities are expanded into the literal.
		 */
		public final boolean includeInLiteral(final Entity entity) {
			// Only entities that are neither external nor parameter entities are expanded into the
			// stored literal.
			return !entity.isExternal() && !entity.isParameter();
		}

		public final void validate(final char ch, final boolean isEntity, final boolean isLastSegment) throws TLException {
			// '<' is reported unless both isEntity and isLastSegment are true.
			if (ch == '<' && (!isEntity || !isLastSegment)) {
				BaseDTDParser.this.error(WellFormedException.noLAngleInAttributeValue(this.m_name.toString(), BaseDTDParser.this.m_bufferingStream.getLineNumber(), BaseDTDParser.this.m_bufferingStream.getLineOffset()));
			}
		}

		public final void associateName(final CharArrayReference name) {
			assert name != null : "AttributeValidator::associateName(): name is null.";
			// Keeps the reference itself, so the name must stay valid while the ATTLIST is parsed.
			this.m_name = name;
		}
	}

	/**
	 * Validates an entity's quoted value: both '%' and '&' start references, and only non-general
	 * entities are expanded.
	 */
	private final class EntityValueValidator implements CharacterValidator {
		public final boolean isEntityEscape(final char ch) {
			return ch == '%' || ch == '&';
		}

		public final boolean includeInLiteral(final Entity entity) {
			return !entity.isGeneral();
		}

		public final boolean escapeEntity(final Entity entity, final boolean isEntity) throws TLException {
			final boolean escape = !entity.isGeneral();
			// Parameter references inside an entity value are reported while the prohibition is
			// active, as in the internal subset.
			if (escape && BaseDTDParser.this.m_isParameterEntityProhibited && entity.isParameter()) {
				BaseDTDParser.this.error(WellFormedException.parameterEntityInInternalSubset(entity.getName().toString(), BaseDTDParser.this.m_bufferingStream.getLineNumber(), BaseDTDParser.this.m_bufferingStream.getLineOffset()));
			}
			return escape;
		}

		/**
		 * Entity values need no per-character checks here; ContentValidator checks general entity
		 * text afterwards.
		 */
		public final void validate(final char ch, final boolean isEntity, final boolean isLastSegment) {
		}
	}
}
