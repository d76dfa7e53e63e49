/*
 * Parses a DTD, either an external subset or, after setIsInternal(true), an internal subset, by
 * recursive descent over an XMLReader that setStream wraps in an EntityReader. matchDeclarations
 * loops over the declaration list and picks a matcher from the characters after "<!". The element,
 * attribute-list and notation matchers hand their results to protected hooks that are empty here,
 * while entity declarations go into two first-declaration-wins tables that the reader reads back
 * through retrieve. Element and notation names are tracked in bit vectors keyed by QName unique
 * id, and content models are built as particle trees. Each declaration sets a flag that makes
 * overlay reject parameter references inside internal-subset markup, and postValidate checks
 * notation usage when the outermost declaration list ends.
 */
package com.drabenix.xml.parser.dtd;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.dtd.ContentSpec;
import com.drabenix.parser.dtd.DTDTypes;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;
import com.drabenix.xml.parser.AbstractXMLParser;
import com.drabenix.xml.parser.XMLParserConstants;
import com.drabenix.xml.parser.entity.ContentValidator;
import com.drabenix.xml.parser.entity.EntityIterator;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xml.parser.entity.ExternalEntity;
import com.drabenix.xml.parser.entity.ExternalParameterEntity;
import com.drabenix.xml.parser.entity.GeneralEntity;
import com.drabenix.xml.parser.entity.InternalParameterEntity;
import com.drabenix.xml.parser.entity.MarkupEntity;
import com.drabenix.xml.parser.entity.ParameterEntity;
import com.drabenix.xml.parser.io.CharXMLReaderFactory;
import com.drabenix.xml.parser.io.CharacterValidator;
import com.drabenix.xml.parser.io.EntityReader;
import com.drabenix.xml.parser.io.TruncatedStreamException;
import com.drabenix.xml.parser.io.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements EntityProvider through retrieve. setStream(XMLReader) passes this instance to the
 * EntityReader it creates, so entity references met while reading are resolved against this
 * parser's own tables.
 */
public class DTDParser extends AbstractXMLParser implements EntityProvider {

    /**
     * Reused for every ATTLIST: matchAttributeDefinitions clears it, each definition adds one slot
     * at the end, and attributeList receives it after the closing '>'. A hook that needs the data
     * after it returns must take it out before the next ATTLIST.
     */
    private final AttributeSpec m_attributeSpec = new AttributeSpec();
    /**
     * One bit per element name, indexed by the QName unique id from m_qNameTable.
     * ensureElementUniqueness reports a name whose bit is already set.
     */
    protected BitVector m_elementUniqueness = new BitVector();
    /**
     * Notations declared so far; postValidate compares it with m_notationUsage.
     */
    protected final BitVector m_notationUniqueness = new BitVector();
    /**
     * Notations referred to by NDATA parts of entity declarations or by NOTATION attribute types.
     * Filled through addNDataReference and validateNotationAttributes.
     */
    protected final BitVector m_notationUsage = new BitVector();
    /**
     * When true, doParse skips the XML declaration, a ']' ends the declaration list, parameter
     * references inside declarations are rejected, and general entities are not marked as coming
     * from the external subset.
     */
    protected boolean m_isInternal = false;
    /**
     * General entities keyed by name. addEntity stores only the first declaration of a name.
     */
    protected final com.drabenix.xml.parser.entity.EntityMap m_generalEntities = new com.drabenix.xml.parser.entity.EntityMap();
    /**
     * Parameter entities keyed by name, also first declaration wins. overlay looks references up
     * here, and retrieve serves it when asked for a parameter entity.
     */
    protected final Map m_parameterEntities = new HashMap();
    protected EntityListener m_entityListener;
    protected NotationListener m_notationListener;
    /**
     * Set to m_isInternal at the start of an element, entity, ATTLIST or notation declaration and
     * cleared at its end. While it is true, overlay reports any parameter reference it expands.
     */
    private boolean m_isParameterEntityProhibited;
    /**
     * Number of INCLUDE sections being parsed. While positive, ']' ends the nested declaration list.
     */
    private int m_conditionalDepth;
    /**
     * Checks characters and entity references in attribute default values; associateName must give
     * it the element name before matchAttributeDefinitions runs.
     */
    private final AttributeValidator m_attributeValidator = new AttributeValidator();
    private final EntityIterator m_entityIterator = new EntityIterator();
    /**
     * Work list for checkRecursion: distinct referenced names, in the order they are found.
     */
    private final ArrayList m_set = new ArrayList();
    /**
     * Every AtomicParticle built for a content model, from mixed and child content alike, in
     * creation order; getAtomicParticlesCreated exposes the list.
     */
    private final ArrayList m_atomicParticlesCreated = new ArrayList();
    /**
     * Read by postValidate. matchConditionalSection switches it off during an INCLUDE body and
     * restores the saved value afterwards.
     */
    private boolean m_doPostValidation = true;
    protected static final String EMPTY = "EMPTY";
    protected static final String ANY = "ANY";
    protected static final String ELEMENT_OPEN = "<!ELEMENT";
    protected static final String ENTITY_OPEN = "<!ENTITY";
    protected static final String ATTLIST_OPEN = "<!ATTLIST";
    protected static final String NOTATION = "NOTATION";
    protected static final String NDATA = "NDATA";
    protected static final String REQUIRED = "REQUIRED";
    protected static final String FIXED = "FIXED";
    protected static final String IMPLIED = "IMPLIED";
    protected static final String NOTATION_OPEN = "<!NOTATION";
    protected static final String CONDITIONAL_OPEN = "<![";
    protected static final String CONDITIONAL_CLOSE = "]]>";
    protected static final String IGNORE = "IGNORE";
    protected static final String INCLUDE = "INCLUDE";
    protected static final String PCDATA = "#PCDATA";
    private static final String LBRACKET = "[";
   
    
    public DTDParser(ParserContext context)
    {
        super(context);
    }


    /**
     * The Reader is wrapped by the factory with a 4096-character buffer. The result goes through
     * setStream(XMLReader), so it is wrapped once more in an EntityReader.
     */
    public DTDParser(Reader reader, ParserContext context)
    {
        this(context);
        setStream(
           CharXMLReaderFactory.getInstance().newInstance(reader, 4096));
    }


    /**
     * Goes through the overriding setStream(InputStream), which adds the UTF-8 fallback below.
     */
    public DTDParser(InputStream stream, ParserContext context) throws IOException, TLException
    {
        this(context);
        setStream(stream);
    }

   
    public DTDParser(AbstractXMLParser parser)
    {
        super(parser);
    }

    /**
     * parameterEntity selects the table: true reads the parameter entities, false the general
     * ones. A name declared in only one table is not found through the other, and an unknown name
     * gives null.
     */
    public final Entity retrieve(CharArrayReference name, boolean parameterEntity)
    {
       if (parameterEntity)
        {
            return (Entity)m_parameterEntities.get(name);
        }
        return (Entity)m_generalEntities.get(name);
    }

    public void setStream(InputStream stream)
                   throws IOException, TLException
    {
        // If the superclass setup throws TruncatedStreamException, the same InputStream is read
        // instead as UTF-8 through a 4096-character factory reader, which is then wrapped like any
        // other XMLReader.
        try
        {
            super.setStream(stream);
        }
        catch (TruncatedStreamException e)
        {
            setStream(
               CharXMLReaderFactory.getInstance().newInstance(stream, "UTF-8", 4096));
        }
    }

    public void setStream(XMLReader reader)
    {
        // The EntityReader is initialized with the parser context and this provider before the
        // superclass stores it, so every read made by the matchers passes through entity handling.
        reader = new EntityReader(reader, 4096);
        ((EntityReader)reader).initialize(m_parserContext, this);
        super.setStream(reader);
    }


    protected void doParse()
                    throws IOException, TLException
    {
        // An external subset may start with an XML declaration; for an internal subset that step
        // is skipped and declarations begin at once.
        if (!m_isInternal)
        {
            matchXMLDeclaration(false);
        }
        matchDeclarations();
    }


    /**
     * Event hook, empty here; a subclass can override it.
     */
    protected void startDocument()
                          throws TLException
   {
      //empty method
   }


    protected void endDocument()
                        throws TLException
    {
       //empty method
    }


    protected void processingInstruction(CharArrayReference target, CharArrayReference data)
                                  throws Exception
    {
       //empty method
    }


    protected void comment(CharArrayReference comment)
                    throws Exception
    {
       //empty method
    }


    protected void xmlDeclaration(CharArrayReference version, CharArrayReference encoding,
                               CharArrayReference standalone, CharArrayReference original)
   throws TLException
   {
      //empty method
   }

   
    /**
     * Called by matchElementDeclaration once the closing '>' has been checked; the content spec
     * may be null when none of '(', EMPTY or ANY started it. Empty here; a subclass can override
     * it.
     */
    protected void elementDeclaration(CharArrayReference elementName, ContentSpec contentSpec)
         throws TLException
    {
       //empty method
    }


