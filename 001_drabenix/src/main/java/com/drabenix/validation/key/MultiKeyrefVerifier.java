package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.TypedValue;

public class MultiKeyrefVerifier extends KeyVerifier {

//////////////////////////////////////////////////////////////////////////////
// Data:

	/**
	* Contains the equal values for this key.
	*
	* An initial non-null value indicates that we have found a key match.
	*/
	protected TypedValue[] m_typedValues;

	/**
	* The number of fields to be compared before a match can be established.
	*
	* This constant is set in the constructor.
	*/
	protected int m_keyCount;

//////////////////////////////////////////////////////////////////////////////
// Construction:

	public MultiKeyrefVerifier(KeyrefConstraint keyConstraint, int keyCount) {

		// As in a unique, a reference with a field that selects nothing is skipped, not reported.
		super(keyConstraint, true);

		// A single-field reference uses SingleKeyrefVerifier.
		assert keyCount > 1 : "MultiKeyVerifier(): use with more than one field.";

		m_keyCount = keyCount;

		// m_typedValues is initialized when we first encounter a key value.

		m_typedValues = null;

	}

//////////////////////////////////////////////////////////////////////////////
// KeyVerifier methods:

	/**
	* Receives the key matching field values.
	* <p>
	* Accumulates the field values for a selected node.
	*/
	public final void key(ValidationContext validationContext, int index, TypedValue typedValue) throws ValidationException {

		assert typedValue != null : "MultiKeyVerifier::key(): typedValue is null.";
		assert index >= 0 && index < m_keyCount : "MultiKeyVerifier::key(): index out of range.";

		// Make sure that we have our values array.

		if (m_typedValues == null) {
			// The array is sized once per node. While it is null, checkEmpty treats every field as
			// missing.
			m_typedValues = new TypedValue[m_keyCount];
		}

		// A second value for the same field is reported and discarded, so the reference keeps the
		// first value.
		if (m_typedValues[index] != null) {

			// Found more than one match for a key constraint field.

			validationContext.error(ValidationConstraint.keyFieldNotSingular(m_keyConstraint.getName().toString(), m_keyConstraint.getField(index).toString(), m_typedValues[index].toString(), typedValue.toString()));

		}
		else {

			// Add the typed value to our list.

			m_typedValues[index] = typedValue.copyValue(true);

		}
	}

	/**
	* Clears all the verifier state so that it can be reused.
	*/
	public final void clear() {

		// This drops the array instead of nulling its slots, so an array already passed to the key
		// group is left unchanged.
		m_typedValues = null;

	}

	/**
	* Verifies that the input information requirements are met for this
	* key verifier and adds this key's values to the key group.
	* <p>
	* Keys cannot be null!
	*/
	public final void verify(ValidationContext validationContext, KeyGroup keyGroup) throws ValidationException {

		// Only complete tuples reach addReference, because checkEmpty returns true when any field
		// is missing. The constraint passed along is the name reported if no key ever matches.
		assert keyGroup != null : "SingleKeyVerifier::verify(): keyGroup is null.";

		// If the key group is empty, then signal this error. It does not matter who
		// does it first.

		if (!checkEmpty(validationContext)) {

			// Add ourselves to the key group. This signals any key reference
			// verifiers that should execute. If the key already exists we will
			// infer that this key also needs to be reported as a reference.

			keyGroup.addReference(m_keyConstraint, validationContext, m_typedValues);

		}

	}

	/**
	* Verifies that the key was matched by at least on field.
	*/
	public final boolean checkEmpty(ValidationContext validationContext) throws ValidationException {

		boolean empty = (m_typedValues == null);

		// Unless empty references are allowed, every missing field is reported, not just the first.
		// With no array at all, all m_keyCount fields are reported.
		for (int i = 0; i < m_keyCount; i++) {

			if (empty || m_typedValues[i] == null) {

				// A missing field is an error unless empty references are allowed.

				if (m_isEmptyAllowed == false) {

					validationContext.error(ValidationConstraint.missingKeyConstraint(m_keyConstraint.getName().toString(), m_keyConstraint.getField(i).toString(), validationContext.getElementName()));

				}

				// I know that we are empty because we are missing at least one
				// field.

				empty = true;

			}

		}

		return empty;

	}
}
