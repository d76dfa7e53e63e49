package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.TypedValue;

/*package*/ class SingleKeyVerifier extends KeyVerifier {

//////////////////////////////////////////////////////////////////////////////
// Data:

	/**
	* Holds the value of the key for this node.
	*/
	protected TypedValue m_typedValue;

//////////////////////////////////////////////////////////////////////////////
// Construction:

	public SingleKeyVerifier(UniqueConstraint keyConstraint, boolean allowEmpty) {

		// allowEmpty only silences the missing-value error in checkEmpty. An empty key is still
		// never added to the group.
		super(keyConstraint, allowEmpty);

	}

//////////////////////////////////////////////////////////////////////////////
// KeyVerifier methods:

	/**
	* Receives the key matching field values.
	*/
	public final void key(ValidationContext validationContext, int index, TypedValue typedValue) throws ValidationException {

		// The index is not checked here, and the value always counts as field 0.
		assert typedValue != null : "SingleKeyVerifier::key(): typedValue is null.";

		// A second match for the field is reported and discarded, so the first value stays.
		if (m_typedValue != null) {

			// The field already matched a value for this node, so it is not singular.

			validationContext.error(ValidationConstraint.keyFieldNotSingular(m_keyConstraint.getName().toString(), m_keyConstraint.getField(0).toString(), m_typedValue.toString(), typedValue.toString()));

		}
		else {

			// This is the first time that we have encountered this key constraint so
			// we should keep the typed value.

			m_typedValue = typedValue.copyValue(true);

		}

	}

	/**
	* Verifies that the input information requirements are met for this
	* key verifier and adds this key's values to the key group.
	* <p>
	* Keys cannot be null!
	*/
	public final void verify(ValidationContext validationContext, KeyGroup keyGroup) throws ValidationException {

		// Passing true makes the group report a duplicate value. The false result for an existing
		// key is ignored here.
		assert keyGroup != null : "SingleKeyVerifier::verify(): keyGroup is null.";

		// If the key group is empty, then signal this error. It does not matter who
		// does it first.

		if (!checkEmpty(validationContext)) {

			// Add ourselves to the key group. This signals any key reference
			// verifiers that should execute. If the key already exists we will
			// infer that this key also needs to be reported as a reference.

			keyGroup.addKey(true, validationContext, m_typedValue);

		}

	}

	/**
	* Clears all the verifier state so that it can be reused.
	*/
	public final void clear() {

		// After clearing, the next node starts with no value.
		m_typedValue = null;

	}

	/**
	* Reports a missing key value unless empty keys are allowed and returns
	* whether the key is empty.
	*/
	public final boolean checkEmpty(ValidationContext validationContext) throws ValidationException {

		// This returns true whether or not the error is suppressed. That keeps verify from adding
		// a null key.
		if (m_typedValue == null) {

			if (m_isEmptyAllowed == false) {

				// Without an allowed empty key the field must identify a singular node.

				validationContext.error(ValidationConstraint.missingKeyConstraint(m_keyConstraint.getName().toString(), m_keyConstraint.getField(0).toString(), validationContext.getElementName()));

			}

			return true;

		}

		return false;

	}
}
