package com.drabenix.validation.key;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeProperties;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.TypedValue;

/**
* Hash table of key values and key references for an identity constraint.
*/
public class UniqueKeyGroup implements KeyGroup {

//////////////////////////////////////////////////////////////////////////////
// Data:

	/**
	* The name of the key group, must match the name of the key constraint.
	*/
	private String m_name;

	/**
	* This is used to handle exceptions differently depending on the type of
	* key.
	*/
	private boolean m_isKey;

	/**
	* The number of key values for this key group.
	*/
	private int m_keySize;

	/**
	* Keep track of the key entries.
	*/
	private Entry[] m_entries;

	/**
	* Keep track of the number of keys for rehashing purposes.
	*/
	private int m_count;

	/**
	* The mask used for obtaining an index with the hashCode.
	*/
	private int m_modulo;

	/**
	* The default initial size of the component table.
	*/
	private static final int DEFAULT_INITIAL_SIZE = 64;

//////////////////////////////////////////////////////////////////////////////
// Construction:

	public UniqueKeyGroup(String name, boolean isKey, int keySize) {

		super();

		assert name != null : "UniqueKeyGroup(): name is null.";
		// A key size of 1 is required by the single-value addKey and addReference. Larger sizes
		// use the array forms.
		assert keySize >= 1 : "UniqueKeyGroup(): keySize invalid.";

		m_name = name;

		m_isKey = isKey;

		m_keySize = keySize;

		// Allocate the array for the entries.

		m_entries = new Entry[DEFAULT_INITIAL_SIZE];

		m_count = 0;

		// The mask only yields in-range buckets because the size is a power of two. 64 - 1 = 63
		// keeps the low six bits of the hash.
		m_modulo = DEFAULT_INITIAL_SIZE - 1;

	}

//////////////////////////////////////////////////////////////////////////////
// KeyGroup methods:

	/**
	* Adds a key to the key group.
	* <p>
	*/
	public final boolean addKey(boolean issueExceptions, ValidationContext validationContext, TypedValue typedValue) throws ValidationException {

		assert m_keySize == 1 : "UniqueKeyGroup::addKey(): key size mismatch.";
		assert validationContext != null : "UniqueKeyGroup::addKey(): validationContext is null.";
		assert typedValue != null : "UniqueKeyGroup::addKey(): typedValue is null.";

		// Obtain the index for the component

		int hashCode = typedValue.hashCode();

		// Masking also handles negative hash codes: -1 & 63 = 63.
		int index = hashCode & m_modulo;

		// Find the the entry.

		for (Entry entry = m_entries[index]; entry != null; entry = entry.m_next) {

			// The matching entry may be a real key or a placeholder left by an earlier reference.
			if (compare(validationContext, typedValue, entry.m_values[0])) {

				// If the entry was previously identified as a reference then it is valid.

				if (entry.m_isReference) {

					// It will not be handled as a reference anymore in case we have to verify keyrefs
					// more than once.

					entry.m_isReference = false;

					// True means the key was accepted. With the flag cleared, a second identical
					// key will now be reported as a duplicate.
					return(true);

				}
				else {

					// First, check if we need to issue any exceptions associated with finding the key.

					if (issueExceptions) {

						// Found a key that has already been specified.

						ValidationException exception = (m_isKey)? ValidationConstraint.keyConstraintViolated(m_name, typedValue.toString()) : ValidationConstraint.uniqueKeyConstraint(m_name, typedValue.toString());

						// keyConstraintViolated is used when m_isKey is set,
						// uniqueKeyConstraint otherwise.
						validationContext.error(exception);

					}

					// Return false so you know that the value was already added to the table.

					return(false);

				}

			}

		}

		// The component does not exist so we should make sure that we have enough space in the table.

		ensureCapacity();

		// The table may have been resized, so get the index for the component again.

		index = hashCode & m_modulo;

		// ensureCapacity may have replaced m_entries, so the chain head is read only after it.
		Entry last = m_entries[index];

		// An entry without a constraint and with m_isReference false counts as a key.
		m_entries[index] = new Entry(null, typedValue, hashCode);

		// Push it at the beginning of the linked list.

		m_entries[index].m_next = last;

		// m_count counts keys and reference placeholders alike, and it drives ensureCapacity.
		m_count++;

		return(true);

	}

