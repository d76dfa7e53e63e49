package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Provides indexing support to components participating in a validation
 * context. This implementation supports components referencing a unique
 * QName-Id value, indexed for quick access.
 */
public class SymbolTable implements ValidationDocument {

	/**
	 * Consulted before this table in every lookup, so a basis component shadows a local one of the
	 * same name. It starts out as the built-in types.
	 */
	private ValidationDocument m_basis;
	protected final QNameTable m_qNameTable;

	/**
	 * The slot index is the QName unique id. Each slot chains entries that share that name but
	 * differ by class or context.
	 */
	private Entry[] m_entries;
	private int m_count;
	private int m_errorCount;

	/**
	 * Filled by compile. The component with unique id n sits at n - m_indexBase, and m_indexBase
	 * is the basis component count.
	 */
	private SchemaComponent[] m_indexedById;
	private int m_indexBase;

	private static final int DEFAULT_INITIAL_SIZE = 128;

	/**
	 * Constructs a new symbol table with an initial size hint of
	 * DEFAULT_INITIAL_SIZE.
	 * 
	 * @param nameTable
	 *            the QNameTable for this symbol table.
	 */
	public SymbolTable(QNameTable nameTable) {
		this(nameTable, DEFAULT_INITIAL_SIZE);
	}

	/**
	 * Constructs a new symbol table using an initial size hint for the initial
	 * capacity of internal arrays.
	 * 
	 * @param nameTable
	 *            the QNameTable for this symbol table.
	 * @param sizeHint
	 *            the number of schema component entries expected in this symbol
	 *            table.
	 */
	public SymbolTable(QNameTable nameTable, int sizeHint) {
		super();
		// A negative hint makes array creation throw. Zero works, because add grows the array.
		m_entries = new Entry[sizeHint];
		m_qNameTable = nameTable;
		m_basis = BasicTypes.getInstance();
	}

	public void initContext(ValidationContext inContext) {
		// nothing to do here
	}

	public final boolean containsErrors() {
		return m_errorCount != 0;
	}

	public Iterator getComponents(int classId, boolean isGlobal) {
		return new ComponentIterator(classId, isGlobal);
	}

	/**
	 * Returns a iterator supplying all the elements mapped to for
	 * substitutions groups.
	 * 
	 * @param from
	 *            the element name that is defining the substitution group.
	 * @return an empty iterator; this implementation keeps no substitution
	 *         groups.
	 */
	public Iterator getSubstitutions(QName from) {
		return NullIterator.getInstance();
	}

	public final QNameTable getNameTable() {
		return m_qNameTable;
	}

	/**
	 * Adds a schema component index entry.
	 * 
	 * @param component
	 *            the component to add.
	 * @param context
	 *            the context of the component being indexed.
	 */
	public void add(SchemaComponent component, SchemaComponent context) {
		// An entry equal in component and context is updated in place and not counted again.
		// Otherwise the new entry is pushed onto the head of the chain.
		int uniqueId = component.getName().getUniqueId();
		ensureCapacity(uniqueId);

		Entry rename = new Entry(component, context);
		boolean found = false;

		if (m_entries[uniqueId] != null) {
			Entry entry = m_entries[uniqueId];
			while (entry != null) {
				if (rename.equals(entry)) {
					entry.m_component = component;
					entry.m_context = context;
					found = true;
					break;
				}
				entry = entry.m_next;
			}

			if (!found) {
				rename.m_next = m_entries[uniqueId];
				m_entries[uniqueId] = rename;
				m_count++;
			}
		} else {
			m_entries[uniqueId] = rename;
			m_count++;
		}
	}

	/**
	 * Removes the index entry of a component, filed under the name it has now.
	 * 
	 * @param component
	 *            the component to remove.
	 */
	public void remove(SchemaComponent component) {
		int uniqueId = component.getName().getUniqueId();
		Entry previous = null;
		for (Entry entry = m_entries[uniqueId]; entry != null; previous = entry, entry = entry.m_next) {
			if (entry.m_component == component) {
				if (previous == null) {
					m_entries[uniqueId] = entry.m_next;
				} else {
					previous.m_next = entry.m_next;
				}
				m_count--;
				return;
			}
		}
	}

