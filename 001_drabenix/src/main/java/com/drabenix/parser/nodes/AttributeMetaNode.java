package com.drabenix.parser.nodes;

import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;

/**
 * An attribute or a namespace declaration, as a node object.
 */
public class AttributeMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public AttributeMetaNode() {
    }

    /** @return the name's prefix, or null. */
    public CharArrayReference getPrefix() {
        return m_prefix;
    }

    /** @param prefix the name's prefix, or null. */
    public void setPrefix(CharArrayReference prefix) {
        m_prefix = prefix;
    }

    /** @return the attribute's name. */
    public QName getQName() {
        return m_qName;
    }

    /** @param qName the attribute's name. */
    public void setQName(QName qName) {
        m_qName = qName;
    }

    /** @return the value (the namespace URI for a namespace declaration). */
    public CharArrayReference getValue() {
        return m_value;
    }

    /** @param value the value. */
    public void setValue(CharArrayReference value) {
        m_value = value;
    }

    /** @return the type annotation, or null. */
    public TypeAnnotation getTypeAnnotation() {
        return m_typeAnnotation;
    }

    /** @param typeAnnotation the type annotation, or null. */
    public void setTypeAnnotation(TypeAnnotation typeAnnotation) {
        m_typeAnnotation = typeAnnotation;
    }

    /** @param quoteType the quote the value was written in. */
    public void setQuoteType(char quoteType) {
        m_quoteType = quoteType;
    }

    /** @param whiteSpace the white space before the name, or null. */
    public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeName = whiteSpace;
    }

    /** @param whiteSpace the white space before the equals sign, or null. */
    public void setWhiteSpaceBeforeEquals(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeEquals = whiteSpace;
    }

    /** @param whiteSpace the white space after the equals sign, or null. */
    public void setWhiteSpaceAfterEquals(CharArrayReference whiteSpace) {
        m_whiteSpaceAfterEquals = whiteSpace;
    }

    /**
     * @return the markup made of the quote and the white space, or null if no
     *         white space was set.
     */
    public AttributeMarkup getAttributeMarkup() {
        if (m_whiteSpaceBeforeName == null && m_whiteSpaceBeforeEquals == null && m_whiteSpaceAfterEquals == null) {
            return null;
        }
        return new AttributeMarkup(m_quoteType, m_whiteSpaceBeforeName, m_whiteSpaceBeforeEquals, m_whiteSpaceAfterEquals);
    }

    private CharArrayReference m_prefix;
    private QName m_qName;
    private CharArrayReference m_value;
    private TypeAnnotation m_typeAnnotation;
    private char m_quoteType;
    private CharArrayReference m_whiteSpaceBeforeName;
    private CharArrayReference m_whiteSpaceBeforeEquals;
    private CharArrayReference m_whiteSpaceAfterEquals;
}
