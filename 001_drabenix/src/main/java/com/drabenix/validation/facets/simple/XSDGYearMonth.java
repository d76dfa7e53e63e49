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
 * Checks an optional '-' and a year under the same rules as gYear. Two month digits of 01 to 12
 * follow the '-' after the year, then an optional 'Z' or six-char offset, e.g. "2004-07+05:30".
 */
public final class XSDGYearMonth extends XDTAnyAtomicType {

	public static final int CLASS = 28;
    
	/**
	 * Constructor for XSDGYearMonth.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null.
	 * @param ancestor SchemaComponent.
	 */	
	public XSDGYearMonth(SchemaComponent ancestor){
		super(ancestor);
	}
	
	/**
	 * Constructor for XSDGYearMonth.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null. <BR>
	 * 	copyOf is not null.
	 * @param ancestor SchemaComponent
	 * @param copyOf XSDGYearMonth
	 */	
	protected XSDGYearMonth(SchemaComponent ancestor, XSDGYearMonth copyOf){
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
		assert value != null : "XSDGYearMonth::validate(): value is null.";

		int length = value.length();
		int index = 0;
		boolean error = false;
		// The length test keeps charAt(0) off an empty value, which then fails the minimum-length
		// check.
		if (length != 0 && value.charAt(0) == '-') {
			index = 1;
		}

		// Seven is the length of "yyyy-mm", counted after the sign.
		if (length - index < MIN_LENGTH) {
			error = true;
		} else {
			int firstYearChar = index;
			while (index < length && CharacterClasses.isDigit(value.charAt(index))) {
				index++;
			}
			int numberOfYearDigits = index - firstYearChar;
		
			// A four-digit year may start with zero, e.g. "0001"; a longer one may not.
			if (numberOfYearDigits < 4
				|| (numberOfYearDigits > 4
					&& value.charAt(firstYearChar) == '0')) {
				error = true;
			} else {
				// Convert the year field to a number
				int year = 0;
				// The factor carries the sign, so "-2004-07" gives year -2004.
				int factor = (firstYearChar == 0) ? 1 : -1;

				for (int i = firstYearChar + numberOfYearDigits - 1;
					i >= firstYearChar;
					i--) {
					year += factor * (value.charAt(i) - '0');
					factor *= 10;
				}				
				// Year zero is rejected, with or without a sign.
				if (year == 0) {
					error = true;
				} else {

					index = firstYearChar + numberOfYearDigits;
					// The month is read from the two chars after the '-' that follows the year.
					if (index + 2 >= length
						|| value.charAt(index) != '-'
						|| !CharacterClasses.isDigit(value.charAt(index + 1))
						|| !CharacterClasses.isDigit(value.charAt(index + 2))) {
						error = true;
					} else {
						char monthChar1 = value.charAt(index + 1);
						char monthChar2 = value.charAt(index + 2);
						int month = 10 * (monthChar1 - '0') + (monthChar2 - '0');
						if (month < MIN_MONTHS || month > MAX_MONTHS){
							error = true;
						}
					
						// Steps over that char and both month digits. For "2004-07Z" index becomes
						// 7, the 'Z'.
						index += 3;
						if (index < length) {
							// check for Z and for length = index + 1
							char tzChar1 = value.charAt(index);
							if (index + 1 < length
								|| tzChar1 != TIMEZONE_INDICATOR) {
								// The value must end exactly TIMEZONE_LENGTH chars on, which keeps
								// the reads up to index + 5 in range. For "2004-07+05:30", index
								// is 7 and length is 13.
								if (length != index + TIMEZONE_LENGTH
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
		return new XSDGYearMonth(ownerNode, this);
	}
	
	
	public int getDataType(){
		return 27;
	}
	
	// Minimum length of yyyy-mm, not counting a leading sign 
	private static final int MIN_LENGTH = 7;
    
	private static final int MIN_MONTHS = 1;
	private static final int MAX_MONTHS = 12;
	
	// +hh:mm or - hh:mm 
	private static final int TIMEZONE_LENGTH = 6;
	private static final char TIMEZONE_INDICATOR = 'Z';
  }
