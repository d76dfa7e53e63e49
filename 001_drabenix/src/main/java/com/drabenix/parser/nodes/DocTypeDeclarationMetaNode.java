/*
 * Holds the parts of a document type declaration (name, external ID and markup), the white space
 * before each part and before the closing tag, and a flag for whether the declaration is complete,
 * so the declaration can be written out again in its source layout. The two shorter constructors
 * chain into the eight-argument one, which only stores its arguments. Each field then has its own
 * getter and setter, which store the reference they are given without copying or checking it.
 * Depth cannot be set, because setDepth always fails its assertion.
 */
package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class DocTypeDeclarationMetaNode extends BaseMetaNode {
    /**
     * With no arguments, name, external ID and markup are null and the node is incomplete. Each of
     * the three gaps before them is one space, and the gap before the closing tag is an empty
     * string rather than null.
     */
    public DocTypeDeclarationMetaNode() {
        this(new CharString(" "), null, new CharString(" "), null,
             new CharString(" "), null, new CharString(""), false);
    }

    /**
     * Uses the same white-space defaults as the no-argument constructor: a single space before the
     * name, the external ID and the markup, and an empty string before the closing tag.
     */
    public DocTypeDeclarationMetaNode(CharArrayReference a_name,
                                      CharArrayReference a_externalId,
                                      CharArrayReference a_markup,
                                      boolean a_isCompleteB) {
        this(new CharString(" "), a_name, new CharString(" "),
             a_externalId, new CharString(" "), a_markup, new CharString(""),
             a_isCompleteB);
    }

    /**
     * Arguments come in source order, each gap before the part it precedes. They are all
     * CharArrayReference, so a swapped pair still compiles.
     */
    public DocTypeDeclarationMetaNode(CharArrayReference a_whiteSpaceBeforeName, CharArrayReference a_name,
                                      CharArrayReference a_whiteSpaceBeforeExternalId, CharArrayReference a_externalId,
                                      CharArrayReference a_whiteSpaceBeforeMarkup, CharArrayReference a_markup,
                                      CharArrayReference a_whiteSpaceBeforeClosingtag,
                                      boolean a_isCompleteB) {
        m_whiteSpaceBeforeName = a_whiteSpaceBeforeName;
        m_name = a_name;
        m_whiteSpaceBeforeExternalId = a_whiteSpaceBeforeExternalId;
        m_externalId = a_externalId;
        m_whiteSpaceBeforeMarkup = a_whiteSpaceBeforeMarkup;
        m_markup = a_markup;
        m_whiteSpaceBeforeClosingtag = a_whiteSpaceBeforeClosingtag;
        m_isCompleteB = a_isCompleteB;
    }

    /** Document type name */
    public CharArrayReference getName() {
        return m_name;
    }

    /** Document type name */
    public void setName(CharArrayReference a_name) {
        m_name = a_name;
    }

    /** ExternalID */
    public CharArrayReference getExternalId() {
        return m_externalId;
    }

    /** ExternalID */
    public void setExternalId(CharArrayReference a_externalId) {
        m_externalId = a_externalId;
    }

    /** Markup */
    public CharArrayReference getMarkup() {
        return m_markup;
    }

    /** Markup */
    public void setMarkup(CharArrayReference a_markup) {
        m_markup = a_markup;
    }

    /** isComplete. */
    public boolean isComplete() {
        return m_isCompleteB;
    }

    /**
     * No setter exists for any other derived state, so this flag is only what the caller passed or
     * last set.
     */
    public void setIsComplete(boolean a_isCompleteB) {
        m_isCompleteB = a_isCompleteB;
    }

    public CharArrayReference getWhiteSpaceBeforeName() {
        return m_whiteSpaceBeforeName;
    }

    public void setWhiteSpaceBeforeName(CharArrayReference a_whiteSpaceBeforeName) {
        m_whiteSpaceBeforeName = a_whiteSpaceBeforeName;
    }

    public CharArrayReference getWhiteSpaceBeforeExternalId() {
        return m_whiteSpaceBeforeExternalId;
    }

    public void setWhiteSpaceBeforeExternalId(CharArrayReference a_whiteSpaceBeforeExternalId) {
        m_whiteSpaceBeforeExternalId = a_whiteSpaceBeforeExternalId;
    }

    public CharArrayReference getWhiteSpaceBeforeClosingtag() {
        return m_whiteSpaceBeforeClosingtag;
    }

    public void setWhiteSpaceBeforeClosingTag(CharArrayReference a_whiteSpaceBeforeClosingtag) {
        m_whiteSpaceBeforeClosingtag = a_whiteSpaceBeforeClosingtag;
    }

    public CharArrayReference getWhiteSpaceBeforeMarkup() {
        return m_whiteSpaceBeforeMarkup;
    }

    public void setWhiteSpaceBeforeMarkup(CharArrayReference a_whiteSpaceBeforeMarkup) {
        m_whiteSpaceBeforeMarkup = a_whiteSpaceBeforeMarkup;
    }

    // The depth of a document type declaration is always -1, so it may not be set
    public void setDepth(int a_depth) {
        // With assertions disabled this call returns without doing anything, so the depth stays
        // whatever BaseMetaNode reports.
        assert false : "Unable to set the depth for DocType Declaration as they are always -1";
    }

    /** Document type name */
    private CharArrayReference m_name;
    /** ExternalId */
    private CharArrayReference m_externalId;
    /** Markup of Document Type Declaration */
    private CharArrayReference m_markup;
    /** isComplete  */
    private boolean            m_isCompleteB;
    /**
     * The four gaps that appear in output order: before the name, the external ID, the markup and
     * the closing tag.
     */
    private CharArrayReference m_whiteSpaceBeforeName;
    private CharArrayReference m_whiteSpaceBeforeExternalId;
    private CharArrayReference m_whiteSpaceBeforeMarkup;
    private CharArrayReference m_whiteSpaceBeforeClosingtag;

}
