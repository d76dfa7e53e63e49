package com.drabenix.parser;

import com.drabenix.util.CharArrayReference;

/**
 * One binding of a namespace prefix to a namespace URI, as
 * <CODE>PrefixMapping</CODE> holds it.
 */
public class MappedNamespace {

    /**
     * Constructor.
     *
     * @param owner the object that declared the binding, or null.
     * @param prefix the prefix, null for the default namespace.
     * @param namespaceURI the URI, null where the default namespace is undeclared.
     * @param depth the depth it was declared at.
     * @param isSystemMapped true for a binding that no document may use as a prefix.
     */
    MappedNamespace(Object owner, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, boolean isSystemMapped) {
        m_owner = owner;
        m_prefix = prefix;
        m_namespaceURI = namespaceURI;
        m_depth = depth;
        m_isSystemMapped = isSystemMapped;
    }

    /**
     * @return the prefix, null for the default namespace.
     */
    public CharArrayReference getPrefix() {
        return m_prefix;
    }

    /**
     * @return the namespace URI, null where the default namespace is undeclared.
     */
    public CharArrayReference getNamespaceURI() {
        return m_namespaceURI;
    }

    /**
     * @return true for the built-in binding of <CODE>xmlns</CODE>, which no
     *         element or attribute name may use as a prefix.
     */
    public boolean isSystemMapped() {
        return m_isSystemMapped;
    }

    /**
     * @param owner an object that declares bindings.
     * @return true if that object declared this binding.
     */
    public boolean isIdentity(Object owner) {
        return m_owner == owner;
    }

    final Object m_owner;
    final CharArrayReference m_prefix;
    final CharArrayReference m_namespaceURI;
    final int m_depth;
    final boolean m_isSystemMapped;
}