	/**
	* Adds a key reference to the key group.
	* <p>
	*/
	public void addReference(IdentityConstraint identityConstraint, ValidationContext validationContext, TypedValue typedValue) throws ValidationException {

		// Returns without a result. A value already present, as either a key or a reference, needs
		// no new entry.
		assert m_keySize == 1 : "UniqueKeyGroup::addReference(): key size mismatch.";
		assert validationContext != null : "UniqueKeyGroup::addReference(): validationContext is null.";
		assert typedValue != null : "UniqueKeyGroup::addReference(): typedValue is null.";

		// Obtain the index for the component

		int hashCode = typedValue.hashCode();

		int index = hashCode & m_modulo;

		// Find the the entry.

		for (Entry entry = m_entries[index]; entry != null; entry = entry.m_next) {

			// If the entry exists then we have nothing to do. The entry existence is enough to
			// indicate that its value meets the constraint.
			//
			// If someone uses a foreign key and then someone else creates that key
			// after the foreign key it should still be valid.

			if (compare(validationContext, typedValue, entry.m_values[0])) {
				// Any match ends the search. Repeated unmatched references therefore share one
				// placeholder and are reported once, under the first reference's constraint.
				return;
			}

		}

		// The component does not exist so we should make sure that we have enough space in the table.

		ensureCapacity();

		// The table may have been resized, so get the index for the component again.

		index = hashCode & m_modulo;

		Entry last = m_entries[index];

		// The constraint is stored so verify can name it if no key ever arrives.
		m_entries[index] = new Entry(identityConstraint, typedValue, hashCode);

		// Push it at the beginning of the linked list.

		m_entries[index].m_next = last;

		// Make sure to keep track of whether it is a reference of not.

		m_entries[index].m_isReference = true;

		m_count++;

	}

	/**
	* Adds a key to the key group.
	* <p>
	*/
	public final void addKey(ValidationContext validationContext, TypedValue[] typedValues) throws ValidationException {

		// This relies on every entry holding at least typedValues.length values, which holds when
		// all entries have m_keySize values.
		assert validationContext != null : "UniqueKeyGroup::addKey(): validationContext is null.";
		assert typedValues != null : "UniqueKeyGroup::addKey(): typedValues is null.";

		// Obtain the index for the component

		int hashCode = hashCode(typedValues);

		// For a one-element array, hashCode(values) equals the value's own hashCode. So both
		// addKey forms put the same value in the same bucket.
		int index = hashCode & m_modulo;

		// Find the the entry.

		for (Entry entry = m_entries[index]; entry != null; entry = entry.m_next) {

			boolean equal = true;

			for (int i = 0; i < typedValues.length; i++) {

				// Fields are compared in order, and the first mismatch rejects the entry.
				if (!compare(validationContext, typedValues[i], entry.m_values[i])) {

					equal = false;

					break;

				}

			}

			// If the key group already exists then it cannot be added again.

			if (equal) {

				// If the entry was previously identified as a reference then it is valid.

				if (entry.m_isReference) {

					// It will not be handled as a reference anymore in case we have to verify keyrefs
					// more than once.

					entry.m_isReference = false;

				}
				else {

					// Found a key that has already been specified.

					ValidationException exception = (m_isKey)? ValidationConstraint.keyConstraintViolated(m_name, lexical(typedValues)) : ValidationConstraint.uniqueKeyConstraint(m_name, lexical(typedValues));

					validationContext.error(exception);

				}

				// Unlike the single-value form, this form always reports duplicates and returns no
				// result.
				return;

			}

		}

		// The component does not exist so we should make sure that we have enough space in the table.

		ensureCapacity();

		// The table may have been resized, so get the index for the component again.

		index = hashCode & m_modulo;

		Entry last = m_entries[index];

		m_entries[index] = new Entry(null, typedValues, hashCode);

		// Push it at the beginning of the linked list.

		m_entries[index].m_next = last;

		m_count++;

	}

