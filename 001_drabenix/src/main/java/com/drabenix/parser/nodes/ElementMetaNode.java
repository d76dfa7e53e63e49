package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * An element's start, as a node object.
 */
public class ElementMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public ElementMetaNode() {
    }

    /** @return the name's prefix, or null. */
    public CharArrayReference getPrefix() {
        return m_prefix;
    }

    /** @param prefix the name's prefix, or null. */
    public void setPrefix(CharArrayReference prefix) {
        m_prefix = prefix;
    }

    /** @return the element's name. */
    public QName getQName() {
        return m_qName;
    }

    /** @param qName the element's name. */
    public void setQName(QName qName) {
        m_qName = qName;
    }

    /** @return the element's annotation (an <CODE>ElementAnnotation</CODE>), or null. */
    public TypeAnnotation getTypeAnnotation() {
        return m_typeAnnotation;
    }

    /** @param typeAnnotation the element's annotation, or null. */
    public void setTypeAnnotation(TypeAnnotation typeAnnotation) {
        m_typeAnnotation = typeAnnotation;
    }

    /** @return true for an empty element. */
    public boolean isNill() {
        return m_isNill;
    }

    /** @param isNill true for an empty element. */
    public void setIsNill(boolean isNill) {
        m_isNill = isNill;
    }

    private CharArrayReference m_prefix;
    private QName m_qName;
    private TypeAnnotation m_typeAnnotation;
    private boolean m_isNill;
}
