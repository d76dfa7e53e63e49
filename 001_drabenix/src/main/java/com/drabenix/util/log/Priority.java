package com.drabenix.util.log;

/**
 * The severity of a message passed to an output sequence's
 * <CODE>notify</CODE>. The code is the one that the parser contexts take in
 * <CODE>addMessage(int, ...)</CODE>: 1 fatal, 2 error, 4 warning, 8 info.
 */
public class Priority {

    private final int m_code;
    private final String m_name;

    /**
     * Creates a priority.
     *
     * @param code the message code.
     * @param name the name, for display.
     */
    protected Priority(int code, String name) {
        assert name != null : "Priority::Priority(): name is null.";
        m_code = code;
        m_name = name;
    }

    /**
     * @return the message code, as <CODE>addMessage(int, ...)</CODE> takes it.
     */
    public final int getCode() {
        return m_code;
    }

    /**
     * @return the name.
     */
    public String toString() {
        return m_name;
    }
}
