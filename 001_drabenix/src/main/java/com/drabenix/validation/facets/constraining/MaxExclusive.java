/*
 * Supplies the maxExclusive facet on top of MinMaxFacet. The text constructors pass the
 * maxExclusive text to the base and set its fixed flag through the upper-side fixed parser. A
 * further constructor also sets the upper boundary for a given data type. Apart from that, the
 * class adds only its class id, its name and a copy method.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

public class MaxExclusive extends MinMaxFacet 
{
    public static final int CLASS = 64;

    //--- Constructor Section ---------------------------------------------------------

    public MaxExclusive(ValidationContext context, SchemaComponent component,
                        CharArrayReference maxExclusive, CharArrayReference fixed)
        throws ValidationException
    {
        // Passes null where a lower value would go, so only the maxExclusive text is supplied.
        super(component, null, false, false, maxExclusive, false, false);
        
        parseUpperFixed(context, fixed);
    }


    public MaxExclusive(ValidationContext context, SchemaComponent component,
                        CharArrayReference maxExclusive, CharArrayReference fixed,
                        int dataType)
        throws ValidationException
    {
        this(context, component, maxExclusive, fixed);
        // Runs after the delegated constructor, so the value text and fixed flag are already in
        // place when the boundary is set for dataType.
        setUpperBoundary(dataType, maxExclusive);
    }


    /**
     * Used by copy to duplicate this facet for another schema component.
     */
    protected MaxExclusive(SchemaComponent component, MaxExclusive maxExclusive)
    {
        super(component, maxExclusive);
    }

    //--- Interface: ValidationFacet ------------------------------------------------

    public ValidationFacet copy(SchemaComponent component)
    {
        return new MaxExclusive(component, this);
    }


    public int getClassId()
    {
        return CLASS;
    }


    public final CharArrayReference getName()
    {
        return MAX_EXCLUSIVE;
    }
}
