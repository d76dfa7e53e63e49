package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.parser.nodes.BinaryMetaNode;
import com.drabenix.parser.nodes.CDataMetaNode;
import com.drabenix.parser.nodes.CommentMetaNode;
import com.drabenix.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.parser.nodes.ElementMetaNode;
import com.drabenix.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.parser.nodes.TextMetaNode;
import com.drabenix.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.XSI;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.key.IdentityConstraint;
import com.drabenix.validation.key.KeyPatternMatcher;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

/**
 * The validating output sequence performs validation functions against an input source.
 */

public class ValidatingOutputSequence implements OutputSequence, NodeOutputSequence, EntityListener, NotationListener
{
    /**
     * The name table used by the validation document.
     */

    private QNameTable m_qNameTable;

    /**
     * The most recent element encountered.
     */

    private ValidationElement m_element;

    /**
     * Indicates whether the name remapping feature has been enabled.
     */

    private boolean m_isNameRemapEnabled;

    /**
     * The validation document being processed by this sequence.
     */

    private ValidationDocument m_validationDocument;

    /**
     * The output sequence being written to.
     */
    protected OutputSequence m_outputSequence;

    /**
     * The node output sequence being written to.
     */

    private NodeOutputSequence m_nodeOutputSequence;

    /**
     * The stack of open element validation support structures.
     */

    private Stack m_stack;

    /**
     * The current schema component being validated.
     */

    private SchemaComponent m_component;

    /**
     * The attribute model of the current schema component being validated.
     */

    private AttributeModel m_attributeModel;

    /**
     * The record of attribute existence consulted by the attribute model.
     */

    private BitVector m_attributeExistence;

    /**
     * The current content model being applied.
     */

    private ContentModel m_contentModel;

    /**
     * The current content model context.
     */

    private ContentModelState m_modelContext;

    /**
     * The current processing model in effect.
     */

    private int m_processingModel;

    /**
     * The original processing model in effect.
     */

    private int m_originalProcessingModel;

    /**
     * Accumulates text to form the value of attributes, text and CDATA sections.
     */

    private final UnsyncStringBuffer m_accumulator;

    /**
     * The meta-node instance used to associate with underlying schema annotation nodes.
     */

    private AttributeMetaNode m_attributeMetaNode;

    /**
     * The element annotation instance associated with the validation element being processed.
     */

    private ElementAnnotation m_elementAnnotation;

    /**
     * The validation context that represents the instance being processed.
     */

    private ValidationContext m_validationContext;

    /**
     * The instance which scans the instance for constraint patterns.
     */

    private KeyPatternMatcher m_keyPatternMatcher;

    /**
     * The element established by refine(), applied when the stack of open elements becomes empty.
     */

    private ValidationElement m_refinement;

    /**
     * The unordered set of schema attributes contained in the current open element.
     */

    protected final Attributes m_attributes;

    /**
     * The lexical value of the xsi:type attribute of the current element, if present.
     */

    protected CharArrayReference m_xsiType;

    /**
     * The record of attribute identifiers that are the xsi: attributes.
     */

    private final BitVector m_xsiAttributes;

    /**
     * Indicates whether element was nilled.
     */

    private boolean m_xsiNilTrue;

    /**
     * The default (or fixed) value of the declaration of the element last validated, if any.
     */

    private CharArrayReference m_defaultValue;

    /**
     * Indicates whether a fatal error has been seen and processing should terminate.
     */

    private boolean m_fatalErrorOccured;

    /**
     * The node identifier of the most recently processed node.
     */

    protected int m_lastNodeId;

    /**
     * The cumulative count of all nodes created by this sequence.
     */

    protected int m_newNodeCount;

    /**
     * The default initial size for the accumulator text buffer.
     */

    private static final int DEFAULT_INITIAL_SIZE = 4096;

    /**
     * The string that stands in for absent in context information returned as "{absent}".
     */

    private static final String ABSENT = "{absent}";

    /**
     * Constructor.
     * @param validationDocument The validation document consulted during processing.
     * @param outputSequence The output sequence into which nodes are stored.
     */

    public ValidatingOutputSequence(final ValidationDocument validationDocument, final OutputSequence outputSequence)
    {
        // Processing model 0 reports unknown elements and attributes as errors.
        this(new DefaultParserContext(), validationDocument, outputSequence, 0);
    }

    /**
     * Constructor.
     * @param parserContext The parser context to access.
     * @param validationDocument The validation document consulted during processing.
     * @param outputSequence The output sequence into which nodes are stored.
     * @param processingMode The mode of processing.
     */

    public ValidatingOutputSequence(final ParserContext parserContext, final ValidationDocument validationDocument,
            final OutputSequence outputSequence, final int processingMode)
    {
        this(parserContext, validationDocument, processingMode);

        assert outputSequence != null
            : "ValidatingOutputSequence(): outputSequence is null.";

        m_outputSequence = outputSequence;
    }

    /**
     * Constructor.
     * @param parserContext The parser context to access.
     * @param validationDocument The validation document consulted during processing.
     * @param nodeOutputSequence The node output sequence into which nodes are stored.
     */

    public ValidatingOutputSequence(final ParserContext parserContext, final ValidationDocument validationDocument,
            final NodeOutputSequence nodeOutputSequence)
    {
        this(parserContext, validationDocument, 0);

        assert nodeOutputSequence != null
            : "ValidatingOutputSequence(): nodeOutputSequence is null.";

        m_nodeOutputSequence = nodeOutputSequence;
    }

    /**
     * Constructor.
     * @param validationDocument The validation document consulted during processing.
     * @param nodeOutputSequence The node output sequence into which nodes are stored.
     */

    public ValidatingOutputSequence(final ValidationDocument validationDocument,
            final NodeOutputSequence nodeOutputSequence)
    {
        this(new DefaultParserContext(), validationDocument, 0);

        assert nodeOutputSequence != null
            : "ValidatingOutputSequence(): nodeOutputSequence is null.";

        m_nodeOutputSequence = nodeOutputSequence;
    }

    /**
     * Constructor.
     * @param parserContext The parser context to access.
     * @param validationDocument The validation document consulted during processing.
     * @param processingMode The mode of processing.
     */

    private ValidatingOutputSequence(final ParserContext parserContext, final ValidationDocument validationDocument,
            final int processingMode)
    {
        assert parserContext != null
            : "ValidatingOutputSequence(): parserContext is null.";
        assert validationDocument != null
            : "ValidatingOutputSequence(): validationDocument is null.";

        m_validationContext = new ValidationContext(parserContext, this, validationDocument);
        m_validationDocument = validationDocument;
        m_stack = new Stack();
        m_component = null;
        m_modelContext = null;
        m_processingModel = processingMode;
        m_originalProcessingModel = processingMode;
        m_accumulator = new UnsyncStringBuffer(DEFAULT_INITIAL_SIZE);
        m_attributeExistence = new BitVector();
        m_attributeMetaNode = new AttributeMetaNode();
        m_qNameTable = validationDocument.getQNameTable();
        // Remapping is on by default only when the parser's name table is not the validation
        // document's.
        m_isNameRemapEnabled = m_qNameTable != parserContext.getNameTable();
        // Called from the constructor, so an override runs before a subclass's own fields are
        // initialized.
        m_elementAnnotation = createElementAnnotation();

        m_validationDocument.initContext(m_validationContext);

        m_attributes = new Attributes();
        m_xsiAttributes = new BitVector();

        registerXSIAttributes(m_xsiAttributes, m_qNameTable);
    }

    /**
     * Reports an exception associated with processing.
     * @param severity The severity of the exception.
     * @param exception The exception that occured.
     * @exception TLException An error has occured.
     */

