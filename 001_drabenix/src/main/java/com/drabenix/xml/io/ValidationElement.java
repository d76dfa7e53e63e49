package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.nodes.ElementMetaNode;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;

/**
 * One frame of the stack of open elements kept by the validating output sequence: the start tag
 * as stored, held until it is validated, and the validation state selected for its content.
 */
public class ValidationElement
{
    /**
     * The node identifier of the element.
     */
    int m_id;

    /**
     * The prefix of the element, or null.
     */
    CharArrayReference m_prefix;

    /**
     * The name of the element.
     */
    QName m_name;

    /**
     * The depth of the element.
     */
    int m_depth;

    /**
     * Indicates whether the element was stored as nil.
     */
    boolean m_isNil;

    /**
     * Indicates whether the element has been validated.
     */
    boolean m_isValidated;

    /**
     * The processing model in effect for the content of the element.
     */
    int m_processingModel;

    /**
     * The schema component that declares the element.
     */
    SchemaComponent m_component;

    /**
     * The content model applied to the children of the element.
     */
    ContentModel m_contentModel;

    /**
     * The state of the content model over the children seen so far.
     */
    ContentModelState m_modelContext;

    /**
     * The identity constraints entered at the element, or null.
     */
    BitVector m_constraints;

    /**
     * Constructor of a frame that holds a validation scope only, as set up by a refinement.
     * @param processingModel The processing model in effect.
     * @param component The schema component in scope.
     * @param contentModel The content model of the component.
     * @param modelContext The state of the content model.
     * @param constraints The identity constraints entered, or null.
     */
    public ValidationElement(final int processingModel, final SchemaComponent component,
            final ContentModel contentModel, final ContentModelState modelContext, final BitVector constraints)
    {
        update(processingModel, component, contentModel, modelContext, constraints);
    }

    /**
     * Constructor of a frame for a start tag that is not validated yet.
     * @param id The node identifier of the element.
     * @param prefix The prefix of the element, or null.
     * @param name The name of the element.
     * @param depth The depth of the element.
     * @param isNil Indicates whether the element is nil.
     */
    public ValidationElement(final int id, final CharArrayReference prefix, final QName name, final int depth,
            final boolean isNil)
    {
        assert name != null
            : "ValidationElement(): name is null.";

        m_id = id;
        // The parser may reuse the prefix's characters before the element is flushed.
        m_prefix = prefix != null ? prefix.copy(false) : null;
        m_name = name;
        m_depth = depth;
        m_isNil = isNil;
    }

    /**
     * Sets the validation state selected for the content of the element.
     * @param processingModel The processing model in effect.
     * @param component The schema component that declares the element.
     * @param contentModel The content model applied to the children.
     * @param modelContext The state of the content model.
     * @param constraints The identity constraints entered at the element, or null.
     */
    public void update(final int processingModel, final SchemaComponent component, final ContentModel contentModel,
            final ContentModelState modelContext, final BitVector constraints)
    {
        m_processingModel = processingModel;
        m_component = component;
        m_contentModel = contentModel;
        m_modelContext = modelContext;
        m_constraints = constraints;
    }

    /**
     * Stores the start tag to an output sequence.
     * @param outputSequence The output sequence.
     * @param annotation The annotation determined by validation.
     * @exception TLException An error has occured.
     */
    public void store(final OutputSequence outputSequence, final ElementAnnotation annotation)
        throws TLException
    {
        outputSequence.storeElement(m_id, m_prefix, m_name, m_depth, annotation, m_isNil);
    }

    /**
     * Stores the start tag to a node output sequence.
     * @param nodeOutputSequence The node output sequence.
     * @param annotation The annotation determined by validation.
     * @exception TLException An error has occured.
     */
    public void store(final NodeOutputSequence nodeOutputSequence, final ElementAnnotation annotation)
        throws TLException
    {
        final ElementMetaNode node;

        node = new ElementMetaNode();
        node.setNodeId(m_id);
        node.setPrefix(m_prefix);
        node.setQName(m_name);
        node.setDepth(m_depth);
        node.setTypeAnnotation(annotation);
        node.setIsNill(m_isNil);
        node.setIsComplete(m_isNil);

        nodeOutputSequence.storeElement(node);
    }

    /**
     * Restarts the content model, so the scope can validate another instance.
     */
    public void reset()
    {
        m_modelContext = m_contentModel != null ? m_contentModel.newContext() : null;
        m_isValidated = false;
    }

    /**
     * Releases the start tag's prefix once the element has been stored.
     */
    public void release()
    {
        if (m_prefix != null)
        {
            m_prefix.release();
            m_prefix = null;
        }
    }

    /**
     * Returns the schema component that declares the element.
     * @return The schema component, or null.
     */
    public SchemaComponent getComponent()
    {
        return m_component;
    }

    /**
     * Returns the content model applied to the children of the element.
     * @return The content model, or null.
     */
    public ContentModel getContentModel()
    {
        return m_contentModel;
    }

    /**
     * Returns the state of the content model.
     * @return The state of the content model, or null.
     */
    public ContentModelState getModelContext()
    {
        return m_modelContext;
    }

    /**
     * Returns the depth of the element.
     * @return The depth of the element.
     */
    public int getDepth()
    {
        return m_depth;
    }

    /**
     * Returns the name of the element.
     * @return The name of the element, or null for a refinement scope.
     */
    public QName getName()
    {
        return m_name;
    }
}
