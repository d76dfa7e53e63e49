package com.drabenix.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The namespace prefixes in scope, as a stack of bindings. Each binding
 * records the object that declared it (a parser, a validation context, ...)
 * and the depth it was declared at, so that several readers of one document
 * can share the stack and each unwind only its own bindings.
 * <P>
 * The prefix <CODE>xml</CODE> is always bound to <CODE>XML_URI</CODE>; the
 * prefix <CODE>xmlns</CODE> is bound too, but marked as system mapped, because
 * no element or attribute name may use it as a prefix.
 */
public class PrefixMapping {

    /** The prefix "xml". */
    public static final CharArrayReference XML_PREFIX = new CharString("xml");

    /** The namespace the prefix "xml" is bound to. */
    public static final CharArrayReference XML_URI = new CharString("http://www.w3.org/XML/1998/namespace");

    /** The prefix "xmlns". */
    public static final CharArrayReference XMLNS = new CharString("xmlns");

    /** The namespace the prefix "xmlns" is bound to. */
    private static final CharArrayReference XMLNS_URI = new CharString("http://www.w3.org/2000/xmlns/");

    /** The owner of the bindings made up by <CODE>addGenerated</CODE>. */
    private static final Object GENERATED = new Object();

    /** The depth of the bindings that apply everywhere. */
    private static final int GLOBAL_DEPTH = -1;

    /**
     * Constructor: a mapping that holds only the built-in bindings.
     */
    public PrefixMapping() {
        m_mappings = new ArrayList();
        m_mappings.add(new MappedNamespace(null, XML_PREFIX, XML_URI, Integer.MIN_VALUE, false));
        m_mappings.add(new MappedNamespace(null, XMLNS, XMLNS_URI, Integer.MIN_VALUE, true));
        m_generatedCount = 0;
    }

    /**
     * Declares a binding.
     *
     * @param owner the object that declares it.
     * @param prefix the prefix, null for the default namespace.
     * @param namespaceURI the URI, null to undeclare the default namespace.
     * @param depth the depth of the element that declares it.
     */
    public void put(Object owner, CharArrayReference prefix, CharArrayReference namespaceURI, int depth) {
        assert owner != null : "PrefixMapping::put(): owner is null.";
        m_mappings.add(new MappedNamespace(owner, prefix, namespaceURI, depth, false));
    }

