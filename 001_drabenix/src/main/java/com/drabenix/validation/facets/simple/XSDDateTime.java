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
 ** Defines the datetime datatype.
 **
 */
public final class XSDDateTime
    extends
        XDTAnyAtomicType
{
    public final static int CLASS = 17;
    
    /** The character used as a seperator between the time and date */
    private static final char SEPARATOR_CHAR = 'T';
    /** The string length of a valid Date in this format = ccyy-mm-dd */
    private final static int MIN_DATE_LENGTH = 10;
    /** The string length of a valid Time in this format = hh:mm:ss */
    private final static int MIN_TIME_LENGTH = 8;
    /** Array containing number of days in each month for validation purposes */
    private static final int[] DAYS_PER_MONTH = {
        31,28,31,30,31,30,31,31,30,31,30,31
    };
    /** The character used to designate GMT time*/
    private static final char ZULU_TIME = 'Z';
    /** The number of Timezone charcaters: the actual signed t-zone is always 5 digits long*/
    private static final int TZ_COUNT = 5;
    
    public XSDDateTime(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }
    
    protected XSDDateTime(SchemaComponent schemaComponent,
                          XSDDateTime source)
    {
        super(schemaComponent, source);
    }
    
    /**
     * Expects [-]ccyy-mm-ddThh:mm:ss, optionally followed by a fraction and then 'Z' or a signed
     * HH:MM zone. Date fields are located backwards from 'T' and time fields forwards from it.
     */
    protected boolean validateType(ValidationContext vc, CharArrayReference val,
                                   TypeAnnotation ta, boolean ie)
        throws ValidationException
    {
        assert (val != null): "XSDDateTime::validate(): value is null.";

        // ccyy-mm-ddThh:mm:ss[.dd..dd][+|-]HH:MM
        final int valueLen = val.length();
        // indexOf returns -1 when there is no 'T', which the length check below rejects.
        final int sepIdx = val.indexOf(SEPARATOR_CHAR);

        //make sure we are at least ccyy-mm-dd
        if ((sepIdx < MIN_DATE_LENGTH) || ((val.charAt(0) == '-') && (sepIdx < MIN_DATE_LENGTH + 1))
            || ((valueLen - sepIdx - 1) < MIN_TIME_LENGTH))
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
        
        //grab the last two chars of mm-dd that appear before the T separator
        final int firstSep = sepIdx-6;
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
        if ( !(CharacterClasses.isDigit(firstMonCh) && CharacterClasses.isDigit(secMonCh))
             || (val.charAt(firstSep) != '-') ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }

        // check if we have a minus sign
        int offset = 0;
		// The multiplier carries the sign, so a leading '-' makes the year negative. For "-0044":
		// 4*(-1) + 4*(-10) + 0 + 0 = -44.
		int multiplier = 1;
        if (val.charAt(offset) == '-')
        {
            offset++; //jump past minus sign
            multiplier = -1;
        }

        int year = 0;
        
        // go from right to left, computing weights for each digit
        // compute the numeric value of the year, breaking out if we get a non-digit
        for (int i = (sepIdx-7); i>=offset; i--) {
            final char digit = val.charAt(i);
            if (CharacterClasses.isDigit(digit))
            {
                year+= (digit-48) * multiplier; //subtract to get the true digit value
                multiplier = (multiplier << 3)+ (multiplier << 1); //multiplier x10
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
        
        // Year 0 is rejected with or without a sign, for example "0000" or "-0000". A long year
        // with a leading '0' is rejected too.
        if (year == 0 || (((sepIdx - 6 - offset) > 4) && (val.charAt(offset) == '0'))) 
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
             XSDDate.isLeapViaPopeGregory(year))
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
        
        //verify that the thh:mm:ss format is correct
        
        final char firstHourCh = val.charAt(sepIdx+1);
        final char secHourCh = val.charAt(sepIdx+2);
        
        //check if they are digits
        if ( !(CharacterClasses.isDigit(firstHourCh) && CharacterClasses.isDigit(secHourCh))
             || val.charAt(sepIdx+3) != ':' ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        //minutes        
        final char firstMinCh = val.charAt(sepIdx+4);
        final char secMinCh = val.charAt(sepIdx+5);
        
        //check if they are digits
        if ( !(CharacterClasses.isDigit(firstMinCh) && CharacterClasses.isDigit(secMinCh))
             || val.charAt(sepIdx+6) != ':' ) 
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
                
        //seconds        
        final char firstSecCh = val.charAt(sepIdx+7);
        final char secSecCh = val.charAt(sepIdx+8);
        
        //check if they are digits
        if ( !(CharacterClasses.isDigit(firstSecCh) && CharacterClasses.isDigit(secSecCh)) )
        {
            if (ie)
            {   
                vc.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(),
                            val.toString(), this.getDataTypeName()));
            }
            return false;
        }
        
        // finally check the hours, minutes and seconds
        final int hour = 10*(firstHourCh-48) + secHourCh-48;
        final int minute = 10*(firstMinCh-48) + secMinCh-48; 
        final int second = 10*(firstSecCh-48) + secSecCh-48;
        
        // Hour 24 and second 60 are rejected. Any out-of-range field falls through to the error
        // after this block.
        if (hour <= 23 && minute <= 59 && second <= 59) {
        
            // ensure if there is a time zone that we have the minimum length
            // Since we have checked over the first 9 chars hence +9
            int i = sepIdx + 9;
            if (i < valueLen)
            { 
                // check if we have fractional seconds
                if (val.charAt(i) == '.') {
                    // check the first fractional seconds
                    i++; //increment i
                    // A '.' must be followed by at least one digit. Further digits are consumed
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
				
				if (i < valueLen) {
                    // check for timezone
                    final char outCh0 = val.charAt(i);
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
                        // ensure that the remaining bits are consistent with HH:MM 
						// format.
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
                        final int tzHour = 10*(hOutCh0-48) + hOutCh1-48;
                        final int tzMinute = 10*(mOutCh0-48) + mOutCh1-48;

                        // check the hour and minute ranges
                        if (tzHour > 14 || tzMinute > 59 || (tzHour == 14 && tzMinute > 0))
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

        // Reached only when hour, minute or second is out of range.
        if (ie)
        {   
            vc.error(ValidationConstraint.simpleTypeValidation(
                        this.getSchemaComponent().toString(),
                        val.toString(), this.getDataTypeName()));
        }
		return false;
    }

    public final int getClassId() {
        return CLASS;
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
        return new XSDDateTime(schemaComponent, this);
    }

    public int getDataType() {
        return 15;
    }

}
