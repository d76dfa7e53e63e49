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
 * Checks the gMonth form "--MM" with a month of 01 to 12. It may be followed by the old-style
 * "--", then by 'Z' or a six-char +hh:mm or -hh:mm offset, e.g. "--05--+01:30".
 */
public final class XSDGMonth extends XDTAnyAtomicType {

	public static final int CLASS = 25;

	/**
	 * Constructor for XSDGMonth.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null.
	 * @param ancestor SchemaComponent.
	 */	
	public XSDGMonth(SchemaComponent ancestor){
		super(ancestor);
	}
	
	/**
	 * Constructor for XSDGMonth.
	 * <BR> <DT><B>Preconditions:</B><DD>
	 * 	ancestor is not null. <BR>
	 * 	copyOf is not null.
	 * @param ancestor SchemaComponent
	 * @param copyOf XSDGMonth
	 */	
	protected XSDGMonth(SchemaComponent ancestor, XSDGMonth copyOf){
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
		// Checked only when assertions are enabled; otherwise a null value fails at length() with
		// a NullPointerException.
		assert value != null : "XSDGMonth::validate(): value is null.";
	
		int length = value.length();
		boolean error = false;
		// Testing the length first keeps charAt(0) and charAt(1) in range, and four chars also
		// cover the month reads at 2 and 3.
		if (length < MIN_LENGTH){
			error = true;
		} else if (value.charAt(0) != '-' || value.charAt(1) != '-'){
			error = true;
		}
    
		int nextPosition = MIN_LENGTH;
		//  Optional Old-style indicator 
		if (!error && length >= OLD_STYLE_LENGTH && value.charAt(nextPosition) == '-'){
			// OLD_STYLE_LENGTH guards this read, so index 5 exists. If it holds a digit, the '-'
			// at index 4 is left to be read as an offset sign, as in "--12-05:00".
			char charAt = value.charAt(nextPosition + 1);
			if (charAt == '-'){
				nextPosition += 2;
			} else if (!CharacterClasses.isDecimalDigit(charAt)){
				error = true;
			}
		}
	
		//  MonthInt 
		if (!error){
			// The month sits at 2 and 3 in both forms, because the old-style "--" comes after it.
			char monthChar1 = value.charAt(2);
			char monthChar2 = value.charAt(3);
			if (!CharacterClasses.isDigit(monthChar1) || !CharacterClasses.isDigit(monthChar2)){
				error = true;
			}
    
			//  month range check 
			if (!error){
				int month = 10 * (monthChar1 - '0') + (monthChar2 - '0');
				if (month < MIN_MONTHS || month > MAX_MONTHS){
					error = true;
				}
			}
		}

		//  Optional timezone 
		if (!error && nextPosition < length){
			char tzChar1 = value.charAt(nextPosition);
          
			if (tzChar1 == 'Z'){
				//  Timezone is Z 
				error = (length != ++nextPosition);
                            
			} else if (tzChar1 == '-' || tzChar1 == '+'){
				//  Timezones of the form +|- hh:mm 
				char tzChar2 = (++nextPosition < length) ? value.charAt(nextPosition) : 0;
				// A read past the end gives 0, which fails the digit and ':' checks, so a short
				// offset is rejected without an index error.
				char tzChar3 = (++nextPosition < length) ? value.charAt(nextPosition) : 0;
				char tzChar4 = (++nextPosition < length) ? value.charAt(nextPosition) : 0;
				char tzChar5 = (++nextPosition < length) ? value.charAt(nextPosition) : 0;
				// After this read nextPosition is on the last offset char, and the value must end
				// right after it.
				char tzChar6 = (++nextPosition < length) ? value.charAt(nextPosition) : 0;
                            
				//  Error if the separator is not ':', the hour is not
				//  00-14, the minutes are not 00-59 or the offset is
				//  beyond 14:00; otherwise the timezone must end the value
				if (tzChar4 != ':'
					|| tzChar3 < '0'
					|| tzChar3 > '9'
					|| tzChar2 != '0'
					    && (tzChar2 != '1' || tzChar3 > '4')
					|| tzChar2 == '1' && tzChar3 == '4'
					    && (tzChar5 != '0' || tzChar6 != '0')
					|| tzChar5 < '0'
					|| tzChar5 > '5'
					|| tzChar6 < '0'
					|| tzChar6 > '9')
					error = true;
                            
				else
				    error = (length != ++nextPosition);
			}
		}

		// The result is returned either way; the error is recorded in the context only when
		// storeExceptions is set.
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
		// Only the listed facet class ids reach the superclass merge. Any other facet is refused
		// and false is returned.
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
		return new XSDGMonth(ownerNode, this);
	}
	
	
	public int getDataType(){
		return 24;
	}
	
	private static final int MIN_MONTHS = 1;
	private static final int MAX_MONTHS = 12;
	
	// The minimum length of gMonth and the length of the old-style form 
	private static final int MIN_LENGTH = 4;
	private static final int OLD_STYLE_LENGTH = 6;
}
