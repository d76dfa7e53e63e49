package com.drabenix.util.jni;

/**
 * A double in its canonical binary form: the eight bytes of its IEEE 754
 * double format, big-endian. Every NaN has the same form.
 */
public class NativeDouble {

    private final double m_value;

    /**
     * @param value the value.
     */
    public NativeDouble(double value) {
        m_value = value;
    }

    /**
     * @return the IEEE 754 bits as eight bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return NativeLong.toBytes(Double.doubleToLongBits(m_value));
    }
}
