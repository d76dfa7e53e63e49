package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 * A reference to a global element declaration, as made by ref= in a content model or by the
 * head of a substitution group.
 */
public class ElementRef extends SchemaComponentRef {

    /**
     * Class id of element references.
     */
    public static final int CLASS = 99;

    /**
     * @param validationDocument the document that declares the element.
     * @param name the name of the global element.
     */
    public ElementRef(ValidationDocument validationDocument, QName name) {
        super(validationDocument, name);
    }

    /**
     * @return the class id, CLASS.
     */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * @return the global element declaration referred to, or null if there is none.
     */
    public final Element getElement() {
        return m_validationDocument.getElement(getName(), null);
    }
}
