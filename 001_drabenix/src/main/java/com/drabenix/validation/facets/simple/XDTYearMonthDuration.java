package com.drabenix.validation.facets.simple;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>XDTYearMonthDuration</code>
 * <p>
 * Implementation of type <code>xdt:yearMonthDuration</code>: a duration with
 * only year and month components. The class id is that of
 * <code>XSDDuration</code>, whose getClassId is final.
 */
public class XDTYearMonthDuration extends XSDDuration {

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     */
    public XDTYearMonthDuration(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     * @param duration The <code>XDTYearMonthDuration</code> to copy
     */
    protected XDTYearMonthDuration(SchemaComponent schemaComponent, XDTYearMonthDuration duration) {
        super(schemaComponent, duration);
    }

    /**
     * Days and the time components are refused.
     */
    protected boolean isComponentSupported(int component) {
        return component <= MONTH_COUNTER;
    }

    /**
     * Returns a copy of this facet owned by the given component.
     */
    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XDTYearMonthDuration(schemaComponent, this);
    }

    /**
     * Returns the data type id, the index of the type name in DataTypes.NAMES.
     */
    public int getDataType() {
        return 55;
    }
}