    public void notify(final Priority severity, final TLException exception)
        throws TLException
    {
        // The constructors set exactly one sink. If both are set, as after setOutputSequence(),
        // m_outputSequence takes precedence here and in the other forwarding methods.
        if (m_outputSequence != null)
        {
            m_outputSequence.notify(severity, exception);
        }
        else
        {
            m_nodeOutputSequence.notify(severity, exception);
        }

        // A fatal error stops setComplete() from closing elements and post-validating.
        if (severity.equals(ErrorPriority.FATAL))
        {
            m_fatalErrorOccured = true;
        }
    }

    /**
     * Identifies the document being parsed.
     * @param documentURI The document URI of the document being parsed.
     * @exception TLException An error has occured.
     */

    public void identify(final CharArrayReference documentURI)
        throws TLException
    {
        // Only the OutputSequence sink receives the document URI.
        if (m_outputSequence != null)
        {
            m_outputSequence.identify(documentURI);
        }
    }

    /**
     * Initializes the structure store to receive nodes for the given document.
     * @param documentURI The document URI of the document.
     * @exception TLException An error has occured.
     */

    public void storeDocument(final CharArrayReference documentURI)
        throws TLException
    {
        // Counters restart so ids of a new document carry no offset from the previous one.
        clearCounters();

        if (m_outputSequence != null)
        {
            m_outputSequence.storeDocument(documentURI);
        }
        else
        {
            m_nodeOutputSequence.storeDocument(documentURI);
        }
    }

    /**
     * Stores the typed value representation determined from validation.
     * @param typedValue The typed value instance that represents the value and its type.
     * @exception TLException An error has occured.
     */

    public void storeTypedValue(final TypedValue typedValue)
        throws TLException
    {
        if (m_outputSequence != null)
        {
            m_outputSequence.storeTypedValue(typedValue);
        }
        else
        {
            m_nodeOutputSequence.storeTypedValue(typedValue);
        }
    }

    /**
     * Indicates that the source document processed represented by the node output sequence is now complete.
     * @exception TLException An error has occured.
     */

    public void setComplete()
        throws TLException
    {
        final ValidationContext validationContext;

        try
        {
            validationContext = m_validationContext;

            // Open elements are closed and post-validation runs only when no fatal error was seen,
            // either by the context or through notify().
            if ((validationContext.getFatalErrorCount() == 0) && (m_fatalErrorOccured == false))
            {
                closeElements(0);

                validationContext.postValidate();
            }
        }
        catch (final TLException exception)
        {
            // The failure is reported downstream as an error before it is rethrown.
            if (m_outputSequence != null)
            {
                m_outputSequence.notify(ErrorPriority.ERROR, exception);
            }
            else
            {
                m_nodeOutputSequence.notify(ErrorPriority.ERROR, exception);
            }

            throw exception;
        }
        finally
        {
            // Downstream completion and clearing of per-document state run even when validation
            // throws.
            if (m_outputSequence != null)
            {
                m_outputSequence.setComplete();
            }
            else
            {
                m_nodeOutputSequence.setComplete();
            }

            m_elementAnnotation.reset();

            m_attributes.clear();
            m_elementAnnotation.reset();

            if (m_xsiType != null)
            {
                m_xsiType.release();
                m_xsiType = null;
            }

            clearCounters();
        }
    }

    /**
     * Returns the name table used by the structure store.
     * @return The name table used by the structure store.
     */

    public final QNameTable getNameTable()
    {
        QNameTable qNameTable = null;

        if (m_outputSequence != null)
        {
            qNameTable = m_outputSequence.getNameTable();
        }

        // Falls back to the validation context's table when there is no OutputSequence sink or it
        // returns none.
        if ((qNameTable == null) && (m_validationContext != null))
        {
            qNameTable = m_validationContext.getNameTable();
        }

        return qNameTable;
    }

    /**
     * Stores the namespace prefix mapping.
     * @param externalId The node identifier external to this sequence.
     * @param prefix The namespace prefix.
     * @param namespaceURI The namespace URI.
     * @param depth The depth of the node.
     * @param attributeMarkup The attribute markup record.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeNamespace(final int externalId, final CharArrayReference prefix,
            final CharArrayReference namespaceURI, final int depth, final AttributeMarkup attributeMarkup,
            final boolean isComplete)
        throws TLException
    {
        assert namespaceURI != null
            : "DeferredValidationOutputSequence::storeNamespace(): namespaceURI is null.";

        // Identifiers are offset by m_newNodeCount, the number of default attribute nodes this
        // sequence has inserted. For example, externalId 10 after two defaulted attributes is
        // stored as 12.
        m_lastNodeId = externalId + m_newNodeCount;

        // Values may arrive in pieces. Earlier pieces accumulate until isComplete, and the last
        // piece is appended to them.
        if (isComplete == false)
        {
            m_accumulator.append(namespaceURI);
        }
        else
        {
            final CharArrayReference value;
            final CharArrayReference copyPrefix;

            copyPrefix = prefix != null ? prefix.copy(true) : null;

            if (m_accumulator.length() > 0)
            {
                m_accumulator.append(namespaceURI);

                value = m_accumulator.copy(true);

                m_accumulator.clear();
            }
            else
            {
                value = namespaceURI.copy(true);
            }

            // Mapped immediately, so prefixes declared on the current start tag are in scope when
            // xsi:type is resolved at flush().
            m_validationContext.mapNamespace(copyPrefix, value, depth);

            m_attributes.add(copyPrefix, null, value, depth, '"', true);
            // Marked so flush() stores it without attribute validation.
            m_attributes.getTypeAnnotation(m_attributes.getLength() - 1).makeNamespaceAttribute();
        }
    }

    /**
     * Stores the attribute name, type, and value resolved by validation.
     * @param externalId The node identifier external to this sequence.
     * @param prefix The prefix of the attribute.
     * @param name The name of the attribute.
     * @param value The attribute value.
     * @param depth The depth of the attribute.
     * @param annotation The type annotation for the attribute.
     * @param attributeMarkup The attribute markup record.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeAttribute(final int externalId, final CharArrayReference prefix, QName name,
            final CharArrayReference value, final int depth, final TypeAnnotation annotation,
            final AttributeMarkup attributeMarkup, final boolean isComplete)
        throws TLException
    {
        assert value != null
            : "DeferredValidationOutputSequence::storeAttribute(): value is null.";

        m_lastNodeId = externalId + m_newNodeCount;

        if (isComplete == false)
        {
            m_accumulator.append(value);
        }
        else
        {
            final CharArrayReference v;

            if (m_accumulator.length() > 0)
            {
                m_accumulator.append(value);

                v = m_accumulator.copy(true);

                m_accumulator.clear();
            }
            else
            {
                v = value.copy(false);
            }

            // The name is remapped into the validation document's table so its unique id matches
            // the ids set in registerXSIAttributes().
            if (m_isNameRemapEnabled == true)
            {
                name = m_qNameTable.get(name.getNamespaceURI(), name.getLocalName());
            }

            m_attributes.add(prefix != null ? prefix.copy(false) : null, name, v, depth, null, '"');

            if (m_xsiAttributes.test(name.getUniqueId()) == true)
            {
                final CharArrayReference localName;

                localName = name.getLocalName();

                // xsi:nil is parsed at once. xsi:type is kept as text and resolved at flush(),
                // after every namespace declaration of the start tag has been mapped.
                if (localName.equals("nil") == true)
                {
                    m_elementAnnotation.setXSINil(parseXSINil(v));
                }
                else if (localName.equals("type") == true)
                {
                    m_xsiType = v.copy(false);
                }

                // Marked so validateAttribute() skips it.
                m_attributes.getTypeAnnotation(m_attributes.getLength() - 1).makeXSIAttribute();
            }
        }
    }

    /**
     * Stores a buffer of binary data.
     * @param externalId The node identifier external to this sequence.
     * @param contentType The assigned content type of the binary block.
     * @param binary The buffer containing the binary data.
     * @param offset The offset in the buffer at which the data starts.
     * @param length The length of the binary data in bytes.
     * @param depth The depth of the binary.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeBinary(final int externalId, final CharArrayReference contentType, final byte[] binary,
            final int offset, final int length, final int depth, final boolean isComplete)
        throws TLException
    {
        // Closing before storing makes a pending start tag and its attributes precede this node.
        closeElements(depth);

        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeBinary(m_lastNodeId, contentType, binary, offset, length, depth, isComplete);
    }

    /**
     * Stores a binary node, wrapping any failure in a store exception.
     * @param binaryMetaNode The instance that represents the binary metadata.
     * @exception TLException A failure has occured.
     */

