package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.AttributeGroupRef;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.ElementRef;
import com.drabenix.validation.Extension;
import com.drabenix.validation.Notation;
import com.drabenix.validation.Restriction;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaComponentRef;
import com.drabenix.validation.SimpleSchemaComponent;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.TypeReference;
import com.drabenix.validation.Union;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.WildcardModel;
import com.drabenix.validation.compiler.Compiler;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.validation.facets.ListFacet;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.LengthFacet;
import com.drabenix.validation.facets.constraining.MaxExclusive;
import com.drabenix.validation.facets.constraining.MaxInclusive;
import com.drabenix.validation.facets.constraining.MaxLength;
import com.drabenix.validation.facets.constraining.MinExclusive;
import com.drabenix.validation.facets.constraining.MinInclusive;
import com.drabenix.validation.facets.constraining.MinLength;
import com.drabenix.validation.facets.constraining.PatternFacet;
import com.drabenix.validation.facets.constraining.TotalDigits;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;
import com.drabenix.validation.key.IdentityConstraint;
import com.drabenix.validation.key.KeyrefConstraint;
import com.drabenix.validation.key.UniqueConstraint;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.AnyParticle;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.GroupParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.ReferenceParticle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.io.AbstractOutputSequence;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles XML Schema documents into a SchemaSymbolTable. The compiler is the output sequence that
 * the parser feeds with each schema document. An element is opened when the next event arrives,
 * once its attributes and namespaces are known, and closed when an event at its depth or above
 * arrives. Included, imported and redefined documents are queued and read by compileAll.
 */
public class SchemaCompiler extends AbstractOutputSequence implements Compiler {

    // Kinds of the schema elements; SKIP marks an element whose subtree is ignored.
    private static final int SKIP = 0;
    private static final int SCHEMA = 1;
    private static final int INCLUDE = 2;
    private static final int IMPORT = 3;
    private static final int REDEFINE = 4;
    private static final int ELEMENT = 5;
    private static final int ATTRIBUTE = 6;
    private static final int SIMPLE_TYPE = 7;
    private static final int COMPLEX_TYPE = 8;
    private static final int SIMPLE_CONTENT = 9;
    private static final int COMPLEX_CONTENT = 10;
    private static final int EXTENSION = 11;
    private static final int RESTRICTION = 12;
    private static final int LIST = 13;
    private static final int UNION = 14;
    private static final int SEQUENCE = 15;
    private static final int CHOICE = 16;
    private static final int ALL = 17;
    private static final int ANY = 18;
    private static final int ANY_ATTRIBUTE = 19;
    private static final int GROUP = 20;
    private static final int ATTRIBUTE_GROUP = 21;
    private static final int NOTATION = 22;
    private static final int KEY = 23;
    private static final int UNIQUE = 24;
    private static final int KEYREF = 25;
    private static final int SELECTOR = 26;
    private static final int FIELD = 27;
    private static final int ANNOTATION = 28;
    private static final int MIN_INCLUSIVE = 29;
    private static final int MAX_INCLUSIVE = 30;
    private static final int MIN_EXCLUSIVE = 31;
    private static final int MAX_EXCLUSIVE = 32;
    private static final int LENGTH = 33;
    private static final int MIN_LENGTH = 34;
    private static final int MAX_LENGTH = 35;
    private static final int TOTAL_DIGITS = 36;
    private static final int FRACTION_DIGITS = 37;
    private static final int ENUMERATION = 38;
    private static final int PATTERN = 39;
    private static final int WHITE_SPACE = 40;

    /**
     * Local names of the schema elements, mapped to their kinds.
     */
    private static final Map KINDS = new HashMap();

    static {
        final String[] names = {"schema", "include", "import", "redefine", "element", "attribute", "simpleType",
            "complexType", "simpleContent", "complexContent", "extension", "restriction", "list", "union",
            "sequence", "choice", "all", "any", "anyAttribute", "group", "attributeGroup", "notation", "key",
            "unique", "keyref", "selector", "field", "annotation", "minInclusive", "maxInclusive",
            "minExclusive", "maxExclusive", "length", "minLength", "maxLength", "totalDigits",
            "fractionDigits", "enumeration", "pattern", "whiteSpace"};
        for (int i = 0; i < names.length; i++) {
            KINDS.put(names[i], Integer.valueOf(SCHEMA + i));
        }
    }

    private ParserContext m_parserContext;
    private ValidationContext m_validationContext;
    private QNameTable m_nameTable;
    private SchemaSymbolTable m_symbolTable;
    private ParticleTable m_particleTable;
    private RestrictedXPathParser m_xpathParser;
    /**
     * The defaults of the schema document being read.
     */
    private SchemaContext m_schemaContext;
    /**
     * The namespaces declared in the schema documents, kept apart from the parser's.
     */
    private PrefixMapping m_prefixes;
    /**
     * The open schema elements, as Frames; the top is the innermost.
     */
    private final Stack m_stack;
    /**
     * The name of the element whose start is pending, or null.
     */
    private QName m_element;
    private int m_elementDepth;
    /**
     * The unqualified attributes of the pending element, by local name.
     */
    private final Map m_attributes;
    /**
     * Gathers a value that arrives in parts.
     */
    private final UnsyncStringBuffer m_buffer;
    /**
     * Documents still to be read, as Documents, and the URIs already read or queued.
     */
    private final List m_queue;
    private final Set m_loaded;
    /**
     * Model groups redefined, as {QName, GroupParticle} pairs; they replace the groups of the
     * redefined documents once every document is read.
     */
    private final List m_redefinedGroups;
    /**
     * The document being read.
     */
    private Document m_document;
    /**
     * The target namespace of the last schema document opened.
     */
    private CharArrayReference m_targetNamespace;

