/*
 * Holds the version, encoding and standalone values of an XML declaration. For each value it also
 * keeps its quote character, the white space before its name, and the white space before and after
 * its equals sign; one more field holds the white space before the closing tag. Three shorter
 * constructors fill in defaults and delegate to the sixteen-argument constructor, which is the
 * only place fields are set at construction. After that, each field has an independent getter and
 * setter that store whatever they are given. Depth cannot be set, because setDepth always fails
 * its assertion.
 */
package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class XMLDeclarationMetaNode extends BaseMetaNode {
    /**
     * Each of the three values gets a single space before it, a double-quote character and null
     * data. All six gaps around the equals signs are null, and so is the gap before the closing
     * tag, which differs from the empty string used for the doctype node.
     */
    public XMLDeclarationMetaNode() {
        this(new CharString(" "), null, null, null, '"',
             new CharString(" "), null, null, null, '"', new CharString(" "),
             null, null, null, '"', null);
    }

    /**
     * Same defaults as the no-argument constructor, with only the three values filled in. The
     * escaped '\"' here is the same double-quote character used there.
     */
    public XMLDeclarationMetaNode(CharArrayReference a_versionData,
                                  CharArrayReference a_encodingData,
                                  CharArrayReference a_standAloneData) {
        this(new CharString(" "), a_versionData, null, null, '\"',
             new CharString(" "), a_encodingData, null, null, '\"', new CharString(" "), a_standAloneData, null, null, '\"', null);
    }

    /**
     * Like the three-value constructor, but the caller chooses each quote character. The gaps
     * around each equals sign and before the closing tag still default to null.
     */
    public XMLDeclarationMetaNode(CharArrayReference a_versionData,
                                  char a_versionQuoteType,
                                  CharArrayReference a_encodingData,
                                  char a_encodingQuoteType,
                                  CharArrayReference a_standAloneData,
                                  char a_standAloneQuoteType) {
        this(new CharString(" "), a_versionData, null, null,
             a_versionQuoteType, new CharString(" "), a_encodingData, null,
             null, a_encodingQuoteType, new CharString(" "), a_standAloneData,
             null, null, a_standAloneQuoteType, null);
    }

    /**
     * Arguments come in five-slot groups for version, encoding and standalone, in this order: gap
     * before the name, value, gap before the equals sign, gap after it, and quote. The gap before
     * the closing tag comes last, so there are 3 × 5 + 1 = 16 arguments. Because twelve of them
     * are CharArrayReference, a slot shifted by one still compiles.
     */
    public XMLDeclarationMetaNode(CharArrayReference a_whiteSpaceBeforeVersionData,
                                  CharArrayReference a_versionData,
                                  CharArrayReference a_whiteSpaceBeforeVersionEquals,
                                  CharArrayReference a_whiteSpaceAfterVersionEquals,
                                  char a_versionQuoteType,
                                  CharArrayReference a_whiteSpaceBeforeEncodingData,
                                  CharArrayReference a_encodingData,
                                  CharArrayReference a_whiteSpaceBeforeEncodingEquals,
                                  CharArrayReference a_whiteSpaceAfterEncodingEquals,
                                  char a_encodingQuoteType,
                                  CharArrayReference a_whiteSpaceBeforeStandAloneData,
                                  CharArrayReference a_standAloneData,
                                  CharArrayReference a_whiteSpaceBeforeStandAloneEquals,
                                  CharArrayReference a_whiteSpaceAfterStandAloneEquals,
                                  char a_standAloneQuoteType,
                                  CharArrayReference a_whiteSpaceBeforeClosingTag) {
        m_whiteSpaceBeforeVersionData = a_whiteSpaceBeforeVersionData;
        m_versionData = a_versionData;
        m_whiteSpaceBeforeVersionEquals = a_whiteSpaceBeforeVersionEquals;
        m_whiteSpaceAfterVersionEquals = a_whiteSpaceAfterVersionEquals;
        m_versionQuoteType = a_versionQuoteType;

        m_whiteSpaceBeforeEncodingData = a_whiteSpaceBeforeEncodingData;
        m_encodingData = a_encodingData;
        m_whiteSpaceBeforeEncodingEquals = a_whiteSpaceBeforeEncodingEquals;
        m_whiteSpaceAfterEncodingEquals = a_whiteSpaceAfterEncodingEquals;
        m_encodingQuoteType = a_encodingQuoteType;

        m_whiteSpaceBeforeStandAloneData = a_whiteSpaceBeforeStandAloneData;
        m_standAloneData = a_standAloneData;
        m_whiteSpaceBeforeStandAloneEquals = a_whiteSpaceBeforeStandAloneEquals;
        m_whiteSpaceAfterStandAloneEquals = a_whiteSpaceAfterStandAloneEquals;
        m_standAloneQuoteType = a_standAloneQuoteType;

        m_whiteSpaceBeforeClosingTag = a_whiteSpaceBeforeClosingTag;
    }

    /**
     * The value getters return whatever was stored, which is null when a constructor left the
     * value unset.
     */
    public CharArrayReference getVersionData() {
        return m_versionData;
    }

    public void setVersionData(CharArrayReference a_versionData) {
        m_versionData = a_versionData;
    }

    public CharArrayReference getEncodingData() {
        return m_encodingData;
    }

    public void setEncodingData(CharArrayReference a_encodingData) {
        m_encodingData = a_encodingData;
    }

    public CharArrayReference getStandAloneData() {
        return m_standAloneData;
    }

    public void setStandAloneData(CharArrayReference a_standAloneData) {
        m_standAloneData = a_standAloneData;
    }

    /**
     * Any char is accepted as a quote type. Nothing restricts it to an apostrophe or a double
     * quote here.
     */
    public char getVersionQuoteType() {
        return m_versionQuoteType;
    }

    public void setVersionQuoteType(char a_versionQuoteType) {
        m_versionQuoteType = a_versionQuoteType;
    }

    public char getEncodingQuoteType() {
        return m_encodingQuoteType;
    }

    public void setEncodingQuoteType(char a_encodingQuoteType) {
        m_encodingQuoteType = a_encodingQuoteType;
    }

    public char getStandAloneQuoteType() {
        return m_standAloneQuoteType;
    }

    public void setStandAloneQuoteType(char a_standAloneQuoteType) {
        m_standAloneQuoteType = a_standAloneQuoteType;
    }

    /**
     * These accessor names drop the "Data" suffix of their fields; for example,
     * getWhiteSpaceBeforeVersion reads m_whiteSpaceBeforeVersionData.
     */
    public CharArrayReference getWhiteSpaceBeforeVersion() {
        return m_whiteSpaceBeforeVersionData;
    }

    public void setWhiteSpaceBeforeVersion(CharArrayReference a_whiteSpaceBeforeVersion) {
        m_whiteSpaceBeforeVersionData = a_whiteSpaceBeforeVersion;
    }

    public CharArrayReference getWhiteSpaceBeforeEncoding() {
        return m_whiteSpaceBeforeEncodingData;
    }

    public void setWhiteSpaceBeforeEncoding(CharArrayReference a_whiteSpaceBeforeEncoding) {
        m_whiteSpaceBeforeEncodingData = a_whiteSpaceBeforeEncoding;
    }

    public CharArrayReference getWhiteSpaceBeforeStandAlone() {
        return m_whiteSpaceBeforeStandAloneData;
    }

    public void setWhiteSpaceBeforeStandAlone(CharArrayReference a_whiteSpaceBeforeStandAlone) {
        m_whiteSpaceBeforeStandAloneData = a_whiteSpaceBeforeStandAlone;
    }

    /**
     * This is null unless set by the sixteen-argument constructor or by the setter.
     */
    public CharArrayReference getWhiteSpaceBeforeClosingTag() {
        return m_whiteSpaceBeforeClosingTag;
    }

    public void setWhiteSpaceBeforeClosingTag(CharArrayReference a_whiteSpaceBeforeClosingTag) {
        m_whiteSpaceBeforeClosingTag = a_whiteSpaceBeforeClosingTag;
    }

    /**
     * The six equals-sign gap accessors come in before/after pairs for each of the three values.
     */
    public CharArrayReference getWhiteSpaceBeforeVersionEquals() {
        return m_whiteSpaceBeforeVersionEquals;
    }

    public void setWhiteSpaceBeforeVersionEquals(CharArrayReference a_whiteSpaceBeforeVersionEquals) {
        m_whiteSpaceBeforeVersionEquals = a_whiteSpaceBeforeVersionEquals;
    }

    public CharArrayReference getWhiteSpaceAfterVersionEquals() {
        return m_whiteSpaceAfterVersionEquals;
    }

    public void setWhiteSpaceAfterVersionEquals(CharArrayReference a_whiteSpaceAfterVersionEquals) {
        m_whiteSpaceAfterVersionEquals = a_whiteSpaceAfterVersionEquals;
    }

    public CharArrayReference getWhiteSpaceBeforeEncodingEquals() {
        return m_whiteSpaceBeforeEncodingEquals;
    }

    public void setWhiteSpaceBeforeEncodingEquals(CharArrayReference a_whiteSpaceBeforeEncodingEquals) {
        m_whiteSpaceBeforeEncodingEquals = a_whiteSpaceBeforeEncodingEquals;
    }

    public CharArrayReference getWhiteSpaceAfterEncodingEquals() {
        return m_whiteSpaceAfterEncodingEquals;
    }

    public void setWhiteSpaceAfterEncodingEquals(CharArrayReference a_whiteSpaceAfterEncodingEquals) {
        m_whiteSpaceAfterEncodingEquals = a_whiteSpaceAfterEncodingEquals;
    }

    public CharArrayReference getWhiteSpaceBeforeStandAloneEquals() {
        return m_whiteSpaceBeforeStandAloneEquals;
    }

    public void setWhiteSpaceBeforeStandAloneEquals(CharArrayReference a_whiteSpaceBeforeStandAloneEquals) {
        m_whiteSpaceBeforeStandAloneEquals = a_whiteSpaceBeforeStandAloneEquals;
    }

    public CharArrayReference getWhiteSpaceAfterStandAloneEquals() {
        return m_whiteSpaceAfterStandAloneEquals;
    }

    public void setWhiteSpaceAfterStandAloneEquals(CharArrayReference a_whiteSpaceAfterStandAloneEquals) {
        m_whiteSpaceAfterStandAloneEquals = a_whiteSpaceAfterStandAloneEquals;
    }


    // The depth of an XML declaration is always -1, so it may not be set
    public void setDepth(int a_depth) {
        // With assertions disabled this call has no effect, so the depth reported by BaseMetaNode
        // is unchanged.
        assert false : "Unable to set the depth for XMLDeclarations as they are always -1";
    }

    /**
     * These are grouped by value rather than by the constructor's argument order. Each group holds
     * its gap before the name and its data, and the closing-tag gap follows the three groups.
     */
    private CharArrayReference m_whiteSpaceBeforeVersionData;
    /** Version Data */
    private CharArrayReference m_versionData;
    private CharArrayReference m_whiteSpaceBeforeEncodingData;
    private CharArrayReference m_encodingData;
    private CharArrayReference m_whiteSpaceBeforeStandAloneData;
    private CharArrayReference m_standAloneData;
    private CharArrayReference m_whiteSpaceBeforeClosingTag;
    /**
     * These are the equals-sign gaps, paired before/after for version, encoding and standalone in
     * turn.
     */
    private CharArrayReference m_whiteSpaceBeforeVersionEquals;
    private CharArrayReference m_whiteSpaceAfterVersionEquals;
    private CharArrayReference m_whiteSpaceBeforeEncodingEquals;
    private CharArrayReference m_whiteSpaceAfterEncodingEquals;
    private CharArrayReference m_whiteSpaceBeforeStandAloneEquals;
    private CharArrayReference m_whiteSpaceAfterStandAloneEquals;
    /** Version Quote Type */
    private char               m_versionQuoteType;
    /**
     * The encoding and standalone quote characters, stored and returned unchanged like the version
     * quote.
     */
    private char               m_encodingQuoteType;
    private char               m_standAloneQuoteType;

}
