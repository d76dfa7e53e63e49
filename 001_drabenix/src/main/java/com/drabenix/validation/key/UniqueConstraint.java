package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Component that holds information about <unique> definitions.
*/
public class UniqueConstraint extends AbstractConstraint implements KeyConstraint {

//////////////////////////////////////////////////////////////////////////////
// Constants:

	public static final int CLASS = -411;

	public static final String NAME = "Unique";

//////////////////////////////////////////////////////////////////////////////
// Data:

	/**
	* This stack is used to reuse verifiers when re-evaluating the constraint.
	*/
	protected final Stack m_keyVerifiers = new Stack();

	/**
	* Keeps all the key references for the constraint.
	*/
	protected ArrayList m_references;

	/**
	* True for unique, whose fields may be absent; false for key, which requires them all.
	*/
	protected final boolean m_isEmptyAllowed;

//////////////////////////////////////////////////////////////////////////////
// Construction:

	public UniqueConstraint(QName name, Element contextElement, boolean isEmptyAllowed) {

		// Fields and name are handled by AbstractConstraint. No verifiers are allocated until
		// getVerifier is called.
		super(name, contextElement);
		m_isEmptyAllowed = isEmptyAllowed;

	}

//////////////////////////////////////////////////////////////////////////////
// KeyConstraint methods:

	/**
	* Returns an indication of the basic kind of identity constraint this is.
	*/
	public final boolean isKeyConstraint() {

		// This returns true for unique constraints as well.
		return true;

	}

    /**
    * Returns the type for the component which is also a name of the component.
    */
	public String getType() {

		return NAME;

	}

	public ComponentVerifier getVerifier() {

		// A pooled verifier is reused first. New ones allow empty keys for unique only, so a key
		// reports absent fields.
		if (m_keyVerifiers.isEmpty()) {

			// Allocate the correct type of key verifier.

			return (m_fieldCount > 1)? new MultiKeyVerifier(this, m_fieldCount, m_isEmptyAllowed) : new SingleKeyVerifier(this, m_isEmptyAllowed);

		}

		// Return a pooled key verifier.

		return (ComponentVerifier)m_keyVerifiers.pop();

	}

	/**
	* Nothing needs to be resolved for this constraint.
	*/
	public final void resolve(ValidationContext validationContext, ValidationDocument validationDocument) throws ValidationException {

		// This constraint is verified directly without traversing the document.

	}

	/**
	* This function is overridden to correctly identify keyrefs.
	*/
	public Iterator getReferences() {

		// Until addReference is first called, the superclass's references are returned.
		return (m_references != null)? m_references.iterator() : super.getReferences();

	}

	/**
	* Obtains a new key group.
	*/
	protected KeyGroup newKeyGroup() {

		// A key's duplicates report keyConstraintViolated, a unique's uniqueKeyConstraint.
		// The field count becomes the group's key size.
		return new UniqueKeyGroup(m_name.toString(), !m_isEmptyAllowed, m_fieldCount);

	}

	/**
	* Adds a reference to this key constraint.
	*/
	public final void addReference(IdentityConstraint identityConstraint) {

		assert identityConstraint != null : "KeyConstraint::addReference(): identityConstraint is null.";

		// The list is created lazily, and getReferences treats null as no references registered.
		if (m_references == null) {
			m_references = new ArrayList();
		}

		// There is no duplicate check, so registering the same constraint twice lists it twice.
		m_references.add(identityConstraint);

	}
}