    public void storeBinary(final BinaryMetaNode binaryMetaNode)
        throws TLException
    {
        try
        {
            m_nodeOutputSequence.storeBinary(binaryMetaNode);
        }
        catch (final TLException tl)
        {
            throw new StoreException ("", tl);
        }
    }

    /**
     * Stores a CDATA section.
     * @param externalId The node identifier external to this sequence.
     * @param data The CDATA section.
     * @param depth The depth of the node.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeCData(final int externalId, final CharArrayReference data, final int depth,
            final boolean isComplete)
        throws TLException
    {
        closeElements(depth);

        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeCData(m_lastNodeId, data, depth, isComplete);
    }

    /**
     * Stores a non-validated character content into the instance
     * @param cdataMetaNode The instance that represents the cdata metadata.
     * @exception TLException A failure has occured.
     */

    public void storeCData(final CDataMetaNode cdataMetaNode)
        throws TLException
    {
        final int depth;

        depth = cdataMetaNode.getDepth();

        // Only positive depths close elements. CDATA at depth 0 neither flushes a pending start
        // tag nor pops open elements.
        if (depth > 0)
        {
            closeElements(depth);
        }

        m_nodeOutputSequence.storeCData(cdataMetaNode);
    }

    /**
     * Stores a comment.
     * @param externalId The node identifier external to this sequence.
     * @param data The comment.
     * @param depth The depth of the node.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeComment(final int externalId, final CharArrayReference data, final int depth,
            final boolean isComplete)
        throws TLException
    {
        closeElements(depth);

        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeComment(m_lastNodeId, data, depth, isComplete);
    }

    /**
     * Stores a non-validated comment into the instance
     * @param commentMetaNode The instance that represents the comment metadata.
     * @exception TLException A failure has occured.
     */

    public void storeComment(final CommentMetaNode commentMetaNode)
        throws TLException
    {
        closeElements(commentMetaNode.getDepth());
        m_nodeOutputSequence.storeComment(commentMetaNode);
    }

    /**
     * Stores an element and its immediately validated annotation.
     * @param externalId The node identifier external to this sequence.
     * @param prefix The prefix of the element.
     * @param name The qualified name instance of the element.
     * @param depth The depth of the element.
     * @param annotation The type annotation for the element.
     * @param isNil Indicates whether the element is nill.
     * @exception TLException An error has occured.
     */

    public void storeElement(final int externalId, final CharArrayReference prefix, final QName name, final int depth,
            final ElementAnnotation annotation, final boolean isNil)
        throws TLException
    {
        closeElements(depth);

        m_lastNodeId = externalId + m_newNodeCount;
        m_element = createValidationElement(m_lastNodeId, prefix, name, depth, isNil);
    }

    /**
     * Stores an element taxonomy from the source
     * @param elementMetaNode The element metadata.
     * @throws TLException Indicates an error has occured.
     */

    public void storeElement(final ElementMetaNode elementMetaNode)
        throws TLException
    {
        assert elementMetaNode != null
            : "ValidatingOutputSequence::storeElement(): elementMetaNode is null.";

        // This path numbers elements from m_lastNodeId, and storeElement() then still adds
        // m_newNodeCount. With m_lastNodeId 5 and two inserted nodes, the element is stored as 8.
        storeElement(++m_lastNodeId, elementMetaNode.getPrefix(), elementMetaNode.getQName(),
            elementMetaNode.getDepth(), (ElementAnnotation) elementMetaNode.getTypeAnnotation(),
            elementMetaNode.isNill());
    }

    /**
     * Stores an inspected namespace node to this sequence.
     * @param attributeMetaNode The namespace attribute node.
     * @throws TLException Indicates an error has occured.
     */

    public void storeNamespace(final AttributeMetaNode attributeMetaNode)
        throws TLException
    {
        assert attributeMetaNode != null
            : "ValidatingOutputSequence::storeNamespace(): attributeMetaNode is null.";

        final QName name;

        name = attributeMetaNode.getQName();

        // A name with no namespace URI gives a null prefix; otherwise the local name is passed as
        // the prefix.
        storeNamespace(++m_lastNodeId, name.getNamespaceURI() == null ? null : name.getLocalName(),
            attributeMetaNode.getValue(), attributeMetaNode.getDepth(), null, attributeMetaNode.isComplete());
    }

    /**
     * Stores an inspected attribute node to this sequence.
     * @param attributeMetaNode The source attribute node.
     * @throws TLException Indicates an error has occured.
     */

    public void storeAttribute(final AttributeMetaNode attributeMetaNode)
        throws TLException
    {
        assert attributeMetaNode != null
            : "ValidatingOutputSequence::storeAttribute(): attributeMetaNode is null.";

        storeAttribute(++m_lastNodeId, attributeMetaNode.getPrefix(), attributeMetaNode.getQName(),
            attributeMetaNode.getValue(), attributeMetaNode.getDepth(), attributeMetaNode.getTypeAnnotation(),
            attributeMetaNode.getAttributeMarkup(), attributeMetaNode.isComplete());
    }

    /**
     * Stores a Processing instruction to the sequence.
     * @param externalId The node identifier external to this sequence.
     * @param target The target of the processing instruction.
     * @param data The data of the processing instruction.
     * @param depth The depth of the processing instruction.
     * @param whiteSpace The white space between the target and data portions of the processing instruction.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storePI(final int externalId, final CharArrayReference target, final CharArrayReference data,
            final int depth, final CharArrayReference whiteSpace, final boolean isComplete)
        throws TLException
    {
        closeElements(depth);

        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storePI(m_lastNodeId, target, data, depth, whiteSpace, isComplete);
    }

    /**
     * Stores a non-validated processing instruction flagment into the instance
     * @param processingInstructionMetaNode The instance that represents the processing instruction metadata.
     * @exception TLException A failure has occured.
     */

    public void storePI(final ProcessingInstructionMetaNode processingInstructionMetaNode)
        throws TLException
    {
        closeElements(processingInstructionMetaNode.getDepth());
        m_nodeOutputSequence.storePI(processingInstructionMetaNode);
    }

    /**
     * Stores text characters.
     * @param externalId The node identifier external to this sequence.
     * @param characters The characters of this instance.
     * @param depth The depth of the node.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeText(final int externalId, final CharArrayReference characters, final int depth,
            final boolean isComplete)
        throws TLException
    {
        // An empty text right after a start tag is no content: the element stays pending, so its
        // end closes it as empty and closeElements() supplies its default value.
        if ((m_element != null) && (characters.length() == 0))
        {
            return;
        }

        validateText(characters, depth, isComplete);

        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeText(m_lastNodeId, characters, depth, isComplete);
    }

    /**
     * Validates and stores text characters representing the PCDATA aspect of an XML document.
     * @param textMetaNode The textMetaNode instance.
     * @exception TLException An error has occured.
     */

