package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * Character data, as a node object.
 */
public class TextMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public TextMetaNode() {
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
