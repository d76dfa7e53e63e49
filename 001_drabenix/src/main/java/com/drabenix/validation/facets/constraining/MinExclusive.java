/*
 * Models an exclusive lower-bound facet on MinMaxFacet. The constructors put the bound reference
 * in the lower slot and parse the fixed attribute; given a base data type, they also set the typed
 * lower boundary. copy rebinds the settings to another owner component.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

public class MinExclusive extends MinMaxFacet
{
	public MinExclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed) throws ValidationException
	{
		// The arguments match MinInclusive except the flag after ref, which is false here.
		super (ownerComponent, ref, false, false, null, false, false);
		
		parseLowerFixed (context, fixed);
	}
	
	public MinExclusive (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed, int baseDataType) throws ValidationException
	{
		// Chaining makes the fixed attribute parse before setLowerBoundary runs.
		this (context, ownerComponent, ref, fixed);
		
		setLowerBoundary (baseDataType, ref);
	}
	
	protected MinExclusive (SchemaComponent ownerComponent, MinExclusive source)
	{
		super (ownerComponent, source);
	}
	
	public ValidationFacet copy (SchemaComponent ownerComponent)
	{
		return new MinExclusive (ownerComponent, this);
	}

	public int getClassId ()
	{
		return CLASS;
	}
	
	public final CharArrayReference getName ()
	{
		return MIN_EXCLUSIVE;
	}
	
	public static final int CLASS = 67;
}
