package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;

/**
 * A character buffer handed out by a {@link BufferAllocator}. References
 * into the buffer may share it; a pooling allocator counts them as users
 * and reuses the buffer only when no one else holds it.
 */
public interface Buffer extends CharArrayReference {

    /**
     * @return a private copy of this buffer.
     */
    public Buffer copyBuffer();

    /**
     * @return true if someone besides the owner holds this buffer.
     */
    public boolean isInUse();

    /**
     * @return the number of users of this buffer.
     */
    public int getNumberOfUsers();
}