	/**
	* Adds a key reference to the key group.
	* <p>
	*/
	public final void addReference(IdentityConstraint identityConstraint, ValidationContext validationContext, TypedValue[] typedValues) throws ValidationException {

		assert m_keySize == typedValues.length : "UniqueKeyGroup::addReference(): key size mismatch.";
		assert validationContext != null : "UniqueKeyGroup::addReference(): validationContext is null.";
		assert typedValues != null : "UniqueKeyGroup::addReference(): typedValue is null.";

		// Obtain the index for the component

		int hashCode = hashCode(typedValues);

		int index = hashCode & m_modulo;

		// Find the the entry.

		Entry entry;

		// entry is declared outside the loop so that null afterwards means no entry matched.
		for (entry = m_entries[index]; entry != null; entry = entry.m_next) {

			boolean equal = true;

			for (int i = 0; i < typedValues.length; i++) {

				if (!compare(validationContext, typedValues[i], entry.m_values[i])) {

					equal = false;

					break;

				}

			}

			// If the entry exists then we have nothing to do. The entry existence is enough to
			// indicate that its value meets the constraint.
			//
			// If someone uses a foreign key and then someone else creates that key
			// after the foreign key it should still be valid.

			if (equal) {
				break;
			}

		}

		// If the entry does not exist then add it to the key group and mark it as a reference. If
		// the key already exists, nothing is added. Duplicates are not reported.

		if (entry == null) {

			// The component does not exist so we should make sure that we have enough space in the table.

			ensureCapacity();

			// The table may have been resized, so get the index for the component again.

			index = hashCode & m_modulo;

			Entry last = m_entries[index];

			m_entries[index] = new Entry(identityConstraint, typedValues, hashCode);

			// Push it at the beginning of the linked list.

			m_entries[index].m_next = last;

			// Make sure to keep track of whether it is a reference of not.

			m_entries[index].m_isReference = true;

			m_count++;

		}

	}

	/**
	* Verifies that all keyrefs referenced a valid key.
	*/
	public final void verify(ValidationContext validationContext) throws ValidationException {

		// Look at all entries in the key group.

		for (int i = 0; i < m_entries.length; i++) {

			// Entries still flagged are references that no key ever cleared.
			for (Entry entry = m_entries[i]; entry != null; entry = entry.m_next) {

				// A key reference without a matching key is invalid.

				if (entry.m_isReference) {

					assert entry.m_identityConstraint != null : "UniqueKeyGroup::verify(): no constraint associated with entry.";

					// Flags are not cleared here, so calling verify again on the same contents
					// reports the same values again.
					validationContext.error(ValidationConstraint.keyrefConstraintViolated(entry.m_identityConstraint.getName().toString(), lexical(entry.m_values)));

				}

			}

		}

	}

	/**
	* Flushes all the content of the key group.
	* <p>
	*/
	public final void flush() {

		// The bucket array keeps its current size and mask. Only the entries are dropped.
		m_count = 0;

		for (int i = 0; i < m_entries.length; i++) {
			m_entries[i] = null;
		}

	}

	/**
	* Obtains the lexical representation of the values in the entry in the format
	* they are required in an exception.
	*/
	protected String lexical(TypedValue[] typedValues) {

		assert typedValues != null : "UniqueKeyGroup::lexical(): typedValues is null.";

		// Append the values to a string buffer.

		StringBuffer buffer = new StringBuffer();

		// The output looks like "[a,b,c]", and a single value gives "[a]".
		buffer.append('[');

		for (int i = 0; i < typedValues.length; ) {

			buffer.append(typedValues[i]);

			if (++i < typedValues.length) {
				buffer.append(',');
			}

		}

		buffer.append(']');

		return buffer.toString();

	}

	/**
	* Obtains the hashCode for compound keys.
	*/
	protected static int hashCode(TypedValue[] values) {

		assert values != null : "UniqueKeyGroup::hashCode(): values is null.";

		int hashCode = 0;
		int shift = 0;

		for (int i = 0; i < values.length; i++) {

			assert values[i] != null : "UniqueKeyGroup::hashCode(): values " + i + " is null.";

			int value = values[i].hashCode();

			// Each field's hash is shifted four bits more than the previous one, cycling through 0
			// to 28 because of the 0x1F mask. Example: fields a, b, c give a ^ (b << 4) ^ (c <<
			// 8), and a ninth field gets shift 0 again.
			hashCode ^= value << shift;

			// This provides a means to cheaply combine hashCodes.

			shift = (shift + 4) & 0x1F;

		}

		return hashCode;

	}

