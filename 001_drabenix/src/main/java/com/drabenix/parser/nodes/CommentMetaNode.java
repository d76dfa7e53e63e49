package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A comment's content, as a node object.
 */
public class CommentMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public CommentMetaNode() {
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
