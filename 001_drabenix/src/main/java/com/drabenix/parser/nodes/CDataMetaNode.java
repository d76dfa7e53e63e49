package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A CDATA section's content, as a node object.
 */
public class CDataMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public CDataMetaNode() {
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