	/**
	 * Retrieves a schema component declared as an element.
	 * 
	 * @param name
	 *            the name of the schema component to return, required.
	 * @param context
	 *            the context of the component being referenced.
	 * @return the <code>SchemaComponent</code> associated to
	 *         <code>name</code>, otherwise <code>null</code> if not specified.
	 */
	public final Element getElement(QName name, SchemaComponent context) {
		Element found = m_basis.getElement(name, context);
		if (found == null)
			found = (Element)getComponent(name, 1, context); // class id 1: element
		return found;
	}

	/**
	 * @param inType
	 *            the class id of the schema components to collect
	 * @return Map object containing SchemaComponent objects of specified type
	 */
	public final Map getAllComponents(int inType) {
		// The map is keyed by name, so components of the same class and name collapse to one. The
		// rest of each chain is put before its head, so the head, the most recently added entry,
		// wins.
		Entry eachEntry = null;
		Map toReturn = new HashMap();
		int index = m_entries.length - 1;
		while (index >= 0) {
			eachEntry = m_entries[index];
			if (eachEntry != null) {
				checkRecursiveDeepEntries(eachEntry, inType, toReturn);
				if (eachEntry.m_component.getClassId() == inType) {
					toReturn.put(eachEntry.m_component.getName(), eachEntry.m_component);
				}
			}
			index--;
		}
		return toReturn;
	}

	private void checkRecursiveDeepEntries(Entry aEntry, int aType, Map mapToPopulate) {
		Entry eachEntry = aEntry.m_next;
		while (eachEntry != null) {
			if (eachEntry.m_component.getClassId() == aType) {
				mapToPopulate.put(eachEntry.m_component.getName(), eachEntry.m_component);
			}
			eachEntry = eachEntry.m_next;
		}
	}

	/**
	 * Retrieves a schema component declared as an attribute.
	 * 
	 * @param name
	 *            the name of the schema component to return, required.
	 * @param context
	 *            the context of the component being referenced.
	 * @return the <code>SchemaComponent</code> associated to
	 *         <code>name</code>, otherwise <code>null</code> if not specified.
	 */
	public final Attribute getAttribute(QName name, SchemaComponent context) {
		Attribute found = m_basis.getAttribute(name, context);
		if (found == null)
			found = (Attribute)getComponent(name, 2, context); // class id 2: attribute
		return found;
	}

	/**
	 * Retrieves a schema type component defined by <code>name</code>.
	 * 
	 * @param name
	 *            the qualified name of the schema type, required.
	 * @return the schema type, otherwise <code>null</code> if not found.
	 */
	public SchemaComponent getType(QName name) {
		SchemaComponent schemaType = null;
		if (name != null) {
			schemaType = m_basis.getType(name);
			if (schemaType == null)
				schemaType = getComponent(name, 3, 4, null); // class ids 3 and 4: simple and complex types
		}
		return schemaType;
	}

	/**
	 * Retrieves an attribute group component defined by <code>name</code>.
	 * 
	 * @param name
	 *            the qualified name of the attribute group, required.
	 * @return the <code>AttributeGroup</code> that was declared identified by
	 *         <code>name</code>, otherwise <code>null</code> self reference
	 *         cannot be found.
	 */
	public final AttributeGroup getAttributeGroup(QName name) {
		AttributeGroup group = m_basis.getAttributeGroup(name);
		if (group == null)
			group = (AttributeGroup)getComponent(name, 7, null); // class id 7: attribute group
		return group;
	}

	/**
	 * Resolves all schema components associated to this symbol table.
	 * 
	 * @param inContext
	 *            the context to use schema resolution, required.
	 * @throws ValidationException
	 *             thrown if schema resolution fails on one or more schema
	 *             components.
	 */
	public void compile(ValidationContext inContext) throws ValidationException {
		// Two passes. The first resolves every component and counts anonymous base types, which
		// need ids of their own. The second compiles and numbers the components.
		assert m_indexedById == null : "SymbolTable::compile(): symbol table should not be recompiled.";

		int initialCount = m_count;

		for (int idx = 0; idx < m_entries.length; idx++) {
			Entry entry = m_entries[idx];
			while (entry != null) {
				SchemaComponent component = entry.m_component;
				component.resolve(inContext);
				if (component.getBase() != null && component.getBase().isAnonymous()) {
					initialCount++;
				}
				entry = entry.m_next;
			}
		}

		assert isFullyResolved() : "SymbolTable::compile(): not fully resolved.";

		m_count = initialCount;
		m_indexedById = new SchemaComponent[m_count];
		// Ids continue after the basis ids. Example: the basis has 50 components and there are 10
		// entries, 2 with anonymous bases. m_count becomes 12, ids run from 50 to 61, and get(55)
		// returns m_indexedById[5].
		m_indexBase = m_basis.getComponentCount();
		int current = m_indexBase;

		for (int idx = 0; idx < m_entries.length; idx++) {
			Entry entry = m_entries[idx];
			while (entry != null) {
				SchemaComponent component = entry.m_component;
				component.compile(inContext, this, m_qNameTable);
				component.setUniqueId(current);
				m_indexedById[current - m_indexBase] = component;
				current++;
				// An anonymous base takes the id right after its component.
				if (component.getBase() != null && component.getBase().isAnonymous()) {
					component.getBase().setUniqueId(current);
					m_indexedById[current - m_indexBase] = component.getBase();
					current++;
				}
				entry = entry.m_next;
			}
		}

		// This is the context's total error count at this point, including errors raised before
		// compile.
		m_errorCount = inContext.getErrorCount();
	}

