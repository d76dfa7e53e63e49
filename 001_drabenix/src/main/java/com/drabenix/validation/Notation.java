/*
 * Holds a notation's qualified name with its public and system identifiers; the name is asserted
 * non-null at construction, either identifier may be null, and none of the three fields can be
 * reassigned after construction.
 */
package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

public class Notation {
    private QName m_name;
    private CharArrayReference m_publicId;
    private CharArrayReference m_systemId;

    public Notation(QName name, CharArrayReference publicId, CharArrayReference systemId) {
        assert name != null : "Notation(): name is null.";
        m_name = name;
        m_publicId = publicId;
        m_systemId = systemId;
    }

    public final QName getName() {
        return m_name;
    }

    public final CharArrayReference getPublicId() {
        return m_publicId;
    }

    public final CharArrayReference getSystemId() {
        return m_systemId;
    }
}
