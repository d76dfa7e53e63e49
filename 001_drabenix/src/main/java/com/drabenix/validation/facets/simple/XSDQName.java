package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.XSQName;

/**
 * Implementation for the schema built-in simple type "xs:QName".
 */
public final class XSDQName extends XDTAnyAtomicType {

	/**
	 * Class id returned by getClassId.
	 */
	public static final int CLASS = 47;

	/**
	 * Creates new XSDQName type.
	 *
	 * @param schemaComponent The {@code SchemaComponent} to assign to the facet.
	 */
	public XSDQName(SchemaComponent schemaComponent) {
		super(schemaComponent);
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
		// Precondition: value is never null.
		assert value != null : "XSDQName::validate(): value is null."; //$NON-NLS-1$
		// Set only for a prefixed value. The finally block releases it after the typed
		// value has used it.
		CharArrayReference prefix = null;
		try {
			int valueLength = value.length();
			if (valueLength == 0) {
				if (issueErrors) {
					context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
				}
				return false;
			} else {
				// Only the first colon splits prefix from local part. Any later colon is checked
				// as part of the local name.
				int colonIndex = value.indexOf(':');
				// A leading colon means an empty prefix, so the value is rejected.
				if (colonIndex == 0) {
					if (issueErrors) {
						context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
					}
					return false;
				} else if (colonIndex > 0) {
					// Verify prefixed QName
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

					// The first character after the colon must be able to start a name.
					c = value.charAt(colonIndex+1);
					if (c == ':' || !CharacterClasses.isLegalNameStart(c)) {
						if (issueErrors) {
							context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
						}
						return false;
					}

					// Starts two past the colon because the name-start character was already
					// checked. A further colon is reported.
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
					prefix = value.getSubSequence(0, colonIndex);
					if (context.isIDValidationEnabled()) {
						PrefixMapping namespacePrefixes = context.getInScopePrefixes();
						CharArrayReference namespaceUri = namespacePrefixes.get(prefix, Integer.MAX_VALUE);
						if (namespaceUri == null) {
							if (issueErrors) {
								context.error(ValidationConstraint.invalidQnamePrefix(prefix.toString(), value.toString()));
							}
							return false;
						}
					}
				} else {
					// Verify unprefixed QName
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
			
			// Must run inside the try so that prefix is still held when it is looked up. The typed
			// value object must be an XSQName, or the cast throws ClassCastException.
			if (typedValue != null) {
				PrefixMapping namespacePrefixes = context.getInScopePrefixes();
				XSQName v = (XSQName) typedValue.getTypedValue();
				v.setNamespaceURI(namespacePrefixes.get(prefix));
			}
		} finally {
			if (prefix != null) {
				prefix.release();
				prefix = null;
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
	public final int getClassId() {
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
		// Unlike XSDNotation and XSDString, class id 293 is not accepted here, so merging such a
		// facet returns false.
		switch (facet.getClassId()) {
			case 61 :
			case 63 :
			case 66 :
			case 69 :
			case 70 :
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
		// Built from sc alone. Unlike the other types, this instance is not handed to the new one.
		return new XSDQName(sc);
	}

	/**
	 * Obtain a reference to the unique identifier for the particular instance of {@code SimpleType}. This
	 * identifier may be used where it would be more advantageous than
	 * using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getDataType() {
		// Data type id, a separate numbering from CLASS (47).
		return 46;
	}

	/**
	 * Validate a given char sequence against the facet with respect to being a valid name token.Being a
	 * value parser, the passed in char sequence assumes that leading and trailing XML whitespace tokens
	 * have been trimmed in the form 0x9, 0x20, 0xA, 0xD. @param charArrayReference A character sequence to
	 * be parsed.
	 *
	 *@return A flag indicating whether the char sequence represents a valid name.
	 */
	public static boolean isLegalQName(CharSequence charArrayReference) {
		// Checks the whole sequence, which must already be trimmed. For "xs:int", colonIndex is 2,
		// "xs" is the prefix, and the local part starts at index 3 with 'i'.
		assert charArrayReference != null : "XSDQName::isLegalQName(): name is null."; //$NON-NLS-1$
		int length = charArrayReference.length();
		int colonIndex = Strings.indexOf(charArrayReference, ':');
		if (colonIndex > 0) {
			// Verify prefixed QName
			if (length == 0 || !CharacterClasses.isLegalNameStart(charArrayReference.charAt(0))) {
				return false;
			}
			// Starts at 0, so the first character is checked both as a name start and as a name
			// character.
			for (int i = 0; i < colonIndex; i++) {
				if (!CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
			// False when nothing follows the colon, or when the next character cannot start a
			// name.
			if (colonIndex + 1 >= length || charArrayReference.charAt(colonIndex + 1) == ':'
				|| !CharacterClasses.isLegalNameStart(charArrayReference.charAt(colonIndex + 1))) {
				return false;
			}
			for (int i = colonIndex + 2; i < length; i++) {
				if (charArrayReference.charAt(i) == ':' || !CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
		} else {
			// Verify unprefixed QName
			if (length == 0 || !CharacterClasses.isLegalNameStart(charArrayReference.charAt(0))) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (!CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Validate a given char sequence against the facet with respect to being a valid name token.Being a
	 * value parser, the passed in char sequence assumes that leading and trailing XML whitespace tokens
	 * have been trimmed in the form 0x9, 0x20, 0xA, 0xD. The meaning of this method is analogous to that
	 * of the {code isLegalQName(CharSequence)} method. @param charArrayReference A character sequence to
	 * be parsed.
	 *
	 *@return A flag indicating whether the char sequence represents a valid name.
	 */
	public static boolean isLegalQName(CharSequence charArrayReference, int fromIndex, int length) {
		// Same rules as the single-argument form, applied to the slice of length characters
		// starting at fromIndex.
		assert charArrayReference != null : "XSDQName::isLegalQName(): name is null."; //$NON-NLS-1$
		assert fromIndex >= 0
			&& (fromIndex + length) <= charArrayReference.length() && length >= 0 : "XSDQName::isLegalQName(): offset and length inconsistent."; //$NON-NLS-1$
		int colonIndex = Strings.indexOf(charArrayReference, ':', fromIndex);
		// From here on, length is an exclusive end index. For example, fromIndex 4 and length 6
		// give 10.
		length += fromIndex;
		// A colon at fromIndex itself is not treated as a prefix separator, so the value falls to
		// the unprefixed branch.
		if (colonIndex > fromIndex && colonIndex < length) {
			// Verify prefixed QName
			if (length == fromIndex || !CharacterClasses.isLegalNameStart(charArrayReference.charAt(fromIndex))) {
				return false;
			}
			for (int i = fromIndex; i < colonIndex; i++) {
				if (!CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
			if (colonIndex + 1 >= length || charArrayReference.charAt(colonIndex + 1) == ':'
				|| !CharacterClasses.isLegalNameStart(charArrayReference.charAt(colonIndex + 1))) {
				return false;
			}
			for (int i = colonIndex + 2; i < length; i++) {
				if (charArrayReference.charAt(i) == ':' || !CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
		} else {
			// Verify unprefixed QName
			if (length == fromIndex || !CharacterClasses.isLegalNameStart(charArrayReference.charAt(fromIndex))) {
				return false;
			}
			for (int i = fromIndex; i < length; i++) {
				if (!CharacterClasses.isNameCharacter(charArrayReference.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
}