    public void storeText(final TextMetaNode textMetaNode)
        throws TLException
    {
        assert textMetaNode != null
            : "ValidatingOutputSequence::storeText(): textMetaNode is null.";

        if ((m_element != null) && (textMetaNode.getValue().length() == 0))
        {
            return;
        }

        validateText(textMetaNode.getValue(), textMetaNode.getDepth(), textMetaNode.isComplete());
        m_nodeOutputSequence.storeText(textMetaNode);
    }

    /**
     * Stores white space scanned from a document.
     * @param externalId The node identifier external to this sequence.
     * @param whiteSpace The characters of the white space.
     * @param depth The depth of the white space.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeWhiteSpace(final int externalId, final CharArrayReference whiteSpace, final int depth,
            final boolean isComplete)
        throws TLException
    {
        // White space never calls closeElements(). It does not flush a pending start tag or close
        // elements, so attributes may still follow it.
        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeWhiteSpace(m_lastNodeId, whiteSpace, depth, isComplete);
    }

    /**
     * Stores a non-validated white space fragment into the instance
     * @param whiteSpaceMetaNode The instance that represents the white space metadata.
     * @exception TLException A failure has occured.
     */

    public void storeWhiteSpace(final WhiteSpaceMetaNode whiteSpaceMetaNode)
        throws TLException
    {
        m_nodeOutputSequence.storeWhiteSpace(whiteSpaceMetaNode);
    }

    /**
     * Stores the XML declaration that defines the document instance, as appropriate.
     * @param externalId The node identifier external to this sequence.
     * @param version The XML version of the declaration.
     * @param encoding The character encoding of the document entity.
     * @param standalone Indicates whether the document entity is standalone.
     * @param prefix The original characters of the XML declaration.
     * @exception TLException An error has occured.
     */

    public void storeXMLDeclaration(final int externalId, final CharArrayReference version,
            final CharArrayReference encoding, final CharArrayReference standalone, final CharArrayReference prefix)
        throws TLException
    {
        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeXMLDeclaration(m_lastNodeId, version, encoding, standalone, prefix);

        checkStandalone(standalone);
    }

    /**
     * Stores a non-validated XML declaration fragment into the instance
     * @param xmlDeclarationMetaNode The instance that represents the XML declaration metadata.
     * @exception TLException A failure has occured.
     */

    public void storeXMLDeclaration(final XMLDeclarationMetaNode xmlDeclarationMetaNode)
        throws TLException
    {
        m_nodeOutputSequence.storeXMLDeclaration(xmlDeclarationMetaNode);
        checkStandalone(xmlDeclarationMetaNode.getStandAloneData());
    }

    /**
     * Stores a document type definition.
     * @param externalId The node identifier external to this sequence.
     * @param name The name of the document.
     * @param externalId2 The external indentifier of the document.
     * @param declarations The declarations of the document definition.
     * @param docTypeMarkup The document type markup record.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @exception TLException An error has occured.
     */

    public void storeDocTypeDeclaration(final int externalId, final CharArrayReference name,
            final CharArrayReference externalId2, final CharArrayReference declarations,
            final DocTypeMarkup docTypeMarkup, final boolean isComplete)
        throws TLException
    {
        m_lastNodeId = externalId + m_newNodeCount;
        m_outputSequence.storeDocTypeDeclaration(m_lastNodeId, name, externalId2, declarations, docTypeMarkup,
            isComplete);
    }

    /**
     * Stores a non-validated document type declaration fragment into the instance
     * @param docTypeDeclarationMetaNode The instance that represents the document type declaration metadata.
     * @exception TLException A failure has occured.
     */

    public void storeDocTypeDeclaration(final DocTypeDeclarationMetaNode docTypeDeclarationMetaNode)
        throws TLException
    {
        m_nodeOutputSequence.storeDocTypeDeclaration(docTypeDeclarationMetaNode);
    }

    // EntityListener

    /**
     * Called to signal that an entity has been declared.
     * @param entity The entity that has been declared.
     */

    public final void entityDeclared(final Entity entity)
    {
        m_validationContext.addEntity(entity);
    }

    // NotationListener

    /**
     * Called to signal that a notation has been declared and should be noted for validation purposes.
     * @param name The name of the notation.
     * @param isPublic Indicates whether the external identifier is public.
     * @param publicId The public identifier of the external entity.
     * @param uri The system identifier of the external entity.
     */

    public final void notationDeclaration(final QName name, final boolean isPublic, final CharArrayReference publicId,
            final CharArrayReference uri)
    {
        m_validationContext.addNotation(new Notation(name, publicId, uri));
    }

    /**
     * Marks the validation document as being standalone, such as when the xml declaration indicates "standalone='yes'".
     */

    public final void markAsStandalone()
    {
        m_validationContext.markStandalone(true);
    }

    /**
     * Returns the validation context associated with the output sequence.
     * @return The validation context associated with the output sequence.
     */

    public final ValidationContext getValidationContext()
    {
        return m_validationContext;
    }

    /**
     * Clears all counters related to keeping track of node creation.
     */

    public void clearCounters()
    {
        m_newNodeCount = 0;
        m_lastNodeId = 0;
    }

    /**
     * Resets this sequence to its original state.
     */

    public void reset()
    {
        m_accumulator.clear();
        m_attributeExistence.clear();
        m_stack.clear();

        m_validationContext.flush();

        // A refined sequence returns to its refinement target rather than an empty scope, so it
        // can be reused for another instance.
        if (m_refinement != null)
        {
            m_refinement.reset();

            m_component = m_refinement.getComponent();
            m_contentModel = m_refinement.getContentModel();
            m_modelContext = m_refinement.getModelContext();
            m_attributeModel = m_component.getAttributeModel();
        }
        else
        {
            m_attributeModel = null;
            m_component = null;
            m_contentModel = null;
            m_modelContext = null;
        }

        m_processingModel = m_originalProcessingModel;

        clearCounters();
    }

    /**
     * Sets the output sequence to which nodes are written.
     * @param outputSequence The output sequence to which nodes are written.
     */

    public final void setOutputSequence(final OutputSequence outputSequence)
    {
        assert outputSequence != null
            : "ValidatingOutputSequence::setOutputSequence(): outputSequence is null.";

        m_outputSequence = outputSequence;
        // Switching the sink also discards open elements, accumulated text and id counters.
        reset();
    }

    /**
     * Sets a flag that controls whether the name table of the output sequence should be mapped against incoming
     * node names before incurring work to map the schema annotation information.
     * @param enabled Indicates that the name table of the output sequence should be mapped against incoming
     * node names before incurring work to map the schema annotation information.
     */

    public final void remapNames(final boolean enabled)
    {
        m_isNameRemapEnabled = enabled;
    }

    /**
     * Refines the validation instance to a specific type or element name.
     * @param nameIndex The index of the name of the type or element.
     * @param isType Indicates that the name is of a type.
     * @return Indicates whether the refinement was possible.
     * @throws TLException Indicates a failure occured.
     */

    public boolean refine(final int nameIndex, final boolean isType)
        throws TLException
    {
        return refine(m_validationContext.getNameTable().get(nameIndex), isType);
    }

    /**
     * Refines the validation instance to a specific type or element name.
     * @param qName The type or element name.
     * @param isType Indicates that the name is of a type.
     * @return Indicates whether the refinement was possible.
     * @throws TLException Indicates a failure occured.
     */

