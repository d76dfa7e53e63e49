package com.drabenix.util.jni;

/**
 * A float in its canonical binary form: the four bytes of its IEEE 754
 * single format, big-endian. Every NaN has the same form.
 */
public class NativeFloat {

    private final float m_value;

    /**
     * @param value the value.
     */
    public NativeFloat(float value) {
        m_value = value;
    }

    /**
     * @return the IEEE 754 bits as four bytes, most significant first.
     */
    public byte[] getCanonicalForm() {
        return new NativeInteger(Float.floatToIntBits(m_value)).getCanonicalForm();
    }
}
