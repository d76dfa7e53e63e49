package com.drabenix.xml.parser.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

/**
 * The result of matching a name that may carry a prefix: the prefix, the
 * local name and the whole name as read. The parts are views into the
 * reader's buffer and stay valid only until the reader matches again.
 */
public final class QNameMatch {

    private CharArrayReference m_prefix;

    private CharArrayReference m_localName;

    private CharArraySequence m_name;

    /**
     * Creates an empty match.
     */
    public QNameMatch() {
    }

    /**
     * Sets the parts of the name last matched.
     *
     * @param prefix the prefix, null if the name has none.
     * @param localName the local name.
     * @param name the whole name, prefix and colon included.
     */
    public void associate(CharArrayReference prefix, CharArrayReference localName, CharArraySequence name) {
        assert localName != null : "QNameMatch::associate(): localName is null.";
        assert name != null : "QNameMatch::associate(): name is null.";
        m_prefix = prefix;
        m_localName = localName;
        m_name = name;
    }

    /**
     * @return the prefix, or null if the name has none.
     */
    public CharArrayReference getPrefix() {
        return m_prefix;
    }

    /**
     * @return the local name.
     */
    public CharArrayReference getLocalName() {
        return m_localName;
    }

    /**
     * @return the whole name as read.
     */
    public CharArrayReference getName() {
        return m_name;
    }
}