    public boolean refine(final QName qName, final boolean isType)
        throws TLException
    {
        assert qName != null
            : "ValidatingOutputSequence::refine(): name is null.";

        // The first refinement resolves a top-level type or element. Later ones accept only
        // element names, resolved within the component already in scope.
        if (m_component == null)
        {
            m_component = isType ? m_validationDocument.getType(qName)
                                 : m_validationDocument.getElement(qName, null);
        }
        else
        {
            assert isType == false
                : "ValidatingOutputSequence::refine(): m_component already in scope.";

            m_component = m_validationDocument.getElement(qName, m_component);
        }

        // Any open elements are discarded; validation restarts at the refined component.
        m_stack.clear();

        if (m_component != null)
        {
            m_contentModel = m_component.getContentModel();
            m_modelContext = m_contentModel != null ? m_contentModel.newContext() : null;
            m_attributeModel = m_component.getAttributeModel();

            // This snapshot is used by closeElements() when the stack empties and by reset(). It
            // always carries the original processing model.
            m_refinement = new ValidationElement(m_originalProcessingModel, m_component, m_contentModel, m_modelContext,
                null);

            return true;
        }

        // On failure m_component is left null, while any earlier m_refinement is kept.
        return false;
    }

    /**
     * Validates the element against the content models of the current and ancestor validation elements.
     * @exception TLException An error has occured.
     */

    public void validateElement()
        throws TLException
    {
        assert m_element != null
            : "ValidatingOutputSequence::validateElement(): m_element is null.";

        // Repeated calls for the same pending element do nothing.
        if (m_element.m_isValidated == true)
        {
            return;
        }

        m_element.m_isValidated = true;

        QName name;
        Element element;
        ElementAnnotation annotation;

        name = m_element.m_name;
        element = null;
        annotation = m_elementAnnotation;

        // Schema lookups must use the validation document's names, which are separate objects from
        // the parser's when remapping is enabled.
        if (m_isNameRemapEnabled == true)
        {
            name = m_qNameTable.get(name.getNamespaceURI(), name.getLocalName());
        }

        // Attribute presence is tracked per element, so the record starts empty for each start
        // tag.
        m_attributeExistence.clear();
        m_defaultValue = null;

        // Processing models: 0 reports unknown elements, 2 accepts them, 1 skips validation.
        switch (m_processingModel)
        {
            case 0:
            case 2:
                SchemaComponent attributeVerifier;

                if (m_component != null)
                {
                    if (m_contentModel != null)
                    {
                        // The parent's content model accepts the child name. Its model context
                        // then supplies the child's declaration and processing model; a null
                        // context falls back to lax model 2.
                        m_contentModel.accept(m_validationContext, m_component, m_modelContext, name);

                        if (m_modelContext != null)
                        {
                            m_component = m_modelContext.getCurrentScope();
                            m_processingModel = m_modelContext.getProcessingModel();
                        }
                        else
                        {
                            m_component = null;
                            m_processingModel = 2;
                        }

                        if (m_component == null)
                        {
                            // No declaration came from the model context, so a global element
                            // declaration of the same name is tried.
                            m_component = m_validationDocument.getElement(name, null);
                        }

                        m_attributeModel = (m_component != null) ? m_component.getAttributeModel() : null;
                        attributeVerifier = m_component;
                        element = (Element) m_component;

                        if ((m_component == null) && (m_processingModel == 0))
                        {
                            error(ValidationConstraint.unknownElement(name.toString()));
                            // Its content is then accepted laxly, as for the unknown elements below.
                            m_processingModel = 2;
                        }
                    }
                    else
                    {
                        m_component = m_validationDocument.getElement(name, null);
                        element = (Element) m_component;
                        attributeVerifier = m_component;

                        if (m_component == null)
                        {
                            if (m_processingModel == 0)
                            {
                                error(ValidationConstraint.unknownElement(name.toString()));
                            }

                            // An unknown element gets a permissive anyType declaration and model
                            // 2, so its descendants are accepted without further unknown-element
                            // errors.
                            element = new Element(name, BasicTypes.XS_ANY_TYPE);
                            element.setContentModel(AnyContentModel.getInstance(2));
                            element.makePermissive();

                            m_component = element;
                            m_processingModel = 2;

                            m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
                            m_attributeModel = null;
                        }
                    }
                }
                else
                {
                    m_component = m_validationDocument.getElement(name, null);
                    element = (Element) m_component;
                    attributeVerifier = m_component;

                    if (m_component == null)
                    {
                        if (m_processingModel == 0)
                        {
                            error(ValidationConstraint.unknownElement(name.toString()));
                        }

                        element = new Element(name, BasicTypes.XS_ANY_TYPE);
                        element.setContentModel(AnyContentModel.getInstance(2));
                        element.makePermissive();

                        m_component = element;
                        m_processingModel = 2;

                        m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
                        m_attributeModel = null;
                    }
                }

                final QName xsiType;
                SchemaComponent minimumBase;

                xsiType = annotation.getXSIType();

                if (xsiType != null)
                {
                    // From here, element keeps the declared element and m_component becomes the
                    // xsi:type type, so the two can be checked against each other.
                    element = (Element) m_component;
                    m_component = m_validationDocument.getType(xsiType);

                    if (m_component == null)
                    {
                        // An unresolvable xsi:type is reported, and the declared element's base is
                        // used as the schema type instead.
                        error(ValidationConstraint.unknownType(name.toString(), xsiType.toString()));
                        minimumBase = (element != null) ? element.getBase() : null;
                    }
                    else
                    {
                        attributeVerifier = m_component;
                        minimumBase = m_component;

                        // Derivation checks run only when xsi:type names a type other than the
                        // declared element's base.
                        if ((element != null) && (m_component != element.getBase()))
                        {
                            if (isSubstitutionBlocked(element, m_component) == true)
                            {
                                error(ValidationConstraint.extensionBlocked(element.toString(), m_component.toString()));
                            }

                            if (m_component.isDerivedFrom(element.getBase()) == false)
                            {
                                error(ValidationConstraint.illegalDerivation(element.toString(), m_component.toString()));
                            }
                        }
                    }
                }
                else
                {
                    // Without xsi:type, the annotation uses the base of the selected component, or
                    // anyType when there is none.
                    minimumBase = m_component != null ? m_component.getBase() : null;
                }

                if (minimumBase != null)
                {
                    annotation.setSchemaType(minimumBase);
                }
                else
                {
                    annotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
                }

                if ((m_component != null) && (m_component.isAbstract() == true))
                {
                    error(ValidationConstraint.abstractComponent(m_component.toString()));
                }

                final Boolean xsiNilValue;

                xsiNilValue = annotation.getXSINil();

                if (xsiNilValue != null)
                {
                    // An explicit xsi:nil="false" rebuilds the models from the selected component,
                    // as if the attribute were absent. For xsi:nil="true" the models are left as
                    // they are. m_xsiNilTrue then limits content to white space and skips the
                    // content model check on close.
                    m_xsiNilTrue = xsiNilValue.booleanValue();

                    if (m_xsiNilTrue == false)
                    {
                        m_contentModel = m_component != null ? m_component.getContentModel() : null;
                        m_modelContext = m_contentModel != null ? m_contentModel.newContext() : null;
                        m_attributeModel = attributeVerifier != null ? attributeVerifier.getAttributeModel() : null;
                    }

                    if ((element != null) && (element.isNillable() == false))
                    {
                        error(ValidationConstraint.notNillable(xsiNilValue.toString(), name.toString()));
                    }
                }
                else
                {
                    m_xsiNilTrue = false;
                    m_contentModel = m_component != null ? m_component.getContentModel() : null;
                    m_modelContext = m_contentModel != null ? m_contentModel.newContext() : null;
                    m_attributeModel = attributeVerifier != null ? attributeVerifier.getAttributeModel() : null;

                    // An empty element with a default value is stored with content: closeElements()
                    // supplies the default as its text.
                    m_defaultValue = (element != null) ? element.getDefaultValue() : null;
                    m_element.m_isNil &= (m_defaultValue == null);
                }
                break;

            case 1:

                break;

            default:
                throw new RuntimeException("Unknown processing model.");
        }

        // The element is reported to identity constraints that are already active before this
        // element's own constraints are entered.
        if ((m_keyPatternMatcher != null) && (m_keyPatternMatcher.isActive() == true))
        {
            m_keyPatternMatcher.element(name, annotation, m_element.m_depth);
        }

        Iterator iterator;
        BitVector constraints;

        constraints = null;

        if (element != null)
        {
            iterator = element.getConstraints();

            if (iterator.hasNext() == true)
            {
                // The matcher is created on the first element that declares identity constraints.
                if (m_keyPatternMatcher == null)
                {
                    m_keyPatternMatcher = new KeyPatternMatcher(m_validationContext);
                }

                // A fresh record per element holds the constraints it opened, so closeElements()
                // can exit exactly those.
                constraints = new BitVector();

                do
                {
                    m_keyPatternMatcher.enterConstraint((IdentityConstraint) iterator.next(), constraints);
                }
                while (iterator.hasNext() == true);
            }
        }

        // Saves the selected state on the element so it can be restored when a child closes.
        m_element.update(m_processingModel, m_component, m_contentModel, m_modelContext, constraints);
        m_stack.push(m_element);

        // No start tag is pending any more.
        m_element = null;
    }