    /**
     * Drops the bindings of an owner declared at <CODE>depth</CODE> or deeper,
     * and the generated bindings there.
     *
     * @param owner the object that declared them.
     * @param depth the depth of the element that is closed.
     */
    public void unwind(Object owner, int depth) {
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            if ((mapping.m_owner == owner || mapping.m_owner == GENERATED) && mapping.m_depth >= depth) {
                m_mappings.remove(i);
            }
        }
    }

    /**
     * Drops every binding of an owner.
     *
     * @param owner the object that declared them.
     */
    public void clear(Object owner) {
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            if (((MappedNamespace) m_mappings.get(i)).m_owner == owner) {
                m_mappings.remove(i);
            }
        }
    }

    /**
     * @param prefix the prefix, null for the default namespace.
     * @return the URI of the newest binding of the prefix, or null.
     */
    public CharArrayReference get(CharArrayReference prefix) {
        return uriOf(find(ANY_OWNER, prefix, Integer.MAX_VALUE));
    }

    /**
     * @param prefix the prefix, null for the default namespace.
     * @param depth the depth of the element in whose scope the prefix is read.
     * @return the URI of the newest binding of the prefix declared at that depth or above, or null.
     */
    public CharArrayReference get(CharArrayReference prefix, int depth) {
        return uriOf(find(ANY_OWNER, prefix, depth));
    }

    /**
     * @param owner the object that reads the prefix; only its own bindings and
     *        the shared ones count.
     * @param prefix the prefix, null for the default namespace.
     * @param depth the depth of the element in whose scope the prefix is read.
     * @return the URI bound to the prefix, or null.
     */
    public CharArrayReference get(Object owner, CharArrayReference prefix, int depth) {
        assert owner != null : "PrefixMapping::get(): owner is null.";
        return uriOf(find(owner, prefix, depth));
    }

    /**
     * @param prefix the prefix, null for the default namespace.
     * @return the newest binding of the prefix, or null.
     */
    public MappedNamespace getMapping(CharArrayReference prefix) {
        return find(ANY_OWNER, prefix, Integer.MAX_VALUE);
    }

    /**
     * @param owner the object that reads the prefix; only its own bindings and
     *        the shared ones count.
     * @param prefix the prefix, null for the default namespace.
     * @param depth the depth of the element in whose scope the prefix is read.
     * @return the binding of the prefix, or null.
     */
    public MappedNamespace getMapping(Object owner, CharArrayReference prefix, int depth) {
        assert owner != null : "PrefixMapping::getMapping(): owner is null.";
        return find(owner, prefix, depth);
    }

    /**
     * @return an iterator over every binding, as <CODE>MappedNamespace</CODE>s, oldest first.
     */
    public Iterator iterator() {
        return m_mappings.iterator();
    }

    /**
     * Declares a binding that applies everywhere (a DTD's <CODE>#FIXED</CODE>
     * <CODE>xmlns</CODE> attribute).
     *
     * @param prefix the prefix, null for the default namespace.
     * @param namespaceURI the URI.
     */
    public void addGlobalMapping(CharArrayReference prefix, CharArrayReference namespaceURI) {
        m_mappings.add(new MappedNamespace(null, prefix, namespaceURI, GLOBAL_DEPTH, false));
    }

    /**
     * Makes up a prefix that is not bound yet, binds it and returns it.
     *
     * @param prefix the prefix wanted, or null for any.
     * @param namespaceURI the URI to bind.
     * @param depth the depth of the element the binding belongs to.
     * @return the prefix bound.
     */
    public CharArrayReference addGenerated(CharArrayReference prefix, CharArrayReference namespaceURI, int depth) {
        assert namespaceURI != null : "PrefixMapping::addGenerated(): namespaceURI is null.";
        CharArrayReference generated = prefix;
        while (generated == null || get(generated) != null) {
            generated = new CharString((prefix != null ? prefix.toString() : "ns") + (++m_generatedCount));
        }
        m_mappings.add(new MappedNamespace(GENERATED, generated, namespaceURI, depth, false));
        return generated;
    }

    /**
     * Finds a prefix in scope for a namespace URI.
     *
     * @param namespaceURI the URI.
     * @param isPrefixRequired true to skip the default namespace (attribute names need a prefix).
     * @return the newest prefix bound to the URI and not hidden by a newer binding, or null.
     */
    public CharArrayReference resolveReverse(CharArrayReference namespaceURI, boolean isPrefixRequired) {
        if (namespaceURI == null) {
            return null;
        }
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            if (mapping.m_isSystemMapped || (isPrefixRequired && mapping.m_prefix == null)) {
                continue;
            }
            if (mapping.m_namespaceURI != null && mapping.m_namespaceURI.equals((CharSequence) namespaceURI)
                && getMapping(mapping.m_prefix) == mapping) {
                return mapping.m_prefix;
            }
        }
        return null;
    }

    /**
     * Finds the newest binding of a prefix.
     *
     * @param owner the reading object, or ANY_OWNER for all bindings.
     */
    private MappedNamespace find(Object owner, CharArrayReference prefix, int depth) {
        for (int i = m_mappings.size() - 1; i >= 0; i--) {
            MappedNamespace mapping = (MappedNamespace) m_mappings.get(i);
            if (mapping.m_depth <= depth
                && (owner == ANY_OWNER || mapping.m_owner == owner || mapping.m_owner == null || mapping.m_owner == GENERATED)
                && (prefix == null ? mapping.m_prefix == null
                                   : mapping.m_prefix != null && mapping.m_prefix.equals((CharSequence) prefix))) {
                return mapping;
            }
        }
        return null;
    }

    private static CharArrayReference uriOf(MappedNamespace mapping) {
        return mapping != null ? mapping.m_namespaceURI : null;
    }

    /** Stands for every owner in <CODE>find</CODE>. */
    private static final Object ANY_OWNER = new Object();

    /** The bindings, oldest first. */
    private final ArrayList m_mappings;

    /** The number of prefixes made up so far. */
    private int m_generatedCount;
}
