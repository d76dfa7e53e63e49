package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * Implementation for the schema built-in simple type "xs:string".
 */
public class XSDString extends XSDAnySimpleType {

	/**
	 * Class id returned by getClassId.
	 */
	public static final int CLASS = 49;

	/**
	 * Creates new XSDString
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	public XSDString(SchemaComponent sc) {
		super(sc);
	}

	/**
	 * Create a derived instance of this {@code ValidationFacet}. For correct locator
	 * information, some validation facets must be attached to the schema component.
	 *
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	protected XSDString(SchemaComponent sc, XSDString original) {
		super(sc, original);
	}

	/**
	 * An invocation of this method indicates to the validation facet that the passed in CharArrayReference is
	 * associated with the based class of the simple type to be validated by this facet. Please note that
	 * future enhancements to the implementation might utilize this validation pathway to provide type
	 * normalization for the CharArrayReference, which will make this the effective value and will be used as
	 * input to the subsequent validations by the other facets of the same simple type.
	 *
	 * @param context       The current, active {@code ValidationContext}.
	 * @param value         The literal string value to be validated.
	 * @param typedValue    An optional {@code TypeAnnotation} upon which validation facets might
	 *                      build a typedValue object.
	 * @param issueErrors   A flag that indicates if validation exceptions should be thrown or suppressed.
	 * @return Flag to inform callers whether the value was valid.
	 * @throws ValidationException Thrown when {@code issueErrors==true} and the passed in
	 *                             CharArrayReference does not satisfy the criteria of the
	 *                             {@link ValidationFacet}.
	 */
	protected boolean validateType(ValidationContext context, CharArrayReference value, 
			TypeAnnotation typedValue, boolean issueErrors) 
			throws ValidationException {
		assert value != null : "XSDString::validate(): value is null."; //$NON-NLS-1$
		// An empty value has no characters to fail, so it is valid.
		for (int i = 0, l = value != null ? value.length() : 0; i < l; i++) {
			// Every character must be a simple string character. The first one that is not ends
			// validation with false.
			if (!CharacterClasses.isSimpleStringCharacter(value.charAt(i))) {
				if (issueErrors) {
					context.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName()));
				}
				return false;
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
		// Same accepted class ids as XSDNotation. Any other facet fails the merge.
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
		return new XSDString(sc, this);
	}
	
	/**
	 * Obtain a reference to the unique identifier for the particular instance of {@code SimpleType}. This
	 * identifier may be used where it would be more advantageous than
	 * using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getDataType() {
		// Data type id, a separate numbering from CLASS (49).
		return 48;
	}
	
	/**
	 * Whitespace handling applied to values of this type.
	 */
	protected int getWhiteSpace(boolean isDTD) {
		// Returns 0 where XSDNotation returns 1. The isDTD flag does not change the result.
		return 0;
	}		
}