    /**
     * Validates an attribute against the attribute model of the current element.
     * @param prefix The prefix of the attribute.
     * @param name The name of the attribute.
     * @param value The attribute value.
     * @param annotation The attribute annotation.
     * @param attributeMarkup The attribute markup information for the attribute node.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @throws TLException Indicates a failure occured.
     */

    public void validateAttribute(final CharArrayReference prefix, final QName name, final CharArrayReference value,
            final TypeAnnotation annotation, final AttributeMarkup attributeMarkup, final boolean isComplete)
        throws TLException
    {
        QName qName;

        if (m_isNameRemapEnabled == true)
        {
            qName = m_qNameTable.get(name.getNamespaceURI(), name.getLocalName());
        }
        else
        {
            qName = name;
        }

        // xsi: attributes are kept but never checked against the attribute model or passed to the
        // key matcher.
        if (annotation.isXSIAttribute() == false)
        {
            if (isComplete == true)
            {
                if (m_attributeModel != null)
                {
                    // The messages of the attribute's type name the owner, the stack top.
                    m_validationContext.setElementName(((ValidationElement) m_stack.peek()).getName().toString());

                    // A value split into pieces is validated once, on the last piece, as the
                    // accumulated text.
                    if (m_accumulator.length() > 0)
                    {
                        m_accumulator.append(value);

                        m_attributeModel.validate(m_validationContext, m_validationDocument, qName, m_accumulator,
                            m_attributeExistence, annotation);

                        m_accumulator.clear();
                    }
                    else
                    {
                        m_attributeModel.validate(m_validationContext, m_validationDocument, qName, value,
                            m_attributeExistence, annotation);
                    }

                    m_validationContext.setElementName(null);
                }
                else
                {
                    if (m_processingModel == 0)
                    {
                        final SchemaComponent parent;

                        // The stack top is the element that owns this attribute, because flush()
                        // pushes it in validateElement() before validating attributes.
                        parent = ((ValidationElement) m_stack.peek()).getComponent();
                        error(ValidationConstraint.unknownAttribute(qName.toString(),
                            parent != null ? parent.toString() : ABSENT));
                    }
                    else
                    {
                        final TypedValue typedValue;

                        // Outside model 0, an attribute with no model is typed as anySimpleType
                        // and carries its raw value.
                        typedValue = m_validationContext.getTypedValue(2);
                        annotation.setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
                        typedValue.attach(value);
                        annotation.setTypedValue(typedValue);
                    }
                }
            }
            else
            {
                m_accumulator.append(value);
            }

            if ((m_keyPatternMatcher != null) && (m_keyPatternMatcher.isActive() == true))
            {
                m_keyPatternMatcher.attribute(qName, annotation.getTypedValue());
            }
        }
    }

    /**
     * Validates text content against the schema component currently in scope.
     * @param data The characters of this instance.
     * @param depth The depth of the characters.
     * @param isComplete Indicates that all the pieces have been passed for this node.
     * @throws TLException Indicates a failure occured.
     */

    public void validateText(final CharArrayReference data, final int depth, final boolean isComplete)
        throws TLException
    {
        // Closing first flushes a pending start tag and pops deeper elements, so m_component is
        // the declaration the text belongs to.
        closeElements(depth);

        // A nilled element may contain white space only.
        if (m_xsiNilTrue == true)
        {
            if (isNotWhiteSpace(data) == true)
            {
                error(ValidationConstraint.nonEmptyNilledElement("element " + ((ValidationElement) m_stack.peek()).getName()));
            }
        }
        else if ((m_component != null) && (m_processingModel != 1))
        {
            // Option 512 marks components that may carry text content.
            if (m_component.testOption(512) == false)
            {
                if (isNotWhiteSpace(data) == true)
                {
                    error(ValidationConstraint.textNotValid(m_component.toString(), data.toString()));
                }
            }
            else if (isComplete == true)
            {
                // The messages of the element's type name the element, the stack top.
                m_validationContext.setElementName(((ValidationElement) m_stack.peek()).getName().toString());

                // Chunked text is validated once, on the final piece, against the whole
                // accumulated value; earlier pieces only accumulate.
                if (m_accumulator.length() > 0)
                {
                    m_accumulator.append(data);

                    // The annotation is reset so it holds only this text's validation result.
                    m_elementAnnotation.reset();
                    m_component.validateSemantics(m_validationContext, m_accumulator, m_elementAnnotation);
                    text(m_element, m_accumulator);

                    m_accumulator.clear();
                }
                else
                {
                    m_elementAnnotation.reset();
                    m_component.validateSemantics(m_validationContext, data, m_elementAnnotation);
                    text(m_element, data);
                }

                m_validationContext.setElementName(null);

                if ((m_keyPatternMatcher != null) && (m_keyPatternMatcher.isActive() == true))
                {
                    m_keyPatternMatcher.elementValue(m_elementAnnotation.getTypedValue());
                }
            }
            else
            {
                m_accumulator.append(data);
            }
        }
        else
        {
            // With no component in scope, text is allowed only under models 1 and 2.
            assert (m_processingModel == 2) || (m_processingModel == 1)
                : "ValidatingOutputSequence::storeText(): null m_component and model is strict.";
        }
    }

    /**
     * Determines whether a derivation is blocked.
     * @param base The base type or element.
     * @param derived The derived type or element that is being tested for being blocked by base.
     * @return Indicates whether a derivation is blocked.
     */

    private static boolean isSubstitutionBlocked(final SchemaComponent base, final SchemaComponent derived)
    {
        assert base != null
            : "ValidatingOutputSequence::isSubstitutionBlocked(): base is null.";
        assert derived != null
            : "ValidatingOutputSequence::isSubstitutionBlocked(): derived is null.";

        SchemaComponent baseBaseType;
        SchemaComponent current;
        boolean restriction;
        boolean extension;
        boolean isBlocked;

        // The walk stops at the base of base's own base, so base's declared base is still
        // examined.
        baseBaseType = base.getBase();

        if (baseBaseType != null)
        {
            baseBaseType = baseBaseType.getBase();
        }

        restriction = false;
        extension = false;
        current = derived;
        isBlocked = false;

        while ((current != null) && (current != baseBaseType))
        {
            // A step is blocked only for derivation kinds already seen on steps nearer to derived.
            // For example, if derived extends T and T blocks extension, the first step sets
            // extension and the check at T reports a block.
            if (((restriction == true) && (current.isRestrictionBlocked() == true)) ||
                ((extension == true) && (current.isExtensionBlocked() == true)))
            {
                isBlocked = true;
                break;
            }

            restriction = restriction || current.isDerivedByRestriction();
            extension = extension || current.isDerivedByExtension();

            current = current.getBase();
        }

        // Base's own blocking flags then apply to any derivation kind seen along the chain.
        if ((isBlocked == false) && (((restriction == true) && (base.isRestrictionBlocked() == true)) ||
            ((extension == true) && (base.isExtensionBlocked() == true))))
        {
            isBlocked = true;
        }

        return isBlocked;
    }

