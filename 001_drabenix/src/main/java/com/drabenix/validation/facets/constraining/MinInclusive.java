/*
 * Models an inclusive lower-bound facet on MinMaxFacet. The constructors put the bound reference
 * in the lower slot and parse the fixed attribute; given a base data type, they also set the typed
 * lower boundary. copy rebinds the settings to another owner component.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

public class MinInclusive extends MinMaxFacet
{
	public MinInclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed) throws ValidationException
	{
		// The true flag after ref is the only argument that differs from MinExclusive.
		super (ownerComponent, ref, true, false, null, false, false);
		
		parseLowerFixed (context, fixed);
	}
	
	public MinInclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed, int baseDataType) throws ValidationException
	{
		this (context, ownerComponent, ref, fixed);
		
		setLowerBoundary (baseDataType, ref);
	}
	
	/**
	 * Being private, this constructor is reached only through copy, which rebinds source's
	 * settings to ownerComponent.
	 */
	private MinInclusive (SchemaComponent ownerComponent, MinInclusive source)
	{
		super (ownerComponent, source);
	}

	public ValidationFacet copy (SchemaComponent ownerComponent)
	{
		return new MinInclusive (ownerComponent, this);
	}

	public int getClassId ()
	{
		return CLASS;
	}
	
	public final CharArrayReference getName ()
	{
		return MIN_INCLUSIVE;
	}
	
	public static final int CLASS = 68;
}
