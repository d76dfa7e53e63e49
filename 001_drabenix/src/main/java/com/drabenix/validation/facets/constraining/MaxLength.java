/*
 * Models a maximum-length facet on LengthFacet. The constructor seeds the base with fixed starting
 * values, then parses the length value and its fixed attribute from the schema references.
 * maxLengthInvalid reports a rejected datum as a constraint error through the context.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

public class MaxLength extends LengthFacet
{
	public MaxLength (ValidationContext context, SchemaComponent ownerComponent, CharArrayReference ref, CharArrayReference fixed) throws ValidationException
	{
		super (ownerComponent, -2, -1, false, false);
		
		parseMaxLengthValue (context, ref);
		
		parseMaxLengthFixed (context, fixed);
	}
	
	/**
	 * copy uses this constructor to attach the same length settings to another owner component.
	 */
	public MaxLength (SchemaComponent ownerComponent, MaxLength maxLength)
	{
		super (ownerComponent, maxLength);
	}
	
	public ValidationFacet copy (SchemaComponent ownerComponent)
	{
		return new MaxLength (ownerComponent, this);
	}
	
	public int getClassId ()
	{
		return CLASS;
	}
	
	public CharArrayReference getName ()
	{
		return MAX_LENGTH_NAME;
	}
	
	protected void maxLengthInvalid (ValidationContext context, CharArrayReference data, int maxLength) throws ValidationException
	{
		// A null datum is shown as the text {empty}; the message carries both the offending length
		// and this facet's m_maxLength.
		context.error (ValidationConstraint.maxLengthInvalid (getSchemaComponent ().toString (), data != null ? data.toString () : "{empty}", maxLength, m_maxLength, context.getElementName ()));		
	}
	
	public static final int CLASS = 66;
}
