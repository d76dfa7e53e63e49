package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;

/**
 * A component named but not yet looked up: its subclasses find the named component in the
 * validation document when the schema is resolved.
 */
public abstract class SchemaComponentRef extends SchemaComponent {

    /**
     * The document the name is looked up in.
     */
    protected ValidationDocument m_validationDocument;

    /**
     * The facets collected on the reference, merged into the component it resolves to.
     */
    protected ConstrainingFacet m_constrainingFacet;

    /**
     * @param validationDocument the document to look the name up in; may be null.
     * @param name the name of the component referred to; may be null.
     */
    public SchemaComponentRef(ValidationDocument validationDocument, QName name) {
        super(name);
        m_validationDocument = validationDocument;
        m_constrainingFacet = new ConstrainingFacet(this);
    }

    /**
     * @return null: a reference has no content model.
     */
    public ContentModel getContentModel() {
        return null;
    }

    /**
     * @return null: a reference has no attribute model.
     */
    public AttributeModel getAttributeModel() {
        return null;
    }

    /**
     * A reference has no content model; the call is ignored.
     */
    public void setContentModel(ContentModel contentModel) {
    }

    /**
     * A reference has no attribute model; the call is ignored.
     */
    public void setAttributeModel(AttributeModel attributeModel) {
    }

    /**
     * @return null: a reference supplies no default value.
     */
    public CharArrayReference defaultValue(ValidationContext context) throws TLException {
        return null;
    }
}
