package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 * The type annotation of an element, which also carries the values of the element's xsi:type
 * and xsi:nil attributes.
 */
public class ElementAnnotation extends TypeAnnotation {

    private QName m_xsiType;
    private Boolean m_xsiNil;

    /**
     * Constructs an xs:anyType annotation without xsi values.
     */
    public ElementAnnotation() {
        super();
    }

    /**
     * @return the type named by xsi:type, or null when the attribute is absent.
     */
    public final QName getXSIType() {
        return m_xsiType;
    }

    /**
     * @param xsiType the type named by xsi:type, or null.
     */
    public final void setXSIType(QName xsiType) {
        m_xsiType = xsiType;
    }

    /**
     * @return the value of xsi:nil, or null when the attribute is absent.
     */
    public final Boolean getXSINil() {
        return m_xsiNil;
    }

    /**
     * @param xsiNil the value of xsi:nil, or null.
     */
    public final void setXSINil(Boolean xsiNil) {
        m_xsiNil = xsiNil;
    }

    /**
     * Resets the annotation to xs:anyType and clears the xsi values.
     */
    public void reset() {
        super.reset();
        m_xsiType = null;
        m_xsiNil = null;
    }

    /**
     * Copies another element annotation into this one, xsi values included.
     *
     * @param elementAnnotation the annotation to copy.
     * @return this annotation.
     */
    public ElementAnnotation copy(ElementAnnotation elementAnnotation) {
        assert elementAnnotation != null : "ElementAnnotation::copy(): elementAnnotation is null.";
        super.copy(elementAnnotation);
        m_xsiType = elementAnnotation.m_xsiType;
        m_xsiNil = elementAnnotation.m_xsiNil;
        return this;
    }
}
