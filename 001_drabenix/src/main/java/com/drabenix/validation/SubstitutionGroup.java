package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.exception.SchemaComponentConstraint;

import java.util.Iterator;

/**
 * 
 * Represents the set of all substitutable (substitution group mappings) for a
 * schema.
 */
public class SubstitutionGroup {

	/**
	 * Represents element substitution relationships by mapping schema component
	 * names to schema components where they are substitutable.
	 */
	public static final class Substitution {

		/**
		 * Name used for every lookup. find and remove compare names by unique id only. It is null
		 * only for the root node built by the no-argument constructor.
		 */
		private final QName m_name;
		private final Element m_mapped;

		/**
		 * Children occupy slots 0 to m_childCount - 1. The array stays null until the first add.
		 */
		private Substitution[] m_children;
		private int m_childCount;

		private static final int DEFAULT_INITIAL_SIZE = 1;

		/**
		 * This constructor is provided to allow for the creation of a
		 * top-level (empty) substitution as "root".
		 */
		private Substitution() {
			m_name = null;
			m_children = null;
			m_childCount = 0;
			m_mapped = null;
		}

		/**
		 * Constructs a substitution for the schema component named by
		 * <code>name</code>.
		 * 
		 * @param name
		 *            the name of the schema component mapped to.
		 */
		public Substitution(QName name) {
			super();
			assert name != null : "SubstitutionGroup.Substitution(): name is null.";
			m_name = name;
			m_children = null;
			m_childCount = 0;
			m_mapped = null;
		}

		/**
		 * This constructor is used to support substitutions that have mapped an
		 * actual element declaration.
		 * 
		 * @param mapped
		 *            the element mapped to.
		 */
		public Substitution(Element mapped) {
			super();
			assert mapped != null : "SubstitutionGroup.Substitution(): mapped is null.";
			assert mapped.getName() != null : "SubstitutionGroup.Substitution(): mapped name is null.";
			m_mapped = mapped;
			m_name = mapped.getName();
			m_children = null;
			m_childCount = 0;
		}

		/**
		 * Retrieves the substituted component's name.
		 * 
		 * @return the substituted component's name.
		 */
		public final QName getName() {
			return m_name;
		}

		/**
		 * Retrieves the element.
		 * 
		 * @return the element, card[0..1].
		 */
		public final Element getElement() {
			return m_mapped;
		}

		/**
		 * Adds <code>substitution</code> as a participant in the substitution
		 * group mapping.
		 * 
		 * @param child
		 *            the scope component participating in the substitution
		 *            group.
		 */
		public void add(Substitution child) {
			ensureCapacity();
			m_children[m_childCount] = child;
			m_childCount++;
		}

		/**
		 * Removes <code>descedant</code> from a substitution group mapping, if
		 * mapped.
		 * 
		 * @param name
		 *            the descedant participant to remove.
		 * @return the descedant found and removed, otherwise <code>null</code>.
		 */
		public Substitution remove(QName name) {
			int nameId = name.getUniqueId();
			Substitution removed = null;

			// Only direct children are searched, and only the first child with a matching id is
			// removed. Shifting left keeps the children contiguous, and clearing the freed last
			// slot drops the stale reference.
			for (int idx = 0; idx < m_childCount; idx++) {
				if (m_children[idx].m_name.getUniqueId() == nameId) {
					removed = m_children[idx];
					System.arraycopy(m_children, idx + 1, m_children, idx, m_childCount - idx - 1);
					m_childCount--;
					m_children[m_childCount] = null;
					break;
				}
			}

			return removed;
		}

		/**
		 * Searches for and returns the node that contains <code>name</code>.
		 * 
		 * @param name
		 *            the component name to search for.
		 * @return the <code>Substitution</code> representing
		 *         <code>name</code>, otherwise <code>null</code> if not found.
		 */
		public Substitution find(QName name) {
			Substitution found = null;

			// Depth-first search in insertion order. The root has no name, so on the root only its
			// subtree is searched.
			if (m_name != null && m_name.getUniqueId() == name.getUniqueId()) {
				found = this;
			} else {
				for (int idx = 0; idx < m_childCount; idx++) {
					found = m_children[idx].find(name);
					if (found != null) {
						break;
					}
				}
			}

			return found;
		}

		private void ensureCapacity() {
			if (m_children == null) {
				m_children = new Substitution[DEFAULT_INITIAL_SIZE];
			} else if (m_childCount + 1 >= m_children.length) {
				Substitution[] tmp = m_children;
				m_children = new Substitution[m_children.length << 1];
				System.arraycopy(tmp, 0, m_children, 0, tmp.length);
			}
		}

	}

	/**
	 * Yields every descendant of the starting node, but not the node itself. It walks depth-first
	 * on an explicit stack, so the most recently added child comes out first. remove() does
	 * nothing.
	 */
	private final class GroupIterator implements Iterator {

		private Stack m_stack;

		public GroupIterator(Substitution node) {
			m_stack = new Stack();
			for (int idx = 0; idx < node.m_childCount; idx++) {
				m_stack.push(node.m_children[idx]);
			}
		}

