package com.drabenix.parser.nodes;

/**
 * The part common to every node object that a <CODE>NodeOutputSequence</CODE>
 * takes: the node id, the depth and whether the node is complete.
 */
public abstract class BaseMetaNode {

    /**
     * Constructor: depth -1 (outside the document element), id 0, not complete.
     */
    public BaseMetaNode() {
        m_depth = -1;
    }

    /**
     * @return the depth; 0 for the document element, -1 outside it.
     */
    public int getDepth() {
        return m_depth;
    }

    /**
     * @param depth the depth.
     */
    public void setDepth(int depth) {
        m_depth = depth;
    }

    /**
     * @return the node id.
     */
    public int getNodeId() {
        return m_nodeId;
    }

    /**
     * @param nodeId the node id.
     */
    public void setNodeId(int nodeId) {
        m_nodeId = nodeId;
    }

    /**
     * @return true if this is the last part of the node.
     */
    public boolean isComplete() {
        return m_isComplete;
    }

    /**
     * @param isComplete true if this is the last part of the node.
     */
    public void setIsComplete(boolean isComplete) {
        m_isComplete = isComplete;
    }

    private int m_depth;
    private int m_nodeId;
    private boolean m_isComplete;
}
