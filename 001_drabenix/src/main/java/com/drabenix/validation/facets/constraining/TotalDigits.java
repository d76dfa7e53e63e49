package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * Facet for the totalDigits constraint, with its own class id; the handling of the value lives in
 * DigitsFacet.
 */
public class TotalDigits extends DigitsFacet
{
	public static final int CLASS = 71;
	
	/**
	 * Creates the facet from an already validated value.
	 *  
	 * @param pct component to which this facet belongs
	 * @param value value which does not need validation
	 */ 
	public TotalDigits( SchemaComponent pct, int value )
	{
		// The value is taken as already valid, so no context is needed because nothing can be
		// reported.
		super( pct, value, Integer.MAX_VALUE, false, false );
	}
	
	public TotalDigits( 
		ValidationContext ctx,
		SchemaComponent pct,
		CharArrayReference value, 
		CharArrayReference fixed )
		throws ValidationException
	{
		super( pct );	
		
		// The value is parsed before the fixed flag. Errors from either parse go to ctx.
		parseTotalDigitsValue( ctx, value );
		parseTotalDigitsFixed( ctx, fixed );
	}
	
	/**
	 * Copy constructor for TotalDigits
	 */
	protected TotalDigits( SchemaComponent pct, TotalDigits total )
	{
		super( pct, total );
	}
	
	public ValidationFacet copy( SchemaComponent pct )
	{
		return new TotalDigits( pct, this );
	}

	public int getClassId() 
	{
		return CLASS;
	}
	
	public final CharArrayReference getName()
	{
		return TOTAL_DIGITS;
	}
}
