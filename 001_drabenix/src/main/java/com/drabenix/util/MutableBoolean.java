package com.drabenix.util;

/**
 * A boolean that can be changed: used to hand a second result back from a
 * method.
 */
public class MutableBoolean {

    private boolean m_value;

    /**
     * Creates a holder of false.
     */
    public MutableBoolean() {
    }

    /**
     * @param value the value held.
     */
    public MutableBoolean(boolean value) {
        m_value = value;
    }

    /**
     * @return the value held.
     */
    public boolean getBooleanValue() {
        return m_value;
    }

    /**
     * @param value the new value.
     */
    public void setBooleanValue(boolean value) {
        m_value = value;
    }
}
