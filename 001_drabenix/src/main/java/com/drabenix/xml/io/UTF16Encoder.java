package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/**
 * The <code>UTF16Encoder</code> class takes in characters and outputs
 * them as a byte array as utf16.
 */

public class UTF16Encoder
        extends AbstractEncoder
{
    /**
     * Decides if this is a correct encoder for the input text.
     *
     * @param encoding The encoding name.
     */

    public static boolean canEncode(final String encoding)
    {

        assert (encoding != null) :
                "UTF8Encoder::encode(): encoding is null.";

        // The match is exact and case-sensitive, so "utf-16" or "UTF16" is not accepted.
        return encoding.equals("UTF-16");
    } // canEncode(String):boolean


    /**
     * Renders the input UTF-8 bytes as UTF-16. As many bytes as fit are
     * written into the primary array; the rest go to the secondary buffer.
     *
     * @param output          The primary output array.
     * @param secondaryBuffer The buffer to be used in case.
     * @param string          The input bytes.
     * @param offset          The offset in the input byte array.
     * @param length          The number of bytes to render.
     *
     * @return The number of bytes written to the primary array.
     *
     * @exception IOException Thrown if I/O error occurs.
     */

    public int render(final ByteArrayReference output,
                      final UnsyncByteBuffer secondaryBuffer,
                      final byte[] string,
                      final int offset,
                      final int length)
            throws IOException
    {

        assert (output != null) :
                "UTF16Encoder::render(): byteArrayReference is null.";

        assert (secondaryBuffer != null) :
                "UTF16Encoder::render(): secondary is null.";

        assert (string != null) :
                "UTF16Encoder::render(): string is null.";


        final byte[] array = output.getArray();
        int arrayOffset = output.getOffset();
        int arrayLength = output.getLength();

        // no primary array: everything goes to the secondary buffer
        if (array == null || arrayLength == 0) {
            render(secondaryBuffer, string, offset, length);
            return 0;
        }

        int index = offset;
        final int end = offset + length; // stop here

        // A character is written only while two bytes remain, so both halves of a big-endian code
        // unit land in the primary array together. Input must end on a character boundary, since
        // continuation bytes are read ahead without checking against end.
        while (arrayLength > 1 && index < end) {
            final byte b0 = string[index];

            if ((b0 & 0x80) == 0) {
                // ASCII 0x41 becomes 00 41.
                array[arrayOffset++] = 0;
                array[arrayOffset++] = b0;

                arrayLength -= 2;
            }
            else if ((b0 & 0xe0) == 0xe0) {
                // Three-byte sequence: E2 82 AC becomes 20 AC. The high byte is built from the
                // lead byte's low four bits and the top four payload bits of the second byte.
                array[arrayOffset++] =
                        (byte) (((b0 & 0x0f) << 4) | ((string[++index] & 0x3f) >> 2));

                array[arrayOffset++] =
                        (byte) (((string[index] & 0x03) << 6) | (string[++index] & 0x3f));

                arrayLength -= 2;
            }
            else {
                // Two-byte sequence: C3 A9 becomes 00 E9.
                array[arrayOffset++] =
                        (byte) ((b0 & 0x1c) >> 2);

                array[arrayOffset++] =
                        (byte) (((b0 & 0x03) << 6) | (string[++index] & 0x3f));

                arrayLength -= 2;
            }

            index++; // next byte

        } // while

        // one byte left in the primary array: split the next char.
        if (arrayLength == 1 && index < end) {
            // With one byte free, the high byte of the next character fills it and the low byte
            // starts the secondary buffer, keeping the byte order intact.
            final byte b0 = string[index];
            if ((b0 & 0x80) == 0) {
                array[arrayOffset++] = 0;
                secondaryBuffer.append(b0);
            }
            else if ((b0 & 0xe0) == 0xe0) {
                array[arrayOffset++] =
                        (byte) (((b0 & 0x0f) << 4) | ((string[++index] & 0x3f) >> 2));
                secondaryBuffer.append((byte) (((string[index] & 0x03) << 6) | (string[++index] & 0x3f)));
            }
            else {
                array[arrayOffset++] =
                        (byte) ((b0 & 0x1c) >> 2);
                secondaryBuffer.append((byte) ((b0 & 0x03) << 6 | (string[++index] & 0x3f)));
            }
            index++; // next byte
            arrayLength--;
        }

        // the remaining bytes go to the secondary buffer.
        final int l = end;
        // Everything after the split character goes to the secondary buffer, two bytes per
        // character.
        for (int i = index; i < l; i++) {
            final byte b0 = string[i];
            if ((b0 & 0x80) == 0) {
                secondaryBuffer.append((byte) 0);
                secondaryBuffer.append(b0);
            }
            else if ((b0 & 0xe0) == 0xe0) {
                secondaryBuffer.append((byte) ((b0 & 0x0f) << 4 | ((string[++i] & 0x3f) >> 2)));
                secondaryBuffer.append((byte) (((string[i] & 0x03) << 6) | (string[++i] & 0x3f)));
            }
            else {
                secondaryBuffer.append((byte) ((b0 & 0x1c) >> 2));
                secondaryBuffer.append((byte) ((b0 & 0x03) << 6 | (string[++i] & 0x3f)));
            }
        }

        // return the number of bytes written to the primary array
        return arrayOffset - output.getOffset();

    } // render (ByteArrayReference, UnsyncByteBuffer,byte[], int, int)


    /**
     * Renders a single char as two big-endian bytes. When the primary array
     * has room for only one byte, the low byte goes to the secondary buffer;
     * when it has no room, both do.
     *
     * @return The number of bytes written to the primary array.
     */

    public int render(final ByteArrayReference output,
                      final UnsyncByteBuffer secondaryBuffer,
                      final char string)
            throws IOException
    {

        assert (output != null) :
                "UTF16Encoder::render(): byteArrayReference is null.";

        assert (secondaryBuffer != null) :
                "UTF16Encoder::render(): secondary is null.";

        final byte[] array = output.getArray();
        final int offset = output.getOffset();
        final int length = output.getLength();

        // no primary array: both bytes go to the secondary buffer
        if (array == null || length == 0) {
            secondaryBuffer.append((byte) (string >> 8)); // high byte
            secondaryBuffer.append((byte) (string & 0xFF)); // low byte
            return 0;
        }

        // With one free byte the character is split. The caller gets 1 and must take the low byte
        // from the secondary buffer next.
        if (length == 1) {
            // use secondary buffer
            array[offset] = (byte) (string >> 8); // high byte
            secondaryBuffer.append((byte) (string & 0xFF)); // low byte

            return 1;
        }

        array[offset] = (byte) (string >> 8); // high byte
        array[offset + 1] = (byte) (string & 0xFF); // low byte
        return 2;

    } // render(ByteArrayReference output,UnsyncByteBuffer  secondaryBuffer, char element )


    /**
     * result must be the number of characters encoded in raw. Every character becomes two bytes,
     * so 3 characters need 6 bytes. A smaller result overflows utfStr.
     */
    public byte[] encode(final int result, final byte[] raw) {

        final byte[] utfStr = new byte[result << 1];
        int k = 0;

        for (int i = 0; i < raw.length; i++) {
            final byte b0 = raw[i];
            if ((b0 & 0x80) == 0) {
                utfStr[k++] = 0;
                utfStr[k++] = b0;
            }
            else if ((b0 & 0xe0) == 0xe0) {
                utfStr[k++] = (byte) (((b0 & 0x0f) << 4) | ((raw[++i] & 0x3f) >> 2));
                utfStr[k++] = (byte) (((raw[i] & 0x03) << 6) | (raw[++i] & 0x3f));
            }
            else {
                utfStr[k++] = (byte) ((b0 & 0x1c) >> 2);
                utfStr[k++] = (byte) ((b0 & 0x03) << 6 | (raw[++i] & 0x3f));
            }
        }

        return utfStr;
    } // encode (int, byte[])

    // HELPERS

    protected void render(final UnsyncByteBuffer secondaryBuffer,
                          final byte[] string,
                          final int offset,
                          final int length)
            throws IOException
    {

        assert (secondaryBuffer != null) :
                "UTF16Encoder::render(): secondary is null.";

        assert (string != null) :
                "UTF16Encoder::render(): string is null.";

        // Every byte of the range goes to the secondary buffer. This is the path taken when the
        // primary array has no room at all.
        final int l = length + offset; // stop here

        for (int i = offset; i < l; i++) {

            final byte b0 = string[i];

            if ((b0 & 0x80) == 0) {
                secondaryBuffer.append((byte) 0);
                secondaryBuffer.append(b0);
            }
            else if ((b0 & 0xe0) == 0xe0) {
                secondaryBuffer.append((byte) ((b0 & 0x0f) << 4 | ((string[++i] & 0x3f) >> 2)));
                secondaryBuffer.append((byte) (((string[i] & 0x03) << 6) | (string[++i] & 0x3f)));
            }
            else {
                secondaryBuffer.append((byte) ((b0 & 0x1c) >> 2));
                secondaryBuffer.append((byte) ((b0 & 0x03) << 6 | (string[++i] & 0x3f)));
            }
        }

    } // render (UnsyncByteBuffer, byte[], int, int )
} // class UTF16Encoder
