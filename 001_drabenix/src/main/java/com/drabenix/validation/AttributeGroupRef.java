package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationRule;

/**
 * A reference to a named attribute group, as made by &lt;attributeGroup ref=&gt;.
 */
public class AttributeGroupRef extends SchemaComponentRef {

    /**
     * Class id of attribute group references.
     */
    public static final int CLASS = 6;

    /**
     * @param validationDocument the document that defines the attribute group.
     * @param name the name of the attribute group.
     */
    public AttributeGroupRef(ValidationDocument validationDocument, QName name) {
        super(validationDocument, name);
    }

    /**
     * @return the class id, CLASS.
     */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * Looks the group up again on each call. A missing group is reported and an empty group of
     * that name stands in for it.
     *
     * @return the attribute group referred to.
     */
    public SchemaComponent resolve(ValidationContext validationContext) throws ValidationException {
        AttributeGroup group = m_validationDocument.getAttributeGroup(getName());
        if (group == null) {
            validationContext.error(ValidationRule.attributeGroupAbsent(getName().toString()));
            group = new AttributeGroup(getName());
        }
        return group;
    }
}
