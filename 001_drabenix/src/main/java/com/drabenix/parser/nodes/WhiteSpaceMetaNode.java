package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * White space that is not content, as a node object.
 */
public class WhiteSpaceMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public WhiteSpaceMetaNode() {
    }

    /** @return the characters. */
    public CharArrayReference getValue() {
        return m_value;
    }

    /** @param value the characters. */
    public void setValue(CharArrayReference value) {
        m_value = value;
    }

    private CharArrayReference m_value;
}