    /**
     * Creates a compiler; initialize must be called before a schema is included.
     */
    public SchemaCompiler() {
        super();
        m_stack = new Stack();
        m_attributes = new HashMap();
        m_buffer = new UnsyncStringBuffer();
        m_queue = new ArrayList();
        m_loaded = new HashSet();
        m_redefinedGroups = new ArrayList();
    }

    /**
     * Starts a new compilation: every component read before is dropped.
     *
     * @param parserContext the context that reads the schema documents and receives the errors.
     */
    public void initialize(ParserContext parserContext) {
        assert parserContext != null : "SchemaCompiler::initialize(): parserContext is null.";
        m_parserContext = parserContext;
        m_validationContext = new ValidationContext(parserContext);
        m_nameTable = parserContext.getNameTable();
        m_schemaContext = new SchemaContext();
        m_symbolTable = new SchemaSymbolTable(m_nameTable, m_schemaContext);
        m_symbolTable.setBasis(BasicTypes.getInstance());
        m_particleTable = new ParticleTable();
        m_xpathParser = new RestrictedXPathParser(m_validationContext);
        m_prefixes = new PrefixMapping();
        m_stack.clear();
        m_attributes.clear();
        m_buffer.clear();
        m_queue.clear();
        m_loaded.clear();
        m_redefinedGroups.clear();
        m_element = null;
        m_document = null;
        m_targetNamespace = null;
    }

    /**
     * Reads the schema documents at a location and adds their components. The location is one
     * URI, or namespace and URI pairs as in xsi:schemaLocation; a relative URI is resolved against
     * the base URI of the context. The documents they include, import or redefine are queued.
     *
     * @param parserContext the context that reads the documents.
     * @param location the location.
     * @return the target namespace of the first document, or null if it has none.
     */
    public CharArrayReference include(ParserContext parserContext, CharArrayReference location) throws TLException {
        assert parserContext != null : "SchemaCompiler::include(): parserContext is null.";
        assert location != null : "SchemaCompiler::include(): location is null.";
        m_parserContext = parserContext;
        final CharArrayReference baseURI = parserContext.getBaseURI();
        final String base = baseURI != null ? baseURI.toString() + '/' : null;
        CharArrayReference result = null;
        boolean isFirst = true;
        final SchemaLocationIterator iterator = new SchemaLocationIterator(location);
        while (iterator.next()) {
            final CharArrayReference first = iterator.getNamespace();
            final CharArrayReference second = iterator.getLocation();
            // A single token is a location; a pair is a namespace and its location.
            final Document document = (second != null)
                ? new Document(resolveURI(base, second.toString()), first, true, null)
                : new Document(resolveURI(base, first.toString()), null, false, null);
            m_targetNamespace = null;
            read(document);
            if (isFirst) {
                result = m_targetNamespace;
                isFirst = false;
            }
        }
        return result;
    }

    /**
     * Reads the queued documents, then compiles every component.
     *
     * @return the compiled schema.
     */
    public ValidationDocument compileAll() throws TLException {
        while (!m_queue.isEmpty()) {
            read((Document)m_queue.remove(0));
        }
        return compile();
    }

    /**
     * Compiles the components of the documents read so far; queued documents are not read.
     *
     * @return the compiled schema.
     */
    public ValidationDocument compile() throws TLException {
        for (int i = 0; i < m_redefinedGroups.size(); i++) {
            final Object[] pair = (Object[])m_redefinedGroups.get(i);
            m_particleTable.addGroup((QName)pair[0], (GroupParticle)pair[1]);
        }
        m_redefinedGroups.clear();
        m_symbolTable.getSubstitutionGroup().verify(m_validationContext, m_symbolTable);
        m_symbolTable.compile(m_validationContext);
        return m_symbolTable;
    }

    /**
     * @return the name table of the context, so that the parser hands out the same names.
     */
    public QNameTable getNameTable() {
        return m_parserContext != null ? m_parserContext.getNameTable() : null;
    }

    /**
     * Opens the pending element, closes those at this depth or deeper, and keeps the name.
     */
    public void storeElement(int id, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isComplete) throws TLException {
        closeElements(depth);
        m_element = name;
        m_elementDepth = depth;
    }

