package com.drabenix.util.jni;

/**
 * A short in its canonical binary form: two bytes, big-endian.
 */
public class NativeShort {

    private final short m_value;

    /**
     * @param value the value.
     */
    public NativeShort(short value) {
        m_value = value;
    }

    /**
     * @return the value as two bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return new byte[] { (byte) (m_value >> 8), (byte) m_value };
    }
}