    /**
     * Called by matchAttList with the shared m_attributeSpec after the closing '>' has been
     * checked. Empty here; a subclass can override it.
     */
    protected void attributeList(CharArrayReference elementName, AttributeSpec attributeSpec)
         throws TLException
    {
       //empty method
    }


    /**
     * Called by matchNotation after the notation listener. publicId is null for SYSTEM, and
     * systemLiteral is null when a PUBLIC notation ends right after its public id. Both are
     * released once this returns.
     */
    protected void notationDeclaration(CharArrayReference name, boolean isPublic,
                                    CharArrayReference publicId, CharArrayReference systemLiteral)
                            throws TLException
    {
       //empty method
    }


    protected void entityDeclaredInternal(Entity entity)
                                   throws TLException
    {        
        // Only entities that are resolved, parsed and not external have replacement text to scan,
        // so only those are checked for self-reference. A redeclared general entity arrives here
        // as the first declaration, which addEntity returns, so it is checked and announced again.
        if (entity.isResolved() && entity.isParsed() && !entity.isExternal())
        { 
            checkRecursion(entity);
        }

        // The listener hears of every declaration passed in, including a repeated parameter entity
        // that was not stored.
        if (m_entityListener != null)
        {
           m_entityListener.entityDeclared(entity);
        }
    }


    public final void setDoPostValidation(boolean validation)
    {
        m_doPostValidation = validation;
    }


    public final void setEntityListener(EntityListener listener)
    {
        m_entityListener = listener;
    }


    public final void setNotationListener(NotationListener listener)
    {
        m_notationListener = listener;
    }


    /**
     * Also sets m_isDependent, which matchConditionalSection reads to report a conditional section
     * found in an internal subset.
     */
    public final void setIsInternal(boolean isInternal)
    {
        m_isInternal = isInternal;
        m_isDependent = isInternal;
    }


    /**
     * Returns the live list, not a copy, so callers see particles added later.
     */
    protected final ArrayList getAtomicParticlesCreated()
    {
        return m_atomicParticlesCreated;
    }


    /**
     * Breadth-first walk over the references reachable from entity's replacement text, using
     * references of the same kind ('%' for parameter, '&' for general). Example: with b = "&a;"
     * already declared, declaring a = "&b;" finds b, queues it, moves on to b's value, meets a and
     * reports a recursive entity.
     */
    private void checkRecursion(Entity entity)
                         throws TLException
    {
        assert entity != null : "EntityValidator::checkRecursion(): entity is null.";
        assert entity.isResolved() : "EntityValidator::checkRecursion(): entity is not resolved.";

        CharArrayReference retrievedEntityValue = null;
        int i = 0;

        try
        {
            retrievedEntityValue = entity.getValue(this, m_parserContext, 0, Integer.MAX_VALUE, false);
            m_set.clear();
            m_entityIterator.target(retrievedEntityValue);
            m_entityIterator.setEscape(entity.isParameter() ? '%' : '&');

            // Runs while the current value still has references, or queued names remain to visit.
            // Each queued name is visited once through i.
            while (m_entityIterator.hasNext() || i < m_set.size())
            {
                if (m_entityIterator.hasNext())
                {
                    CharArrayReference nextName = (CharArrayReference)m_entityIterator.next();
                    // A reference back to the entity being declared, direct or through others, is
                    // an error. The walk goes on afterwards, so later references are still
                    // scanned.
                    if (nextName.equals(entity.getName()))
                    {
                        error(WellFormedException.recursiveEntity(nextName.toString()));
                    }
                    else if (!m_set.contains(nextName))
                    {
                        m_set.add(nextName.copy(true));
                    }
                    continue;
                }
                CharArrayReference nextName = (CharArrayReference)m_set.get(i++);            
                // Names with no declaration of the same kind, and entities that are not parsed,
                // are skipped. Their references are therefore not followed.
                Entity nextEntity = retrieve(nextName, entity.isParameter());
                if (nextEntity != null && nextEntity.isParsed())
                {
                    // The previous value is released before the iterator is moved to the next
                    // entity's value. The finally block releases whichever value is current at the
                    // end.
                    retrievedEntityValue.release();
                    retrievedEntityValue = nextEntity.getValue(this, m_parserContext, 0, Integer.MAX_VALUE, false);
                    m_entityIterator.target(retrievedEntityValue);
                }
            }
        }
        finally
        {
            if (retrievedEntityValue != null)
            {
                retrievedEntityValue.release();
            }
        }
    }


    protected void matchDeclarations()
                               throws IOException, TLException
    {
        assert m_xmlReader != null : "BaseDTDParser::matchDeclarations(): m_bufferingStream is null.";

        int next;
        do
        {
           // The (short) 32 skip runs before each declaration. Parameter references that stand
           // between declarations are then expanded, with a skip after each one, so the peek below
           // sees the first character of real markup.
           m_xmlReader.skip((short) 32);
            checkParameterEntity(true, true, true);
            next = m_xmlReader.peek(0);
            // A negative peek is the end of input, which ends the list quietly. Unclosed INCLUDE
            // sections are caught by their caller, which then finds no "]]>".
            if (next < 0)
            {
                break;
            }

            // ']' ends the internal subset, and the body of an INCLUDE section.
            if ((m_isInternal || m_conditionalDepth > 0) && next == ']')
            {
                break;
            }
            else if (next == '<')
            {
                int second = m_xmlReader.peek(1);
                if (second == '!')
                {
                    // Both the ELEMENT and the ENTITY keywords are reached through the ELEMENT[0]
                    // test. The fourth character decides which matcher is called, and
                    // matchEntityDeclaration reports an illegal sequence if the text is not
                    // "<!ENTITY" after all.
                    int third = m_xmlReader.peek(2);
                    if (third == '-')
                    {
                        matchComment();
                    }
                    else if (third == XMLParserConstants.ELEMENT[0])
                    {
                        int fourth = m_xmlReader.peek(3);
                        if (fourth == XMLParserConstants.ELEMENT[1])
                        {
                            matchElementDeclaration();
                        }
                        else
                        {
                            matchEntityDeclaration();
                       }
                    }
                    else if (third == XMLParserConstants.ATTLIST[0])
                    {
                        matchAttList();
                    }
                    else if (third == XMLParserConstants.NOTATION[0])
                    {
                        matchNotation();
                   }
                    else if (third == '[')
                    {
                        matchConditionalSection();
                    }
                    else
                    {
                        // Unknown markup is reported, and one character is consumed so that the
                        // loop always advances.
                        illegalCharacter(third);
                        m_xmlReader.next();
                    }
                }
                else if (second == '?')
                {
                    matchProcessingInstruction();
                }
                else
                {
                    illegalCharacter(second);
                    m_xmlReader.next();
                }
            }
            else
            {
                illegalCharacter(next);
                m_xmlReader.next();
            }
        }
        while (true);

        // Runs at the end of every matchDeclarations call; the nested call made for an INCLUDE
        // section has post-validation switched off.
        postValidate();
    }


    protected void matchElementDeclaration()
                                    throws IOException, TLException
    {
        try
        {
            // On a mismatch, the end of input inside the keyword is fatal. Otherwise as many
            // characters as the keyword has are consumed and reported as an illegal sequence.
            if (!m_xmlReader.matchNoConsume(ELEMENT_OPEN))
            {
                int lineNumber = m_xmlReader.getLineNumber();
                int lineOffset = m_xmlReader.getLineOffset();
                checkEndInKeyword(ELEMENT_OPEN, lineNumber, lineOffset);
                CharArrayReference illegalSequence =
                    m_xmlReader.next(ELEMENT_OPEN.length());
                error(WellFormedException.illegalSequence(illegalSequence.toString(), lineNumber, lineOffset));
                return;
            }
            else
            {
                m_xmlReader.skip(ELEMENT_OPEN.length());
            }

            // At least one character must be passed by the (short) 32 skip between the keyword and
            // the name; zero reports the character found there.
            if (m_xmlReader.skip((short) 32) == 0)
            {
                illegalCharacter(m_xmlReader.peek(0));
            }
            // Prohibition starts only after the keyword and the skip, so a reference before the
            // name is rejected in an internal subset. The finally block clears the flag even when
            // a matcher throws.
            m_isParameterEntityProhibited = m_isInternal;

            CharArrayReference name = matchName();
            int lineNumber = m_xmlReader.getLineNumber();
            int lineOffset = m_xmlReader.getLineOffset();
            if (name == null)
            {
                fatal(WellFormedException.unexpectedEndOfFile(lineNumber, lineOffset));
                return;
            }
            // The name is marked declared even when it turns out to be a duplicate, and the error
            // is reported with the position after the name.
            ensureElementUniqueness(name, lineNumber, lineOffset);

            ContentSpec contentSpec = matchContentSpec();
            m_xmlReader.skip((short) 32);

            // The character after the content spec and the (short) 32 skip must be '>'; anything
            // else is reported, and the hook is still called.
            int next = m_xmlReader.next();
            if (next != '>')
            {
                illegalCharacter(next);
            }

            elementDeclaration(name, contentSpec);
        }
        finally
        {
            m_isParameterEntityProhibited = false;
        }
    }