    /**
     * Declares a prefix for the pending element and its content.
     */
    public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup markup, boolean isComplete) throws TLException {
        if (!isComplete) {
            m_buffer.append(namespaceURI);
        } else {
            final CharArrayReference value = complete(namespaceURI);
            // An empty URI undeclares the default namespace.
            m_prefixes.put(this, prefix != null ? new CharString(prefix.toString()) : null, value.length() > 0 ? value : null, m_elementDepth);
        }
    }

    /**
     * Keeps an unqualified attribute of the pending element.
     */
    public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation type, AttributeMarkup markup, boolean isComplete) throws TLException {
        if (!isComplete) {
            m_buffer.append(value);
        } else {
            final CharArrayReference complete = complete(value);
            // Attributes of other namespaces are allowed on schema elements and carry nothing here.
            if (name.getNamespaceURI() == null || name.getNamespaceURI().length() == 0) {
                m_attributes.put(name.getLocalName().toString(), complete);
            }
        }
    }

    /**
     * Text carries nothing in a schema; it only closes elements.
     */
    public void storeText(int id, CharArrayReference text, int depth, boolean isComplete) throws TLException {
        closeElements(depth);
    }

    /**
     * Closes the elements deeper than the white space.
     */
    public void storeWhiteSpace(int id, CharArrayReference whiteSpace, int depth, boolean isComplete) throws TLException {
        closeElements(depth);
    }

    /**
     * Closes the elements deeper than the section.
     */
    public void storeCData(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException {
        closeElements(depth);
    }

    /**
     * Closes the elements deeper than the comment.
     */
    public void storeComment(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException {
        closeElements(depth);
    }

    /**
     * Closes the elements deeper than the instruction.
     */
    public void storePI(int id, CharArrayReference target, CharArrayReference instruction, int depth, CharArrayReference markup, boolean isComplete) throws TLException {
        closeElements(depth);
    }

    /**
     * Closes every element still open.
     */
    public void setComplete() throws TLException {
        closeElements(0);
    }

    /**
     * Returns a copy of a value, joined to the parts gathered before it.
     */
    private CharArrayReference complete(CharArrayReference value) {
        final CharArrayReference result;
        if (m_buffer.length() > 0) {
            m_buffer.append(value);
            result = new CharString(m_buffer.toString());
            m_buffer.clear();
        } else {
            result = new CharString(value.toString());
        }
        return result;
    }

    /**
     * Reads one schema document through the context, unless it was read already.
     */
    private void read(Document document) throws TLException {
        if (!m_loaded.add(document.m_uri)) {
            return;
        }
        final Document previous = m_document;
        m_document = document;
        try {
            m_parserContext.read(new CharString(document.m_uri), this);
        } catch (IOException exception) {
            m_validationContext.error(SchemaRepresentationConstraint.importSchemaError(String.valueOf(exception.getMessage()), document.m_uri));
        } finally {
            closeElements(0);
            m_prefixes.clear(this);
            m_document = previous;
        }
    }

    /**
     * Queues a document named by include, import or redefine, unless it is known already.
     */
    private void queue(Document document) {
        if (!m_loaded.contains(document.m_uri)) {
            m_queue.add(document);
        }
    }

    /**
     * Resolves a location against a base URI; a base ending in '/' is a directory.
     */
    private static String resolveURI(String base, String location) {
        String result = location;
        if (base != null) {
            try {
                final URI uri = new URI(location);
                if (!uri.isAbsolute()) {
                    result = new URI(base).resolve(uri).toString();
                }
            } catch (URISyntaxException exception) {
                result = base.endsWith("/") ? base + location : base.substring(0, base.lastIndexOf('/') + 1) + location;
            }
        }
        return result;
    }

    /**
     * Opens the pending element, then closes the open elements deeper than depth.
     */
    private void closeElements(int depth) throws TLException {
        if (m_element != null) {
            final QName name = m_element;
            m_element = null;
            final Frame frame = open(name);
            m_attributes.clear();
            m_stack.push(frame);
        }
        while (depth < m_stack.getSize()) {
            close((Frame)m_stack.pop());
        }
        m_prefixes.unwind(this, depth);
    }

    /**
     * Builds what a schema element stands for and returns its frame. An element out of place is
     * reported and its subtree skipped.
     */
    private Frame open(QName name) throws TLException {
        final Frame parent = m_stack.isEmpty() ? null : (Frame)m_stack.peek();
        if (parent != null && parent.m_kind == SKIP) {
            return new Frame(SKIP, name, parent);
        }
        final Integer kind = ValidationDocument.XS_URI.equals(name.getNamespaceURI()) ? (Integer)KINDS.get(name.getLocalName().toString()) : null;
        Frame frame = null;
        if (kind == null) {
            // Elements of other namespaces may appear only inside annotations, which are skipped.
            frame = null;
        } else if (parent == null) {
            frame = kind.intValue() == SCHEMA ? openSchema(name) : null;
        } else {
            frame = new Frame(kind.intValue(), name, parent);
            if (!open(frame, parent)) {
                frame = null;
            }
        }
        if (frame == null) {
            m_validationContext.error(ValidationConstraint.illegalContentModel(parent != null ? parent.m_name.toString() : String.valueOf(m_document != null ? m_document.m_uri : null), name.toString()));
            frame = new Frame(SKIP, name, parent);
        }
        return frame;
    }

    /**
     * Sets up the defaults of a schema document and checks its target namespace.
     */
    private Frame openSchema(QName name) throws TLException {
        final Document document = m_document;
        final SchemaContext schemaContext = document != null && document.m_parent != null ? new SchemaContext(document.m_parent) : new SchemaContext();
        final CharArrayReference targetNamespace = attribute("targetNamespace");
        schemaContext.setTargetNamespace(targetNamespace);
        schemaContext.setElementForm(m_validationContext, attribute("elementFormDefault"));
        schemaContext.setAttributeForm(m_validationContext, attribute("attributeFormDefault"));
        final CharArrayReference blockDefault = attribute("blockDefault");
        try {
            schemaContext.setBlockDefault(blockDefault);
        } catch (ParseException exception) {
            m_validationContext.error(SchemaComponentConstraint.elementBlockValue(name.toString(), blockDefault.toString()));
        }
        final CharArrayReference finalDefault = attribute("finalDefault");
        try {
            schemaContext.setFinalDefault(finalDefault);
        } catch (ParseException exception) {
            m_validationContext.error(SchemaComponentConstraint.elementFinalValue(name.toString(), finalDefault.toString()));
        }
        if (document != null) {
            // An imported document, or one named with its namespace, must have that namespace; an
            // included one must have the includer's or none.
            final CharArrayReference expected = document.m_parent != null ? document.m_parent.getTargetNamespace() : document.m_namespace;
            final boolean isChecked = document.m_isNamespaceChecked || (document.m_parent != null && targetNamespace != null);
            if (isChecked && !(expected == null ? targetNamespace == null : expected.equals(targetNamespace))) {
                m_validationContext.error(SchemaRepresentationConstraint.importSchemaError("its target namespace " + targetNamespace + " is not " + expected, document.m_uri));
            }
        }
        m_schemaContext = schemaContext;
        m_symbolTable.setSchemaContext(schemaContext);
        m_targetNamespace = schemaContext.getTargetNamespace();
        return new Frame(SCHEMA, name, null);
    }

    /**
     * Builds what a schema element below the root stands for.
     *
     * @return false if the element is out of place.
     */
    private boolean open(Frame frame, Frame parent) throws TLException {
        final int parentKind = parent.m_kind;
        switch (frame.m_kind) {
            case ANNOTATION:
                frame.m_kind = SKIP;
                return true;
            case INCLUDE:
            case IMPORT:
            case REDEFINE:
                if (parentKind != SCHEMA) {
                    return false;
                }
                openReference(frame);
                return true;
            case ELEMENT:
                return openElement(frame, parent);
            case ATTRIBUTE:
                return openAttribute(frame, parent);
            case SIMPLE_TYPE:
                return openSimpleType(frame, parent);
            case COMPLEX_TYPE:
                return openComplexType(frame, parent);
            case SIMPLE_CONTENT:
            case COMPLEX_CONTENT:
                if (parentKind != COMPLEX_TYPE) {
                    return false;
                }
                if (frame.m_kind == SIMPLE_CONTENT) {
                    frame.m_complexType.markSimpleContent();
                } else {
                    frame.m_complexType.markComplexContent();
                    if (parseBoolean(attribute("mixed"), frame.m_complexType)) {
                        frame.m_complexType.setIsMixed(true);
                    }
                }
                return true;
            case EXTENSION:
                if (parentKind != SIMPLE_CONTENT && parentKind != COMPLEX_CONTENT) {
                    return false;
                }
                final QName extended = requiredQName("base", frame);
                if (extended != null) {
                    frame.m_complexType.setBase(new Extension(m_symbolTable, extended));
                }
                return true;
            case RESTRICTION:
                return openRestriction(frame, parent);
            case LIST:
                if (parentKind != SIMPLE_TYPE) {
                    return false;
                }
                final CharArrayReference itemType = attribute("itemType");
                frame.m_list = new ListType(itemType != null ? new TypeReference(m_symbolTable, resolveQName(itemType)) : null);
                parent.m_component.setBase(frame.m_list);
                return true;
            case UNION:
                if (parentKind != SIMPLE_TYPE) {
                    return false;
                }
                frame.m_union = new Union();
                frame.m_union.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
                addMemberTypes(frame.m_union, attribute("memberTypes"));
                parent.m_component.setBase(frame.m_union);
                return true;
            case SEQUENCE:
            case CHOICE:
            case ALL:
                frame.m_particle = frame.m_kind == SEQUENCE ? (Particle)new SequenceParticle()
                    : frame.m_kind == CHOICE ? (Particle)new ChoiceParticle() : (Particle)new AllParticle();
                setOccurs(frame.m_particle);
                return place(frame.m_particle, parent);
            case ANY:
                if (parentKind != SEQUENCE && parentKind != CHOICE) {
                    return false;
                }
                final Particle any = new AnyParticle(newWildcardModel());
                setOccurs(any);
                return place(any, parent);
            case ANY_ATTRIBUTE:
                if (parentKind == ATTRIBUTE_GROUP && parent.m_component != null) {
                    ((AttributeGroup)parent.m_component).setWildcardModel(newWildcardModel());
                    return true;
                }
                if (parent.m_complexType != null && isAttributeHolder(parentKind)) {
                    attributeModel(parent.m_complexType).setWildcardModel(newWildcardModel());
                    return true;
                }
                return false;
            case GROUP:
                return openGroup(frame, parent);
            case ATTRIBUTE_GROUP:
                return openAttributeGroup(frame, parent);
            case NOTATION:
                if (parentKind != SCHEMA) {
                    return false;
                }
                final CharArrayReference notationName = required("name", frame);
                if (notationName != null) {
                    m_symbolTable.addNotation(new Notation(nameInTargetNamespace(notationName), attribute("public"), attribute("system")));
                }
                return true;
            case KEY:
            case UNIQUE:
            case KEYREF:
                return openConstraint(frame, parent);
            case SELECTOR:
            case FIELD:
                if (parent.m_constraint == null) {
                    return false;
                }
                final CharArrayReference xpath = required("xpath", frame);
                if (xpath != null) {
                    if (frame.m_kind == SELECTOR) {
                        parent.m_constraint.setSelector(xpath);
                        m_xpathParser.parseSelector(xpath);
                    } else {
                        m_xpathParser.parseField(parent.m_constraint.setField(xpath), xpath);
                    }
                }
                return true;
            case SCHEMA:
                return false;
            default:
                return openFacet(frame, parent);
        }
    }

    /**
     * Queues the document that include, import or redefine names.
     */
    private void openReference(Frame frame) throws TLException {
        final CharArrayReference location = attribute("schemaLocation");
        if (location == null) {
            // An import may leave the document to be found otherwise; the others need one.
            if (frame.m_kind != IMPORT) {
                m_validationContext.error(ValidationConstraint.missingAttribute("schemaLocation", frame.m_name.toString()));
            }
            return;
        }
        final String uri = resolveURI(m_document != null ? m_document.m_uri : null, Strings.trim(location).toString());
        if (frame.m_kind == IMPORT) {
            queue(new Document(uri, attribute("namespace"), true, null));
        } else {
            queue(new Document(uri, null, false, m_schemaContext));
        }
    }

    private boolean openElement(Frame frame, Frame parent) throws TLException {
        final CharArrayReference typeText = attribute("type");
        final QName type = typeText != null ? resolveQName(typeText) : null;
        if (parent.m_kind == SCHEMA) {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            final Element element = m_symbolTable.addGlobalElement(m_validationContext, attribute("abstract"), attribute("block"),
                attribute("default"), attribute("final"), attribute("fixed"), name, attribute("nillable"), type);
            m_particleTable.addAtomic(element.getName(), new AtomicParticle(element.getName(), element));
            final CharArrayReference head = attribute("substitutionGroup");
            if (head != null) {
                try {
                    m_symbolTable.getSubstitutionGroup().addMapping(m_validationContext, resolveQName(head), element);
                } catch (ValidationException exception) {
                    m_validationContext.error(exception);
                }
            } else if (type == null) {
                // A declaration with neither a type nor a head has xs:anyType.
                element.setBase(BasicTypes.XS_ANY_TYPE);
            }
            frame.m_component = element;
            return true;
        }
        if (parent.m_particle == null) {
            return false;
        }
        final CharArrayReference reference = attribute("ref");
        final Particle particle;
        if (reference != null) {
            final QName name = resolveQName(reference);
            particle = ReferenceParticle.newAtomicReference(name, new ElementRef(m_symbolTable, name));
        } else {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            final Element element = m_symbolTable.addLocalElement(m_validationContext, parent.m_scope, attribute("block"),
                attribute("default"), attribute("fixed"), attribute("form"), name, attribute("nillable"), type);
            if (type == null) {
                element.setBase(BasicTypes.XS_ANY_TYPE);
            }
            particle = new AtomicParticle(element.getName(), element);
            frame.m_component = element;
        }
        setOccurs(particle);
        return place(particle, parent);
    }

    private boolean openAttribute(Frame frame, Frame parent) throws TLException {
        final CharArrayReference typeText = attribute("type");
        final QName type = typeText != null ? resolveQName(typeText) : null;
        if (parent.m_kind == SCHEMA) {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            frame.m_component = m_symbolTable.addGlobalAttribute(m_validationContext, attribute("default"), attribute("fixed"), name, type);
            return true;
        }
        final SchemaComponent scope = parent.m_kind == ATTRIBUTE_GROUP ? parent.m_component : parent.m_complexType;
        if (scope == null || !isAttributeHolder(parent.m_kind)) {
            return false;
        }
        final CharArrayReference reference = attribute("ref");
        final SchemaComponent attribute;
        if (reference != null) {
            attribute = new AttributeReference(m_symbolTable, resolveQName(reference),
                m_schemaContext.interpretUse(m_validationContext, attribute("use")), attribute("default"), attribute("fixed"));
        } else {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            attribute = m_symbolTable.addLocalAttribute(m_validationContext, scope, attribute("default"), attribute("fixed"),
                attribute("form"), name, type, attribute("use"));
            frame.m_component = attribute;
        }
        if (parent.m_kind == ATTRIBUTE_GROUP) {
            ((AttributeGroup)scope).add(attribute);
        } else {
            attributeModel(parent.m_complexType).add(attribute);
        }
        return true;
    }

    private boolean openSimpleType(Frame frame, Frame parent) throws TLException {
        final SimpleType simpleType;
        switch (parent.m_kind) {
            case SCHEMA:
            case REDEFINE:
                final CharArrayReference name = required("name", frame);
                if (name == null) {
                    frame.m_kind = SKIP;
                    return true;
                }
                simpleType = parent.m_kind == SCHEMA ? m_symbolTable.addGlobalSimpleType(m_validationContext, name, attribute("final"))
                    : m_symbolTable.addRedefinedSimpleType(m_validationContext, name, attribute("final"));
                break;
            case ELEMENT:
            case ATTRIBUTE:
                if (parent.m_component == null) {
                    return false;
                }
                simpleType = newAnonymousSimpleType(parent.m_component);
                parent.m_component.setBase(simpleType);
                break;
            case RESTRICTION:
                if (parent.m_restriction == null) {
                    return false;
                }
                simpleType = newAnonymousSimpleType(parent.m_component);
                parent.m_restriction.setBase(simpleType);
                break;
            case LIST:
                simpleType = newAnonymousSimpleType(parent.m_list);
                parent.m_list.m_itemType = simpleType;
                break;
            case UNION:
                simpleType = newAnonymousSimpleType(parent.m_union);
                parent.m_union.add(simpleType);
                break;
            default:
                return false;
        }
        frame.m_component = simpleType;
        // Nothing inside a simple type belongs to an enclosing complex type.
        frame.m_complexType = null;
        return true;
    }

    private boolean openComplexType(Frame frame, Frame parent) throws TLException {
        final ComplexType complexType;
        if (parent.m_kind == SCHEMA || parent.m_kind == REDEFINE) {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            complexType = parent.m_kind == SCHEMA
                ? m_symbolTable.addGlobalComplexType(m_validationContext, attribute("abstract"), attribute("block"), attribute("final"), attribute("mixed"), name)
                : m_symbolTable.addRedefinedComplexType(m_validationContext, attribute("abstract"), attribute("block"), attribute("final"), attribute("mixed"), name);
        } else if (parent.m_kind == ELEMENT && parent.m_component != null) {
            complexType = new ComplexType(anonymousName(parent.m_component), false, false, 0, 0);
            complexType.setIsAnonymous(true);
            complexType.setIsMixed(parseBoolean(attribute("mixed"), complexType));
            parent.m_component.setBase(complexType);
        } else {
            return false;
        }
        frame.m_component = complexType;
        frame.m_complexType = complexType;
        frame.m_scope = complexType;
        return true;
    }

    private boolean openRestriction(Frame frame, Frame parent) throws TLException {
        if (parent.m_kind == SIMPLE_TYPE) {
            final CharArrayReference base = attribute("base");
            frame.m_restriction = new Restriction(m_symbolTable, base != null ? resolveQName(base) : null, true);
            frame.m_component = parent.m_component;
            parent.m_component.setBase(frame.m_restriction);
            return true;
        }
        if (parent.m_kind != SIMPLE_CONTENT && parent.m_kind != COMPLEX_CONTENT) {
            return false;
        }
        final QName base = requiredQName("base", frame);
        if (base != null) {
            frame.m_restriction = new Restriction(m_symbolTable, base, false);
            frame.m_component = frame.m_complexType;
            frame.m_complexType.setBase(frame.m_restriction);
        }
        return true;
    }

    private boolean openGroup(Frame frame, Frame parent) throws TLException {
        if (parent.m_kind == SCHEMA || parent.m_kind == REDEFINE) {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            frame.m_group = nameInTargetNamespace(name);
            // The local elements of a group are scoped by a type made for the purpose.
            frame.m_scope = new ComplexType(anonymousName(frame.m_group));
            frame.m_isRedefinition = parent.m_kind == REDEFINE;
            return true;
        }
        final QName reference = requiredQName("ref", frame);
        if (reference == null) {
            return true;
        }
        final Particle particle = ReferenceParticle.newGroupReference(reference);
        setOccurs(particle);
        return place(particle, parent);
    }

    private boolean openAttributeGroup(Frame frame, Frame parent) throws TLException {
        if (parent.m_kind == SCHEMA || parent.m_kind == REDEFINE) {
            final CharArrayReference name = required("name", frame);
            if (name == null) {
                frame.m_kind = SKIP;
                return true;
            }
            final QName qName = nameInTargetNamespace(name);
            frame.m_component = parent.m_kind == SCHEMA ? m_symbolTable.addAttributeGroup(m_validationContext, qName)
                : m_symbolTable.addRedefinedAttributeGroup(m_validationContext, qName);
            return true;
        }
        if (!isAttributeHolder(parent.m_kind) || (parent.m_kind == ATTRIBUTE_GROUP ? parent.m_component == null : parent.m_complexType == null)) {
            return false;
        }
        final QName reference = requiredQName("ref", frame);
        if (reference != null) {
            final AttributeGroupRef groupRef = new AttributeGroupRef(m_symbolTable, reference);
            if (parent.m_kind == ATTRIBUTE_GROUP) {
                ((AttributeGroup)parent.m_component).add(groupRef);
            } else {
                attributeModel(parent.m_complexType).add(groupRef);
            }
        }
        // A reference has no content of its own.
        frame.m_component = null;
        return true;
    }

    private boolean openConstraint(Frame frame, Frame parent) throws TLException {
        if (parent.m_kind != ELEMENT || parent.m_component == null) {
            return false;
        }
        final CharArrayReference name = required("name", frame);
        QName refer = null;
        if (frame.m_kind == KEYREF) {
            refer = requiredQName("refer", frame);
        }
        if (name == null || (frame.m_kind == KEYREF && refer == null)) {
            frame.m_kind = SKIP;
            return true;
        }
        final Element element = (Element)parent.m_component;
        frame.m_constraint = frame.m_kind == KEYREF ? (IdentityConstraint)new KeyrefConstraint(nameInTargetNamespace(name), element, refer)
            : (IdentityConstraint)new UniqueConstraint(nameInTargetNamespace(name), element, frame.m_kind == UNIQUE);
        m_xpathParser.initialize();
        return true;
    }

    /**
     * Builds a constraining facet and merges it into the restriction it belongs to.
     */
    private boolean openFacet(Frame frame, Frame parent) throws TLException {
        if (parent.m_kind != RESTRICTION || parent.m_restriction == null) {
            return false;
        }
        final CharArrayReference value = required("value", frame);
        if (value == null) {
            return true;
        }
        final SchemaComponent owner = parent.m_component;
        final CharArrayReference fixed = attribute("fixed");
        final ValidationFacet facet;
        switch (frame.m_kind) {
            case MIN_INCLUSIVE:
                facet = new MinInclusive(m_validationContext, owner, value, fixed);
                break;
            case MAX_INCLUSIVE:
                facet = new MaxInclusive(m_validationContext, owner, value, fixed);
                break;
            case MIN_EXCLUSIVE:
                facet = new MinExclusive(m_validationContext, owner, value, fixed);
                break;
            case MAX_EXCLUSIVE:
                facet = new MaxExclusive(m_validationContext, owner, value, fixed);
                break;
            case LENGTH:
                facet = new LengthFacet(m_validationContext, owner, value, fixed);
                break;
            case MIN_LENGTH:
                facet = new MinLength(m_validationContext, owner, value, fixed);
                break;
            case MAX_LENGTH:
                facet = new MaxLength(m_validationContext, owner, value, fixed);
                break;
            case TOTAL_DIGITS:
                facet = new TotalDigits(m_validationContext, owner, value, fixed);
                break;
            case FRACTION_DIGITS:
                facet = new FractionDigits(m_validationContext, owner, value, fixed);
                break;
            case ENUMERATION:
                final Enumeration enumeration = new Enumeration(owner);
                enumeration.add(value);
                facet = enumeration;
                break;
            case PATTERN:
                facet = new PatternFacet(m_validationContext, owner, value);
                break;
            default:
                facet = new WhiteSpaceFacet(m_validationContext, owner, value, fixed);
                break;
        }
        // Facets of one restriction are gathered: patterns and enumerations add alternatives.
        parent.m_restriction.merge(m_validationContext, facet, true);
        return true;
    }

    /**
     * Finishes what an element built once its content is read.
     */
    private void close(Frame frame) throws TLException {
        switch (frame.m_kind) {
            case RESTRICTION:
                if (frame.m_restriction != null && frame.m_restriction.getName() == null && frame.m_restriction.getBase() == null) {
                    m_validationContext.error(ValidationConstraint.missingAttribute("base", frame.m_name.toString()));
                    frame.m_restriction.setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
                }
                break;
            case LIST:
                if (frame.m_list.m_itemType == null) {
                    m_validationContext.error(ValidationConstraint.missingAttribute("itemType", frame.m_name.toString()));
                    frame.m_list.m_itemType = BasicTypes.XS_ANY_SIMPLE_TYPE;
                }
                break;
            case KEY:
            case UNIQUE:
            case KEYREF:
                // A constraint whose selector or field was rejected is left out.
                if (m_xpathParser.associate(frame.m_constraint)) {
                    ((Element)frame.m_parent.m_component).addConstraint(frame.m_constraint);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts a particle into its parent: a compositor, a model group definition or a complex type.
     *
     * @return false if the parent takes no particle.
     */
    private boolean place(Particle particle, Frame parent) throws TLException {
        if (parent.m_particle != null) {
            if (parent.m_kind == ALL && particle instanceof ContainerParticle) {
                return false;
            }
            ((ContainerParticle)parent.m_particle).add(m_validationContext, particle);
            return true;
        }
        if (parent.m_kind == GROUP && parent.m_group != null && particle instanceof ContainerParticle) {
            final GroupParticle group = new GroupParticle(parent.m_group, particle);
            if (parent.m_isRedefinition) {
                m_redefinedGroups.add(new Object[] {parent.m_group, group});
            } else {
                m_particleTable.addGroup(parent.m_group, group);
            }
            return true;
        }
        final ComplexType complexType = parent.m_complexType;
        if (complexType != null && (parent.m_kind == COMPLEX_TYPE || parent.m_kind == EXTENSION || parent.m_kind == RESTRICTION)
            && !complexType.isSimpleContent() && complexType.getParticleModel() == null && particle.getClassId() != AnyParticle.CLASS) {
            complexType.setParticleModel(new ParticleModel(m_particleTable, m_symbolTable.getSubstitutionGroup(), particle));
            complexType.addOption(SchemaComponent.ALLOWS_ELEMENTS);
            return true;
        }
        return false;
    }

    /**
     * @return true if attributes and attribute groups may appear in an element of that kind.
     */
    private static boolean isAttributeHolder(int kind) {
        return kind == COMPLEX_TYPE || kind == EXTENSION || kind == RESTRICTION || kind == ATTRIBUTE_GROUP;
    }

    /**
     * @return the attribute model of a complex type, made on first use.
     */
    private static AttributeModel attributeModel(ComplexType complexType) {
        AttributeModel model = complexType.getAttributeModel();
        if (model == null) {
            model = new AttributeModel(complexType);
            complexType.setAttributeModel(model);
        }
        return model;
    }

    /**
     * @return a wildcard from the namespace and processContents attributes.
     */
    private WildcardModel newWildcardModel() throws TLException {
        return new WildcardModel(m_validationContext, attribute("processContents"), attribute("namespace"), m_schemaContext.getTargetNamespace());
    }

    /**
     * Sets the occurrence range of a particle from minOccurs and maxOccurs.
     */
    private void setOccurs(Particle particle) throws TLException {
        final CharArrayReference minimum = attribute("minOccurs");
        final CharArrayReference maximum = attribute("maxOccurs");
        boolean isValid = true;
        if (!particle.setMinimum(minimum)) {
            m_validationContext.error(ValidationConstraint.simpleTypeValidation("minOccurs", String.valueOf(minimum), "nonNegativeInteger"));
            isValid = false;
        }
        if (!particle.setMaximum(maximum)) {
            m_validationContext.error(ValidationConstraint.simpleTypeValidation("maxOccurs", String.valueOf(maximum), "nonNegativeInteger or unbounded"));
            isValid = false;
        }
        if (isValid && particle.getMinimum() > particle.getMaximum()) {
            m_validationContext.error(SchemaComponentConstraint.particleMinGreaterThanMax(particle.toString(),
                String.valueOf(particle.getMinimum()), String.valueOf(maximum)));
            // The minimum is lowered to the maximum, so the content model can still be built.
            particle.setMinimum(particle.getMaximum());
        }
    }

    /**
     * Adds the types of a memberTypes list to a union.
     */
    private void addMemberTypes(Union union, CharArrayReference memberTypes) throws TLException {
        if (memberTypes != null) {
            final int length = memberTypes.length();
            int start = 0;
            while (start < length) {
                if (CharacterClasses.isWhitespace(memberTypes.charAt(start))) {
                    start++;
                    continue;
                }
                int end = start + 1;
                while (end < length && !CharacterClasses.isWhitespace(memberTypes.charAt(end))) {
                    end++;
                }
                union.add(new TypeReference(m_symbolTable, resolveQName(memberTypes.getSubSequence(start, end))));
                start = end;
            }
        }
    }

    /**
     * @return an anonymous simple type, named after the component that holds it.
     */
    private SimpleType newAnonymousSimpleType(Object holder) {
        final SimpleType simpleType = new SimpleType(anonymousName(holder), SchemaComponent.NO_FLAGS);
        simpleType.setIsAnonymous(true);
        return simpleType;
    }

    /**
     * @return a name with no namespace, "[holder/anonymous]", for a component with none.
     */
    private QName anonymousName(Object holder) {
        final Object name = holder instanceof SchemaComponent && ((SchemaComponent)holder).getName() != null
            ? ((SchemaComponent)holder).getName() : holder;
        return m_nameTable.get((String)null, "[" + name + "/anonymous]");
    }

    /**
     * @return the name, in the target namespace of the document.
     */
    private QName nameInTargetNamespace(CharArrayReference name) {
        return m_nameTable.get(m_schemaContext.getTargetNamespace(), Strings.trim(name));
    }

    /**
     * Resolves a QName value through the namespaces declared in the schema document; a name
     * without a prefix is in the default namespace.
     */
    private QName resolveQName(CharArrayReference value) throws TLException {
        final CharArrayReference name = Strings.trim(value);
        final int colon = name.indexOf(':');
        final CharArrayReference namespace;
        final CharArrayReference localName;
        if (colon > 0) {
            final CharArrayReference prefix = name.getSubSequence(0, colon);
            localName = name.getSubSequence(colon + 1, name.length());
            namespace = m_prefixes.get(this, prefix, Integer.MAX_VALUE);
            if (namespace == null) {
                m_validationContext.error(ValidationConstraint.invalidQnamePrefix(prefix.toString(), name.toString()));
            }
        } else {
            localName = name;
            namespace = m_prefixes.get(this, null, Integer.MAX_VALUE);
        }
        return m_nameTable.get(namespace, localName);
    }

    /**
     * @return the value of an unqualified attribute of the pending element, or null.
     */
    private CharArrayReference attribute(String name) {
        return (CharArrayReference)m_attributes.get(name);
    }

    /**
     * @return the trimmed value of a required attribute, or null after reporting its absence.
     */
    private CharArrayReference required(String name, Frame frame) throws TLException {
        final CharArrayReference value = attribute(name);
        if (value == null) {
            m_validationContext.error(ValidationConstraint.missingAttribute(name, frame.m_name.toString()));
            return null;
        }
        return Strings.trim(value);
    }

    /**
     * @return the resolved QName of a required attribute, or null after reporting its absence.
     */
    private QName requiredQName(String name, Frame frame) throws TLException {
        final CharArrayReference value = required(name, frame);
        return value != null ? resolveQName(value) : null;
    }

    /**
     * @return the boolean value of the mixed attribute of a type, false if it is absent or wrong.
     */
    private boolean parseBoolean(CharArrayReference value, ComplexType complexType) throws TLException {
        try {
            return SchemaContext.parseBoolean(value, false);
        } catch (ParseException exception) {
            m_validationContext.error(SchemaComponentConstraint.invalidComplexTypeMixed(complexType.toString(), value.toString()));
            return false;
        }
    }

    /**
     * A schema document to read: its URI, the namespace it must have and, for an included or
     * redefined one, the defaults of the document that names it.
     */
    private static final class Document {
        private final String m_uri;
        private final CharArrayReference m_namespace;
        private final boolean m_isNamespaceChecked;
        private final SchemaContext m_parent;

        private Document(String uri, CharArrayReference namespace, boolean isNamespaceChecked, SchemaContext parent) {
            m_uri = uri;
            m_namespace = namespace;
            m_isNamespaceChecked = isNamespaceChecked;
            m_parent = parent;
        }
    }

    /**
     * An open schema element and what it builds. The complex type being defined and the scope of
     * local declarations are inherited from the parent.
     */
    private static final class Frame {
        private int m_kind;
        private final QName m_name;
        private final Frame m_parent;
        /**
         * The element, attribute, type or attribute group declared; for a restriction, the type
         * that owns its facets.
         */
        private SchemaComponent m_component;
        private ComplexType m_complexType;
        private SchemaComponent m_scope;
        private Restriction m_restriction;
        private ListType m_list;
        private Union m_union;
        private Particle m_particle;
        /**
         * The name of a model group being defined.
         */
        private QName m_group;
        private boolean m_isRedefinition;
        private IdentityConstraint m_constraint;

        private Frame(int kind, QName name, Frame parent) {
            m_kind = kind;
            m_name = name;
            m_parent = parent;
            if (parent != null) {
                m_complexType = parent.m_complexType;
                m_scope = parent.m_scope;
            }
        }
    }

    /**
     * A simple type derived by list, the base of the simple type that holds it. Its facet checks
     * each item with the facet of the item type.
     */
    private static final class ListType extends SimpleSchemaComponent {
        private SchemaComponent m_itemType;

        private ListType(SchemaComponent itemType) {
            super((QName)null);
            m_itemType = itemType;
            setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
        }

        public int getClassId() {
            return 80;
        }

        public SchemaComponent resolve(ValidationContext validationContext) throws ValidationException {
            if (!isResolved()) {
                setIsResolved(true);
                m_itemType = m_itemType.resolve(validationContext);
                if (m_itemType == null) {
                    m_itemType = BasicTypes.XS_ANY_SIMPLE_TYPE;
                }
                final ListFacet facet = new ListFacet(this);
                facet.setValidationFacet(validationContext, m_itemType.getValidationFacet());
                setValidationFacet(facet);
            }
            return this;
        }

        /**
         * A list takes the basic type of its items, as its facet takes their data type, so that
         * the facets of a type derived from the list read their bounds as items.
         */
        public int getBasicType() {
            return m_itemType != null ? m_itemType.getBasicType() : super.getBasicType();
        }

        public CharArrayReference defaultValue(ValidationContext validationContext) {
            return null;
        }

        public String toString() {
            return "list of " + m_itemType;
        }
    }

    /**
     * An attribute declared by reference to a global one. It resolves to an attribute of that
     * declaration's name and type, with the use and value constraint given at the reference.
     */
    private static final class AttributeReference extends SchemaComponentRef {
        private final int m_use;
        private final CharArrayReference m_defaultValue;
        private final CharArrayReference m_fixedValue;
        private Attribute m_attribute;

        private AttributeReference(ValidationDocument validationDocument, QName name, int use, CharArrayReference defaultValue, CharArrayReference fixedValue) {
            super(validationDocument, name);
            m_use = use;
            m_defaultValue = defaultValue;
            m_fixedValue = fixedValue;
        }

        public int getClassId() {
            return 5;
        }

        public SchemaComponent resolve(ValidationContext validationContext) throws ValidationException {
            if (m_attribute == null) {
                final Attribute declaration = m_validationDocument.getAttribute(getName(), null);
                if (declaration == null) {
                    validationContext.error(ValidationRule.attributeAbsent(getName().toString()));
                    m_attribute = new Attribute(getName(), 0, m_defaultValue, m_fixedValue, m_use);
                } else {
                    declaration.resolve(validationContext);
                    final CharArrayReference fixedValue = m_fixedValue != null ? m_fixedValue : declaration.getFixedValue();
                    final CharArrayReference defaultValue = m_defaultValue != null || fixedValue != null ? m_defaultValue : declaration.getDefaultValue();
                    m_attribute = new Attribute(getName(), 0, defaultValue, fixedValue, m_use);
                    m_attribute.setBase(declaration.getBase());
                }
                m_attribute.resolve(validationContext);
            }
            return m_attribute;
        }

        public String toString() {
            return "attribute " + getName();
        }
    }
}
