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
 ** Defines the date data type.
 **
 */
public final class XSDDate
    extends
        XDTAnyAtomicType
{
    public final static int CLASS = 16;

    /** The minimum value of year XML string length, excluding the negative sign is ccyy format */
    private final static int MIN_YEAR_LENGTH = 4;//ccyy
    /** The string length of a valid Date in this format = ccyy-mm-dd */
    private final static int MIN_DATE_LENGTH = 10;
    /** Array containing number of days in each month for validation purposes */
    private static final int[] DAYS_PER_MONTH = {
        31,28,31,30,31,30,31,31,30,31,30,31
    };
    /** The character used to designate GMT time*/
    private static final char ZULU_TIME = 'Z';
    /** The number of Timezone charcaters: the actual signed t-zone is always 5 digits long*/
    private static final int TZ_COUNT = 5;

	/** 
	 * The year the Gregorian calendar was introduced; earlier years use the Julian leap rule.
	 */
    public final static int GREGORY_CALENDAR = 1582;

    /**
	 * Constructs a date data type facet with no data.
	 * 
	 * @param schemaComponent
	 *            The schema compontent instance this facet is associated with.
	 */
    public XSDDate(SchemaComponent schemaComponent)
    {
        super(schemaComponent);
		// Only this constructor sets the whitespace value; the copy constructor passes straight to
		// super.
		setWhiteSpace(1);
    }

    public XSDDate(SchemaComponent schemaComponent, XSDDate source) {
        super(schemaComponent, source);
    }

    /**
	 * @see com.drabenix.validation.facets.ValidationFacet#getClassId()
	 */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * Expects [-]ccyy-mm-dd, optionally followed by a fraction and then either 'Z' or a signed
     * HH:MM zone. Each failed check reports an error only when ie is set, and always returns
     * false.
     */
    protected boolean validateType(ValidationContext vc, CharArrayReference val,
                                   TypeAnnotation ta, boolean ie)
        throws ValidationException
    {
        assert (val != null): "XSDDate::validate(): value is null.";

        // Check if the length of the value is greater than the 
        // minimum length for this datatype.
        final int valueLen = val.length();
        // "2004-02-29" is 10 characters, the shortest possible date, so anything shorter is
        // rejected before any fixed-offset indexing.
        if (valueLen < MIN_DATE_LENGTH) {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        // we have a minimum of ccyy-mm-dd

        // check if we have a minus sign
        int offset = 0;
        // The minus sign is skipped so the year digits start at offset. It is applied to the
        // year value only for the leap test below.
        if (val.charAt(offset) == '-')
        {
            offset++; //jump past minus sign
        }

        // The first '-' after the optional sign ends the year. Month and day are located relative
        // to it.
        final int firstSep = val.indexOf('-',offset);

        // The year needs at least 4 digits after the sign, and "-mm-dd" must fit after the separator.
        if ( ((firstSep - offset) < MIN_YEAR_LENGTH) || (firstSep + 6 > valueLen) ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        //verify that the ccyy-mm-dd format is correct
        
        //grab the last two chars of mm-dd
        final char firstDayCh = val.charAt(firstSep+4);
        final char secDayCh = val.charAt(firstSep+5);
        
        //check if they are digits
        if ( !(CharacterClasses.isDigit(firstDayCh) && CharacterClasses.isDigit(secDayCh))
             || val.charAt(firstSep+3) != '-' ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        //grab the two chars of mm
        final char firstMonCh = val.charAt(firstSep+1);
        final char secMonCh = val.charAt(firstSep+2);
        
        //check if they are digits
        if ( !(CharacterClasses.isDigit(firstMonCh) && CharacterClasses.isDigit(secMonCh)) ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        // ensure that the Year is valid
        
        int year = 0;
        // Digits are read right to left with weights 1, 10, 100 and so on. The year is built
        // without parsing, and any non-digit inside the year fails the value.
        int weight = 1; //we start at 10^0 and work our way up to the left        
        // go from right to left, computing weights for each digit
        // compute the numeric value of the year, breaking out if we get a non-digit
        for (int i = (firstSep-1); i>=offset; i--) {
            final char digit = val.charAt(i);
            if (CharacterClasses.isDigit(digit))
            {
                // Subtracting 48 ('0') gives the digit value. For "2004": 4*1 + 0*10 + 0*100 +
                // 2*1000 = 2004.
                year+= (digit-48) * weight; //subtract to get the true digit value
                // (w << 3) + (w << 1) = 8w + 2w = 10w.
                weight = (weight << 3)+ (weight << 1); //weight x10
            }
            else
            {
                if (ie)
			    {	
                    vc.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(),
                                val.toString(), this.getDataTypeName()));
                }
                return false;
            }
        }
        
        // a year longer than ccyy must not start with a zero
        if (year == 0 || (((firstSep - offset) > MIN_YEAR_LENGTH) && (val.charAt(offset) == '0'))) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;            
        }
        
        // the year should be OK. Now to check the month and day
        final int month = 10*(firstMonCh-48) + secMonCh-48;
        final int day = 10*(firstDayCh-48) + secDayCh -48;

        // check if the date is February. If it is verify Leap
        if ( month == 2 && 
             isLeapViaPopeGregory(offset > 0 ? -year : year))
        {
            if (day < 1 || day > 29) 
            {
	            if (ie)
	            {	
	                vc.error(ValidationConstraint.simpleTypeValidation(
	                            this.getSchemaComponent().toString(),
	                            val.toString(), this.getDataTypeName()));
	            }
	            return false;            
            }
        }
        // check if regular month order is in the 01-12...31 range
        else if (month < 1 || month > 12 || day < 1 || day > DAYS_PER_MONTH[month-1])
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;            
        }

        // ensure if there is a time zone that we have the minimum length
        // Since we have checked over the "head", hence +6
        int i = firstSep + 6;
        if (i < valueLen)
        { 
            // check if we have fractional seconds
            if (val.charAt(i) == '.') {
                // check the first fractional seconds
                i++; //increment i
                // A '.' must be followed by at least one digit. All further digits are consumed
                // without a limit.
                if (i >= valueLen || ! CharacterClasses.isDigit(val.charAt(i)))
                {
                    if (ie)
                    {   
                        vc.error(ValidationConstraint.simpleTypeValidation(
                                    this.getSchemaComponent().toString(),
                                    val.toString(), this.getDataTypeName()));
                    }
                    return false;
                }

                // since we found a fraction, the rest, if any, doesn't matter
                for (i++; (i < valueLen) && CharacterClasses.isDigit(val.charAt(i));
                     i++)
                    ; //consume
            }
			
			// Whatever remains after the date and any fraction must be exactly one time zone.
			if (i < valueLen) {
				// check for timezone
				final char outCh0 = val.charAt(i);
				// 'Z' must be the last character.
				if (outCh0 == ZULU_TIME)
				{
					// the length must be ccyy..Z and no more.
					if (i+1 != valueLen)
					{
						if (ie)
						{   
							vc.error(ValidationConstraint.simpleTypeValidation(
										this.getSchemaComponent().toString(),
										val.toString(), this.getDataTypeName()));
						}
						return false;
					}
				}
				else if(outCh0 == '+' || outCh0 == '-')
				{
					// time zone char matches => 
					// let's check the real length now
					// and check if HH:MM
					i++; //jump past time zone indicator
					// modify absolute length to this location
					// ensure that the remaining bits are consistent with HH:MM format.
					if (i+TZ_COUNT != valueLen)
					{
						if (ie)
						{   
							vc.error(ValidationConstraint.simpleTypeValidation(
										this.getSchemaComponent().toString(),
										val.toString(), this.getDataTypeName()));
						}
						return false;
					}

				    // check if HH:MM is OK 
					final char hOutCh0 = val.charAt(i);
					final char hOutCh1 = val.charAt(i+1);
					final char mOutCh0 = val.charAt(i+3);
					final char mOutCh1 = val.charAt(i+4);
				
					if (!CharacterClasses.isDigit(hOutCh0) || 
						!CharacterClasses.isDigit(hOutCh1) || 
						!CharacterClasses.isDigit(mOutCh0) ||
						!CharacterClasses.isDigit(mOutCh1) || (val.charAt(i+2) != ':')) 
					{
						if (ie)
						{   
							vc.error(ValidationConstraint.simpleTypeValidation(
										this.getSchemaComponent().toString(),
										val.toString(), this.getDataTypeName()));
						}
						return false;
					}
					
					// calculate the hours and minutes we have
					final int hour = 10*(hOutCh0-48) + hOutCh1-48;
					final int minute = 10*(mOutCh0-48) + mOutCh1-48;
					
					// check the hour and minute ranges
					if (hour > 14 || minute > 59 || (hour == 14 && minute > 0))
					{
						if (ie)
						{   
							vc.error(ValidationConstraint.simpleTypeValidation(
										this.getSchemaComponent().toString(),
										val.toString(), this.getDataTypeName()));
						}
						return false;
					}
				}
				else // bad timezone character => nothing else for us to do here
				{
					if (ie)
					{   
						vc.error(ValidationConstraint.simpleTypeValidation(
									this.getSchemaComponent().toString(),
									val.toString(), this.getDataTypeName()));
					}
					return false;
				}
			}
        }
        return true;
    }

    /** 
	 * Utility method that determines whether the provided year is a leap year based 
	 * on the current standard calendar - The Gregorian calendar.
	 * 
	 * @param year A year within the Gregorian calendar (introduced in pope Gregory's time).
	 * @return true if <CODE>year</CODE> is a leap year.
	 */
	protected static final boolean isLeapViaPopeGregory(long year) {
        // Negative years are leap when year+1 is divisible by 4, so -1 and -5 are leap years. & 3
        // gives the right test on negative longs because of two's complement: (-4) & 3 is 0.
        if (year < 0) //Valid for years before the Gregorian era
        {
            return ((year+1) & 3) == 0;
        }
        // Before 1582 every fourth year is leap, so 1500 is leap.
        if (year < GREGORY_CALENDAR) //Julian calendar
        {
            return (year & 3) == 0;
        }
		// Gregorian calendar
		if ((year & 3) != 0) {
			return false;
		}
        //centurial years are leap if they are divisible by 400
		if (year % 100 != 0) {
			return true;
		}
		if (year % 400 != 0) {
			return false;
		}
		return true;
	}
    
	/**
	 * @see com.drabenix.validation.facets.ValidationFacet#merge(ValidationContext, ValidationFacet, boolean)
	 */
	public boolean merge(ValidationContext vc, ValidationFacet src, boolean change)
        throws ValidationException
    {
        boolean modified = false;

        // Only these facet class ids are merged through the superclass. Any other facet is
        // ignored, and the method returns false.
        switch (src.getClassId()) {
			case 61 :
			case 64 :
			case 65 :
			case 67 :
			case 68 :
			case 70 :
                modified = super.merge(vc, src, change);
                break;
        }

        return modified;
	}

    /**
     * @see com.drabenix.validation.facets.ValidationFacet#copy(SchemaComponent)
     */
    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDDate(schemaComponent, this);
    }

    public int getDataType() {
        return 14;
    }

}