	public final QNameTable getQNameTable() {
		return m_qNameTable;
	}

	public final SchemaComponent get(int idx) {
		// Ids below m_indexBase belong to the basis. Higher ids are valid only after compile.
		return (idx < m_indexBase ? m_basis.get(idx) : m_indexedById[idx - m_indexBase]);
	}

	public final int getComponentCount() {
		// Before compile this counts entries only; after compile it includes anonymous bases.
		return m_basis.getComponentCount() + m_count;
	}

	public Notation getNotation(QName name) {
		return null;
	}

	public final void setBasis(ValidationDocument inDocument) {
		assert inDocument != null : "SymbolTable::setBasis(): validationDocument is null.";
		m_basis = inDocument;
	}

	/**
	 * Fetches the schema component defined by <code>name</code> for the given
	 * <code>type</code> found using the current <code>context</code>.
	 * 
	 * @param name
	 *            the qualified name of the schema component to fetch.
	 * @param type
	 *            the class id of the schema component type to fetch.
	 * @param context
	 *            the reference context scope for searching for the schema
	 *            component.
	 * @return the SchemaComponent associated to the search parameters, otherwise
	 *         <code>null</code> if no match was found.
	 */
	public SchemaComponent getComponent(QName name, int type, SchemaComponent context) {
		SchemaComponent result = null;
		int contextId;
		int entryContextId;
		int nameIdx = name.getUniqueId();
		Entry entry;

		// Without a context, only context-free entries match, and the full name is compared as
		// well as the id.
		if (context == null) {
			entry = (nameIdx >= 0 && nameIdx < m_entries.length ? m_entries[nameIdx] : null);
			while (entry != null) {
				if (entry.m_component.getClassId() == type
						&& entry.m_context == null
						&& entry.m_component.getName().equals(name)) {
					result = entry.m_component;
					break;
				}

				entry = entry.m_next;
			}
		} else {
			// Walks the context and then its base chain. At each step, an entry whose context name
			// has the same unique id ends that chain scan, and an entry with no context (id 0
			// here) is kept as a fallback. An exact match ends the walk; otherwise a later step
			// along the base chain can replace an earlier fallback result.
			SchemaComponent current = context;
			while (current != null) {
				contextId = current.getName().getUniqueId();
				entry = (nameIdx >= 0 && nameIdx < m_entries.length ? m_entries[nameIdx] : null);

				while (entry != null) {
					if (entry.m_component.getClassId() == type) {
						entryContextId = (entry.m_context != null ? entry.m_context.getName()
								.getUniqueId() : 0);
						if (contextId == entryContextId) {
							result = entry.m_component;
							break;
						} else if (entryContextId == 0) {
							result = entry.m_component;
						}
					}

					entry = entry.m_next;
				}

				if (entry != null)
					break;
				current = current.getBase();
			}
		}

		return result;
	}

