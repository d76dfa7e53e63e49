/*
 * Models a minimum-length facet on LengthFacet. The constructor seeds the base with fixed starting
 * values, then parses the length value and its fixed attribute from the schema references.
 * minLengthInvalid reports a rejected datum as a constraint error through the context.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

public class MinLength extends LengthFacet
{
	public MinLength (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed) throws ValidationException
	{
		// This differs from MaxLength's call only in the second argument, 0 here instead of -2.
		super (ownerComponent, 0, -1, false, false);
		
		parseMinLengthValue (context, ref);
		
		parseMinLengthFixed (context, fixed);
	}
	
	protected MinLength (SchemaComponent ownerComponent, MinLength minLength)
	{
		super (ownerComponent, minLength);	
	}
	
	public ValidationFacet copy (SchemaComponent ownerComponent)
	{
		return new MinLength (ownerComponent, this);
	}
	
	public int getClassId ()
	{
		return CLASS;
	}

	public CharArrayReference getName ()
	{
		return MIN_LENGTH_NAME;
	}
	
	protected void minLengthInvalid (ValidationContext context, CharArrayReference data, int minLength) throws ValidationException
	{
		// A null datum shows as {empty}; the message carries both the rejected length and this
		// facet's m_minLength.
		context.error (ValidationConstraint.minLengthInvalid (getSchemaComponent ().toString (), data != null ? data.toString () : "{empty}", minLength, m_minLength, context.getElementName ()));
	}
	
	public static final int CLASS = 69;
}
