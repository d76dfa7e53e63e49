package com.drabenix.util.jni;

/**
 * An unsigned short (0 to 65535) in its canonical binary form: two bytes,
 * big-endian.
 */
public class NativeUnsignedShort {

    private final int m_value;

    /**
     * @param value the value, from 0 to 65535.
     */
    public NativeUnsignedShort(int value) {
        assert value >= 0 && value <= 0xFFFF : "NativeUnsignedShort::NativeUnsignedShort(): value is out of range.";
        m_value = value;
    }

    /**
     * @return the value as two bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return new byte[] { (byte) (m_value >> 8), (byte) m_value };
    }
}
