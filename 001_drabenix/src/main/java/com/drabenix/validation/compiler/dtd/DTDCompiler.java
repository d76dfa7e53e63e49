package com.drabenix.validation.compiler.dtd;

import com.drabenix.error.ValidationException;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.parser.Entity;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.dtd.AttributeSpec;
import com.drabenix.parser.dtd.BaseDTDParser;
import com.drabenix.parser.dtd.ContentSpec;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XML;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.Compiler;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.facets.SimpleTypes;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.validation.model.EmptyContentModel;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * A DTD to XML Schema compiler.
 *
 */
public class DTDCompiler extends BaseDTDParser
    implements Compiler, EntityListener, NotationListener
{

    private ValidationContext m_validationContext;
    private DTDSymbolTable    m_symbolTable;
    private boolean           m_isInternalSubset;
    
    private final short FINAL_SPEC = 0;
    

    /**
     * Creates a new instance of DTDCompiler.
     *
     * @param parserContext The parser context.
     *
     * @throws IOException If an I/O Error occurs.
     * @throws ParserException If a critical parsing error occurs.
     */
    public DTDCompiler(ParserContext parserContext)
        throws IOException, ParserException
    {
        // The cast picks the InputStream overload, because a bare null would match both the
        // InputStream and Reader constructors.
        this((InputStream)null, parserContext);
    }

    /**
     * Creates a new instance of DTDCompiler.
     *
     * @param in The InputStream to be parsed.
     *
     * @throws IOException If an I/O Error occurs.
     * @throws ParserException If a critical parsing error occurs.
     */
    public DTDCompiler(InputStream in)
        throws IOException, ParserException
    {
        this(in, new DefaultParserContext());
    }

    /**
     * Creates a new instance of DTDCompiler.
     *
     * @param reader The Reader to be parsed.
     */
    public DTDCompiler(Reader reader)
    {
        this(reader, new DefaultParserContext());
    }

    /**
     * Creates a new instance of DTDCompiler.
     *
     * @param in The InputStream to be parsed.
     * @param parserContext The parser context.
     * @throws IOException If an I/O Error occurs.
     * @throws ParserException If a critical parsing error occurs.
     */
    public DTDCompiler(InputStream in, ParserContext parserContext)
        throws IOException, ParserException
    {
        super(in, parserContext);
        m_validationContext = new ValidationContext(parserContext);
        m_symbolTable = new DTDSymbolTable(m_qNameTable);
        // Entities come to this class first, so only general ones are recorded. Notations go
        // straight to the symbol table.
        setEntityListener(this);
        setNotationListener(m_symbolTable);
    }

    /**
     * Creates a new instance of DTDCompiler.
     *
     * @param reader The Reader to be parsed.
     * @param parserContext The parser context.
     */
    public DTDCompiler(Reader reader, ParserContext parserContext)
    {
        super(reader, parserContext);
        m_validationContext = new ValidationContext(parserContext);
        m_symbolTable = new DTDSymbolTable(m_qNameTable);
        setEntityListener(this);
        setNotationListener(m_symbolTable);
    }
    
    
    /**
     * Tells whether the declarations parsed next come from the internal subset.
     *
     * @param isInternalSubset true for the internal subset, false for the external subset.
     */
    public final void setIsInternalSubset(boolean isInternalSubset)
    {
        m_isInternalSubset = isInternalSubset;
    }


    /**
     * An ATTLIST declaration has been found. This method is
     * called once for each ATTLIST declaration.
     *
     * @param elementName The name of the element.
     * @param attributeSpec The set of attributes defined in the list.
     *
     * @throws Exception If a fatal error occurs.
     */
    protected void attributeList(
        CharArrayReference elementName,
        AttributeSpec attributeSpec)
        throws Exception
    {
        assert elementName != null : "DTDCompiler::attributeList(): elementName is null.";
        
        // Only an "xml" prefix is resolved here. Any other prefix stays in the local name until
        // resolvePrefixes runs, because xmlns defaults may be declared in later ATTLISTs.
        int index = elementName.indexOf(':');
        CharArrayReference localName = null;
        CharArrayReference attributeLocalName = null;
        
        try
        {
            QName qName;
            
            /*
             * Locate the element.
             */
            if(index > 0)
            {
                // localName is released in the finally block, so it must not be kept past this
                // call.
                localName = elementName.getSubSequence(index+1, elementName.length());
                
                if(Strings.equalsSubsequence(elementName, 0, index, "xml"))
                {
                    qName = m_qNameTable.get(XML.XML_URI, localName);
                }
                else
                {
                    qName = m_qNameTable.get(null, elementName);
                }
            }
            else
            {
                qName = m_qNameTable.get(null, elementName);
            }
    
    
            Element element = m_symbolTable.getElement(qName, null);
            if(element == null)
            {
                element = new Element(qName);
                m_symbolTable.add(element, null);
                // Fetched again after adding, so later changes go to the instance the table holds
                // under qName.
                element = m_symbolTable.getElement(qName, null);
            }
    
            AttributeModel attributeModel = element.getAttributeModel();
            // A new model is attached to the element only after the loop, at the end of the
            // method.
            if(attributeModel == null)
                attributeModel = new AttributeModel(element);

            int numberOfAttributes =
                attributeSpec.getNumberOfAttributes();
                
            for(int attribute = 0; attribute < numberOfAttributes; attribute++)
            {
                Enumeration enumeration = null;
                
                CharArrayReference typeAdditional =
                    attributeSpec.getTypeInformation(attribute);
                int declaration = attributeSpec.getDeclaration(attribute);
                CharArrayReference defaultValue =
                    attributeSpec.getDeclarationInfo(attribute);
                CharArrayReference attributeName =
                    attributeSpec.getName(attribute);
                // An attribute name need not be a QName: if it matches
                // the QName production, it is not an error for it not
                // to contain a colon.
                int prefixIndex = attributeName.indexOf(':');
                QName attributeQName;

                if(prefixIndex > 0 &&
                   Strings.equalsSubsequence(attributeName, 0, prefixIndex, "xml"))
                {
                    if(attributeLocalName != null)
                        attributeLocalName.release();
                    attributeLocalName = attributeName.getSubSequence(prefixIndex+1, attributeName.length());
                    attributeQName = m_qNameTable.get(XML.XML_URI, attributeLocalName);
                }
                else
                {
                    attributeQName = m_qNameTable.get(null, attributeName);

                    // Namespace declarations never become Attribute entries. They only feed the
                    // global prefix mappings, so they take no part in validation of the element.
                    if( (prefixIndex > 0 && Strings.equalsSubsequence(attributeName, 0, prefixIndex, "xmlns")) 
                        ||  attributeName.equals(new CharString("xmlns"))) 
                    {
                        // "xmlns:foo" is stored under the key "foo". A bare "xmlns" is stored
                        // under null, the key of the default namespace, which resolveName and the
                        // parser use for unprefixed element names.
                        CharArrayReference namespacePrefixName = null;
                        if (prefixIndex > 0)
                            namespacePrefixName = attributeName.getSubSequence(prefixIndex+1, attributeName.length());

                        // check xmlns attributes, the first declaration is used
                        if (declaration == 1 ||
                            declaration == 4)
                        {
                            MappedNamespace existingMapping =
                                m_validationContext.getInScopePrefixes().getMapping(namespacePrefixName);
                            if (existingMapping != null && !existingMapping.isSystemMapped()) {
                                // throws error if there is a redeclaration with
                                // different value
                                if (!existingMapping.getNamespaceURI().equals(defaultValue)) {
                                    // A second declaration of the same prefix with a different
                                    // value is fatal. With an equal value, it is ignored.
                                    throw DTDConstraint.prefixAmbiguous((namespacePrefixName != null ? namespacePrefixName : attributeName).toString(),
                                                                        m_validationContext.getInScopePrefixes().getMapping(namespacePrefixName).getNamespaceURI().toString(),
                                                                        defaultValue.toString());
                                }
                                // do nothing if it's previously declared with the same value
                                else if (existingMapping.getNamespaceURI() == null
                                         || existingMapping.getNamespaceURI().equals(defaultValue))
                                    continue;

                            }
                            
                            // Both strings go through copy(true) so the mapping is not tied to
                            // parser references held by attributeSpec.
                            if (defaultValue.length() != 0) {
                                // an empty value adds no mapping
                                m_validationContext.getInScopePrefixes().addGlobalMapping(namespacePrefixName != null ? namespacePrefixName.copy(true) : null,
                                                                                          defaultValue.copy(true));
                                
                            }
                            continue;
                        }
                        else
                            continue;
                        
                    }
                }

                
                // typeAdditional holds the '|'-separated enumerated values, when present.
                if (typeAdditional != null)
                    enumeration = new Enumeration(element, typeAdditional, '|');
                
                Attribute currentAttribute;

                if(declaration == 2)
                {
                    currentAttribute =
                        new Attribute(attributeQName, 0, defaultValue, null,
                            3);
                }
                else if(declaration == 1)
                {
                    currentAttribute =
                        new Attribute(attributeQName, 0, null, defaultValue,
                            1);
                }
                else
                {
                    currentAttribute =
                        new Attribute(attributeQName, 0, defaultValue, null,
                            1);
                }
                
                // m_isInternal comes from the base parser, m_isInternalSubset from the caller that
                // parses the internal subset from a stream of its own.
                if(!m_isInternal && !m_isInternalSubset)
                    currentAttribute.markAsExternalSubset();
    
                // Each attribute gets its own anonymous simple type, for example "[id/anonymous]"
                // for an attribute named id.
                SimpleType simpleType = new SimpleType(createAnonymousName(currentAttribute));
                currentAttribute.setBase(simpleType);
                ValidationFacet simpleTypeFacet;
    
                // DTD types handling
                switch(attributeSpec.getType(attribute))
                {
                    case 40:
                        simpleType.setBase(BasicTypes.XS_NMTOKEN);
                        simpleTypeFacet = SimpleTypes.getSimpleType(39, currentAttribute);
                        break;
                    case 41:
                        simpleType.setBase(BasicTypes.XS_NMTOKENS);
                        simpleTypeFacet = SimpleTypes.getSimpleType(40, currentAttribute);
                        break;
                    case 22:
                        simpleType.setBase(BasicTypes.XS_ENTITY);
                        simpleTypeFacet = SimpleTypes.getSimpleType(21, currentAttribute);
                        break;
                    case 21:
                        simpleType.setBase(BasicTypes.XS_ENTITIES);
                        simpleTypeFacet = SimpleTypes.getSimpleType(20, currentAttribute);
                        break;
                    case 30:
                        simpleType.setBase(BasicTypes.XS_ID);
                        simpleTypeFacet = SimpleTypes.getSimpleType(29, currentAttribute);
                        // an ID attribute must have a valid default declaration
                        if (declaration != 2 && declaration != 3) 
                            m_validationContext.error(DTDConstraint.iDAttributeDefault(attributeQName.toString()));
                        break;
                    case 31:
                        simpleType.setBase(BasicTypes.XS_IDREF);
                        simpleTypeFacet = SimpleTypes.getSimpleType(30, currentAttribute);
                        break;
                    case 32:
                        simpleType.setBase(BasicTypes.XS_IDREFS);
                        simpleTypeFacet = SimpleTypes.getSimpleType(31, currentAttribute);
                        break;
                    // Enumerated (-1) and NOTATION (-2) values are collapsed like tokens before the
                    // enumeration check.
                    case -1:
                    case -2:
                        simpleType.setBase(BasicTypes.XS_TOKEN);
                        simpleTypeFacet = SimpleTypes.getSimpleType(50, currentAttribute);
                        break;
                    default:
                        simpleType.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
                        simpleTypeFacet = SimpleTypes.getSimpleType(2, currentAttribute);
                        break;
                }
    
                // Enumerated values are merged into the base facet rather than replacing it, so
                // the lexical rules of the type still apply.
                if (enumeration != null)
                    simpleTypeFacet.merge(m_validationContext, enumeration, false);
                simpleType.setValidationFacet(simpleTypeFacet);
    
                // duplicate attributes only report a warning; the first one is kept
                if(attributeModel.contains(currentAttribute.getName()))
                {
                    warning(DTDConstraint.attributeRedefined(currentAttribute.getName().toString(), 
                                                             elementName.toString()));
                }
                else
                    attributeModel.add(currentAttribute.resolve(m_validationContext));            
            }
            
            // When the base reports class id 3, it gets the same model instance, so both see later
            // additions.
            if(element.getBase() != null && 
               element.getBase().getClassId() == 3)
            {
                element.setAttributeModel(attributeModel);
                element.getBase().setAttributeModel(attributeModel);
            }
            else
            {
                element.setAttributeModel(attributeModel);
            }
    
            // Re-added so the table holds the element with its updated attribute model.
            m_symbolTable.add(element, null);
        }
        finally
        {
            if(localName != null)
            {
                localName.release();
                localName = null;
            }
            
            if(attributeLocalName != null)
            {
                attributeLocalName.release();
                attributeLocalName = null;
            }
        }
    }

    /**
     * An ELEMENT declaration has been found.
     *
     * @param elementName The name of the element.
     * @param contentSpec The defined content.
     *
     * @throws Exception If a fatal error occurs.
     */
    protected void elementDeclaration(
        CharArrayReference elementName,
        ContentSpec contentSpec)
        throws Exception
    {
        assert elementName != null : "DTDCompiler::elementDeclaration(): elementName is null.";
        
        // Element names are always looked up with a null namespace here, whatever their prefix.
        // resolvePrefixes assigns namespaces after parsing.
        QName qName = m_qNameTable.get(null, elementName);
        Element element = m_symbolTable.getElement(qName, null);
        
        if(element == null)
        {
            element = new Element(qName);
        }
        // An element created here may already exist from an earlier ATTLIST. In that case, its
        // attribute model is kept and only the content is set.
        element.setIsMixed(contentSpec.isMixed() || contentSpec == ContentSpec.ANY);
        element.markAsFromDTD();
        
        if(contentSpec == ContentSpec.ANY)
        {
			element.setContentModel(AnyContentModel.getInstance(0));
        }
        else if(contentSpec == ContentSpec.EMPTY)
        {
            element.setContentModel(EmptyContentModel.getInstance());
        }
        else
        {
            element.setParticleModel(new ParticleModel(contentSpec.getRoot()));
        }

        // With no particle root, EMPTY gets anyType and any other spec, including ANY, gets
        // anySimpleType. Otherwise an anonymous complex type wraps the same particle model.
        if(contentSpec.getRoot() == null)
        {
            if(contentSpec == ContentSpec.EMPTY)
                element.setBase(BasicTypes.XS_ANY_TYPE);
            else
                element.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
        }
        else
        {
            ComplexType anonymousType = new ComplexType(createAnonymousName(element));
            anonymousType.setIsAnonymous(true);
            anonymousType.setBase(BasicTypes.XS_ANY_TYPE);
            anonymousType.setParticleModel(element.getParticleModel());
            element.setBase(anonymousType);
        }
        
        m_symbolTable.add(element, null);
    }

    /**
     * Compile the DTD.
     */
    public ValidationDocument compile()
        throws Exception, IOException, WellFormedException
    {
        // Order matters: prefixes can only be resolved once every ATTLIST has been parsed, and the
        // table must be compiled after names carry their namespaces.
        parse();
        
        resolvePrefixes();
        
        m_symbolTable.compile(m_validationContext);
        return m_symbolTable;
    }

    /**
     * Compiles the already parsed DTD. Unlike compile(), this
     * method does not parse the input.
     */
    public ValidationDocument compileAll()
        throws Exception, IOException, WellFormedException
    {
        // Run on a table that has not been parsed yet, this resolves and compiles whatever has
        // been collected so far.
        resolvePrefixes();
        
        m_symbolTable.compile(m_validationContext);
        return m_symbolTable;
    }

    /**
     * An entity has been declared; general entities are recorded.
     *
     * @param entity The entity.
     */
    public final void entityDeclared(Entity entity)
    {
        if(entity.isGeneral())
        {
            m_symbolTable.entityDeclared(entity);
            m_validationContext.addEntity(entity);
        }
    }
    
    
    /**
     * A notation has been declared.
     *
     * @param name The name of the notation.
     * @param isPublic true if public, false if system.
     * @param publicId The public ID of the notation.
     * @param systemLiteral The system ID of the notation.
     */
    public final void notationDeclaration(QName name,
                                          boolean isPublic,
                                          CharArrayReference publicId,
                                          CharArrayReference systemLiteral)
    {
        m_symbolTable.notationDeclaration(name, isPublic, publicId, systemLiteral);
    }

    
    /**
     * Creates an anonymous name for a given schema component.
     *
     * @param schemaComponent The SchemaComponent to create a name for.
     */
    private QName createAnonymousName(SchemaComponent schemaComponent)
    {
        // Falls back to toString() when the component has no name. The result has a null
        // namespace, e.g. "[a:b/anonymous]".
        assert schemaComponent != null :
            "DTDCompiler::createAnonymousName(): schemaComponent is null.";
        
        UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
    
        QName name = schemaComponent.getName();
        
        unsyncStringBuffer.append('[');
        unsyncStringBuffer.append((name != null) ? name.toString() : schemaComponent.toString());
        unsyncStringBuffer.append('/');
        unsyncStringBuffer.append("anonymous");
        unsyncStringBuffer.append(']');
        
        return(new QName(null, unsyncStringBuffer));
    }

    /**
     * Resolve attribute/element prefixes.  
     *
     */
    private void resolvePrefixes()
    throws DTDConstraint, ValidationException {
        // Elements are renamed in place while the map's values are iterated, and each renamed
        // element is then filed again under its resolved name only.
        Map elements = m_symbolTable.getAllComponents(1);
        Iterator elemIt = elements.values().iterator();
        while (elemIt.hasNext()) {
            Element element = (Element)elemIt.next();
            QName name = element.getName();
            QName resolved = resolveName(name,m_validationContext, false);
            // resolveName returns the same instance when nothing changes, so the identity
            // comparison detects a resolved name.
            if (name != resolved) {
                m_symbolTable.remove(element);
                element.setName(resolveName(element.getName(),m_validationContext, false));
                m_symbolTable.add(element, null);
            }
            if (element.getAttributeModel() != null) {
                // The model is compiled before the attribute names are rewritten and recompiled
                // afterwards. Skipping the recompile would leave it built on the unresolved names.
                element.getAttributeModel().compile(m_validationContext);
                Attribute[] atts = element.getAttributeModel().getAttributes();
                for (int i=0; i<atts.length; i++) {
                    Attribute att = atts[i];
                    if (att!= null) 
                        att.setName(resolveName(att.getName(),m_validationContext, true));
                }
                // recompile now that the attribute names are resolved
                element.getAttributeModel().recompile(m_validationContext);
            }
        }

        // the names of the atomic particles must be resolved too
        ArrayList particleList = getAtomicParticlesCreated();
        for (int i = 0; i < particleList.size(); i++) {
            AtomicParticle particle = (AtomicParticle) particleList.get(i);
            // The particles listed by the parser are updated through the field directly, so
            // content models match the resolved element names.
            particle.m_name = resolveName(particle.getName(), m_validationContext, false);
        }
    }
    
    /**
     * Only names with a null namespace are touched. Names already bound, for example those with an
     * "xml" prefix, are returned unchanged. An unmapped prefix throws prefixNotMapped.
     */
    private QName resolveName(QName unresolvedQName, ValidationContext validationContext, boolean isAttribute)
    throws DTDConstraint {
        if (unresolvedQName.getNamespaceURI() == null) {
            CharArrayReference lexical = unresolvedQName.getLocalName();
            int indexOfColon = lexical.indexOf(':');
            // A colon at index 0 is not treated as a prefix. "x:item", with x mapped to a URI U,
            // becomes {U}item.
            if (indexOfColon > 0) {
                CharArrayReference prefix = lexical.getSubSequence(0, indexOfColon);
                
                PrefixMapping prefixMappings = validationContext.getInScopePrefixes();
                MappedNamespace namespace = prefixMappings.getMapping(prefix);
                if (namespace == null)
                    throw DTDConstraint.prefixNotMapped(prefix.toString());

                CharArrayReference newLocalName = lexical.getSubSequence(indexOfColon+1, 
                                                                         lexical.length());
                return validationContext.getNameTable().get(namespace.getNamespaceURI(),newLocalName);
            }
            
            // attributes without prefixes are not in the default namespace
            if (!isAttribute) {
                PrefixMapping prefixMappings = validationContext.getInScopePrefixes();
                MappedNamespace namespace = prefixMappings.getMapping(null);
                if (namespace != null && !namespace.isSystemMapped()) {
                    return validationContext.getNameTable().get(namespace.getNamespaceURI(),unresolvedQName.getLocalName());
                }
            }
        }
        return unresolvedQName;
    }
    
}