    /**
     * Returns the currently in scope type annotation.
     * @return The currently in scope type annotation.
     */

    protected final ElementAnnotation getElementAnnotation()
    {
        return m_elementAnnotation;
    }

    /**
     * Returns the depth of the current element.
     * @return The depth of the current element.
     */

    protected final int getDepth()
    {
        // Checks the pending element first, then the innermost open element, then the refinement.
        // Returns -1 when nothing is in scope.
        if (m_element == null)
        {
            return m_stack.isEmpty() ? ((m_refinement != null) ? m_refinement.getDepth() : -1)
                                     : ((ValidationElement) m_stack.peek()).m_depth;
        }
        else
        {
            return m_element.m_depth;
        }
    }

    /**
     * Parses an XSI nill value.
     * @param value The value to parsed.
     * @return An instance representimg the Boolean value extracted from the source characters.
     * @exception TLException Indicates a failure occured.
     */

    protected Boolean parseXSINil(final CharArrayReference value)
        throws TLException
    {
        Boolean b;

        b = XSDBoolean.parse(value, false);

        // An invalid lexical value is reported and null is returned, which storeAttribute() passes
        // on to setXSINil().
        if (b == null)
        {
            error(ValidationConstraint.simpleTypeValidation(m_element.m_name.toString(), value.toString(), DataTypes.NAMES[12].toString()));
        }

        return b;
    }

    /**
     * Makes the currently open element of validation current.
     * @return The depth at which this element is registered.
     * @exception TLException Indicates a failure occured.
     */

    protected int flush()
        throws TLException
    {
        ValidationElement element;

        // Resolved before validateElement(), which reads xsi:type from the element annotation.
        // Deferring it to flush lets namespace declarations anywhere on the same start tag be in
        // scope.
        resolveAnnotationAttributes();

        assert m_element != null
            : "ValidatingOutputSequence::flush(): no elements to flush.";

        element = m_element;

        // Pushes the element and selects its attribute model, which the attribute loop below
        // depends on.
        validateElement();

        if (m_outputSequence != null)
        {
            // The element node is stored before its attributes, so attribute ids follow the
            // element's id.
            element.store(m_outputSequence, m_elementAnnotation);
        }
        else
        {
            element.store(m_nodeOutputSequence, m_elementAnnotation);
        }

        final int length;

        length = m_attributes.getLength();

        for (int i = 0; i < length; i++)
        {
            CharArrayReference prefix;
            CharArrayReference value;

            prefix = m_attributes.getPrefix(i);
            value = m_attributes.getValue(i);

            // Namespace declarations are stored but not validated against the attribute model.
            if (m_attributes.isNamespace(i) == false)
            {
                final QName name;
                final TypeAnnotation annotation;

                name = m_attributes.getQName(i);
                annotation = m_attributes.getTypeAnnotation(i);

                validateAttribute(prefix, name, value, annotation, null, true);
            }
        }

        if (m_outputSequence != null)
        {
            // Attribute ids start one past the last id, and store() returns the last id it used.
            m_lastNodeId = m_attributes.store(m_outputSequence, ++m_lastNodeId);
        }
        else
        {
            m_lastNodeId = m_attributes.store(m_nodeOutputSequence, ++m_lastNodeId);
        }

        // The hook runs only after the element and its attributes have been stored.
        startElement(element, m_attributes);

        // Per-element state is cleared so the next start tag begins with no attributes and a fresh
        // annotation.
        element.release();
        m_attributes.clear();
        m_elementAnnotation.reset();

        // The depth is returned so closeElements() can place default attributes one level deeper.
        return element.m_depth;
    }

    /**
     * Registers the schema specific attributes of interest to the sequence.
     * @param xsiAttributes The record of the XSI registered attributes.
     * @param qNameTable The table supplying the names registered.
     */

    protected void registerXSIAttributes(final BitVector xsiAttributes, final QNameTable qNameTable)
    {
        // Ids come from m_qNameTable, matching the names tested in storeAttribute(). Only nil and
        // type get extra handling; the schema location attributes are just marked as xsi:. This
        // runs from the constructor, so an override executes before a subclass's own fields are
        // initialized.
        xsiAttributes.set(qNameTable.get(XSI.URI.toString(), "nil").getUniqueId());
        xsiAttributes.set(qNameTable.get(XSI.URI.toString(), "type").getUniqueId());
        xsiAttributes.set(qNameTable.get(XSI.URI.toString(), "schemaLocation").getUniqueId());
        xsiAttributes.set(qNameTable.get(XSI.URI.toString(), "noNamespaceSchemaLocation").getUniqueId());
    }

    /**
     * Resolves a prefix-form type name as a fully qualified name by expanding the prefix portion.
     * @param lexical The lexical type.
     * @param depth The depth at which the prefix may be scoped.
     * @return The resolved type.
     * @exception TLException A failure occured.
     */

    protected QName resolveXSIType(final CharArrayReference lexical, final int depth)
        throws TLException
    {
        assert lexical != null
            : "DeferredValidationOutputSequence::resolveXSIType(): lexical is null.";

        CharArrayReference prefix;
        CharArrayReference localName;
        int index;

        prefix = null;
        localName = null;

        try
        {
            index = lexical.indexOf(':');

            // With no colon, or a colon at index 0, the whole value is the local name and there is
            // no prefix. "xs:int" splits into "xs" and "int".
            if (index > 0)
            {
                prefix = lexical.getSubSequence(0, index);
                localName = lexical.getSubSequence(index + 1, lexical.length());
            }
            else
            {
                prefix = null;
                localName = lexical.copy(false);
            }

            final CharArrayReference namespaceURI;

            namespaceURI = m_validationContext.getInScopePrefixes().get(m_validationContext, prefix, depth);

            // An undeclared prefix is only a warning. The name is then looked up with a null
            // namespace URI.
            if ((prefix != null) && (namespaceURI == null))
            {
                m_validationContext.warning(WellFormedException.illegalXSITypePrefix(prefix.toString(), 0, 0));
            }

            return m_qNameTable.get(namespaceURI, localName);
        }
        finally
        {
            // Sub-sequences are released even when the lookup throws.
            if (prefix != null)
            {
                prefix.release();
            }

            if (localName != null)
            {
                localName.release();
            }
        }
    }

    /**
     * Resolve any qualified name references against the namespace resolver registered with the document.
     * @throws TLException Indicates a failure occured.
     */

    protected void resolveAnnotationAttributes()
        throws TLException
    {
        final QName xsiType;

        if (m_xsiType != null)
        {
            xsiType = resolveXSIType(m_xsiType, getDepth());
            setXSIType(xsiType);

            m_xsiType.release();
            m_xsiType = null;
        }
    }

    /**
     * Sets the XSI type of the current element.
     * @param xsiType The QName instance representing the XSI type.
     */

    protected void setXSIType(final QName xsiType)
    {
        m_elementAnnotation.setXSIType(xsiType);
    }

    /**
     * Creates the annotation instance used to represent the element during validation.
     * @return The element annotation instance.
     */

    protected ElementAnnotation createElementAnnotation()
    {
        return new ElementAnnotation();
    }

    /**
     * Closes all elements with depths greater than the indicated depth. Emits content model errors as
     * appropriate.
     * @exception TLException An error has occured.
     */

