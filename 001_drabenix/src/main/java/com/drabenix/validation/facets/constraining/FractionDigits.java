/*
 * Supplies the fractionDigits facet on top of DigitsFacet, adding only its class id, its name and
 * a copy method. It is built either from an int or by parsing the schema's value and fixed
 * attribute text.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

public class FractionDigits extends DigitsFacet 
{
    public static final int CLASS = 62;

    //--- Constructor Section -------------------------------------- 

    public FractionDigits(SchemaComponent component, int fractionDigits)
    {
        super(component, Integer.MAX_VALUE, fractionDigits, false, false);
    }


    public FractionDigits(ValidationContext context, SchemaComponent component,
                          CharArrayReference fractionDigits, CharArrayReference fixed)
        throws ValidationException
    {
        super(component);
        
        // The value text is parsed before the fixed flag, and both parsers receive the context.
        parseFractionDigitsValue(context, fractionDigits);
        parseFractionDigitsFixed(context, fixed);
    }


    /**
     * Used by copy to duplicate this facet for another schema component.
     */
    protected FractionDigits(SchemaComponent component, FractionDigits fractionDigits)
    {
        super(component, fractionDigits);
    }

    
    //--- Interface: ValidationFacet ------------------------------- 

    public ValidationFacet copy(SchemaComponent component)
    {
        return new FractionDigits(component, this);
    }


    public int getClassId()
    {
        return CLASS;
    }


    public final CharArrayReference getName()
    {
        return FRACTION_DIGITS;
    }
}
