package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * Implementation for the schema built-in simple type "xs:NOTATION".
 */
public final class XSDNotation extends XDTAnyAtomicType {

	/**
	 * Class id returned by getClassId. XSDPositiveInteger.getDataType also returns 45, so class
	 * ids and data type ids should not be compared with each other.
	 */
	public static final int CLASS = 45;

	/**
	 * Creates new XSDNotation type.
	 *
	 * @param schemaComponent The {@code SchemaComponent} to assign to the facet.
	 */
	public XSDNotation(SchemaComponent schemaComponent) {
		super(schemaComponent);
	}

	/**
	 * Create a derived instance of this {@code ValidationFacet}. For correct locator
	 * information, some validation facets must be attached to the schema component.
	 *
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	protected XSDNotation(SchemaComponent sc, XSDNotation original) {
		super(sc, original);
	}

	/**
	 * An invocation of this method indicates to the validation facet that the passed in CharSequence is
	 * associated with the based class of the simple type to be validated by this facet. Please note that
	 * future enhancements to the implementation might utilize this validation pathway to provide type
	 * normalization for the CharSequence, which will make this the effective value and will be used as
	 * input to the subsequent validations by the other facets of the same simple type.
	 *
	 * @param context       The current, active {@code ValidationContext}.
	 * @param value         The literal string value to be validated.
	 * @param typedValue    An optional {@code TypeAnnotation} upon which validation facets might
	 *                      build a typedValue object.
	 * @param issueErrors   A flag that indicates if validation exceptions should be thrown or suppressed.
	 * @return Flag to inform callers whether the value was valid.
	 * @throws ValidationException Thrown when {@code issueErrors==true} and the passed in
	 *                             CharSequence does not satisfy the criteria of the
	 *                             {@link ValidationFacet}.
	 */
	
	//todo text seems to say that value should be normalized first
	protected boolean validateType(ValidationContext context, CharArrayReference value, 
			TypeAnnotation typedValue, boolean issueErrors) 
			throws ValidationException {
		// Precondition: value is never null. The checks below read its length and characters
		// directly.
		assert value != null;
		//XML says: [Definition: A string is a valid NOTATION name if it is in the value space of QName. A string is in the value space of QName if it matches the QName production of [Namespaces in XML] and its namespace name (if any) matches a namespace prefix in scope.]

		CharArrayReference prefix = null;
		// Stays null for an unprefixed name, so the name table lookup below is done with no
		// namespace.
		CharArrayReference namespaceUri = null; // assume no namespace; left outside try-finally for passing to NameTable
		CharArrayReference localName = null;    // left outside try-finally for passing to NameTable
		try {
			int valueLength = value.length();
			// An empty string cannot match the QName production, so it is rejected before any
			// character is read.
			if (valueLength == 0) {
				if (issueErrors) {
					context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
				}
				return false;
			} else {
				//split qname parts
				int colonIndex = value.indexOf(':');
				// A leading colon would leave an empty prefix, so the value is rejected.
				if (colonIndex == 0) {
					if (issueErrors) {
						context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
					}
					return false;
				} else if (colonIndex > 0) {
					// Verify prefix and local name parts of a prefixed QName
					char c = value.charAt(0);
					if (!CharacterClasses.isLegalNameStart(c)) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}
					for (int i = 1; i < colonIndex; i++) {
						c = value.charAt(i);
						if (!CharacterClasses.isNameCharacter(c)) {
							if (issueErrors) {
								context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
							}
							return false;
						}
					}

					//check if there are characters left
					if (colonIndex+1 == valueLength) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}

					// The character right after the colon must be able to start a name, just as
					// the first character of the prefix must.
					c = value.charAt(colonIndex+1);
					if (c == ':' || !CharacterClasses.isLegalNameStart(c)) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}

					// Starts two past the colon because the name-start character was already
					// checked. A second colon inside the local part is reported.
					for (int i = colonIndex+2; i < valueLength; i++) {
						c = value.charAt(i);
						if (c == ':' || !CharacterClasses.isNameCharacter(c)) {
							if (issueErrors) {
								context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
							}
							return false;
						}
					}

					//resolve namespace prefix
					if (context.isIDValidationEnabled()) {
						PrefixMapping namespacePrefixes = context.getInScopePrefixes();
						// prefix and localName are references that the finally block releases on
						// every exit path.
						prefix = value.getSubSequence(0, colonIndex);
						localName = value.getSubSequence(colonIndex+1, value.length());
						namespaceUri = namespacePrefixes.get(prefix, Integer.MAX_VALUE);
						if (namespaceUri == null) {
							if (issueErrors) {
								context.error(ValidationConstraint.invalidQnamePrefix(prefix.toString(), value.toString()));
							}
							return false;
						}
					}
				} else {
					// Verify local name part of non-namespace QName
					localName = value.copy(false);
					if (colonIndex+1 == valueLength) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}

