package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.compile.CompileException;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>PatternFacet</code>
 * <p>The <code>PatternFacet</code> class implements the
 * <code>pattern</code> constraining facet.
 */
public class PatternFacet
    extends RestrictionFacet
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 70;

    /**
     * The <code>QName</code> name of <code>pattern</code> facet
     */
    public static final CharArrayReference NAME = new CharString( "pattern" );


    /**
     * original string passed when constructing facet
     */
    private CharArrayReference m_original;

    /**
     * compiled version of <code>m_original</code>
     */
    private RegularExpression m_pattern;

    /**
     * next <code>PatternFacet</code>, if there is more than one,
     * to apply when validating.
     */
    private PatternFacet m_next;


    /**
     * Creates a <code>PatternFacet</code> object and compiles the pattern.
     *
     * @param ctx validation context
     * @param pct parent component
     * @param re regular expression to compile
     * @throws ValidationException if the pattern cannot be compiled
     */
    public PatternFacet(
        ValidationContext ctx,
        SchemaComponent pct, CharArrayReference re )
        throws ValidationException
    {
        super( pct );

        m_original = re;
        m_pattern = new RegularExpression( re );
        compile( ctx );
    }

    protected PatternFacet(
        SchemaComponent pct,
        CharArrayReference re, RegularExpression compiled )
    {
        super( pct );

        m_original = re;
        m_pattern = compiled;
    }

    /* (non-Javadoc)
     * @see com.drabenix.validation.facets.ValidationFacet#getClassId()
     */
    public int getClassId()
    {
        return CLASS;
    }

    /* (non-Javadoc)
     * @see com.drabenix.validation.facets.ValidationFacet#validate(
     *	com.drabenix.validation.ValidationContext,
     * 	com.drabenix.util.CharArrayReference,
     * 	com.drabenix.validation.TypeAnnotation)
     */
    public void validate(
        ValidationContext ctx, CharArrayReference value,
        TypeAnnotation annotation )
        throws ValidationException
    {

        assert value != null :
            "PatternFacet:;validate(): value is null.";

        // The null check also covers runs with assertions disabled, where a null value is reported
        // as a pattern error with a null value text instead of failing on match. Every facet in
        // the m_next chain is then still checked, so each pattern in the list must match.
        if (value == null || !m_pattern.match( value )) {
            ctx.error( ValidationConstraint.patternInvalid(
                value != null ? value.toString() : null, m_original.toString(), ctx.getElementName() ) );
        }

        /* validate against the remaining patterns */
        if (m_next != null) {
            // Chained facets come from restriction merges. A value must satisfy this pattern and
            // every later one, and each failing pattern reports its own error.
            m_next.validate( ctx, value, annotation );
        }
    }

    /**
     * Merge <code>PatternFacet</code> objects
     */
    public boolean merge(
        ValidationContext ctx, ValidationFacet facet, boolean restriction )
        throws ValidationException
    {

        // Stays false when the facet is not a pattern, so the caller knows nothing was merged.
        boolean done = false;

        if (facet.getClassId() == CLASS) {

            if (restriction) {
                // no further pattern yet, so the copy of the
                // given facet becomes the next one
                if (m_next == null) {
                    // The new pattern is appended at the end of the list. The copy is attached to
                    // this facet's schema component rather than the component of the given facet.
                    m_next = (PatternFacet) facet.copy( getSchemaComponent() );
                }
                // we already have a pattern or previous list of patterns.
                // apply restriction by adding it to the list of patterns
                else {
                    // Recurses down the chain until it reaches the last facet, so patterns keep
                    // the order in which they were merged.
                    m_next.merge( ctx, facet, restriction );
                }
                done = true;
            }
            else {
                // create an alternate by combining both patterns
                PatternFacet that = (PatternFacet) facet;

                // The combined text adds three characters: two parentheses and the bar. For
                // example, "a" and "bc" give "(a|bc)", which has length 1 + 2 + 3 = 6.
                int length = m_original.length() + that.m_original.length() + 3;
                UnsyncStringBuffer buffer = new UnsyncStringBuffer( length );

                buffer.append( '(' );
                buffer.append( m_original );
                buffer.append( '|' );
                buffer.append( that.m_original );
                buffer.append( ')' );

                m_original = buffer;
                // The alternation replaces only this facet's own pattern, and m_next is kept as it
                // is. Recompiling reports a bad combined pattern through ctx.
                m_pattern = new RegularExpression( buffer );
                compile( ctx );
                done = true;
            }
        }
        return done;
    }

    /**
     * Creates a copy of this object.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        // The new facet holds the same RegularExpression object as this one and is not recompiled.
        // The m_next chain is not carried over.
        return new PatternFacet( pct, m_original, m_pattern );
    }

    /* (non-Javadoc)
     * @see com.drabenix.validation.facets.ValidationFacet#getName()
     */
    public final CharArrayReference getName()
    {
        return NAME;
    }

    /*
     * Compile the regular expression.
     * If compilation results in an error, an invalid pattern
     * error is reported to the validation context.
     */
    private void compile( ValidationContext ctx )
        throws ValidationException
    {

        /* compile pattern */
        try {
            m_pattern.compile();
        }
        catch (CompileException ex) {
            // A compile failure is passed to ctx.error instead of being thrown from here. The
            // facet then keeps the pattern object whose compile failed.
            ctx.error( SchemaRepresentationConstraint.invalidPattern(
                ex, getSchemaComponent().toString(),
                ex.getAnnotatedForm() ) );
        }
    }

}