	/**
	 * Fetches the schema component defined by <code>name</code> for the given
	 * <code>type</code> found using the current <code>context</code>.
	 * 
	 * @param name
	 *            the qualified name of the schema component to fetch.
	 * @param type1
	 *            the class id of the schema component type to fetch.
	 * @param type2
	 *            the second class id of the schema component type to fetch.
	 * @param context
	 *            the reference context scope for searching for the schema
	 *            component as a qualified QName value.
	 * @return the SchemaComponent associated to the search parameters, otherwise
	 *         <code>null</code> if no match was found.
	 */
	public SchemaComponent getComponent(QName name, int type1, int type2, QName context) {
		SchemaComponent result = null;
		// Unique id 0 stands for no context, matching entries stored without one.
		int contextId = (context != null ? context.getUniqueId() : 0);
		int nameIdx = name.getUniqueId();

		Entry entry = (nameIdx < m_entries.length ? m_entries[nameIdx] : null);
		SchemaComponent component;
		int entryContextId;
		int entryType;

		while (entry != null) {
			component = entry.m_component;
			entryType = component.getClassId();

			// An exact context match wins and stops the scan. A context-free entry is the
			// fallback, and entries with other contexts are skipped.
			if (entryType == type1 || entryType == type2) {
				entryContextId = (entry.m_context != null ? entry.m_context.getName().getUniqueId()
						: 0);

				if (contextId == entryContextId) {
					result = entry.m_component;
					break;
				} else if (entryContextId == 0) {
					result = entry.m_component;
				}
			}

			entry = entry.m_next;
		}

		return result;
	}

	private void ensureCapacity(int uniqueId) {
		if (uniqueId >= m_entries.length) {
			// Grows to double the length or to just fit uniqueId, whichever is larger. From 128,
			// id 200 gives 256 and id 300 gives 301.
			Entry[] tmp = new Entry[Math.max(m_entries.length << 1, uniqueId + 1)];
			System.arraycopy(m_entries, 0, tmp, 0, m_entries.length);
			m_entries = tmp;
		}
	}

	/**
	 * Checks whether every indexed schema component has been resolved.
	 * 
	 * @return true if all components are resolved.
	 */
	public final boolean isFullyResolved() {
		boolean isResolved = true;
		// Stops at the first unresolved component.
		for (int idx = 0; isResolved && idx < m_entries.length; idx++) {
			Entry entry = m_entries[idx];
			while (isResolved && entry != null) {
				isResolved = entry.m_component.isResolved();
				entry = entry.m_next;
			}
		}
		return isResolved;
	}

	private static final class Entry {

		private SchemaComponent m_component;
		private SchemaComponent m_context;
		private Entry m_next;

		public Entry(SchemaComponent component, SchemaComponent context) {
			m_component = component;
			m_context = context;
			m_next = null;
		}

		/**
		 * Takes an Entry, so it overloads Object.equals rather than overriding it, and only add
		 * calls it. Entries match when their components are equal and their contexts are both null
		 * or equal.
		 */
		public boolean equals(Entry e) {
			boolean result;
			if (m_context != null) {
				if (e.m_context != null) {
					result = m_component.equals(e.m_component) && m_context.equals(e.m_context);
				} else {
					result = false;
				}
			} else if (e.m_context == null) {
				result = m_component.equals(e.m_component);
			} else {
				result = false;
			}

			return result;
		}

	}

	/**
	 * Walks the slots in id order and each chain from its head, yielding only components of one
	 * class id. With isGlobal set, entries that have a context are skipped.
	 */
	private final class ComponentIterator implements Iterator {

		private final int m_componentType;
		private int m_index;
		private Entry m_entry;
		private Entry m_current;
		private final boolean m_isGlobal;

		private ComponentIterator(int componentType, boolean boolGlobal) {
			m_componentType = componentType;
			m_index = -1;
			m_entry = null;
			m_current = null;
			m_isGlobal = boolGlobal;
		}

		public boolean hasNext() {
			// Fetches ahead and caches the entry, so repeated calls do not skip any component.
			if (m_current == null) {
				m_current = nextComponent();
			}

			return (m_current != null);
		}

		public Object next() {
			SchemaComponent result = null;

			if (m_current != null) {
				result = m_current.m_component;
				m_current = null;
			} else {
				// Returns null instead of throwing once no component is left.
				Entry next = nextComponent();
				result = (next != null ? next.m_component : null);
			}

			return result;
		}

		public void remove() {
			// not used
			assert false;
		}

		private Entry nextComponent() {
			Entry result = null;
			for (;;) {
				// m_entry is the chain position still to examine. When it is null the next slot is
				// loaded, and the walk ends after the last slot.
				if (m_entry != null || m_index + 1 >= m_entries.length) {
					if (m_entry != null) {
						if (m_entry.m_component.getClassId() == m_componentType
								&& !(m_isGlobal && m_entry.m_context != null)) {
							result = m_entry;
							m_entry = m_entry.m_next;
							break;
						}
						m_entry = m_entry.m_next;
					} else {
						break;
					}
				} else {
					m_entry = m_entries[++m_index];
				}
			}

			return result;
		}

	}

}
