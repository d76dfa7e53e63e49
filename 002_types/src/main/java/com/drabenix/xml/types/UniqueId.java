package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Identifies a node by its document id and node id.
 */

public class UniqueId implements Comparable  {

    /**
     * A unique id whose value is null.
     */
    public static final UniqueId NULL = new UniqueId();

    /**
     * Final, so the same XSString lives as long as this id. Setters re-attach or empty it in
     * place, and it is never null.
     */
    protected final XSString m_documentId;

    protected int m_nodeId;

    /**
     * Creates an uninitialized unique node id.
     */
    public UniqueId() {
        // A null document id becomes an empty XSString, so equals, compareTo and toString never
        // see a null field.
        this(null, 0);
    }

    /**
     * Creates a new unique id using the given document id.
     *
     * @param documentId The document owning this unique node.
     */
    public UniqueId(CharArrayReference documentId) {
        this(documentId, 0);
    }

    /**
     * Creates a new unique node id using the given id and document id.
     *
     * @param documentId The document owning this unique node.
     * @param nodeId The node id of the node.
     */
    public UniqueId(CharArrayReference documentId, int nodeId) {
        if (documentId != null) {
            m_documentId = new XSString(documentId);
        }
        else {
            m_documentId = new XSString();
        }
        m_nodeId = nodeId;
    }

    /**
     * Create a UniqueId given a nodeid and a document id. This constructor
     * takes a String as the document parts. This string will be used directly if
     * the given parts are not empty
     */
    public UniqueId(int nodeId, String documentId) {

        if (documentId != null) {
            m_documentId = new XSString(documentId);
        }
        else {
            m_documentId = new XSString();
        }

        m_nodeId = nodeId;
    }

    /**
     * Creates a copy of the given unique id.
     */
    public UniqueId(UniqueId copy) {
        // this() must run first so that m_documentId exists before copy() attaches into it. A null
        // argument leaves an empty id.
        this();
        copy(copy);
    }

	/**
	 * Compares this unique id against the specified object, first by document id
	 * and then by node id.
	 */
    public int compareTo(Object o) {
		// A non-UniqueId argument throws ClassCastException, and null throws NullPointerException
		// on the next line.
		UniqueId value = (UniqueId)o; // throws ClassCastException

	    int result = m_documentId.compareTo(value.m_documentId);
		if (result != 0) {
		    return result;
		}

		// Node ids are compared directly. Subtracting them could overflow int for ids far apart.
		result = -1;
		if (m_nodeId > value.m_nodeId) {
			result = 1;
		}
		else if (m_nodeId == value.m_nodeId) {
			return 0;
		}

		return result;
    }

    /**
     * Create a new uninitialized unique id.
     */
    public static UniqueId createUniqueId() {
        return new UniqueId();
    }

    /**
     * Copy the content of the given UniqueId into this one. This is a deep copy.
     */
    public void copy(UniqueId copy) {
        if (copy != null) {
            // The document id is set before the node id. A null source clears both, the same as
            // clear().
            setDocumentId(copy.getDocumentId().copy(true));
            setUniqueId(copy.getUniqueId());
        }
        else {
            m_documentId.makeEmpty();
            m_nodeId = 0;
        }
    }

    /**
     * Clear all internal data of this object.
     */
    public void clear() {
        m_documentId.makeEmpty();
        m_nodeId = 0;
    }

    /**
     * @return Returns the documentId. This method provides fast access to the
     * internal document id of this node. The returned object should be considered
     * read-only.
     */
    public final CharArrayReference getDocumentId() {
        return m_documentId;
    }

    /**
     * Sets the given document id as part of this unique id. If the given
     * document id is not null, it is attached to the internal document id.
     */
    public final void setDocumentId(CharArrayReference documentId) {
        m_documentId.release();
        if (documentId != null) {
            m_documentId.attach(documentId);
        }
        else {
            m_documentId.makeEmpty();
        }
    }

    /**
     * @return Returns the nodeId.
     */
    public final int getUniqueId() {
        return m_nodeId;
    }

    /**
     * Sets the current node ID.
     */
    public final void setUniqueId(int nodeId) {
        m_nodeId = nodeId;
    }

    /**
     * Tells if this object is initialized or not. When not initialized, the id is
     * in its unreferenced-id state.
     */
    public boolean isEmpty() {
        // Empty only when both parts hold their defaults. An empty document with node id 7 is not
        // empty.
        return (m_documentId.isEmpty() &&
                m_nodeId == 0);
    }

    /**
     * Releases all the resources owned by this object.  This includes the memory
     * storage for the document pass of this node.
     */
    public final void release() {
        // Only the document id is emptied and the node id is kept. isEmpty() becomes true only if
        // the node id was already 0.
        setDocumentId(null);
    }

    /**
     * Compares the object specified for equality. The result is <code>true</code>
     * if and only if the argument is not <code>null</code> and is a unique id object
     * that has the same document pass and node id than this object.
     */
    public boolean equals(Object object) {
        // A failed cast is turned into false. A null argument casts without error and is handled
        // on the next check.
        try {
            UniqueId other = (UniqueId) object;

            if (other == null) {
                return false;
            }
            else if (!m_documentId.equals(other.m_documentId)) {
                return false;
            }

            return (m_nodeId == other.m_nodeId);
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Returns a hash code consistent with equals. Equal ids always share the same node id.
     */
    public int hashCode() {
        return m_nodeId;
    }

    /**
     * Format is documentId:nodeId, e.g. "doc1:42", or ":0" for a fresh id.
     */
    public String toString() {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(m_documentId);
        buffer.append(':');
        buffer.append(m_nodeId);
        return buffer.toString();
    }

}
