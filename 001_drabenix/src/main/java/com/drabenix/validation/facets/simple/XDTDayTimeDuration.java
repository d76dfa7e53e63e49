package com.drabenix.validation.facets.simple;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>XDTDayTimeDuration</code>
 * <p>
 * Implementation of type <code>xdt:dayTimeDuration</code>: a duration with
 * only day, hour, minute and second components. The class id is that of
 * <code>XSDDuration</code>, whose getClassId is final.
 */
public class XDTDayTimeDuration extends XSDDuration {

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     */
    public XDTDayTimeDuration(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     * @param duration The <code>XDTDayTimeDuration</code> to copy
     */
    protected XDTDayTimeDuration(SchemaComponent schemaComponent, XDTDayTimeDuration duration) {
        super(schemaComponent, duration);
    }

    /**
     * Years and months are refused.
     */
    protected boolean isComponentSupported(int component) {
        return component >= DAY_COUNTER;
    }

    /**
     * Returns a copy of this facet owned by the given component.
     */
    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XDTDayTimeDuration(schemaComponent, this);
    }

    /**
     * Returns the data type id, the index of the type name in DataTypes.NAMES.
     */
    public int getDataType() {
        return 16;
    }
}
