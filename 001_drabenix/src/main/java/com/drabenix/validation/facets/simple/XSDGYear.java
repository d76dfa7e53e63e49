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
 * Checks an optional '-', then at least four year digits, with no leading zero once there are more
 * than four. The year must be non-zero, and an optional 'Z' or offset may follow. "0001" and
 * "-12345" pass; "00001" and "0000" fail.
 */
public final class XSDGYear extends XDTAnyAtomicType {

	public static final int CLASS = 27;
    
	/**
	 * Constructor for XSDGYear.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null.
	 * @param ancestor SchemaComponent.
	 */	
	public XSDGYear(SchemaComponent ancestor){
		super(ancestor);
	}
	
	/**
	 * Constructor for XSDGYear.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null. <BR>
	 * 	copyOf is not null.
	 * @param ancestor SchemaComponent
	 * @param copyOf XSDGYear
	 */	
	protected XSDGYear(SchemaComponent ancestor, XSDGYear copyOf){
		super(ancestor, copyOf);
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
		assert value != null : "XSDGYear::validate(): value is null.";
		
		int length = value.length();
					
		//  Optional leading neg sign 
		int index = 0;
		boolean error = false;
		// The length test keeps charAt(0) off an empty value, which then fails the minimum-length
		// check.
		if (length != 0 && value.charAt(0) == '-') {
			index = 1;
		}
		
		if (length - index < MIN_LENGTH) {
			error = true;
		} else {// There are 4 or more y chars left 
			int firstYearChar = index;
			// Stops at the first non-digit, leaving index where an offset would start.
			while (index < length && CharacterClasses.isDigit(value.charAt(index))) {
				index++;
			}
			int numberOfYearDigits = index - firstYearChar;
		
			if (numberOfYearDigits < MIN_LENGTH
				|| (numberOfYearDigits > MIN_LENGTH
					&& value.charAt(firstYearChar) == '0')) {		
				error = true;
			} else {			
				// Convert the year field to a number
				int year = 0;
				// firstYearChar is 0 without a sign and 1 with one, so the factor carries the
				// sign. For "-2004": 4*-1 + 0*-10 + 0*-100 + 2*-1000 = -2004.
				int factor = (firstYearChar == 0) ? 1 : -1;
			
				for (int i = firstYearChar + numberOfYearDigits - 1; i>=firstYearChar; i--) {
					year += factor * (value.charAt(i) - '0');
					factor *= 10;
				}
		
				// Year zero is rejected in any spelling, e.g. "0000" or "-0000".
				if (year == 0){ 
					error = true;
				} else {
				
					// optional timezone
					if (index < length) {
						// check for Z and for length = index + 1
						char tzChar1 = value.charAt(index);
						// 'Z' is accepted only as the final char; any other trailing text must
						// pass the offset check.
						if (index + 1 < length || tzChar1 != TIMEZONE_INDICATOR) {
							if (length - index != LENGTH_WITH_TIMEZONE - MIN_LENGTH
								|| (tzChar1 != '+' && tzChar1 != '-')
								|| value.charAt(index + 3) != ':'
								|| !CharacterClasses.isDigit(value.charAt(index + 1))
								|| !CharacterClasses.isDigit(value.charAt(index + 2))
								|| !CharacterClasses.isDigit(value.charAt(index + 4))
								|| !CharacterClasses.isDigit(value.charAt(index + 5))
								|| 10 * (value.charAt(index + 1) - '0') + (value.charAt(index + 2) - '0') > 14
								|| value.charAt(index + 4) > '5') {
								error = true;
							}							
						}
					}
				}        
			}
		}

		// The result is returned either way; the error is recorded only when storeExceptions is
		// set.
		if (error && storeExceptions) {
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
		// Only the listed facet class ids reach the superclass merge; any other is refused with
		// false.
		int classId = facet.getClassId();
		switch (classId){
			// Facet classes applicable to this type
			case 61:
			case 64:
			case 65:
			case 67:
			case 68:
			case 70:
			return super.merge(context, facet, revalidating);

			default:
			return false;
		}
	}
	
	/**
	 * Creates a copy of this facet owned by the given component.
	 * @param ownerNode SchemaComponent
	 * @return ValidationFacet
	 */	
	public ValidationFacet copy(SchemaComponent ownerNode){
		return new XSDGYear(ownerNode, this);
	}
	
	
	public int getDataType(){
		return 26;
	}
	
	// Minimum number of year digits 
	private static final int MIN_LENGTH = 4;
	
	// Length of a four-digit year with a +hh:mm or -hh:mm timezone 
	private static final int LENGTH_WITH_TIMEZONE = 10;

	// Allows only one timezone 
	private static final char TIMEZONE_INDICATOR = 'Z';
  }
