package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.TypedValue;

public class SingleKeyrefVerifier extends KeyVerifier {

//////////////////////////////////////////////////////////////////////////////
// Data:

	/**
	* Holds the value of the key for this node.
	*/
	protected TypedValue m_typedValue;

//////////////////////////////////////////////////////////////////////////////
// Construction:

	public SingleKeyrefVerifier(IdentityConstraint keyConstraint) {

		// As in a unique, a reference whose field selects nothing is skipped, not reported.
		super(keyConstraint, true);

	}

//////////////////////////////////////////////////////////////////////////////
// KeyVerifier methods:

	/**
	* Receives the key matching field values.
	*/
	public final void key(ValidationContext validationContext, int index, TypedValue typedValue) throws ValidationException {

		// A single-field reference only ever receives field 0.
		assert index == 0 : "SingleKeyVerifier::key(): index is not zero.";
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

		// checkEmpty always returns false here. The null test below is what keeps a missing value
		// out of the key group.
		assert keyGroup != null : "SingleKeyVerifier::verify(): keyGroup is null.";

		// Check for an empty reference. That is something that should never be done
		// no matter if we have a value or not.

		if (!checkEmpty(validationContext)) {

			if (m_typedValue != null) {

				// Add ourselves to the key group. This signals any key reference
				// verifiers that should execute. If the key already exists we will
				// infer that this key also needs to be reported as a reference.

				keyGroup.addReference(m_keyConstraint, validationContext, m_typedValue);

			}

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
	* Reports a missing reference value unless empty references are allowed. Always returns false.
	*/
	public final boolean checkEmpty(ValidationContext validationContext) throws ValidationException {

		if (m_typedValue == null && m_isEmptyAllowed == false) {

			// An attempt has been made to reference a value that does not exist.

			validationContext.error(ValidationConstraint.missingKeyConstraint(m_keyConstraint.getName().toString(), m_keyConstraint.getField(0).toString(), validationContext.getElementName()));

		}

		// Returning false leaves the decision about adding to verify's own null test.
		return false;

	}
}
