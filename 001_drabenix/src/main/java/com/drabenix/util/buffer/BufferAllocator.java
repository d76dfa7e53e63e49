package com.drabenix.util.buffer;

/**
 * Hands out character buffers and takes them back.
 */
public interface BufferAllocator {

    /**
     * Allocates a buffer of the requested size.
     *
     * @param size The desired buffer size.
     */
    public Buffer acquire(int size);

    /**
     * Gives a buffer back.
     *
     * @param buffer The buffer to release.
     */
    public void release(Buffer buffer);

    /**
     * Releases all buffers held by this allocator.
     */
    public void release();
}