		public boolean hasNext() {
			return !m_stack.isEmpty();
		}

		public final Object next() {
			Substitution node = (Substitution) m_stack.pop();
			for (int idx = 0; idx < node.m_childCount; idx++) {
				m_stack.push(node.m_children[idx]);
			}

			return node;
		}

		public final void remove() {

			// not used
		}

	}

	private final ValidationDocument m_validationDocument;

	/**
	 * One bit per QName unique id, set for every name on either side of any mapping. Unknown names
	 * are ruled out without searching the tree.
	 */
	private final BitVector m_mapped;
	/**
	 * Unnamed root. Each top-level child heads a substitution chain.
	 */
	private Substitution m_root;

	/**
	 * Constructs a new instance of <code>SubstitutionGroup</code>.
	 * 
	 * @param inDocument
	 *            the document that this group is associated to.
	 */
	public SubstitutionGroup(ValidationDocument inDocument) {

		m_validationDocument = inDocument;
		m_mapped = new BitVector();
		m_root = new Substitution();
	}

	/**
	 * Adds a substitution group mapping for enabling element substitutions.
	 * 
	 * @param inContext
	 *            the context used for processing substitution groups.
	 * @param from
	 *            the name of the global element that can define the
	 *            substitution.
	 * @param mapped
	 *            the mapped global element to be substituted.
	 * @throws ValidationException
	 *             thrown if one or more circular references are detected when
	 *             adding the group mapping.
	 */
	public void addMapping(ValidationContext inContext, QName from, Element mapped) throws ValidationException {

		assert inContext != null : "SubstitutionGroup::addMapping(): validationContext is null.";
		assert from != null : "SubstitutionGroup::addMapping(): from is null.";
		assert mapped != null : "SubstitutionGroup::addMapping(): to is null.";
		assert mapped.getName() != null : "SubstitutionGroup::addMapping(): element name is null.";

		int mappedIdx = mapped.getName().getUniqueId();
		int fromIdx = from.getUniqueId();
		Substitution parent = null;
		Substitution current = null;

		// Four cases, depending on which of the two names is already in the tree.
		if (m_mapped.test(mappedIdx)) {

			if (m_mapped.test(fromIdx)) {
				parent = m_root.find(from);
				current = m_root.find(mapped.getName());

				// finding "from" below the mapped element indicates a cyclic
				// reference
				if (current != null && current.find(from) != null) {
					throw SchemaComponentConstraint.substitutionGroupCyclic(mapped.toString(), from
							.toString());
				}
			} else {
				parent = new Substitution(from);
				m_root.add(parent);
			}

			// Only a top-level node is moved. If the mapped element heads its own chain, it is
			// detached from the root and reattached under from, keeping its existing substitutes.
			current = m_root.remove(mapped.getName());
			if (current != null) {
				parent.add(current);
			}
		} else if (m_mapped.test(fromIdx)) {
			// from is already recorded, so the mapped element becomes a new leaf beneath it.
			current = m_root.find(from);
			current.add(new Substitution(mapped));
		} else {
			// Neither name is known yet, so a new top-level chain from -> mapped is started.
			parent = new Substitution(from);
			parent.add(new Substitution(mapped));
			m_root.add(parent);
		}

		// The bits are set only after the tree is updated, so a thrown cycle error leaves both the
		// tree and the bit vector unchanged.
		m_mapped.set(fromIdx);
		m_mapped.set(mappedIdx);

		mapped.substituteFrom(new ElementRef(m_validationDocument, from));
	}

	/**
	 * Returns a iterator supplying all the elements mapped to for
	 * substitutions.
	 * 
	 * @param from
	 *            the element name that is defining the substitution.
	 * @return an iterator supplying all elements mapped for the element
	 *         declaration name <code>from</code>, otherwise <code>null</code>
	 *         if none found.
	 */
	public Iterator getMappings(QName from) {
		Iterator iter = null;
		int fromIdx = from.getUniqueId();

		if (m_mapped.test(fromIdx)) {
			iter = new GroupIterator(m_root.find(from));
		}

		// Returns null rather than an empty iterator when from is unknown or has no substitutes.
		return (iter != null && iter.hasNext()) ? iter : null;
	}

	public void verify(ValidationContext inContext, ValidationDocument inDocument)
			throws ValidationException {
		assert inContext != null : "SubstitutionGroup::verify(): validationContext is null.";
		assert inDocument != null : "SubstitutionGroup::verify(): validationDocument is null.";

		QNameTable nameTable = inContext.getNameTable();

		// Every name used on either side of a mapping must resolve to an element in inDocument.
		// Each unresolved name is reported through the context. The bit iterator returns a
		// negative value when it is exhausted.
		BitVector.Iterator iter = m_mapped.iterator();
		for (int uniqueId = iter.next(); uniqueId >= 0; uniqueId = iter.next()) {
			QName elementName = nameTable.get(uniqueId);
			if (inDocument.getElement(elementName, null) == null) {
				inContext.error(SchemaComponentConstraint.substitutionGroupUnresolved(elementName.toString()));
			}
		}
	}
}
