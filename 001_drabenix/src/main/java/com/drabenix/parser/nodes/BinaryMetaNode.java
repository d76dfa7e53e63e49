package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A chunk of binary content, as a node object.
 */
public class BinaryMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public BinaryMetaNode() {
    }

    /** @return the content's MIME type. */
    public CharArrayReference getMimeType() {
        return m_mimeType;
    }

    /** @param mimeType the content's MIME type. */
    public void setMimeType(CharArrayReference mimeType) {
        m_mimeType = mimeType;
    }

    /** @return the array holding the chunk. */
    public byte[] getChunk() {
        return m_chunk;
    }

    /** @return the chunk's first index in its array. */
    public int getOffset() {
        return m_offset;
    }

    /** @return the chunk's length. */
    public int getChunkLength() {
        return m_chunkLength;
    }

    /**
     * @param chunk the array holding the chunk.
     * @param offset the chunk's first index.
     * @param chunkLength the chunk's length.
     */
    public void setChunk(byte[] chunk, int offset, int chunkLength) {
        m_chunk = chunk;
        m_offset = offset;
        m_chunkLength = chunkLength;
    }

    private CharArrayReference m_mimeType;
    private byte[] m_chunk;
    private int m_offset;
    private int m_chunkLength;
}