					char c = value.charAt(0);
					if (!CharacterClasses.isLegalNameStart(c)) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}

					for (int i = 1; i < valueLength; i++) {
						c = value.charAt(i);
						if (!CharacterClasses.isNameCharacter(c)) {
							if (issueErrors) {
								context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
							}
							return false;
						}
					}
				}

			}
			
			// Beyond being a QName, a NOTATION value must name a notation known to the context. It
			// is looked up by namespace and local name through the name table.
			if (context.isIDValidationEnabled()) {
				QName qname = context.getNameTable().get(namespaceUri, localName);
				if (context.getNotation(qname) == null) {
					if (issueErrors) {
						context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
					}
					return false;
				}
			}
			
		} finally {
			// Runs on every return and on exceptions. Each reference is released once and then
			// cleared.
			if (prefix != null) {
				prefix.release();
				prefix = null;
			}
			if (localName != null) {
				localName.release();
				localName = null;
			}
		}	
		
		return true;
	}

	/**
	 * Obtain a reference to the unique identifier for the particular implementation of {@code ValidationFacet}. This identifier may be used
	 * where it would be more advantageous than using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getClassId() {
		return CLASS;
	}

	/**
	 * When a derived simple type is being generated, each inherited validation facet gets the opportunity to merge itself into a factet
	 * of its own class. If it cannot be merged without conflict, then a {@code false} value is returned.
	 *
	 * @param context  The current, active {@code ValidationContext}.
	 * @param facet    The  facet to be merged with this facet.
	 * @param derive   A flag to indicate whether merges should occur where a facet has no parent.
	 * @return A flag to indicate the success of the role.
	 * @throws ValidationException If an unresoltable error occurs.
	 */
	public boolean merge(ValidationContext context, ValidationFacet facet, boolean derive) throws ValidationException {
		// Only facets with these class ids are passed on to the superclass merge. Any other facet
		// fails the merge.
		switch (facet.getClassId()) {
			case 61 :
			case 63 :
			case 66 :
			case 69 :
			case 70 :
			case 293 :
				return super.merge(context, facet, derive);
			default :
				return false;
		}
	}
	
	/**
	 * Create a facet for the new schema component that this facet will be restricted to. At this point the receiver
	 * decides if the facet actually needs to be added to the derived type and creates the application appropriate instance
	 * of the facet.
	 *
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	public ValidationFacet copy(SchemaComponent sc) {
		// Passes this instance as the original to the copy constructor.
		return new XSDNotation(sc, this);
	}

	/**
	 * Obtain a reference to the unique identifier for the particular instance of {@code SimpleType}. This
	 * identifier may be used where it would be more advantageous than
	 * using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getDataType() {
		// Data type id, a separate numbering from CLASS (45).
		return 44;
	}
	
	/**
	 * Whitespace handling applied to values of this type.
	 */
	protected int getWhiteSpace(boolean isDTD) {
		return 1;
	}

}
