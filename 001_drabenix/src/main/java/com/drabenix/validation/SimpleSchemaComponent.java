package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.validation.model.EmptyContentModel;

/**
 * The base of simple types: a component with text content only and no attributes. Its value is
 * checked by its validation facet.
 */
public abstract class SimpleSchemaComponent extends SchemaComponent {

    /**
     * Constructs an unnamed component.
     */
    public SimpleSchemaComponent() {
        super(null, ALLOWS_TEXT);
    }

    /**
     * @param name the name of the component.
     */
    public SimpleSchemaComponent(QName name) {
        super(name, ALLOWS_TEXT);
    }

    /**
     * @param name the name of the component.
     * @param options the option bits.
     */
    public SimpleSchemaComponent(QName name, int options) {
        super(name, options | ALLOWS_TEXT);
    }

    /**
     * @return the empty content model, as no child element is allowed; xs:anyType and xdt:untyped,
     *         which are built as simple types, take any content laxly.
     */
    public ContentModel getContentModel() {
        final int basicType = getBasicType();
        return (basicType == 1 || basicType == 5) ? AnyContentModel.getInstance(2) : EmptyContentModel.getInstance();
    }

    /**
     * A simple type has no content model to set; the call is ignored.
     */
    public void setContentModel(ContentModel contentModel) {
    }

    /**
     * @return null, as a simple type has no attributes.
     */
    public AttributeModel getAttributeModel() {
        return null;
    }

    /**
     * A simple type has no attributes; the call is ignored.
     */
    public void setAttributeModel(AttributeModel attributeModel) {
    }

    /**
     * @return true: a simple type has text content only.
     */
    public boolean hasSimpleContent() {
        return true;
    }

    /**
     * @return false if the type is final for restriction.
     */
    public final boolean isRestrictable() {
        return !testOption(FINAL_RESTRICTION);
    }
}
