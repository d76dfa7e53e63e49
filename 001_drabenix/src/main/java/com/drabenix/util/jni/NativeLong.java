package com.drabenix.util.jni;

/**
 * A long in its canonical binary form: eight bytes, big-endian.
 */
public class NativeLong {

    private final long m_value;

    /**
     * @param value the value.
     */
    public NativeLong(long value) {
        m_value = value;
    }

    /**
     * @return the value as eight bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return toBytes(m_value);
    }

    /** Writes a long as eight bytes, most significant first. */
    static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
