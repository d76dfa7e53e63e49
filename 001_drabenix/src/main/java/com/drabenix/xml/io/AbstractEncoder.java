package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/**
 * An abstract class for converting specified buffers in a particular character
 * encoding.
 */
abstract class AbstractEncoder {
   
    /**
     * Encodes a specified source buffer inserting the results in the specified
     * destination buffers.
     * 
     * @param result the destination buffer.
     * @param secondary if the destination buffer isn't large enough to hold all
     *                  the encoded bytes.
     * @param charBufferReference the source buffer.
     * @return the number of bytes written in the destination buffer.
     */
    public int render(ByteArrayReference result, UnsyncByteBuffer secondary, ByteArrayReference charBufferReference) throws IOException {
        assert (charBufferReference != null) : "AbstractEncoder::render(): string is null.";
        // Delegates only the referenced slice (offset to offset + length of the reference's
        // array), not the whole backing array.
        return render(result, secondary, charBufferReference.getArray(),
            charBufferReference.getOffset(), charBufferReference.getLength());
    }
    public int render(ByteArrayReference result, UnsyncByteBuffer secondary, byte[] sourceBuffer) throws IOException {
        assert (sourceBuffer != null) : "AbstractEncoder::render(): string is null.";
        // Encodes the entire array, from 0 to sourceBuffer.length.
        return render(result, secondary, sourceBuffer, 0, sourceBuffer.length);
    }
    public abstract int render(ByteArrayReference result, UnsyncByteBuffer secondary, byte[] sourceBuffer, int sourceOffset, int sourceLength) throws IOException;
    public abstract int render(ByteArrayReference byteResult, UnsyncByteBuffer overflow, char character) throws IOException;
    public abstract byte[] encode(int codepoint, byte[] bytes);
    
    /**
     * Copies the given bytes into the destination buffer; bytes that don't fit
     * are appended to the secondary buffer.
     * @param result the destination buffer.
     * @param secondary if the destination buffer isn't large enough to hold all
     *                  the encoded bytes.
     * @param data the source buffer.
     * @return the number of bytes written in the destination buffer.
     */
    public int write(ByteArrayReference result, UnsyncByteBuffer secondary, byte[] data)
            throws IOException {
        
        // A valid byte array reference must be provided.
        assert (result != null) 
            : "AbstractEncoder::write(): byteArrayReference is null.";
            
        // A valid secondary buffer must be provided in case the byte array
        // reference is not large enough.
        assert (secondary != null) 
            : "AbstractEncoder::write(): secondary is null.";
            
        // Valid bytes must be passed in.
        assert (data != null) : "AbstractEncoder::write(): string is null.";

        // Get the array, offset and length of the destination reference.
        final byte sourceBuffer[] = result.getArray();
        // The reference's offset and length are read but never advanced here, so the returned
        // count is the only record of how much was filled.
        final int offset = result.getOffset();
        final int length = result.getLength();

        // When data is longer than the reference's length, the first length bytes fill the
        // reference and the rest go to secondary. For example, 10 bytes into a 4-byte reference
        // copies 4, appends 6 and returns 4, not 10.
        if (length < data.length) {
            // Not enough room in the reference buffer.
            System.arraycopy(data, 0, sourceBuffer, offset, length);
            secondary.append(data, length, data.length - length);
            return length;
        } // there's enough room, so write into the buffer
    
        // Here data.length <= length, so everything fits, secondary is untouched and the full data
        // length is returned.
        System.arraycopy(data, 0, sourceBuffer, offset, data.length);
        return data.length;
    }
}
