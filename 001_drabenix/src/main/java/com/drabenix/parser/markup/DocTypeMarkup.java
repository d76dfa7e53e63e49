package com.drabenix.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * The white space of a document type declaration, kept so that the
 * declaration can be written back as it was read:
 * <CODE>&lt;!DOCTYPE</CODE>[1]name[2]externalId[3][internal subset][4]&gt;.
 */
public class DocTypeMarkup {

    /**
     * Constructor: no white space known.
     */
    public DocTypeMarkup() {
    }

    /**
     * Gives back the white space held and forgets it.
     */
    public void clear() {
        m_whiteSpaceBeforeName = release(m_whiteSpaceBeforeName);
        m_whiteSpaceBeforeExternalId = release(m_whiteSpaceBeforeExternalId);
        m_whiteSpaceBeforeMarkup = release(m_whiteSpaceBeforeMarkup);
        m_whiteSpaceBeforeClosingTag = release(m_whiteSpaceBeforeClosingTag);
    }

    /** @return the white space before the name, or null. */
    public CharArrayReference getWhiteSpaceBeforeName() {
        return m_whiteSpaceBeforeName;
    }

    /** @param whiteSpace the white space before the name. */
    public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeName = whiteSpace;
    }

    /** @return the white space before the external identifier, or null. */
    public CharArrayReference getWhiteSpaceBeforeExternalId() {
        return m_whiteSpaceBeforeExternalId;
    }

    /** @param whiteSpace the white space before the external identifier. */
    public void setWhiteSpaceBeforeExternalId(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeExternalId = whiteSpace;
    }

    /** @return the white space before the internal subset, or null. */
    public CharArrayReference getWhiteSpaceBeforeMarkup() {
        return m_whiteSpaceBeforeMarkup;
    }

    /** @param whiteSpace the white space before the internal subset. */
    public void setWhiteSpaceBeforeMarkup(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeMarkup = whiteSpace;
    }

    /** @return the white space before the closing '&gt;', or null. */
    public CharArrayReference getWhiteSpaceBeforeClosingtag() {
        return m_whiteSpaceBeforeClosingTag;
    }

    /** @param whiteSpace the white space before the closing '&gt;'. */
    public void setWhiteSpaceBeforeClosingTag(CharArrayReference whiteSpace) {
        m_whiteSpaceBeforeClosingTag = whiteSpace;
    }

    private static CharArrayReference release(CharArrayReference whiteSpace) {
        if (whiteSpace != null) {
            whiteSpace.release();
        }
        return null;
    }

    private CharArrayReference m_whiteSpaceBeforeName;
    private CharArrayReference m_whiteSpaceBeforeExternalId;
    private CharArrayReference m_whiteSpaceBeforeMarkup;
    private CharArrayReference m_whiteSpaceBeforeClosingTag;
}
