package com.drabenix.util.jni;

/**
 * An int in its canonical binary form: four bytes, big-endian.
 */
public class NativeInteger {

    private int m_value;

    /**
     * @param value the value.
     */
    public NativeInteger(int value) {
        m_value = value;
    }

    /**
     * Replaces the value, so that the object can be reused.
     *
     * @param value the new value.
     */
    public void setValue(int value) {
        m_value = value;
    }

    /**
     * @return the value as four bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return new byte[] {
            (byte) (m_value >> 24), (byte) (m_value >> 16),
            (byte) (m_value >> 8), (byte) m_value };
    }
}
