package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * An expanded name: a namespace URI (null for no namespace) and a local
 * name. A <CODE>QNameTable</CODE> hands out one instance a name, numbered
 * 1, 2, 3... in the order the names were added; a name made outside a
 * table has the id -1. Names are equal when their parts hold the same
 * characters; a null namespace differs from an empty one. The part "*"
 * stands for any namespace or any local name.
 */
public class QName {

    /** The name that matches every name: any namespace, any local name. */
    public static final QName ANY = new QName("*", "*");

    private final CharArrayReference m_namespaceURI;
    private final CharArrayReference m_localName;
    private int m_uniqueId = -1;

    /**
     * Creates a name from copies of its parts.
     *
     * @param namespaceURI the namespace URI, or null for no namespace.
     * @param localName the local name.
     */
    public QName(CharArrayReference namespaceURI, CharArrayReference localName) {
        assert localName != null : "QName::QName(): localName is null.";
        m_namespaceURI = (namespaceURI != null) ? namespaceURI.copy(true) : null;
        m_localName = localName.copy(true);
    }

    /**
     * Creates a name.
     *
     * @param namespaceURI the namespace URI, or null for no namespace.
     * @param localName the local name, or null for a name with no text.
     */
    public QName(String namespaceURI, String localName) {
        m_namespaceURI = (namespaceURI != null) ? new CharString(namespaceURI) : null;
        m_localName = new CharString((localName != null) ? localName : "");
    }

    /**
     * @return the namespace URI, or null for no namespace.
     */
    public CharArrayReference getNamespaceURI() {
        return m_namespaceURI;
    }

    /**
     * @return the local name.
     */
    public CharArrayReference getLocalName() {
        return m_localName;
    }

    /**
     * @return the id given by the name table, or -1 for a name made outside a table.
     */
    public int getUniqueId() {
        return m_uniqueId;
    }

    /**
     * Sets the id.
     *
     * @param uniqueId the id.
     */
    public void setUniqueId(int uniqueId) {
        m_uniqueId = uniqueId;
    }

    /**
     * @return true if the local name is "*", which stands for any local name.
     */
    public boolean isAnyLocalName() {
        return isAny(m_localName);
    }

    /**
     * @return true if the namespace URI is "*", which stands for any namespace.
     */
    public boolean isAnyNamespace() {
        return isAny(m_namespaceURI);
    }

    /**
     * Tests whether this name, which may hold wildcards, matches another.
     *
     * @param other a name.
     * @return true if each part of this name is "*" or equals that of <CODE>other</CODE>.
     */
    public boolean matches(QName other) {
        assert other != null : "QName::matches(): other is null.";
        return this == other
            || ((isAnyNamespace() || same(m_namespaceURI, other.m_namespaceURI))
                && (isAnyLocalName() || same(m_localName, other.m_localName)));
    }

    /**
     * @return the name as "{namespace}local", or "local" with no namespace.
     */
    public String getClarkForm() {
        if (m_namespaceURI == null || m_namespaceURI.length() == 0) {
            return m_localName.toString();
        }
        return "{" + m_namespaceURI + "}" + m_localName;
    }

    /**
     * @return true if <CODE>o</CODE> is a name with the same parts.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QName)) {
            return false;
        }
        QName other = (QName) o;
        return same(m_namespaceURI, other.m_namespaceURI) && same(m_localName, other.m_localName);
    }

    /**
     * @return a hash of the two parts.
     */
    public int hashCode() {
        return hash(m_namespaceURI, m_localName);
    }

    /**
     * @return the name as "{namespace}local", or "local" with no namespace.
     */
    public String toString() {
        return getClarkForm();
    }

    /** Hashes a namespace URI (which may be null) and a local name by their characters. */
    static int hash(CharSequence namespaceURI, CharSequence localName) {
        return 31 * ((namespaceURI != null) ? hash(namespaceURI) + 1 : 0) + hash(localName);
    }

    /** Tests whether two parts, either of which may be null, hold the same characters. */
    static boolean same(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int hash(CharSequence s) {
        int h = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    private static boolean isAny(CharArrayReference part) {
        return part != null && part.length() == 1 && part.charAt(0) == '*';
    }
}