    protected ContentSpec matchContentSpec()
                                    throws IOException, TLException
    {
        // Characters must be passed by the (short) 32 skip before the content spec. A parameter
        // reference can supply the whole spec, or its opening part.
        if (m_xmlReader.skip((short) 32) == 0)
        {
            illegalCharacter(m_xmlReader.peek(0));
        }
        checkParameterEntity(false, true, true);

        ContentSpec contentSpec = null;
        int next = m_xmlReader.peek(0);
        // After '(' the first item decides the model: '#' starts mixed content ("#PCDATA"),
        // anything else a children model, which matchChildContent parses with the parenthesis
        // already consumed.
        if (next == '(')
        {
            m_xmlReader.skip(1);
            m_xmlReader.skip((short) 32);
            checkParameterEntity(false, true, true);
            next = m_xmlReader.peek(0);

            if (next == '#')
            {
                contentSpec = matchMixedContent();
            }
            else
            {
                contentSpec = matchChildContent();
            }
        }
        else if (next == EMPTY.charAt(0))
        {
            // Only the first character chose this branch, so a wrong keyword such as "EMTY" is
            // reported as an illegal sequence, and the spec is still set to EMPTY.
            if (!m_xmlReader.matchNoConsume(EMPTY))
            {
                illegalSequence(EMPTY.length());
            }
            else
            {
                m_xmlReader.skip(EMPTY.length());
            }
            contentSpec = ContentSpec.EMPTY;
        }
        else if (next == ANY.charAt(0))
        {
            if (!m_xmlReader.matchNoConsume(ANY))
            {
                illegalSequence(ANY.length());
            }
            else
            {
                m_xmlReader.skip(ANY.length());
            }
            contentSpec = ContentSpec.ANY;
        }
        // Null when the spec starts with none of '(', 'E' or 'A'; the caller's '>' check then
        // reports that character.
        return contentSpec;
    }


