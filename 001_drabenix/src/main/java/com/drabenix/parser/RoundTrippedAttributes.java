package com.drabenix.parser;

import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;

/**
 * The attributes of a start tag together with their markup (quote and white
 * space), as <CODE>RoundTrippingXMLParser</CODE> collects them.
 */
public class RoundTrippedAttributes extends Attributes {

    /**
     * Constructor.
     */
    public RoundTrippedAttributes() {
        m_markups = new AttributeMarkup[DEFAULT_INITIAL_SIZE];
    }

    /**
     * Adds an attribute with its markup.
     *
     * @param prefix the prefix, or null.
     * @param localName the local name.
     * @param value the value.
     * @param depth the depth.
     * @param quoteType the quote the value was written in.
     * @param whiteSpaceBeforeName the white space before the name.
     * @param whiteSpaceBeforeEquals the white space before the equals sign.
     * @param whiteSpaceAfterEquals the white space after the equals sign.
     * @param isNamespace true for a namespace declaration.
     */
    public void add(CharArrayReference prefix, CharArrayReference localName, CharArrayReference value, int depth,
                    char quoteType, CharArrayReference whiteSpaceBeforeName,
                    CharArrayReference whiteSpaceBeforeEquals, CharArrayReference whiteSpaceAfterEquals,
                    boolean isNamespace) {
        AttributeMarkup markup = new AttributeMarkup(quoteType, whiteSpaceBeforeName, whiteSpaceBeforeEquals, whiteSpaceAfterEquals);
        add(prefix, localName, value, depth, quoteType, isNamespace);
        m_markups[m_count - 1] = markup;
    }

    /**
     * @param index the attribute's index.
     * @return the attribute's markup.
     */
    public AttributeMarkup getAttributeMarkup(int index) {
        assert index >= 0 && index < m_count : "RoundTrippedAttributes::getAttributeMarkup(): index out of range.";
        return m_markups[index];
    }

    /**
     * Deletes the attributes and gives back their white space.
     */
    public void clear() {
        for (int i = 0; i < m_count; i++) {
            release(m_markups[i].getWhiteSpaceBeforeName());
            release(m_markups[i].getWhiteSpaceBeforeEquals());
            release(m_markups[i].getWhiteSpaceAfterEquals());
            m_markups[i] = null;
        }
        super.clear();
    }

    /**
     * Grows the markup array with the others.
     */
    protected void reallocate(int oldBufferSize, int newBufferSize) {
        super.reallocate(oldBufferSize, newBufferSize);
        AttributeMarkup[] markups = new AttributeMarkup[newBufferSize];
        System.arraycopy(m_markups, 0, markups, 0, oldBufferSize);
        m_markups = markups;
    }

    private static void release(CharArrayReference whiteSpace) {
        if (whiteSpace != null) {
            whiteSpace.release();
        }
    }

    /** The markup of each attribute, by index. */
    private AttributeMarkup[] m_markups;
}
