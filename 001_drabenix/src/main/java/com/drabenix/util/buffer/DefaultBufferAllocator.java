package com.drabenix.util.buffer;

import com.drabenix.util.CharArraySequence;

/**
 * Class representing a default buffer allocator.  One thing that
 * we would implement is an allocator that fits within a given buffer size.
 */
public final class DefaultBufferAllocator
    implements BufferAllocator {

    /**
     * Creates a default buffer allocator.
     */
    public DefaultBufferAllocator() { }
    
    /**
     * Allocates a buffer of the requested size.
     *
     * @param size The desired buffer size.
     */
    public final Buffer acquire( final int size ) {
        return new DefaultBuffer( size );
    }

    /**
     * No buffer pool, so ignore this release call.
     *
     * @param buffer The buffer to release.
     */
    public final void release( final Buffer buffer ) {
        //
        // Ignores as there is no buffer pool.
        //
    }

    /**
     * Release all buffers held by this allocator.  This only make sense
     * for pooling buffer allocators.
     */
    public final void release() {
        //
        // Again nothing here.
        //
    }
}

/**
 * The default buffer that just wraps an array sequence, no buffering for
 * now.
 */
final class DefaultBuffer
    extends CharArraySequence
    implements Buffer {

    /**
     * Constructs a default buffer with the specified size.
     *
     * @param size The required size.
     */
    public DefaultBuffer( final int size ) {
        super( new char[size] );
    }

    /**
     * Since no buffer pool, no op here as well.
     */
    public void release() {
        // Ignore this as there is no pool.
    }

    /**
     * Copy the buffer.
     */
    public final Buffer copyBuffer() {
        final DefaultBuffer buffer = new DefaultBuffer( getLength() );
        System.arraycopy( getArray(), getOffset(), buffer.getArray(), buffer.getOffset(), getLength() );
        return buffer;
    }

    /**
     * Returns true if the buffer is in use.
     *
     * @return <code>true</code> if the buffer is in use,
     *         <code>false</code> otherwise.
     */
    public final boolean isInUse() {
        return false;
    }

    /**
     * Returns the number of users of this buffer.
     *
     * @return The number of users of this buffer.
     */
    public final int getNumberOfUsers() {
        return 0;
    }
}
