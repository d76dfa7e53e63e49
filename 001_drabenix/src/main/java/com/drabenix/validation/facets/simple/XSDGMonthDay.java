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
 * Checks "--MM-DD", with the month at 2 and 3 and the day at 5 and 6. It may be followed by 'Z' or
 * a six-char offset, so the length is 7, 8 or 13.
 */
public final class XSDGMonthDay extends XDTAnyAtomicType {

	public static final int CLASS = 26;

	/**
	 * Constructor for XSDGMonthDay.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null.
	 * @param ancestor SchemaComponent.
	 */	
	public XSDGMonthDay(SchemaComponent ancestor){
		super(ancestor);
	}
	
	/**
	 * Constructor for XSDGMonthDay.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null. <BR>
	 * 	copyOf is not null.
	 * @param ancestor SchemaComponent
	 * @param copyOf XSDGMonthDay
	 */	
	protected XSDGMonthDay(SchemaComponent ancestor, XSDGMonthDay copyOf){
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
		assert value != null : "XSDGMonthDay::validate(): value is null.";
		
		int length = value.length();
		
		//  The --MM-DD is a minimum 
		boolean error = true;
		// A length of at least seven keeps every fixed read up to index 6 in range.
		if (length >= MIN_LENGTH
			&& value.charAt(0) == '-'
			&& value.charAt(1) == '-'
			&& value.charAt(4) == '-'){
			error = false;
					
			// The table lookup never uses this default, because the day is checked only after a
			// month of 1 to 12 was parsed.
			int month = 1;
			char monthChar1 = value.charAt(2);
			char monthChar2 = value.charAt(3);
			if (CharacterClasses.isDigit(monthChar1)
				&& CharacterClasses.isDigit(monthChar2)){
				month = 10 * (monthChar1 - '0') + (monthChar2 - '0');
				if (month < MIN_MONTHS || month > MAX_MONTHS)
				    error = true;
			} else {
				error = true;
			}
					
			// Only need to check day field if we're okay up to this point 
			if (!error) {
				char dateChar1 = value.charAt(5);
				char dateChar2 = value.charAt(6);

				if (CharacterClasses.isDigit(dateChar1) && CharacterClasses.isDigit(dateChar2)) {
					int day = 10 * (dateChar1 - '0') + (dateChar2 - '0');
					// The month is 1 to 12 here, so the index is 0 to 11. "--02-29" passes, and
					// "--04-31" fails against 30.
					if (day < MIN_DAYS || day > DAYS_PER_MONTH[month - 1])
						error = true;
				} else {
					error = true;
				}
			}
			// timezone?  (we already know that length >= 7)
			if (!error && length > 7){
				// Check for Z and for length = 8
				char tzChar1 = value.charAt(7);          
				// Only a lone 'Z' at index 7 may end an 8-char value. Anything else must be a sign
				// plus hh:mm filling exactly 13 chars.
				if (8 < length || tzChar1 != 'Z'){
					// Requiring exactly 13 chars keeps the reads at 8 to 12 in range.
					if (length != 13 || (tzChar1 != '+' && tzChar1 != '-')){
						error = true;
					} else if (value.charAt(10) != ':'
						 || !CharacterClasses.isDigit(value.charAt(8))
						 || !CharacterClasses.isDigit(value.charAt(9))
						 || !CharacterClasses.isDigit(value.charAt(11))
						 || !CharacterClasses.isDigit(value.charAt(12))
						 || 10 * (value.charAt(8) - '0') + (value.charAt(9) - '0') > 14
						 || value.charAt(11) > '5'){
						
						error = true;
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
	public final int getClassId(){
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
		int classId = facet.getClassId();
		switch (classId){
			// Facet classes applicable to this type
			case 61:
			case 64:
			case 65:
			case 67:
			case 68:
			case 70:
			// Only the listed facet class ids reach the superclass merge; any other is refused
			// with false.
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
		return new XSDGMonthDay(ownerNode, this);
	}
	
	
	public int getDataType(){
		return 25;
	}
	
	// Allows only one timezone 
	private static final char TIMEZONE_INDICATOR = 'Z';

	// The minimum length of gMonthDay 
	private static final int MIN_LENGTH = 7;

	private static final int MIN_DAYS = 1;
	private static final int MIN_MONTHS = 1;
	private static final int MAX_MONTHS = 12;

	/**
	 * February allows 29 because no year is present to rule out a leap day.
	 */
	private static final int[] DAYS_PER_MONTH =
	    { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Seven chars of "--MM-DD" plus six of "+hh:mm".
	 */
	private static final int LENGTH_WITH_TIMEZONE = 13;// Max length 
}