	/**
	* This method makes sure that the array for the component table is large
	* enough to hold more components.
	*/
	protected void ensureCapacity() {

		// Make sure that there is room for another entry.

		int newSize = m_entries.length << 1;

		// Growth waits until entries reach twice the bucket count. With 64 buckets, the table
		// doubles to 128 once m_count reaches 128, before the 129th entry goes in.
		if (m_count >= newSize) {

			// The component table should be expanded so create a new modulo filter.

			Entry[] newEntries = new Entry[newSize];

			// The mask must be updated before rehashing, because the loop computes new buckets
			// with it.
			m_modulo = newSize - 1;

			// Rehash the objects in the component table so that they can once again be found.

			for (int i = 0; i < m_entries.length; i++) {

				Entry entry = m_entries[i];

				// m_next is read before it is overwritten. Swapping those two steps would cut off
				// the rest of the old chain.
				while (entry != null) {

					// Add the component to its new array position.

					int newIndex = entry.m_hashCode & m_modulo;

					// Save the new replacement index to restore the linked list later.

					Entry last = newEntries[newIndex];

					// Keep the component in the array of components.

					newEntries[newIndex] = entry;

					// Fetch the next component in the linked list.

					entry = entry.m_next;

					// Now remember where you should point to in the linked list.

					newEntries[newIndex].m_next = last;

				}

			}

			// Place the new component array into the component table.

			m_entries = newEntries;

		}

	}

	/**
	* Compares two values to determine if they have the same value.
	*
	* If the values do match in value then the associated objects match as well.
	*/
	protected boolean compare(ValidationContext validationContext, TypedValue left, TypedValue right) {

		assert validationContext != null : "UniqueKeyGroup::compare(): validationContext is null.";
		assert left != null : "UniqueKeyGroup::compare(): left is null.";
		assert right != null : "UniqueKeyGroup::compare(): right is null.";

		// Two typed values are equal if they are comparable and have the same
		// value.

		boolean result = false;

		int leftTypeId = left.getTypeId();
		int rightTypeId = right.getTypeId();

		// Values of types that are not comparable are simply unequal, and no error is raised.
		if (TypeProperties.areComparable(leftTypeId, rightTypeId)) {

			// If the type ids are not the same then we need to convert to a common
			// type and then do the comparison.

			if (leftTypeId != rightTypeId) {

                ValidationDocument validationDocument = validationContext.getValidationDocument();

				SchemaComponent left_type = validationDocument.get(leftTypeId);
				SchemaComponent right_type = validationDocument.get(rightTypeId);

				// A string can always be converted to another type with a lexical
				// representation.

				if (rightTypeId == 2 || (!left_type.isDerivedFrom(right_type) && !right_type.isDerivedFrom(left_type))) {

					// The types share the same ancestor so we need to convert to the most
					// derived common type which will be their specific type.

					SchemaComponent basetype = TypeProperties.lowestCommonAncestor(left_type, right_type);

					// Only left is converted, and right keeps its own type for the comparison.
					TypedValue typedValue = validationContext.getTypedValue(basetype.getBasicType());

					typedValue.attach(left);

					left = typedValue;

				}

			}

			// Note that TLType.compare() may still throw a TLException.

			try {

				// A TLException from the comparison counts as not equal instead of propagating.
				result = (left.compare(right) == 0);

			} catch (TLException exception) {

				result = false;

			}

		}

		return result;

	}

	/**
	* This structure is used to represent each entry of the key group table.
	*/
	private static class Entry {

		/**
		* The identity constraint associated with the entry if it is a reference.
		*/
		protected IdentityConstraint m_identityConstraint;

		/**
		* Signals if the entry represents a reference.
		*/
		protected boolean m_isReference;

		/**
		* The component value associated with the component.
		*/
		protected TypedValue[] m_values;

		/**
		* The hashCode used by the key group.
		*/
		protected int m_hashCode;

		/**
		* The next entry in the hash table.
		*/
		protected Entry m_next;

		/**
		 * m_isReference starts false, and the reference methods set it after construction.
		 */
		protected Entry(IdentityConstraint identityConstraint, TypedValue value, int hashCode) {

			super();

			assert value != null : "Entry(): value is null.";

			m_identityConstraint = identityConstraint;

			// An entry always makes a copy of TypedValue.

			m_values = new TypedValue[1];

			m_values[0] = value.copyValue(true);

			m_hashCode = hashCode;

	    }

		protected Entry(IdentityConstraint identityConstraint, TypedValue[] values, int hashCode) {

			super();

			assert values != null : "Entry(): values is null.";

			m_identityConstraint = identityConstraint;

			// An entry always makes a copy of TypedValue.

			m_hashCode = hashCode;

			// The length follows the argument, not the group's key size.
			m_values = new TypedValue[values.length];

			for (int i = 0; i < m_values.length; i++) {

				assert values[i] != null : "Entry(): values " + i + " is null.";

				m_values[i] = values[i].copyValue(true);

			}

	    }

	}
}
