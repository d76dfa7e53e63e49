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
 * Accepts a non-empty, even-length run of hexadecimal chars; an empty value is rejected.
 */
public final class XSDHexBinary extends XDTAnyAtomicType {

	public static final int CLASS = 29;
    
	/**
	 * Constructor for XSDHexBinary.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null.
	 * @param ancestor SchemaComponent.
	 */	
	public XSDHexBinary(SchemaComponent ancestor){
		super(ancestor);
	}

	/**
	 * Returns true if the value is valid according to the described validation specification.
	 * Validation errors are set into ValidationContext.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	context is not null.<BR>
	 * 	value is not null. (Assertion)
	 * @param context represents a ValidationContext object
	 * @param value represents a CharArrayReference object
	 * @return true, if the value is valid according to the described validation specification;
	 *         false, otherwise.
	 * @throws ValidationException
	 */
	protected boolean validateType(ValidationContext context, CharArrayReference value, TypeAnnotation typeAnnotation, boolean storeExceptions) throws ValidationException {
		assert value != null : "XSDHexBinary::validate(): value is null.";
		
		int length = value.length();
		boolean error = false;
		
		// The low bit flags an odd length: "0AF" (3) fails and "0AF1" (4) passes.
		if (length == 0 || (length & 0x01) != 0){
			error = true;
		} else {	
			for (int i = 0; i < length; i++){
				char charAt = value.charAt(i);
					
				// Scanning stops at the first non-hex char, so one error is recorded for the whole
				// value.
				if (!CharacterClasses.isHexidecimalCharacter(charAt)){
					error = true;
					break;
				}
			}            
		}

		// The result is returned either way; the error is recorded only when storeExceptions is
		// set.
		if (error && storeExceptions){
			ValidationConstraint cons = ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(), value.toString(), getDataTypeName());
			context.error(cons);
		}

		return !error;
	}
	
	/**
	 * Returns the value of the CLASS static constant for equality comparisons.
	 * @return The CLASS static constant.
	 */	
	public int getClassId(){
		return CLASS;
	}
	
	/**
	 * Merge the specified ValidationFacet with this ValidationFacet.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	context is not null.<BR>
	 * 	facet is not null.
	 * @param context ValidationContext
	 * @param facet ValidationFacet whose contents are to be merged with this
	 *        ValidationFacet
	 * @return boolean Success of the merge.
	 */	
	public boolean merge(ValidationContext context, ValidationFacet facet, boolean revalidating) throws ValidationException {
		// This type accepts a different set of facet class ids than the date types; any other is
		// refused with false.
		int classId = facet.getClassId();
		switch (classId){
			// Facet classes applicable to this type
			case 61:
			case 63:
			case 66:
			case 69:
			case 70:
			return super.merge(context, facet, revalidating);

			default:
			return false;
		}
	}
	
	/**
	 * Creates a new facet of this type owned by the given component.
	 * @param ownerNode SchemaComponent
	 * @return ValidationFacet
	 */	
	public ValidationFacet copy(SchemaComponent ownerNode){
		// Only ownerNode is passed; nothing from this instance goes to the constructor.
		return new XSDHexBinary(ownerNode);
	}
	
	
	public int getDataType(){
		return 28;
	}

}
