/*
 * Models an inclusive upper-bound facet on MinMaxFacet. The constructors put the bound reference
 * in the upper slot and parse the fixed attribute; given a base data type, they also set the typed
 * upper boundary. copy rebinds the same settings to another owner component.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

public class MaxInclusive extends MinMaxFacet
{
	public MaxInclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed) throws ValidationException
	{
		// The lower slot is null; ref goes in the upper slot with the flag after it set true.
		super (ownerComponent, null, false, false, ref, true, false);
		
		parseUpperFixed (context, fixed);
	}

	public MaxInclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed, int baseDataType) throws ValidationException
	{
		// Chaining makes the fixed attribute parse before setUpperBoundary runs.
		this (context, ownerComponent, ref, fixed);
		
		setUpperBoundary (baseDataType, ref);
	}
	
	protected MaxInclusive (SchemaComponent ownerComponent, MaxInclusive source)
	{
		super (ownerComponent, source);
	}
	
	public ValidationFacet copy (SchemaComponent ownerComponent)
	{
		return new MaxInclusive (ownerComponent, this);
	}
	
	public int getClassId ()
	{
		return CLASS;
	}
	
	public final CharArrayReference getName ()
	{
		return MAX_INCLUSIVE;
	}

	public static final int CLASS = 65;
}
