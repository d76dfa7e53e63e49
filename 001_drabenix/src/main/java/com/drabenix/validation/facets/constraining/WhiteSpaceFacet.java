package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.simple.XSDBoolean;

/**
 * <code>WhiteSpaceFacet</code>
 */
public class WhiteSpaceFacet 
    extends RestrictionFacet
{
	
	/**
	 * The unique identifier for this class 
	 */
	public static final int CLASS = 293;

	/**
	 * Values for the facet which define what happens to whitespace
	 * characters
	 */
	public static final int PRESERVE = 0;
	/**
	 * The merge rules depend on these exact codes. A field that was never assigned defaults to 0,
	 * which is PRESERVE.
	 */
	public static final int COLLAPSE = 1;
	public static final int REPLACE = 2;

	/**
	 * Built-in whitespace facets for each value.  
	 */
	public static final WhiteSpaceFacet PRESERVE_FACET = new WhiteSpaceFacet( PRESERVE, false );
	/**
	 * These shared instances are not fixed and have no schema component. Because merge changes the
	 * object it is called on, merge into a copy rather than into one of these.
	 */
	public static final WhiteSpaceFacet COLLAPSE_FACET = new WhiteSpaceFacet( COLLAPSE, false );
	public static final WhiteSpaceFacet REPLACE_FACET = new WhiteSpaceFacet( REPLACE, false );

	/**
	 * <code>QN</code> name of facet
	 */
	private static final CharArrayReference NAME = 
		new CharString( "whiteSpace" );

	/**
	 * Literal values
	 */
	private static final CharArrayReference PRESERVE_LITERAL = 
		new CharString( "preserve" );
	private static final CharArrayReference COLLAPSE_LITERAL = 
		new CharString( "collapse" );
	private static final CharArrayReference REPLACE_LITERAL = 
		new CharString( "replace" );

	/**
	 * Value of facet.  Must be  PRESERVE, COLLAPSE, or REPLACE
	 */
	private int m_value;

	/**
	 * Whether this value is fixed...can't be further refined
	 */
	private boolean m_isFixed;


	/**
	 * Creates a Whitespace Facet with the given parameter
	 * and no schema component.
	 */
	public WhiteSpaceFacet( int value, boolean fixed )
	{
		this( null, value, fixed );
	}

	/**
	 * Creates a Whitespace Facet with the given parameter.
	 */
	public WhiteSpaceFacet( 
		SchemaComponent pct, int value, boolean fixed )
	{
		super( pct );

		assert value == PRESERVE ||	value == COLLAPSE || value == REPLACE :
		    "WhiteSpaceFacet(): value is not valid.";

		m_value = value;
		m_isFixed = fixed;
	}

	/**
	 * Creates a WhiteSpace Facet and instantiate it with provided
	 * schema text representation.
	 *
	 * @param pct the component on which this facet is defined.
	 * @param value White space value.
	 * @param fixed Fixed value.
	 *
	 * @throws <code>ValidationException</code> if poor schema definition
	 */
	public WhiteSpaceFacet( 
		ValidationContext ctx, SchemaComponent pct, 
		CharArrayReference value, CharArrayReference fixed ) 
		throws ValidationException
	{
		super( pct );

		parseValue( ctx, value );
		parseFixed( ctx, fixed );
	}

	/* Copy constructor
	 */
	protected WhiteSpaceFacet( 
		SchemaComponent pct, WhiteSpaceFacet whitespace )
	{
		super( pct );

		m_value = whitespace.m_value;
		m_isFixed = whitespace.m_isFixed;
	}

	/**
	 * Not supported by this facet.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public final void validate( 
		ValidationContext c, CharArrayReference value, 
		TypeAnnotation annotation )  
		throws ValidationException 
	{
		// Whitespace handling is not done by validating a value through this facet, so any call
		// here fails.
		throw new UnsupportedOperationException( "validate" );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.facets.ValidationFacet#getClassId()
	 */
	public final int getClassId() 
	{
		return CLASS;
	}

	/**
	 * Restrict the current <code>WhiteSpaceFacet</code> with the provided
	 * <code>WhiteSpaceFacet</code>.
	 */
	public final boolean merge( 
		ValidationContext ctx, ValidationFacet aft, boolean restrict )
		throws ValidationException
	{

		assert aft != null :
		    "WhiteSpaceFacet::merge(): facet is null.";
		
		final boolean done;

		if (aft.getClassId() == CLASS) {

			final WhiteSpaceFacet that = (WhiteSpaceFacet) aft;

			// A fixed facet may only be restated with the same value. The error is
			// reported and true is still returned, so the facet counts as handled.
			if (m_isFixed && that.m_value != m_value) {
				done = true;
				ctx.error( SchemaComponentConstraint.fixedFacetModification( 
				    getSchemaComponent().toString(),
					getName().toString() ) );
			}
			/* "collapse" may not be restricted to any other value */
			else if (m_value == COLLAPSE && that.m_value != COLLAPSE ) { 
				// Collapse is the strictest value. It can only be restated as collapse; replace or
				// preserve would loosen it.
				done = true;
				ctx.error( SchemaComponentConstraint.whiteSpaceValidRestriction( 
					getName().toString(), getSchemaComponent().toString() ) );
			}
			else if (m_value == REPLACE && that.m_value == PRESERVE ) { 
				// Replace may become replace or collapse but not preserve. Any transition that
				// reaches the else branch is allowed.
				done = true;
				ctx.error( SchemaComponentConstraint.whiteSpaceValidRestriction( 
					getName().toString(), getSchemaComponent().toString() ) );
			}
			else {
				done = true;
				// The fixed flag is taken from the restricting facet too, so a later restriction
				// can make the value fixed; a fixed flag stays set.
				m_value = that.m_value;
				m_isFixed = m_isFixed || that.m_isFixed;
			}
		}
		else {
			// Facets of other kinds are left for the caller, which sees false.
			done = false;
		}
		return done;
	}

	/**
	 * Creates a copy of this object.
	 */
	public final ValidationFacet copy( SchemaComponent pct )
	{
		return new WhiteSpaceFacet( pct, this );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.validation.facets.ValidationFacet#getName()
	 */
	public final CharArrayReference getName()
	{
		return NAME;
	}
	
	/**
	 * Returns this facets value.
	 * 
	 * @return facets value 
	 */
	public final int getValue() 
	{
		return m_value;
	}

	/*
	 * Converts the specified <code>CharArrayReference</code> schema representation
	 * into a value.  If the value is absent or not recognized an invalid
	 * whitespace error is reported.
	 */
	protected void parseValue( ValidationContext ctx, CharArrayReference value ) 
		throws ValidationException
	{

		CharArrayReference trimmed = null;

		try {
			if (value != null) {

				// Surrounding whitespace is trimmed before comparing, so " collapse " is accepted.
				// The error message quotes the untrimmed input.
				trimmed = Strings.trim( value );

				if (trimmed.equals( PRESERVE_LITERAL ) ) {
					m_value = PRESERVE;
				}
				else if (trimmed.equals( REPLACE_LITERAL ) ) {
					m_value = REPLACE;
				}
				else if (trimmed.equals( COLLAPSE_LITERAL ) ) {
					m_value = COLLAPSE;
				}
				else {
					// An unrecognised literal leaves m_value unchanged. For a newly parsed facet
					// that is 0, which is PRESERVE.
					ctx.error( SchemaRepresentationConstraint.whitespaceInvalid( 
				    	getSchemaComponent().toString(),
				    	value.toString() ) );
				}
			}
			else {
				ctx.error( SchemaRepresentationConstraint.whitespaceInvalid( 
					getSchemaComponent().toString(),
				    ABSENT.toString() ) );
			}
		}
		finally {
			if (trimmed != null) {
				// The trimmed reference is released in every path, including when ctx.error
				// throws.
				trimmed.release();
				trimmed = null;
			}
		}
	}

	/**
	 * Sets fixed attribute to true or false.
	 */
	protected void parseFixed( ValidationContext ctx, CharArrayReference value ) 
		throws ValidationException
	{

		Boolean fixed = null;

		// A null result means the literal was not recognised. In that case m_isFixed keeps its
		// previous value and an error is reported.
		if ((fixed = XSDBoolean.parse( value, false )) != null) {
			m_isFixed = fixed.booleanValue();
		}
		else {
			ctx.error( SchemaRepresentationConstraint.fixedValueInvalid( 
			    getSchemaComponent().toString(),
			    getName().toString(),
			    value.toString() ) );
		}
	}

}
