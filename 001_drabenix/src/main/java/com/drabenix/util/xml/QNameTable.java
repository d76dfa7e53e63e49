package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Interns expanded names: each distinct name has one <CODE>QName</CODE> in
 * the table, with the id 1, 2, 3... in the order the names were added. The
 * table copies the characters of each new name, so callers may pass
 * windows that they reuse. As a set, it holds its names in id order.
 */
public class QNameTable extends AbstractSet {

    private static final int DEFAULT_SIZE = 64;

    /** The names by id; slot 0 is not used. */
    private QName[] m_names = new QName[DEFAULT_SIZE];

    /** The id of the first name of each hash chain, 0 for an empty chain. */
    private int[] m_buckets = new int[DEFAULT_SIZE];

    /** The id of the next name in the same hash chain, by id; 0 ends a chain. */
    private int[] m_next = new int[DEFAULT_SIZE];

    private int m_count;

    /**
     * Creates an empty table.
     */
    public QNameTable() {
    }

    /**
     * Returns the table's name for these parts, adding it if it is new.
     *
     * @param namespaceURI the namespace URI, or null for no namespace.
     * @param localName the local name.
     * @return the name.
     */
    public QName get(CharArrayReference namespaceURI, CharArrayReference localName) {
        QName name = find(namespaceURI, localName);
        return (name != null) ? name : insert(new QName(namespaceURI, localName));
    }

    /**
     * Returns the table's name for these parts, adding it if it is new.
     *
     * @param namespaceURI the namespace URI, or null for no namespace.
     * @param localName the local name.
     * @return the name.
     */
    public QName get(String namespaceURI, String localName) {
        assert localName != null : "QNameTable::get(): localName is null.";
        return get((namespaceURI != null) ? new CharString(namespaceURI) : null, new CharString(localName));
    }

    /**
     * Looks a name up without adding it.
     *
     * @param namespaceURI the namespace URI, or null for no namespace.
     * @param localName the local name.
     * @return the name, or null if the table does not hold it.
     */
    public QName find(CharArrayReference namespaceURI, CharArrayReference localName) {
        assert localName != null : "QNameTable::find(): localName is null.";
        int id = m_buckets[bucket(QName.hash(namespaceURI, localName))];
        while (id != 0) {
            QName name = m_names[id];
            if (QName.same(name.getLocalName(), localName) && QName.same(name.getNamespaceURI(), namespaceURI)) {
                return name;
            }
            id = m_next[id];
        }
        return null;
    }

    /**
     * Returns the table's instance of a name, adding the name if it is new.
     * A name made outside any table (its id is -1) becomes the table's
     * instance itself; otherwise the table adds a copy.
     *
     * @param name the name.
     * @return the table's instance, whose id is this table's.
     */
    public QName add(QName name) {
        assert name != null : "QNameTable::add(): name is null.";
        QName found = find(name.getNamespaceURI(), name.getLocalName());
        if (found != null) {
            return found;
        }
        return insert((name.getUniqueId() < 0) ? name : new QName(name.getNamespaceURI(), name.getLocalName()));
    }

    /**
     * @param uniqueId an id.
     * @return the name with this id, or null if there is none.
     */
    public QName get(int uniqueId) {
        return (uniqueId > 0 && uniqueId <= m_count) ? m_names[uniqueId] : null;
    }

    /**
     * @return the number of names.
     */
    public int getSize() {
        return m_count;
    }

    /**
     * @return the number of names.
     */
    public int size() {
        return m_count;
    }

    /**
     * @return an iterator over the names, in id order.
     */
    public Iterator iterator() {
        return new Iterator() {
            private int m_id = 1;

            public boolean hasNext() {
                return m_id <= m_count;
            }

            public Object next() {
                if (m_id > m_count) {
                    throw new NoSuchElementException();
                }
                return m_names[m_id++];
            }
        };
    }

    /** Gives a name that the table does not hold the next id and files it. */
    private QName insert(QName name) {
        int id = ++m_count;
        if (id == m_names.length) {
            QName[] names = new QName[id << 1];
            System.arraycopy(m_names, 0, names, 0, id);
            m_names = names;
            int[] next = new int[id << 1];
            System.arraycopy(m_next, 0, next, 0, id);
            m_next = next;
            // keep the chains short: as many buckets as slots
            m_buckets = new int[id << 1];
            for (int i = 1; i < id; i++) {
                chain(i);
            }
        }
        name.setUniqueId(id);
        m_names[id] = name;
        chain(id);
        return name;
    }

    private void chain(int id) {
        QName name = m_names[id];
        int bucket = bucket(QName.hash(name.getNamespaceURI(), name.getLocalName()));
        m_next[id] = m_buckets[bucket];
        m_buckets[bucket] = id;
    }

    private int bucket(int hash) {
        return (hash ^ (hash >>> 16)) & (m_buckets.length - 1);
    }
}