    protected void closeElements(final int depth)
        throws TLException
    {
        ValidationElement element;
        int elementDepth;

        // A pending start tag is flushed first. Its attributes are then validated and its default
        // attributes emitted before any sibling or child node is stored.
        if (m_element != null)
        {
            element = m_element;
            elementDepth = flush();

            if (m_attributeModel != null)
            {
                if (m_outputSequence != null)
                {
                    final int nodeCount;

                    // Default attributes are written one level below the element. The returned
                    // count advances both the last id and the offset added to later external ids.
                    nodeCount = m_attributeModel.reportDefault(m_validationContext, element,
                        m_isNameRemapEnabled ? m_outputSequence.getNameTable(): null, m_attributeExistence,
                        m_outputSequence, m_lastNodeId, elementDepth + 1);

                    m_lastNodeId += nodeCount;
                    m_newNodeCount += nodeCount;
                }
                else
                {
                    // The node path keeps no running id here, so only the offset grows.
                    m_newNodeCount += m_attributeModel.reportDefault(m_validationContext, element,
                        m_isNameRemapEnabled ? m_nodeOutputSequence.getNameTable(): null, m_attributeExistence,
                        m_nodeOutputSequence, m_attributeMetaNode, elementDepth + 1);
                }

                if ((m_keyPatternMatcher != null) && (m_keyPatternMatcher.isActive() == true))
                {
                    m_attributeModel.reportDefault(m_keyPatternMatcher, m_attributeExistence);
                }

                // Checked after the defaults have been reported, using the same existence record.
                m_attributeModel.checkIsComplete(m_validationContext, m_attributeExistence);
                m_attributeModel = null;
            }

            // An element closed with no content gets its default value as text, validated like
            // parsed text and counted like a default attribute.
            if ((m_defaultValue != null) && (depth <= elementDepth))
            {
                validateText(m_defaultValue, elementDepth + 1, true);
                m_newNodeCount++;

                if (m_outputSequence != null)
                {
                    m_outputSequence.storeText(++m_lastNodeId, m_defaultValue, elementDepth + 1, true);
                }
                else
                {
                    final TextMetaNode textMetaNode;

                    textMetaNode = new TextMetaNode();
                    textMetaNode.setValue(m_defaultValue);
                    textMetaNode.setDepth(elementDepth + 1);
                    textMetaNode.setIsComplete(true);
                    m_nodeOutputSequence.storeText(textMetaNode);
                }
            }
            // With no default, the empty value is checked as the element's text, so its type
            // reports it.
            else if ((depth <= elementDepth) && (m_component != null))
            {
                validateText(CharArrayReference.NULL_REFERENCE, elementDepth + 1, true);
            }

            m_element = null;
        }

        // Pops elements until the stack holds exactly depth entries. With four open elements and
        // depth 2, the two deepest are closed. A negative depth closes nothing. Depth 0 closes
        // every open element, which is how setComplete() ends the document.
        while ((depth >= 0) && (depth < m_stack.getSize()))
        {
            final ValidationElement exitElement;

            exitElement = (ValidationElement) m_stack.pop();

            if (exitElement.m_constraints != null)
            {
                assert m_keyPatternMatcher != null
                    : "ValidatingOutputSequence::closeElements(): how could the element have constraints?";

                m_keyPatternMatcher.exitConstraint(exitElement.m_constraints);
            }

            if ((m_keyPatternMatcher != null) && (m_keyPatternMatcher.isActive() == true))
            {
                m_keyPatternMatcher.closeElements();
            }

            // This must run before the fields below are overwritten, because m_component and
            // m_modelContext still belong to the element being closed. It is skipped for a nilled
            // element, whose content is not checked against its model.
            if ((m_contentModel != null) && (m_xsiNilTrue == false))
            {
                m_contentModel.complete(m_validationContext, m_component, m_modelContext);
            }

            m_xsiNilTrue = false;

            endElement(exitElement);

            // Restores the parent's validation state. When the stack empties, the refine() target
            // takes over, so further content is validated against it.
            if (m_stack.isEmpty() == false)
            {
                final ValidationElement validationElement;

                validationElement = (ValidationElement) m_stack.peek();

                m_component = validationElement.m_component;
                m_contentModel = validationElement.m_contentModel;
                m_modelContext = validationElement.m_modelContext;
                m_processingModel = validationElement.m_processingModel;
            }
            else if (m_refinement != null)
            {
                m_component = m_refinement.getComponent();
                m_contentModel = m_refinement.getContentModel();
                m_modelContext = m_refinement.getModelContext();
                m_attributeModel = m_component.getAttributeModel();
            }
            else
            {
                m_component = null;
                m_contentModel = null;
                m_modelContext = null;
                m_attributeModel = null;
            }
        }

        m_validationContext.scopeNamespaces(depth);
    }

    /**
     * Report a validation related error.
     * @param exception The exception to report.
     */

    protected final void error(final ValidationException exception)
        throws TLException
    {
        m_validationContext.error(exception);
    }

    /**
     * Report a validation related fatal error.
     * @param exception The exception to report.
     */

    protected final void fatal(final ValidationException exception)
        throws TLException
    {
        m_validationContext.fatal(exception);
    }

    /**
     * Called to signal that a text value is about to be stored.
     * @param element The validation element instance.
     * @param value The accumulated value of all text pieces for the accumulated text node.
     */

    protected void text(final ValidationElement element, final CharArrayReference value)
        throws TLException
    {
    }

    /**
     * Called to signal that an element start node will be stored next in the node stream.
     * @param element The validation element instance.
     * @param attributes The attributes of the next element to be stored.
     */

    protected void startElement(final ValidationElement element, final Attributes attributes)
        throws TLException
    {
    }

    /**
     * Called to signal that an element end node will be stored in the node stream.
     * @param element The validation element instance.
     */

    protected void endElement(final ValidationElement element)
        throws TLException
    {
    }

    /**
     * Allocates a new validation element. The default behavior uses this as part of the validation
     * semantics whereas a search based approach need not.
     * @param externalId The node identifier external to this sequence.
     * @param prefix The prefix of the element.
     * @param name The qualified name instance of the element.
     * @param depth The depth of the element.
     * @param isNill Indicates whether the element is nill.
     * @return A new validation element encapsulating the given parameters.
     */

    protected ValidationElement createValidationElement(final int externalId, final CharArrayReference prefix,
        final QName name, final int depth, final boolean isNill)
    {
        return new ValidationElement(externalId, prefix, name, depth, isNill);
    }

    /**
     * Returns the validation element the specified depth below the current point in the stack.
     * @param depthBelow The depth below the current point in the stack.
     * @return The requested validation element which represents some scope ancestor of the current
     * scope.
     */

    protected ValidationElement getAncestor(final int depthBelow)
    {
        return (ValidationElement) m_stack.peek(depthBelow);
    }

    /**
     * Returns true iff the left character sequence is not whitespace.
     * @param value The character sequence checked for non-whitespace content.
     * @return True iff the left character sequence is not whitespace.
     */

    private static boolean isNotWhiteSpace(final CharSequence value)
    {
        assert value != null
            : "ValidatingOutputSequence::isNotWhiteSpace(): value is null.";

        int length;
        int i;

        // An empty value returns false, so empty text never raises a content error.
        for (i = 0, length = value.length(); i < length; ++i)
        {
            if (CharacterClasses.isWhitespace(value.charAt(i)) == false)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the source document as standalone, as indicated by an xml declaration with standalone="yes".
     * @param standalone The characters that define the standalone attribute. null indicates absent.
     */

    private void checkStandalone(final CharArrayReference standalone)
    {
        if (standalone != null)
        {
            // Standalone is applied only for DTD-based validation. Any value other than "yes"
            // marks the document as not standalone.
            if (m_validationContext.isDTDBased() == true)
            {
                m_validationContext.markStandalone((standalone.equals("yes") == true));
            }
        }
    }
}