    private void matchEntityDeclaration()
                                 throws IOException, TLException
    {
        // The position is taken before the keyword, so entity objects and redeclaration warnings
        // point at the start of the declaration.
        int lineNumber = m_xmlReader.getLineNumber();
        int lineOffset = m_xmlReader.getLineOffset();

        if (m_xmlReader.matchNoConsume(ENTITY_OPEN))
        {
            m_xmlReader.skip(ENTITY_OPEN.length());
            m_isParameterEntityProhibited = m_isInternal;
            CharArrayReference name = null;
            CharArrayReference entityValue = null;
            CharArrayReference publicId = null;
            CharArrayReference systemId = null;
            CharArrayReference ndataDecl = null;
            try
            {
                if (m_xmlReader.skip((short) 32) == 0)
                {
                    illegalCharacter(m_xmlReader.peek(0));
                }
                boolean parameterEntity = false;
                int next = m_xmlReader.peek(0);
                // A '%' followed by at least one character passed by the (short) 32 skip marks a
                // parameter entity declaration; the name follows.
                if (next == '%')
                {
                    parameterEntity = true;
                    m_xmlReader.next();
                    if (m_xmlReader.skip((short) 32) == 0)
                    {
                        illegalCharacter(m_xmlReader.peek(0));
                    }
                }
                name = matchName();
                if (name == null)
                {
                    fatal(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                    return;
                }

                if (m_xmlReader.skip((short) 32) == 0)
                {
                    illegalCharacter(m_xmlReader.peek(0));
                }
                next = m_xmlReader.peek(0);
              
                 // A quote starts a literal entity value. Otherwise the declaration must go on
                 // with an external id, PUBLIC or SYSTEM.
                 if (next == '\'' || next == '"')
                {
                    m_xmlReader.skip(1);
                    entityValue = m_xmlReader.matchEntityValue(name, next, parameterEntity, m_isInternal);
                    // A value that fills the reader's buffer to its end is read on in pieces up to the quote.
                    if (entityValue.getOffset() + entityValue.length() == entityValue.getArray().length)
                    {
                        UnsyncStringBuffer pieces = new UnsyncStringBuffer().append(entityValue);
                        // Nothing is saved yet, so a piece that fails leaves the finally block nothing to release.
                        entityValue = null;
                        CharArrayReference piece;
                        do
                        {
                            piece = m_xmlReader.matchEntityValue(name, next, parameterEntity, m_isInternal);
                            pieces.append(piece);
                        }
                        while (piece.getOffset() + piece.length() == piece.getArray().length);
                        entityValue = pieces;
                    }
                    if (entityValue == null)
                    {
                        fatal(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                        return;
                    }
                    else
                    {
                        // Each saved reader reference is matched by a releaseReference in the
                        // finally block, keyed on the variable that holds the value being set.
                        m_xmlReader.saveReference();
                    }
                    m_xmlReader.skip(1);

                    // With no characters passed by the (short) 32 skip after the closing quote,
                    // the next character must be '>'.
                    if (m_xmlReader.skip((short) 32) == 0)
                    {
                        next = m_xmlReader.peek(0);
                        if (next != '>')
                        {
                            illegalCharacter(next);
                        }
                    }

                    if (parameterEntity)
                    {
                        // The name and value are copied before the entity is built, because the
                        // finally block gives the reader's saved references back.
                        ParameterEntity entity =
                            new InternalParameterEntity
                               (m_parserContext, this, name.copy(true), m_isStandalone, 
                                lineNumber, lineOffset, entityValue.copy(true));
                        // The recursion check and listener run before the table lookup, so a
                        // redeclared parameter entity is still checked and announced, and then
                        // only warned about and not stored.
                        entityDeclaredInternal(entity);
                        if (m_parameterEntities.containsKey(entity.getName()))
                        {
                            warning(WellFormedException.entityRedeclared(name.toString(),
                                                lineNumber, lineOffset));
                        }
                        else
                        {
                            m_parameterEntities.put(entity.getName(), entity);
                        }
                    }
                    else
                    {
                        MutableBoolean isMarkup = new MutableBoolean(false);
                        // ContentValidator.validate also reports, through isMarkup, whether the
                        // value holds markup. An invalid value always gives a warning, but the
                        // entity is marked invalid only when it also holds markup.
                        boolean valid = ContentValidator.validate(entityValue, isMarkup);
                        if (!valid)
                        {
                            warning(WellFormedException.entityContentMismatch(name.toString(), entityValue.toString()));
                        }
                        GeneralEntity entity = 
                            new GeneralEntity(name.copy(true), entityValue.copy(true), isMarkup.getBooleanValue());
                        if (!valid && isMarkup.getBooleanValue())
                        {
                            entity.markInvalid();
                        }
                        // Entities declared outside the internal subset carry a mark that they
                        // came from the external subset.
                        if (!m_isInternal)
                        {
                           entity.markAsExternalSubset();
                        }
                        entityDeclaredInternal(addEntity(entity));
                    }
                }
                else
                {
                    if (m_xmlReader.matchNoConsume("PUBLIC"))
                    {
                        m_xmlReader.skip("PUBLIC".length());

                        if (m_xmlReader.skip((short) 32) == 0)
                        {
                            illegalCharacter(m_xmlReader.peek(0));
                        }

                        // A public id must be followed by a system literal. Both values are saved
                        // on the reader until the finally block.
                        publicId = matchPublicId();
                        m_xmlReader.saveReference();

                        if (m_xmlReader.skip((short) 32) == 0)
                        {
                            illegalCharacter(m_xmlReader.peek(0));
                        }

                        systemId = matchSystemLiteral();

                        m_xmlReader.saveReference();
                        if (!parameterEntity)
                        {
                            // Only general entities may have an NDATA part. It needs characters
                            // passed by the (short) 32 skip before the keyword and after it, and
                            // the notation it names is recorded as used, to be checked in
                            // postValidate.
                            int wcount = m_xmlReader.skip((short) 32);
                            next = m_xmlReader.peek(0);
                            if (next == NDATA.charAt(0))
                            {
                                if (wcount == 0)
                                {
                                    illegalCharacter(m_xmlReader.peek(0));
                                }
                                if (!m_xmlReader.matchNoConsume(NDATA))
                                {
                                    illegalSequence(NDATA.length());
                                }
                                else
                                {
                                    m_xmlReader.skip(NDATA.length());
                                }
                                if (m_xmlReader.skip((short) 32) == 0)
                                {
                                    illegalCharacter(m_xmlReader.peek(0));
                                }

                                ndataDecl = matchName();
                                addNDataReference(ndataDecl);
                            }
                        }
                        if (parameterEntity)
                        {
                            ParameterEntity entity = 
                             new ExternalParameterEntity(this, name.copy(true), lineNumber, lineOffset, systemId);
                            // As for internal parameter entities, the first declaration is kept
                            // and later ones only warn.
                            if (m_parameterEntities.containsKey(entity.getName()))
                            {
                                warning(WellFormedException.entityRedeclared(name.toString(),
                                                    lineNumber, lineOffset));
                            }
                            else
                            {
                                m_parameterEntities.put(entity.getName(), entity);
                            }
                            entityDeclaredInternal(entity);
                        }
                        else
                        {
                            ExternalEntity entity = 
                               new ExternalEntity(name, lineNumber, lineOffset, systemId, ndataDecl == null);
                            
                            entityDeclaredInternal(addEntity(entity));
                        }
                    }
                    else if (m_xmlReader.matchNoConsume("SYSTEM"))
                    {
                        m_xmlReader.skip("SYSTEM".length());
                        if (m_xmlReader.skip((short) 32) == 0)
                        {
                            illegalCharacter(m_xmlReader.peek(0));
                        }
                        systemId = matchSystemLiteral();
                        m_xmlReader.saveReference();
                        if (!parameterEntity)
                        {
                            // Same NDATA rules as in the PUBLIC branch, except that matchNoConsume
                            // chooses the branch, so text that only starts with 'N' is left for
                            // the '>' check.
                            boolean whitespaceMatched = (m_xmlReader.skip((short) 32) > 0);
                            if (m_xmlReader.matchNoConsume(NDATA))
                            {
                                if (!whitespaceMatched)
                                {
                                    illegalCharacter(NDATA.charAt(0));
                                }
                                m_xmlReader.skip(NDATA.length());
                                if (m_xmlReader.skip((short) 32) == 0)
                                {
                                    illegalCharacter(m_xmlReader.peek(0));
                                }
                                ndataDecl = matchName();
                                addNDataReference(ndataDecl);
                            }
                        }
                        m_xmlReader.skip((short) 32);

                        if (parameterEntity)
                        {
                            ParameterEntity entity = 
                               new ExternalParameterEntity(this, name.copy(true), lineNumber, lineOffset, systemId);
                            if (m_parameterEntities.containsKey(entity.getName()))
                            {
                                warning(WellFormedException.entityRedeclared(name.toString(), lineNumber, lineOffset));
                            }
                            else
                            {
                                m_parameterEntities.put(entity.getName(), entity);
                            }
                            entityDeclaredInternal(entity);
                        }
                        else
                        {
                            ExternalEntity entity = 
                                new ExternalEntity(name, lineNumber, lineOffset, systemId, ndataDecl == null);
                            entityDeclaredInternal(addEntity(entity));
                        }
                    }
                    else
                    {
                        // Neither a quote, PUBLIC nor SYSTEM: the character is consumed and
                        // reported, and the declaration ends without its '>' check.
                        illegalCharacter(m_xmlReader.next());
                        return;
                    }
                }
                // Every completed declaration must end in '>' after optional characters passed by
                // the (short) 32 skip; a wrong character is reported, and the entity stays stored.
                m_xmlReader.skip((short) 32);
                next = m_xmlReader.next();
                if (next != '>')
                {
                    illegalCharacter(next);
                }
            }
            finally
            {
                // The prohibition ends here whatever the outcome, and one saved reader reference
                // is released for each of the value, the public id and the system id that was set.
                m_isParameterEntityProhibited = false;
                if (entityValue != null)
                {
                    m_xmlReader.releaseReference();
                }
                if (publicId != null)
                {
                    m_xmlReader.releaseReference();
                }
                if (systemId != null)
                {
                    m_xmlReader.releaseReference();
                }
            }
        }
        else
        {
            // Reached from the dispatch in matchDeclarations when the fourth character was not
            // ELEMENT[1] but the text is not "<!ENTITY" either.
            checkEndInKeyword(ENTITY_OPEN, lineNumber, lineOffset);
            error(WellFormedException.illegalSequence(m_xmlReader.next(ENTITY_OPEN.length()).toString(), lineNumber, lineOffset));
        }
    }


    protected void matchAttList()
                         throws IOException, TLException
    {
        // The start position is kept to report errors that belong to the whole list, such as
        // missing enumerated values or a second NOTATION attribute.
        int line = m_xmlReader.getLineNumber();
        int position = m_xmlReader.getLineOffset();

        if (!m_xmlReader.matchNoConsume(ATTLIST_OPEN))
        {
            checkEndInKeyword(ATTLIST_OPEN, line, position);
            error(WellFormedException.illegalSequence(m_xmlReader.next(ATTLIST_OPEN.length()).toString(), line, position));
        }
        else
        {
            m_xmlReader.skip(ATTLIST_OPEN.length());
            m_isParameterEntityProhibited = m_isInternal;
            // A parameter reference right after the keyword is expanded without a following skip;
            // the (short) 32 skip below still requires at least one character.
            checkParameterEntity(false, true, false);

            if (m_xmlReader.skip((short) 32) == 0)
            {
                illegalCharacter(m_xmlReader.peek(0));
            }

            CharArrayReference name = matchName();
            // The element name is kept by the validator, which names it in errors about default
            // values.
            m_attributeValidator.associateName(name);
            matchAttributeDefinitions(name, line, position);
            m_xmlReader.skip((short) 32);

            int next = m_xmlReader.next();
            if (next != '>')
            {
                illegalCharacter(next);
            }
            // The flag is cleared after the hook has returned.
            attributeList(name, m_attributeSpec);
            m_isParameterEntityProhibited = false;
        }
    }


    private void matchAttributeDefinitions(CharArrayReference name, int line, int position)
                                    throws IOException, TLException
    {
        // Clearing first means the spec holds only this list's attributes, which
        // validateOneNotationPerElementType relies on.
        m_attributeSpec.clear();
        do
        {
            boolean whitespaceMatched = (m_xmlReader.skip((short) 32) > 0);
            int next = m_xmlReader.peek(0);
            // The closing '>' is left for matchAttList to consume and check. The end of input is
            // fatal, and ends the list.
            if (next == '>')
            {
                return;
            }
            else if (next < 0)
            {
                fatal(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                return;
            }
            // Each definition must be preceded by at least one character passed by the (short) 32
            // skip; a missing one is reported, and parsing goes on.
            if (!whitespaceMatched)
            {
                illegalCharacter(next);
            }
            matchAttributeDefinition(name, line, position);
        }
        while (true);
    }


    private void matchAttributeDefinition(CharArrayReference name, int line, int position)
                                   throws IOException, TLException
    {
        checkParameterEntity(false, true, true);
        // A parameter reference may expand to nothing before '>', so the character is checked
        // again after expansion.
        if (m_xmlReader.peek(0) != '>')
        {
            CharArrayReference attributeName = matchName();
            if (m_xmlReader.skip((short) 32) == 0)
            {
                illegalCharacter(m_xmlReader.peek(0));
            }

            // A new slot is appended, and the name, type and default are all written to the last
            // index, getNumberOfAttributes() - 1.
            m_attributeSpec.add();
            m_attributeSpec.setName(m_attributeSpec.getNumberOfAttributes() - 1, attributeName);
            matchAttributeType(name, line, position);
            matchAttributeDecl();
        }
    }


    private void matchAttributeType(CharArrayReference name, int line, int position)
                             throws IOException, TLException
    {
        int index = m_attributeSpec.getNumberOfAttributes() - 1;
        checkParameterEntity(false, false, true);
        int firstChar = m_xmlReader.peek(0);
        
        if (firstChar == '(')
        {
            m_xmlReader.skip(1);
            // Type code -1 marks a parenthesised enumeration; its token text is kept with
            // setTypeAdditional.
            m_attributeSpec.setType(index, -1);
            checkParameterEntity(false, true, true);
            CharArrayReference enumeration = m_xmlReader.matchUpTo(')');
            m_xmlReader.skip(1);
            if (enumeration != null)
            {
                int length = enumeration.length();
                // State 0 waits for a token, passing characters for which isWhitespace is true;
                // state 1 is inside a token; state 2 follows a token, before the next '|'. For "a
                // | b" the states run 1, 2, 0, 0, 1 and the list ends in state 1. Tokens are
                // checked with isNameCharacter only, so a token may begin with a digit.
                int state = 0;

                for (int i = 0; i < length; i++)
                {
                    char next = enumeration.charAt(i);
                    switch (state)
                    {
                        case 0:
                            if (!CharacterClasses.isWhitespace(next))
                            {
                                if (CharacterClasses.isNameCharacter(next))
                                {
                                    state++;
                                }
                                else
                                {
                                    illegalCharacter(next);
                                }
                            }
                            break;

                        case 1:
                            if (!CharacterClasses.isNameCharacter(next))
                            {
                                if (CharacterClasses.isWhitespace(next))
                                {
                                    state++;
                                }
                                else if (next == '|')
                                {
                                    state = 0;
                                }
                                else
                                {
                                    illegalCharacter(next);
                                }
                            }
                            break;

                        case 2:
                            if (!CharacterClasses.isWhitespace(next))
                            {
                                if (next == '|')
                                {
                                    state = 0;
                                }
                                else
                                {
                                    illegalCharacter(next);
                                }
                            }
                            break;
                    }
                }
                // Ending in state 0 means the list was empty or ended with '|'. The offending last
                // character is reported, or ')' for an empty list.
                if (state == 0)
                {
                    if (enumeration.length() > 0)
                    {
                       illegalCharacter(enumeration.charAt(enumeration.length()-1));
                    }
                    else
                    {
                       illegalCharacter(')');
                    }
                }
                m_attributeSpec.setTypeAdditional(index, enumeration.copy(true));
            }
            else
            {
                error(WellFormedException.unexpectedEndOfFile(line, position));
            }
        }
        else if (m_xmlReader.matchNoConsume(NOTATION))
        {
            m_xmlReader.skip(NOTATION.length());
            // Type code -2 marks a NOTATION attribute; validateOneNotationPerElementType looks for
            // this code.
            m_attributeSpec.setType(index, -2);

            if (m_xmlReader.skip((short) 32) == 0)
            {
                illegalCharacter(m_xmlReader.peek(0));
            }
            int next = m_xmlReader.next();
            if (next != '(')
            {
                illegalCharacter(next);
            }
            CharArrayReference enumeration = m_xmlReader.matchUpTo(')');
            m_xmlReader.skip(1);

            int length = enumeration.length();
            boolean containsName = false;
            // Each character must pass isOfType with class 160 or be '|'; the first one that fails
            // is reported and ends the scan. containsName records whether any character was a name
            // character.
            for (int i = 0; i < length; i++)
            {
                char character = enumeration.charAt(i);
                if (CharacterClasses.isOfType(character, (short) 160) ||
                     character == '|')
                {
                   if (!containsName)
                    {
                        containsName = CharacterClasses.isNameCharacter(character);
                    }
                }
                else
                {
                   illegalCharacter(character);
                   break;
                }
            }
            // An enumeration with no name character, such as "()" or "(|)", reports that the
            // element has no enumerated values.
            if (!containsName)
            {
                error(WellFormedException.noEnumeratedValues(name.toString(), line, position));                
            }
            // Every listed notation is recorded as used. The spec already holds this attribute
            // with type -2, so a second NOTATION attribute in the same list is reported.
            validateNotationAttributes(enumeration);
            validateOneNotationPerElementType(name, line, position);
            m_attributeSpec.setTypeAdditional(index, enumeration.copy(true));
        }
        else
        {
            // Any other type is read as a single token and mapped by DTDTypes.getTypeId. Zero is
            // reported as an illegal type and is still stored as the type code.
            CharArrayReference type = m_xmlReader.match((short) 512);
            int typeId = DTDTypes.getTypeId(type);
            
           if (typeId == 0)
            {
               error(WellFormedException.illegalType(type.toString(), m_xmlReader.getLineNumber(),
                                m_xmlReader.getLineOffset()));
            }
            m_attributeSpec.setType(index, typeId);
        }
    }


    protected void matchAttributeDecl()
                               throws IOException, TLException
    {
        Boolean matchDefault;
        int index = m_attributeSpec.getNumberOfAttributes() - 1;
                 
        // The characters passed by the (short) 32 skip before the default may come before or after
        // a parameter reference; either is enough, and none at all is reported.
        boolean isWhitespaceMatched = (m_xmlReader.skip((short) 32) > 0);
        checkParameterEntity(false, true, false);
        isWhitespaceMatched = (m_xmlReader.skip((short) 32) > 0)|| isWhitespaceMatched;

        if (!isWhitespaceMatched)
        {
            illegalCharacter(m_xmlReader.peek(0));
        }
        
        int nextChar = m_xmlReader.peek(0);
        
       // Default codes: 2 for #REQUIRED, 3 for #IMPLIED, 1 for #FIXED and 4 for a plain literal.
       // matchDefault is null when no literal follows, TRUE when one must come after the keyword
       // and characters passed by the (short) 32 skip, and FALSE when the literal comes at once.
       if (nextChar == '#')
        {
            m_xmlReader.skip(1);
            if (m_xmlReader.matchNoConsume(REQUIRED))
            {
               m_xmlReader.skip(REQUIRED.length());
                m_attributeSpec.setDecl(index, 2);
                matchDefault = null;
            }
            else if (m_xmlReader.matchNoConsume(IMPLIED))
            {
               m_xmlReader.skip(IMPLIED.length());
                m_attributeSpec.setDecl(index, 3);
                matchDefault = null;
            }
            else if (m_xmlReader.matchNoConsume(FIXED))
            {
                m_xmlReader.skip(FIXED.length());
                m_attributeSpec.setDecl(index, 1);
                matchDefault = Boolean.TRUE;
            }
            else
            {
                // An unknown keyword after '#' is consumed, one character of it, and reported. No
                // default value is read.
                illegalCharacter(m_xmlReader.next());
                matchDefault = null;
            }
        }
        else
        {
            m_attributeSpec.setDecl(index, 4);
            matchDefault = Boolean.FALSE;
        }
        
        if (matchDefault != null)
        {
            if (matchDefault.booleanValue() && m_xmlReader.skip((short) 32) == 0)
            {
                illegalCharacter(m_xmlReader.peek(0));
            }
            checkParameterEntity(false, true, false);
            int next = m_xmlReader.next();
            if (next == '"' || next == '\'')
            {
                // Checked against m_attributeValidator, which handles '<' and entity references;
                // the argument true is passed the same way for every default value.
                CharArrayReference fixed = m_xmlReader.matchAttributeValue(next, m_attributeValidator, true);
                // A value that fills the reader's buffer to its end is read on in pieces up to the quote.
                if (fixed.getOffset() + fixed.length() == fixed.getArray().length)
                {
                    UnsyncStringBuffer pieces = new UnsyncStringBuffer().append(fixed);
                    do
                    {
                        fixed = m_xmlReader.matchAttributeValue(next, m_attributeValidator, true);
                        pieces.append(fixed);
                    }
                    while (fixed.getOffset() + fixed.length() == fixed.getArray().length);
                    fixed = pieces;
                }
                // Consumes the closing quote before the null check, so the reader has always moved
                // past the literal.
                m_xmlReader.skip(1);
                if (fixed == null)
                {
                    error(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                }
                m_attributeSpec.setDeclAdditional(index, fixed);
            }
            else
            {
                illegalCharacter(next);
            }
        }
    }


    private void matchNotation()
                        throws IOException, TLException
    {
        // The start position is taken before the keyword, for the illegal-sequence error.
        int lineNumber = m_xmlReader.getLineNumber();
        int lineOffset = m_xmlReader.getLineOffset();

        if (!m_xmlReader.matchNoConsume(NOTATION_OPEN))
        {
            checkEndInKeyword(NOTATION_OPEN, lineNumber, lineOffset);
            error(WellFormedException.illegalSequence(m_xmlReader.next(NOTATION_OPEN.length()).toString(), lineNumber, lineOffset));
            return;
        }
        else
        {
            m_xmlReader.skip(NOTATION_OPEN.length());
        }

        // From here on, parameter references are reported in an internal subset until the flag is
        // cleared.
        m_isParameterEntityProhibited = m_isInternal;
        if (m_xmlReader.skip((short) 32) == 0)
        {
            illegalCharacter(m_xmlReader.peek(0));
        }

        CharArrayReference name = matchName();
        // The name is marked declared even when it is a duplicate; postValidate uses the mark.
        ensureNotationUniqueness(name, m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset());

        if (m_xmlReader.skip((short) 32) == 0)
        {
            illegalCharacter(m_xmlReader.peek(0));
        }

        boolean isPublic;

        if (m_xmlReader.matchNoConsume("SYSTEM"))
        {
            isPublic = false;
            m_xmlReader.skip("SYSTEM".length());
        }
        else if (m_xmlReader.matchNoConsume("PUBLIC"))
        {
            isPublic = true;
            m_xmlReader.skip("PUBLIC".length());
        }
        else
        {
            // This early return happens before the try block, so the flag is cleared by hand.
            m_isParameterEntityProhibited = false;
            illegalCharacter(m_xmlReader.next());
            return;
        }

        CharArrayReference publicId = null;
        CharArrayReference systemLiteral = null;

        try
        {
            if (isPublic)
            {
                if (m_xmlReader.skip((short) 32) == 0)
                {
                    illegalCharacter(m_xmlReader.peek(0));
                }

                // For PUBLIC the system literal is optional: a '>' right after the public id and
                // the (short) 32 skip ends the notation without one.
                publicId = matchPublicId();
                m_xmlReader.skip((short) 32);
                if (m_xmlReader.peek(0) != '>')
                {
                    systemLiteral = matchSystemLiteral();
                }
            }
            else
            {
                m_xmlReader.skip((short) 32);
                systemLiteral = matchSystemLiteral();
            }
            m_xmlReader.skip((short) 32);

            int next = m_xmlReader.next();
            if (next != '>')
            {
                illegalCharacter(next);
            }
            // The listener gets the QName interned in the parser context's name table and is
            // called before the notationDeclaration hook. Both see the same id references, which
            // are released in the finally block.
            if (m_notationListener != null)
            {
                m_notationListener.notationDeclaration(
                    m_parserContext.getNameTable().get(null, name), 
                    isPublic, 
                    publicId, 
                    systemLiteral);
            }
            notationDeclaration(name, isPublic, publicId, systemLiteral);
        }
        finally
        {
            m_isParameterEntityProhibited = false;
            if (publicId != null)
            {
                publicId.release();
            }
            if (systemLiteral != null)
            {
                systemLiteral.release();
            }
        }
    }


    private void matchConditionalSection()
                                  throws IOException, TLException
    {
        int line = m_xmlReader.getLineNumber();
        int position = m_xmlReader.getLineOffset();

        if (!m_xmlReader.matchNoConsume(CONDITIONAL_OPEN))
        {
            illegalSequence(CONDITIONAL_OPEN.length());
            return;
        }
        m_xmlReader.skip(CONDITIONAL_OPEN.length());
        m_xmlReader.skip((short) 32);
        // A parameter reference may supply the IGNORE or INCLUDE keyword. The last entity expanded
        // is returned, and its value is checked so it holds either the whole conditional section
        // or none of its delimiters.
        ParameterEntity entity = checkParameterEntity(false, true, true);
        
        if (entity != null)
        {
            verifyConditionalNesting(entity);
        }
        
        if (m_xmlReader.matchNoConsume(IGNORE))
        {
            m_xmlReader.skip(IGNORE.length());
            m_xmlReader.skip((short) 32);
            int next = m_xmlReader.next();
            if (next != '[')
            {
                illegalCharacter(next);
            }

            // Ignored text is scanned but not parsed. Each "<![" inside it raises ignores and each
            // "]]>" lowers it, so "<![IGNORE[ <![x[ ]]> ]]>" ends only at the second "]]>".
            int ignores = 0;
            do
            {
                next = m_xmlReader.next();
                if (next == '<')
                {
                    if (m_xmlReader.peek(0) == '!')
                    {
                        if (m_xmlReader.peek(1) == '[')
                        {
                            ignores++;
                        }
                    }
                }
                else if (next == ']')
                {
                    if (m_xmlReader.peek(0) == ']')
                    {
                        if (m_xmlReader.peek(1) == '>')
                        {
                            if (ignores == 0)
                            {
                                // The ']' is already consumed; skipping two more characters
                                // consumes the rest of "]]>".
                                m_xmlReader.skip(2);
                                return;
                            }
                            ignores--;
                        }
                    }
                }
            }
            while (next >= 0);

            // Reached only when the input ends inside an IGNORE section.
            error(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
        }
        else if (m_xmlReader.matchNoConsume(INCLUDE))
        {
            m_xmlReader.skip(INCLUDE.length());
            m_xmlReader.skip((short) 32);
            int next = m_xmlReader.next();
            if (next != '[')
            {
                illegalCharacter(next);
            }

            // While m_conditionalDepth is positive, the ']' of "]]>" stops the nested
            // matchDeclarations; the subset keeps its own mode, so an external subset still allows
            // parameter references inside declarations.
            boolean doPostValidation = m_doPostValidation;
            m_conditionalDepth++;
            m_doPostValidation = false;
            try
            {
                matchDeclarations();
            }
            finally
            {
                m_conditionalDepth--;
                m_doPostValidation = doPostValidation;
            }
            // The nested matchDeclarations stopped at ']', so the section must now close with
            // "]]>".
            if (!m_xmlReader.matchNoConsume(CONDITIONAL_CLOSE))
            {
                illegalSequence(CONDITIONAL_CLOSE.length());
            }
            else
            {
                m_xmlReader.skip(CONDITIONAL_CLOSE.length());
                // In a dependent (internal) subset the section is parsed first and then reported
                // as an error.
                if (m_isDependent)
                {
                    error(WellFormedException.conditionInInternalSubset(line, position));
                }
            }
        }
    }


    private ContentSpec matchMixedContent()
                                   throws IOException, TLException
    {
        ContentSpec spec = new ContentSpec();
        // A missing "#PCDATA" is reported, and the spec is returned without a root and without
        // being marked mixed.
        if (!m_xmlReader.matchNoConsume(PCDATA))
        {
            illegalSequence(PCDATA.length());
            return spec;
        }
        else
        {
            m_xmlReader.skip(PCDATA.length());
        }
        spec.setIsMixed(true);
        ChoiceParticle choiceParticle = new ChoiceParticle();
        m_xmlReader.skip((short) 32);
        checkParameterEntity(false, true, true);
        int next = m_xmlReader.peek(0);

        // Each name must follow a '|'. A wrong character is reported and a name is read anyway;
        // the list ends at ')'.
        while (next != ')')
        {
            if (next != '|')
            {
               illegalCharacter(next);
            }
            else
            {
               m_xmlReader.skip(1);
            }
            m_xmlReader.skip((short) 32);
            CharArrayReference name = matchName();
            AtomicParticle atomicParticle = new AtomicParticle(m_qNameTable.get(null, name));
            
            try
            {
                // ValidationException from add is discarded; the particle is still recorded in
                // m_atomicParticlesCreated.
                choiceParticle.add(null, atomicParticle);
            }
            catch (ValidationException e)
            {
               // ignored
            }
            m_atomicParticlesCreated.add(atomicParticle);
            m_xmlReader.skip((short) 32);
            next = m_xmlReader.peek(0);
        }

        m_xmlReader.skip(1);
        next = m_xmlReader.peek(0);
        // "(#PCDATA)" may end without '*', but once names are listed the '*' is required; then the
        // choice becomes zero-or-more, as in "(#PCDATA|a|b)*".
        if (next != '*')
        {
           if (choiceParticle.getCount() > 0)
           {
               illegalCharacter(next);
           }
        }
        else
        {
            m_xmlReader.skip(1);
            choiceParticle.setMinimum(0);
            choiceParticle.setMaximum("unbounded");
        }

        // With no names listed the spec has a null root, and only the mixed flag describes it.
        spec.setRoot(choiceParticle.isEmpty() ? null : choiceParticle);
        return spec;
    }


    private ContentSpec matchChildContent()
                                   throws IOException, TLException
    {
        ContentSpec spec = new ContentSpec();
        spec.setIsMixed(false);

        m_xmlReader.skip((short) 32);
        Particle particle = matchParticle(true);
        spec.setRoot(particle);
        return spec;
    }


    /**
     * Recursive descent over a children model. With itemExpected true, the caller has already
     * consumed '(' and the group body is read at once. Otherwise an item is read: a nested group
     * if '(' comes next, or else a name with an optional '*', '?' or '+' suffix. Example "(a,b)*":
     * a is read, ',' creates a sequence and adds a, b is read, ')' and '*' make the sequence
     * zero-or-more, then b is added.
     */
    private Particle matchParticle(boolean itemExpected)
                            throws IOException, TLException
    {
        if (!itemExpected)
        {
            m_xmlReader.skip((short) 32);
        }
        checkParameterEntity(false, true, true);
        int next = m_xmlReader.peek(0);        
        
        // matched is true when a group body is to be read, either opened by the caller or by the
        // '(' just consumed.
        boolean matched = itemExpected;
        if (!matched && next == '(')
        {
            matched = true;
            m_xmlReader.skip(1);
            m_xmlReader.skip((short) 32);
        }

        ContainerParticle particle = null;
        if (matched)
        {
           while (true)
           {
               // Each item is added to the container only when the character after it is known. A
               // separator adds it at once, and the last item is added at ')'.
               Particle child = matchParticle(false);
               m_xmlReader.skip((short) 32);
               next = m_xmlReader.peek(0);
               if (next < 0)
               {
                   error(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                   return null;
               }
               else if (next == ',')
               {
                   m_xmlReader.skip(1);
                   // The first separator fixes the container kind: ',' a SequenceParticle, '|' a
                   // ChoiceParticle. A later separator whose container has a different class id is
                   // reported as mixing choice and sequence, and the child is added anyway.
                   if (particle == null)
                   {
                       particle = new SequenceParticle();
                   }
                   else if (particle.getClassId() != 4)
                   {
                       error(WellFormedException.mixedChoiceAndSequence(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                   }
                   try { particle.add(null, child); } catch (ValidationException se) {}
               }
               else if (next == '|')
               {
                   m_xmlReader.skip(1);
                   if (particle == null)
                   {
                       particle = new ChoiceParticle();
                   }
                   else if (particle.getClassId() != 5)
                   {
                       error(WellFormedException.mixedChoiceAndSequence(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                   }
                   try { particle.add(null, child); } catch (ValidationException se) {}
               }
               else if (next == ')')
               {
                   m_xmlReader.skip(1);
                   // A group with one item and no separator, such as "(a)", returns the item
                   // itself. A following suffix is then set on that item, not on a container.
                   Particle retParticle = (particle != null ? particle : child);

                   int op = m_xmlReader.peek(0);
                   if (op == '*')
                   {
                       m_xmlReader.skip(1);
                       retParticle.setMinimum(0);
                       retParticle.setMaximum("unbounded");
                   }
                   else if (op == '?')
                   {
                       m_xmlReader.skip(1);
                       retParticle.setMinimum(0);
                       retParticle.setMaximum(1);
                   }
                   else if (op == '+')
                   {
                       m_xmlReader.skip(1);
                       retParticle.setMinimum(1);
                       retParticle.setMaximum("unbounded");
                   }
                   if (particle != null)
                   {
                       try { particle.add(null, child); } catch (ValidationException se) {}
                   }
                   return retParticle;
               }
               else
               {
                   // Any other character inside a group is consumed and reported, and the loop
                   // reads the next item.
                   illegalCharacter(m_xmlReader.next());
               }
           }
        }
        else if (!CharacterClasses.isLegalNameStart((char)next))
        {
            illegalCharacter(next);
        }
        else
        {
            CharArrayReference name = matchName();
            QName qName = m_qNameTable.get(null, name);
            
            AtomicParticle atomicParticle = new AtomicParticle(qName);
            // Every name particle is recorded in m_atomicParticlesCreated, together with those
            // made for mixed content.
            m_atomicParticlesCreated.add(atomicParticle);

            int op = m_xmlReader.peek(0);
            if (op == '*')
           {
               m_xmlReader.skip(1);
               atomicParticle.setMinimum(0);
               atomicParticle.setMaximum("unbounded");
            }
            else if (op == '?')
            {
                m_xmlReader.skip(1);
                atomicParticle.setMinimum(0);
                atomicParticle.setMaximum(1);
            }
            else if (op == '+')
            {
                m_xmlReader.skip(1);
                atomicParticle.setMinimum(1);
                atomicParticle.setMaximum("unbounded");
            }
            return atomicParticle;
        }
        
        return null;
    }


    protected void ensureElementUniqueness(CharArrayReference name, int lineNumber, int lineOffset)
        throws TLException
    {
        assert m_qNameTable != null : "BaseDTDParser::ensureElementUniqueness(): m_qNameTable is null.";
        QName qName = m_qNameTable.get(null, name);
        // The QName unique id is the bit index, so the same name always maps to the same bit. The
        // bit is set even after a duplicate has been reported.
        int uniqueId = qName.getUniqueId();
        if (m_elementUniqueness.test(uniqueId))
        {
            error(WellFormedException.duplicateElement(name.toString(), lineNumber, lineOffset));
        }
        m_elementUniqueness.set(uniqueId);
    }


    protected void ensureNotationUniqueness(CharArrayReference name, int lineNumber, int lineOffset)
        throws TLException
    {
        assert m_qNameTable != null : "BaseDTDParser::ensureElementUniqueness(): m_qNameTable is null.";
        QName qName = m_qNameTable.get(null, name);
        int uniqueId = qName.getUniqueId();
        if (m_notationUniqueness.test(uniqueId))
        {
            error(WellFormedException.duplicateNotation(name.toString(), lineNumber, lineOffset));
        }
        m_notationUniqueness.set(uniqueId);
    }


    /**
     * Records notation usage only; whether the notation was declared is checked later, in
     * postValidate.
     */
    protected void addNDataReference(CharArrayReference name)
    {
        QName qName = m_qNameTable.get(null, name);
        m_notationUsage.set(qName.getUniqueId());
    }


    protected void postValidate()
                         throws TLException
    {
        if (m_doPostValidation)
        {
            // If the union of declared and used notations differs from the declared ones, some
            // used notation is undeclared. Example: declared {3} and used {3, 7} give the union
            // {3, 7}, so id 7 is reported.
            BitVector difference = m_notationUniqueness.union(m_notationUsage);
            if (!difference.equals(m_notationUniqueness))
            {
                BitVector.Iterator i = m_notationUsage.iterator();
                // The iterator yields set bit indexes and a negative value when it is done. Each
                // used id without a declared bit is named by the local name of its QName.
                int next = i.next();
               while (next >= 0)
                {
                    if (!m_notationUniqueness.test(next))
                    {
                       CharArrayReference fact = m_qNameTable.get(next).getLocalName();
                       // No position is known at this point, so the error carries 0, 0.
                       error(WellFormedException.notationDoesNotExist(fact.toString(), 0, 0));
                    }
                    next = i.next();
                }
            }
        }
    }


    protected void validateNotationAttributes(CharArrayReference enumeration)
                                       throws TLException
    {
        assert enumeration != null : "BaseDTDParser::validateNotationAttributes(): enumeration is null.";
        // Splits the enumeration text on '|' and trims each part, so "gif | png" yields "gif" and
        // then "png". The part after the last '|' is handled after the loop.
        int first = 0;
        int second = enumeration.indexOf('|');
        CharArrayReference notation;
        QName qName;

        while (second >= 0)
        {
            notation = Strings.trim(enumeration.getSubSequence(first, second));
            // The name is interned and marked as used before validateName checks it, so an illegal
            // name is also recorded in m_notationUsage.
            qName = m_qNameTable.get(null, notation);
            validateName(notation);
            m_notationUsage.set(qName.getUniqueId());
            first = second + 1;
            second = enumeration.indexOf('|', first);
        }
        notation = Strings.trim(enumeration.getSubSequence(first, enumeration.length()));
        qName = m_qNameTable.get(null, notation);
        validateName(notation);
        m_notationUsage.set(qName.getUniqueId());
    }


    protected void validateName(CharArrayReference name)
                         throws TLException
    {
        assert name != null : "BaseDTDParser::validateName(): name is null.";
        // An empty name is accepted silently; otherwise the first character must be a legal name
        // start and the rest name characters.
        if (name.length() == 0)
        {
            return;
        }

        int length = name.length();
        boolean isOfTypeAll = true;

        for (int i = 1; i < length; i++)
        {
            if (!CharacterClasses.isNameCharacter(name.charAt(i)))
            {
                isOfTypeAll = false;
                break;
            }
        }

        if (!isOfTypeAll || !CharacterClasses.isLegalNameStart(name.charAt(0)))
        {
            error(WellFormedException.illegalName(name.toString(), m_xmlReader.getLineNumber(),
                                       m_xmlReader.getLineOffset()));
        }
    }


    protected ParameterEntity overlay(boolean direct, boolean inMarkup)
                               throws IOException, TLException
    {
        ParameterEntity entity = null;
        CharArrayReference referenceName = null;
        try
        {
            // The caller has seen '%' at position 0. The name runs up to ';', which is skipped, so
            // "%decl;" yields "decl".
            int next = m_xmlReader.next();
            assert next == '%' : "BaseDTDParser::overlay(): not in parameter entity.";
            referenceName = m_xmlReader.matchUpTo(';');
            m_xmlReader.skip(1);

            if (referenceName == null)
            {
                error(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
            }
            else if (referenceName.length() == 0)
            {
                error(ParserException.peReferenceError(m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
            }
            else
            {
                // A prohibited reference is reported, but its expansion still goes on, so parsing
                // continues with the replacement text.
                if (m_isParameterEntityProhibited)
                {
                   error(WellFormedException.parameterEntityInInternalSubset(
                       referenceName.toString(), m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                }

                boolean isOfTypeAll = CharacterClasses.isLegalNameStart(referenceName.charAt(0));
                int length = referenceName.length();
                for (int i = 1; isOfTypeAll && i < length; i++)
                {
                    isOfTypeAll = CharacterClasses.isNameCharacter(referenceName.charAt(i));
                }
                if (!isOfTypeAll)
                {
                    error(WellFormedException.invalidParameterEntityName(
                        referenceName.toString(), m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
                }

                // An unknown name is reported and null is returned. A known entity has its nesting
                // checked, and is then placed in the input stream as a MarkupEntity, so the
                // following peeks and matches read its replacement text.
                entity = (ParameterEntity)m_parameterEntities.get(referenceName);
                if (entity == null)
                {
                   error(WellFormedException.entityDeclared(referenceName.toString()));
                }
                else
                {
                    ParameterEntity.checkNesting(this, m_parserContext, entity);
                    m_xmlReader.replace(new MarkupEntity(entity), inMarkup);
                }
            }
        }
        finally
        {
            // The name reference is released whatever the outcome; the entity from the table is
            // what is returned.
            if (referenceName != null)
            {
               referenceName.release();
            }
        }
        return entity;
    }


    protected CharArrayReference matchName()
                            throws IOException, TLException
    {
        // Parameter references are expanded before every name read in the DTD, with the (short) 32
        // skip after each expansion.
        checkParameterEntity(false, true, true);
        return super.matchName();
    }


    /**
     * Reports the end of input when it comes inside the keyword of a declaration, which the
     * caller found not to match.
     */
    private void checkEndInKeyword(String keyword, int lineNumber, int lineOffset)
                            throws IOException, TLException
    {
        // Precondition: the caller has found that the keyword does not match. Then a mismatch or
        // the end of input comes before the keyword's last character. Example: "<!ELEM" and then
        // end of input match 6 characters, peek(6) is negative, and the end is fatal.
        int i = 0;
        while (m_xmlReader.peek(i) == keyword.charAt(i))
        {
            i++;
        }
        if (m_xmlReader.peek(i) < 0)
        {
            fatal(WellFormedException.unexpectedEndOfFile(lineNumber, lineOffset));
        }
    }


    protected ParameterEntity checkParameterEntity(boolean direct, boolean inMarkup, boolean whitespace)
                                         throws IOException, TLException
    {
        ParameterEntity entity = null;
        // Expands references one after another while '%' stands at position 0, because a
        // replacement may itself start with one. The entity returned is the last one expanded, or
        // null when there was none.
        while (m_xmlReader.peek(0) == '%')
        {
            entity = overlay(direct, inMarkup);
            // With whitespace true, the (short) 32 skip runs after each expansion, so the next
            // reference or token is at position 0.
            if (whitespace)
            {
                m_xmlReader.skip((short) 32);
            }
        }
        return entity;
    }


    /**
     * Both literal matchers first expand any parameter reference standing where the literal
     * begins.
     */
    protected CharArrayReference matchPublicId()
                             throws IOException, TLException
    {
        checkParameterEntity(false, true, true);
        return super.matchPublicId();
    }


    protected CharArrayReference matchSystemLiteral()
                                 throws IOException, TLException
    {
        checkParameterEntity(false, true, true);
        return super.matchSystemLiteral();
    }

 
    /**
     * Returns the binding entity, so calls can be chained into entityDeclaredInternal.
     */
    protected Entity addEntity(Entity entity)
                        throws TLException
   {
      assert entity != null : "BaseDTDParser::addEntity(): entity is null.";

        // The first declaration is binding: a later one is not stored, only warned of, and the
        // first is returned in its place.
        Entity first = m_generalEntities.get(entity.getName());
        if (first != null)
        {
            warning(WellFormedException.entityRedeclared(entity.getName().toString(), 
                                                         m_xmlReader.getLineNumber(), 
                                                         m_xmlReader.getLineOffset()));
            return first;
        }
        m_generalEntities.put(entity.getName(), entity);
        return entity;
    }


    protected void validateOneNotationPerElementType(CharArrayReference name, int line, int position)
                                              throws TLException
    {
        // Only the attributes of the current ATTLIST are counted, because m_attributeSpec is
        // cleared for each list. The second attribute with type -2 is reported, and so is each
        // further one.
        int attributes = m_attributeSpec.getNumberOfAttributes();
        boolean foundOne = false;
        for (int i = 0; i < attributes; i++)
        {
           if (m_attributeSpec.getType(i) == -2)
            {
                if (foundOne)
                {
                    error(WellFormedException.multipleNotationAttributes(name.toString(), line, position));
                }
                else
                {
                   foundOne = true;
                }
            }
        }
    }


    /**
     * Checks the replacement text of a parameter entity that supplied a conditional keyword. Its
     * value must hold all or none of "<![" at the start, the '[' after the keyword, and "]]>" at
     * the end. The text is copied to a String before the value is released, because the error
     * needs it.
     */
    private void verifyConditionalNesting(ParameterEntity entity)
                            throws TLException
    {
        assert entity != null : "BaseDTDParser::verifyConditionalNesting(): parameterEntity is null.";

        CharArrayReference value = 
           entity.getValue(this, m_parserContext, 0, Integer.MAX_VALUE, false);
        assert value != null : "BaseDTDParser::verifyConditionalNesting(): value is null.";

        int valueSize = value.length();
        boolean matchesExisting = false;
        int size = 0;
        int i;

        // Finds the first 'I'. If IGNORE or INCLUDE starts there, size becomes one past the
        // keyword and the characters after it for which isWhitespace is true, so value[size - 1]
        // should be '['. If an 'I' starts neither keyword, the check is skipped.
        for (i = 0; i < valueSize; i++)
        {
            if (value.charAt(i) == IGNORE.charAt(0))
            {
                matchesExisting = Strings.equalsSubsequence(value, i, i + IGNORE.length(), IGNORE);
                if (matchesExisting)
                {
                    size = i + IGNORE.length();
                    while (size < valueSize && CharacterClasses.isWhitespace(value.charAt(size)))
                    {
                        size++;
                    }
                    size++;
                    break;
                }
                matchesExisting = Strings.equalsSubsequence(value, i, i + INCLUDE.length(), INCLUDE);
                if (matchesExisting)
                {
                    size = i + INCLUDE.length();
                    while (size < valueSize && CharacterClasses.isWhitespace(value.charAt(size)))
                    {
                        size++;
                    }
                    size++;
                    break;
                }
                else
                {
                    value.release();
                    return;
                }
            }
        }

        // Example: "INCLUDE[" gives size 8, so cond2 holds and cond1 and cond3 do not, which is
        // reported. "<![INCLUDE[ x ]]>" satisfies all three, and a value with none of the
        // delimiters satisfies none; both pass.
        boolean cond1 = (valueSize >= CONDITIONAL_OPEN.length()) &&
                        Strings.equalsSubsequence(value, 0, CONDITIONAL_OPEN.length(), CONDITIONAL_OPEN);

        boolean cond2 = (size > 0) && (size <= valueSize) &&
                        Strings.equalsSubsequence(value, size - 1, size, LBRACKET);

        boolean cond3 = (valueSize >= CONDITIONAL_CLOSE.length()) &&
                        Strings.equalsSubsequence(value, valueSize - CONDITIONAL_CLOSE.length(), valueSize, 
                                                  CONDITIONAL_CLOSE);

        String text = value.toString();
        value.release();
        if ((cond1 || cond2 || cond3) && !(cond1 && cond2 && cond3))
        {
            error(DTDConstraint.conditionalEntityNesting(text));
        }
    }

    /**
     * CharacterValidator for attribute default values read by matchAttributeDecl; it reads the
     * enclosing parser's standalone flag and reader position.
     */
    private final class AttributeValidator implements CharacterValidator
    {

        private CharArrayReference m_name;


        public final boolean isEntityEscape(char next)
        {
            return (next == '&');
        }


        /**
         * Parameter and built-in entities are accepted. In a standalone document any other general
         * entity is reported; otherwise only a resolved external one is, naming the element given
         * to associateName. The return value is true only outside markup.
         */
        public final boolean escapeEntity(Entity entity, boolean isInMarkup)
                               throws TLException
        {
            if (!entity.isGeneral() || entity.isBuiltIn())
            {
               //OK
            }
            else if (m_isStandalone)
            {
                error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
            }
            else if (entity.isResolved() && entity.isExternal())
            {
                error(WellFormedException.attributeValueExternalEntityIndirect(m_name.toString(), 
                                                                               entity.getName().toString()));
            }
            return !isInMarkup;
        }


        /**
         * Only internal general entities have their replacement text included in the literal.
         */
        public final boolean includeInLiteral(Entity entity)
        {
            return !entity.isExternal() && entity.isGeneral();
        }


        /**
         * A '<' is accepted only when it comes from an entity's final replacement; one typed
         * directly in the literal is reported with the reader's current position.
         */
        public final void validate(char value, boolean inEntity, boolean isFinalReplacement)
                            throws TLException
        {
            if (value == '<')
            {
                if (!inEntity || !isFinalReplacement)
                {
                    error(WellFormedException.noLAngleInAttributeValue(m_name.toString(), 
                                                                       m_xmlReader.getLineNumber(), 
                                                                       m_xmlReader.getLineOffset()));
                }
            }
        }


        public final void end()
        {
            //no-op
        }


        /**
         * m_name is read by the error messages above, so this must be called before any attribute
         * value is checked.
         */
        public final void associateName(CharArrayReference name)
        {
            assert name != null : "AttributeValidator::associateName(): name is null.";
            m_name = name;
        }

    }

}
