package com.drabenix.validation.facets.constraining;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * Validation rules for value ranges given by the minInclusive, minExclusive,
 * maxInclusive and maxExclusive facets. Each boundary is kept in lexical form
 * and as a typed value of the component's basic type; violations are reported
 * through the {@link com.drabenix.validation.exception.ValidationConstraint} and
 * {@link com.drabenix.validation.exception.SchemaComponentConstraint} errors.
 * </p>
 * A <em>min</em> exclusive boundary must be <em>less</em> than the validated
 * value. A <em>max</em> exclusive boundary must be <em>greater</em> than the
 * validated value.
 * 
 */
public abstract class MinMaxFacet extends RestrictionFacet
{
  /**
   * This is the id getClassId returns for this abstract class; merge asserts that no facet passed
   * to it reports this id.
   */
  public static final int CLASS = 0xCF;
  /**
   * Upper boundary in lexical form.
   */
  private CharArrayReference m_upperLexical;

  /**
   * Lower boundary in lexical form.
   */
  private CharArrayReference m_lowerLexical;

  /**
   * Lower boundary of the validated value.
   */
  private TypedValue m_lowerBound = null;

  /**
   * Upper boundary of the validated value.
   */
  private TypedValue m_upperBound = null;

  private boolean m_isLowerInclusive;

  private boolean m_isUpperInclusive;

  private boolean m_isLowerFixed;

  private boolean m_isUpperFixed;

  protected static final CharArrayReference MAX_EXCLUSIVE = new CharString(
      "maxExclusive");

  protected static final CharArrayReference MIN_EXCLUSIVE = new CharString(
      "minExclusive");

  protected static final CharArrayReference MAX_INCLUSIVE = new CharString(
      "maxInclusive");

  protected static final CharArrayReference MIN_INCLUSIVE = new CharString(
      "minInclusive");

  /**
   * All boundaries stay null, so validate checks nothing until boundaries are set or merged.
   */
  public MinMaxFacet(SchemaComponent component)
  {
    super(component);
    m_isLowerInclusive = false;
    m_isUpperInclusive = false;
    m_isLowerFixed = false;
    m_isUpperFixed = false;
  }

  /**
   * @param component
   *          simple type component.
   * @param lowerBound
   *          lower boundary of the validated value, in lexical form.
   * @param isLowerInclusive
   *          true if the lower boundary is an inclusive boundary.
   * @param isLowerFixed
   *          true if the lower boundary cannot be modified.
   * @param upperBound
   *          upper boundary of the validated value, in lexical form.
   * @param isUpperInclusive
   *          true if the upper boundary is an inclusive boundary.
   * @param isUpperFixed
   *          true if the upper boundary cannot be modified.
   */
  public MinMaxFacet(SchemaComponent component, CharArrayReference lowerBound,
      boolean isLowerInclusive, boolean isLowerFixed,
      CharArrayReference upperBound, boolean isUpperInclusive,
      boolean isUpperFixed)
  {
    super(component);
    m_lowerLexical = (lowerBound != null) ? lowerBound.copy(true) : null;
    m_upperLexical = (upperBound != null) ? upperBound.copy(true) : null;
    m_isLowerInclusive = isLowerInclusive;
    m_isUpperInclusive = isUpperInclusive;
    m_isLowerFixed = isLowerFixed;
    m_isUpperFixed = isUpperFixed;
  }

  /**
   * @param component
   *          simple type component.
   * @param source
   *          facet whose boundaries are copied.
   */
  protected MinMaxFacet(SchemaComponent component, MinMaxFacet source)
  {
    super(component);
    m_lowerLexical = source.m_lowerLexical;
    m_upperLexical = source.m_upperLexical;
    m_isLowerInclusive = source.m_isLowerInclusive;
    m_isUpperInclusive = source.m_isUpperInclusive;
    m_isLowerFixed = source.m_isLowerFixed;
    m_isUpperFixed = source.m_isUpperFixed;

    // m_lowerBound is still null here, so the typed boundaries of source are never reused. Both
    // are rebuilt from the lexical form for this component's basic type.
    if (m_lowerLexical != null && m_lowerBound == null)
    {
      m_lowerBound = createBoundary(m_lowerLexical, component.getBasicType());
    }
    if (m_upperLexical != null && m_upperBound == null)
    {
      m_upperBound = createBoundary(m_upperLexical, component.getBasicType());
    }
  }

  /**
   * This method ensures the typed value is valid within the given min/max
   * range. Nothing is checked when the lexical value is null.
   * 
   * @param context
   *          for collecting errors and validation data for an element or
   *          attribute.
   * @param value
   *          the validated value in lexical form.
   * @param typeAnnotation
   *          holds the typed value that is compared with the boundaries.
   * @throws ValidationException
   */
  public void validate(ValidationContext context,
      CharArrayReference value, TypeAnnotation typeAnnotation)
      throws ValidationException
  {
    // typeAnnotation is required even for a null value, since its typed value is read before the
    // null check.
    assert typeAnnotation != null : "MinMaxFacet::validate(): typeAnnotation is null.";
    TypedValue typedValue = typeAnnotation.getTypedValue();
    if (value != null)
    {
      if (m_lowerBound != null)
      {
        boolean result = false;
        try
        {
          int doCompare = m_lowerBound.compare(typedValue);
          // The lower boundary is compared against the value, so a positive result means the
          // boundary lies above it. An inclusive boundary reports only when lower > value, and an
          // exclusive one also reports when they are equal. With a boundary of 5 and a value of 5,
          // minInclusive passes and minExclusive fails.
          result = (m_isLowerInclusive) ? doCompare > 0 : doCompare >= 0;
        }
        catch (TLException exc)
        {
          // A value that cannot be compared with the lower boundary is reported as a min
          // violation. The upper check below does the same for the max boundary.
          result = true;
        }
        if (result)
        {
          if (m_isLowerInclusive)
          {
            context.error(ValidationConstraint.minInclusiveValid(
                getSchemaComponent().toString(), typedValue.toString(),
                m_lowerBound.toString(), context.getElementName()));
          }
          else
          {
            context.error(ValidationConstraint.minExclusiveValid(
                getSchemaComponent().toString(), typedValue.toString(),
                m_lowerBound.toString(), context.getElementName()));
          }
        }
      }
      if (m_upperBound != null)
      {
        boolean result = false;
        try
        {
          int doCompare = m_upperBound.compare(typedValue);
          // This mirrors the lower check: inclusive reports when upper < value, exclusive also
          // when they are equal. A maxExclusive of 10 rejects 10, while a maxInclusive of 10
          // accepts it.
          result = (m_isUpperInclusive) ? doCompare < 0 : doCompare <= 0;
        }
        catch (TLException exc)
        {
          // values that cannot be compared are reported against the
          // upper boundary
          result = true;
        }
        if (result)
        {
          if (m_isUpperInclusive)
          {
            context.error(ValidationConstraint.maxInclusiveValid(
                getSchemaComponent().toString(), typedValue.toString(),
                m_upperBound.toString(), context.getElementName()));
          }
          else
          {
            context.error(ValidationConstraint.maxExclusiveValid(
                getSchemaComponent().toString(), typedValue.toString(),
                m_upperBound.toString(), context.getElementName()));
          }
        }
      }
    }
  }

  public int getClassId()
  {
    return CLASS;
  }

  public boolean merge(ValidationContext context, ValidationFacet facet,
      boolean restriction) throws ValidationException
  {
    assert facet != null : "ValidationFacet::merge(): facet is null.";
    switch (facet.getClassId())
    {
      // Each of these ids must belong to a MinMaxFacet subclass, or the cast throws
      // ClassCastException. Each bound the facet carries is merged, whatever its class: a facet
      // that has taken in another holds both. true is returned once the merge has run, even if it
      // reported errors.
      case 64: // maxExclusive
      case 65: // maxInclusive
      case 67: // minExclusive
      case 68: // minInclusive
        MinMaxFacet minMax = (MinMaxFacet) facet;
        if (minMax.m_lowerLexical != null && minMax.m_isLowerInclusive)
        {
          mergeMinInclusive(context, minMax);
        }
        else if (minMax.m_lowerLexical != null)
        {
          mergeMinExclusive(context, minMax);
        }
        if (minMax.m_upperLexical != null && minMax.m_isUpperInclusive)
        {
          mergeMaxInclusive(context, minMax);
        }
        else if (minMax.m_upperLexical != null)
        {
          mergeMaxExclusive(context, minMax);
        }
        return true;

      // With assertions disabled this case falls through to default and returns false.
      case CLASS:
        assert false : "ValidationgFacet::merge(): found concrete MinMaxFacet.";

      default:
        return false;
    }
  }

  protected void resolve(SchemaComponent schemaComponent)
      throws ValidationException
  {
    int type = schemaComponent.getBasicType();

    // boundaries still typed as basic type 2 are recreated from their lexical
    // form once the component has a different basic type
    if (m_lowerBound == null
        || (type != 2 && m_lowerBound.getTypeId() == 2))
    {
      // A boundary with no lexical form becomes null, and validate then skips it. A boundary
      // already typed as something other than 2 is kept as it is, even when the component's basic
      // type differs.
      m_lowerBound = (m_lowerLexical != null) ? createBoundary(m_lowerLexical,
          type) : null;
    }

    if (m_upperBound == null
        || (type != 2 && m_upperBound.getTypeId() == 2))
    {
      m_upperBound = (m_upperLexical != null) ? createBoundary(m_upperLexical,
          type) : null;
    }
  }

  protected static TypedValue createBoundary(CharArrayReference boundary,
      int basicType)
  {
    assert boundary != null : "MinMaxFacet::createBoundary(): charArrayReference is null.";
    TypedValue typedBoundary = TypedValueFactory
        .typedValueFor(basicType, boundary);
    return typedBoundary;
  }

  protected void parseUpperFixed(ValidationContext context,
      CharArrayReference value) throws ValidationException
  {
    Boolean fixed = XSDBoolean.parse(value, false);
    if (fixed != null)
    {
      m_isUpperFixed = fixed.booleanValue();
    }
    else
    {
      // On invalid input the flag keeps its previous value. The name in the error comes from
      // getUpperBoundaryName, so m_isUpperInclusive should already be set when this runs.
      context
          .error(SchemaRepresentationConstraint.fixedValueInvalid(
              getSchemaComponent().toString(),
              getUpperBoundaryName().toString(), value.toString()));
    }
  }

  protected void parseLowerFixed(ValidationContext context,
      CharArrayReference value) throws ValidationException
  {
    Boolean fixed = XSDBoolean.parse(value, false);
    if (fixed != null)
    {
      m_isLowerFixed = fixed.booleanValue();
    }
    else
    {
      // On invalid input the flag keeps its previous value. The reported name depends on
      // m_isLowerInclusive being set beforehand.
      context
          .error(SchemaRepresentationConstraint.fixedValueInvalid(
              getSchemaComponent().toString(),
              getLowerBoundaryName().toString(), value.toString()));
    }
  }

  protected void mergeMaxExclusive(ValidationContext context,
      MinMaxFacet minMax) throws ValidationException
  {
    // resolve runs first so that the incoming facet's typed boundary matches this component's
    // basic type before any comparison below.
    minMax.resolve(getSchemaComponent());
    // Facet must not be fixed
    if (m_isUpperFixed)
    {
      context.error(SchemaComponentConstraint.fixedFacetModification(
          getSchemaComponent().toString(),
          getUpperBoundaryName().toString()));
    }
    else
    {
      int basicType;
      CharArrayReference boundary;
      SchemaComponent basic = getSchemaComponent();
      // This is an identity comparison. It is true only when both facets belong to the same
      // component, and the same-component conflict checks depend on it.
      boolean isTypeRestriction = (basic == minMax.getSchemaComponent());

      // The incoming boundary is rebuilt from its lexical form when resolve left it null or still
      // typed 2. createBoundary asserts that this lexical form is non-null.
      TypedValue maxExclusive = minMax.m_upperBound;
      if (maxExclusive == null
          || maxExclusive.getTypeId() == 2)
      {
        boundary = minMax.m_upperLexical;
        basicType = basic.getBasicType();
        maxExclusive = createBoundary(boundary, basicType);
      }

      // maxInclusive and maxExclusive must not both be given on one component
      if (m_upperBound != null && m_isUpperInclusive && isTypeRestriction)
      {
        context.error(SchemaComponentConstraint
            .maxInclusiveMaxExclusive(basic.toString()));
      }

      // Valid Restriction: so, this is tighter than the base type
      if (basic.isResolved())
      {
        // Upper boundary: maxExclusive <= upper
        if (m_upperBound != null)
        {
          boolean result = false;
          try
          {
            int doCompare = m_upperBound.compare(maxExclusive);
            result = doCompare < 0;
          }
          catch (TLException exc)
          {
            // Boundaries that cannot be compared count as a violation, here and in every merge
            // check below.
            result = true;
          }
          if (result)
          {
            if (m_isUpperInclusive)
            {
              context.error(SchemaComponentConstraint.maxExclusiveValid2(basic
                  .toString(), m_upperBound.toString(), maxExclusive
                  .toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.maxExclusiveValid1(basic
                  .toString(), m_upperBound.toString(), maxExclusive.toString()));
            }
          }
        }

        // Valid Restriction: lower < upper
        // Lower boundary: lower < maxExclusive
        if (m_lowerBound != null)
        {
          boolean result = false;
          try
          {
            int doCompare = m_lowerBound.compare(maxExclusive);
            // Equality is reported as well: a minInclusive of 5 with a maxExclusive of 5 admits no
            // value.
            result = doCompare >= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isLowerInclusive)
            {
              context.error(SchemaComponentConstraint.maxExclusiveValid3(basic
                  .toString(), m_lowerBound.toString(), maxExclusive.toString()));
            }
            else
            {
              if (isTypeRestriction)
              {
                context.error(SchemaComponentConstraint.maxExclusiveValid4(
                    basic.toString(), m_lowerBound.toString(), maxExclusive
                        .toString()));
              }
              else
              {
                context
                    .error(SchemaComponentConstraint.minExclusiveLessThanMaxExclusive(
                        basic.toString(), m_lowerBound.toString(), maxExclusive
                            .toString()));
              }
            }
          }
        }
      }
      // update the upper boundary
      m_upperBound = maxExclusive;
      // resolve rebuilds m_upperBound from m_upperLexical, so the lexical form is replaced
      // together with the typed one. The new boundary is stored even when errors were reported
      // above; only a fixed boundary keeps the old one.
      m_upperLexical = minMax.m_upperLexical;
      m_isUpperInclusive = minMax.m_isUpperInclusive;
      m_isUpperFixed = minMax.m_isUpperFixed;
    }
  }

  protected void mergeMaxInclusive(ValidationContext context,
      MinMaxFacet minMax) throws ValidationException
  {
    minMax.resolve(getSchemaComponent());
    // Facet must not be fixed
    if (m_isUpperFixed)
    {
      context.error(SchemaComponentConstraint.fixedFacetModification(
          getSchemaComponent().toString(),
          getUpperBoundaryName().toString()));
    }
    else
    {
      int basicType;
      CharArrayReference boundary;
      SchemaComponent basic = getSchemaComponent();
      boolean isTypeRestriction = (basic == minMax.getSchemaComponent());

      TypedValue maxInclusive = minMax.m_upperBound;
      if (maxInclusive == null
          || maxInclusive.getTypeId() == 2)
      {
        boundary = minMax.m_upperLexical;
        basicType = basic.getBasicType();
        maxInclusive = createBoundary(boundary, basicType);
      }

      // Valid Restriction: so, this is tighter than the base type
      if (basic.isResolved())
      {
        // maxInclusive and maxExclusive must not both be given on one
        // component
        if (m_upperBound != null && !m_isUpperInclusive && isTypeRestriction)
        {
          context.error(SchemaComponentConstraint
              .maxInclusiveMaxExclusive(getSchemaComponent().toString()));
        }

        // Lower boundary: minInclusive <= maxInclusive
        if (isTypeRestriction && m_lowerBound != null && m_isLowerInclusive)
        {
          boolean result = false;
          try
          {
            int doCompare = m_lowerBound.compare(maxInclusive);
            // Equal boundaries are allowed here: minInclusive 5 with maxInclusive 5 admits exactly
            // 5.
            result = doCompare > 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            context
                .error(SchemaComponentConstraint.minInclusiveLessThanMaxInclusive(
                    getSchemaComponent().toString(), m_lowerBound.toString(),
                    maxInclusive.toString()));
          }
        }

        // Upper boundary: maxInclusive must not exceed upper
        if (m_upperBound != null)
        {
          boolean result = false;
          try
          {
            boolean dropNotSame = m_isUpperInclusive;
            int doCompare = m_upperBound.compare(maxInclusive);
            // Against an existing maxInclusive the new value may be equal, but against a
            // maxExclusive it must be strictly smaller. A base maxExclusive of 10 rejects a
            // maxInclusive of 10, which would admit 10.
            result = (dropNotSame) ? doCompare < 0 : doCompare <= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isUpperInclusive)
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid1(
                  getSchemaComponent().toString(), m_upperBound.toString(),
                  maxInclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid2(
                  getSchemaComponent().toString(), m_upperBound.toString(),
                  maxInclusive.toString()));
            }
          }
        }

        // Lower boundary: lower must not exceed maxInclusive
        if (m_lowerBound != null)
        {
          boolean result = false;
          try
          {
            boolean nominated = m_isLowerInclusive;
            int doCompare = m_lowerBound.compare(maxInclusive);
            // An inclusive lower boundary may equal maxInclusive, but an exclusive one may not.
            // minExclusive 5 with maxInclusive 5 leaves no value.
            result = nominated ? doCompare > 0 : doCompare >= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isLowerInclusive)
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid3(
                  getSchemaComponent().toString(), m_lowerBound.toString(),
                  maxInclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid4(
                  getSchemaComponent().toString(), m_lowerBound.toString(),
                  maxInclusive.toString()));
            }
          }
        }
      }
      // update the upper boundary
      m_upperBound = maxInclusive;
      m_upperLexical = minMax.m_upperLexical;
      // The new upper boundary takes effect even when errors were reported above.
      m_isUpperInclusive = minMax.m_isUpperInclusive;
      m_isUpperFixed = minMax.m_isUpperFixed;
    }
  }

  protected void mergeMinExclusive(ValidationContext context,
      MinMaxFacet minMax) throws ValidationException
  {
    minMax.resolve(getSchemaComponent());
    /*
     * must not be fixed
     */
    if (m_isLowerFixed)
    {
      context.error(SchemaComponentConstraint.fixedFacetModification(
          getSchemaComponent().toString(),
          getLowerBoundaryName().toString()));
    }
    else
    {
      int basicType;
      CharArrayReference boundary;
      SchemaComponent basic = getSchemaComponent();
      boolean isTypeRestriction = (basic == minMax.getSchemaComponent());

      TypedValue minExclusive = minMax.m_lowerBound;
      if (minExclusive == null
          || minExclusive.getTypeId() == 2)
      {
        boundary = minMax.m_lowerLexical;
        basicType = basic.getBasicType();
        minExclusive = createBoundary(boundary, basicType);
      }

      // minInclusive and minExclusive must not both be given on one component
      if (isTypeRestriction && m_lowerBound != null && m_isLowerInclusive)
      {
        context.error(SchemaComponentConstraint
            .minInclusiveMinExclusive(basic.toString()));
      }

      // boundaries are only compared once the component is resolved
      if (basic.isResolved())
      {
        // Upper boundary: minExclusive <= maxInclusive
        if (isTypeRestriction && m_upperBound != null && m_isUpperInclusive)
        {
          boolean result = false;
          try
          {
            int doCompare = m_upperBound.compare(minExclusive);
            // Equality passes this check. The case of maxInclusive 10 with minExclusive 10 is
            // reported by the upper check further down instead.
            result = doCompare < 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            context
                .error(SchemaComponentConstraint.minExclusiveLessThanMaxInclusive(
                    getSchemaComponent().toString(), minExclusive.toString(),
                    m_upperBound.toString()));
          }
        }

        // Lower boundary: lower must not exceed minExclusive
        if (m_lowerBound != null)
        {
          boolean result = false;
          try
          {
            int doCompare = m_lowerBound.compare(minExclusive);
            result = doCompare > 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isLowerInclusive)
            {
              context.error(SchemaComponentConstraint.minExclusiveValid3(basic
                  .toString(), m_lowerBound.toString(), minExclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.minExclusiveValid1(basic
                  .toString(), m_lowerBound.toString(), minExclusive.toString()));
            }
          }
        }
        // Upper boundary: minExclusive < upper
        if (m_upperBound != null)
        {
          boolean result = false;
          try
          {
            boolean isSame = m_isUpperInclusive;
            int doCompare = m_upperBound.compare(minExclusive);
            result = isSame ? doCompare <= 0 : doCompare < 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isLowerInclusive)
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid2(basic
                  .toString(), m_upperBound.toString(), minExclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.maxInclusiveValid4(basic
                  .toString(), m_upperBound.toString(), minExclusive.toString()));
            }
          }
        }
      }
      // update the lower boundary
      m_lowerBound = minExclusive;
      m_lowerLexical = minMax.m_lowerLexical;
      // The new lower boundary takes effect even when errors were reported above; only a fixed
      // boundary blocks it.
      m_isLowerInclusive = minMax.m_isLowerInclusive;
      m_isLowerFixed = minMax.m_isLowerFixed;
    }
  }

  protected void mergeMinInclusive(ValidationContext context,
      MinMaxFacet minMax) throws ValidationException
  {
    minMax.resolve(getSchemaComponent());
    // Facet must not be fixed
    if (m_isLowerFixed)
    {
      context.error(SchemaComponentConstraint.fixedFacetModification(
          getSchemaComponent().toString(),
          getLowerBoundaryName().toString()));
    }
    else
    {
      int basicType;
      CharArrayReference boundary;
      SchemaComponent basic = getSchemaComponent();
      boolean isTypeRestriction = (basic == minMax.getSchemaComponent());

      TypedValue minInclusive = minMax.m_lowerBound;
      if (minInclusive == null
          || minInclusive.getTypeId() == 2)
      {
        boundary = minMax.m_lowerLexical;
        basicType = basic.getBasicType();
        minInclusive = createBoundary(boundary, basicType);
      }

      // minInclusive and minExclusive must not both be given on one component
      if (m_lowerBound != null && !m_isLowerInclusive && isTypeRestriction)
      {
        context.error(SchemaComponentConstraint.minInclusiveMinExclusive(basic
            .toString()));
      }

      // boundaries are only compared once the component is resolved
      if (basic.isResolved())
      {
        // Upper boundary: checked against maxExclusive
        if (isTypeRestriction && m_upperBound != null && !m_isUpperInclusive)
        {
          boolean result = false;
          try
          {
            int doCompare = m_upperBound.compare(minInclusive);
            result = doCompare <= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            context
                .error(SchemaComponentConstraint.minInclusiveLessThanMaxExclusive(
                    getSchemaComponent().toString(), minInclusive.toString(),
                    m_upperBound.toString()));
          }
        }

        // Lower boundary: lower must not exceed minInclusive
        if (m_lowerBound != null)
        {
          boolean result = false;
          try
          {
            boolean dropNotSame = m_isLowerInclusive;
            int doCompare = m_lowerBound.compare(minInclusive);
            // An existing minExclusive of 5 rejects a minInclusive of 5, which would admit 5. An
            // existing minInclusive of 5 accepts it.
            result = dropNotSame ? doCompare > 0 : doCompare >= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isLowerInclusive)
            {
              context.error(SchemaComponentConstraint.minInclusiveValid1(basic
                  .toString(), m_lowerBound.toString(), minInclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.minInclusiveValid3(basic
                  .toString(), m_lowerBound.toString(), minInclusive.toString()));
            }
          }
        }
        // Upper boundary: minInclusive must not exceed upper
        if (m_upperBound != null)
        {
          boolean result = false;
          try
          {
            boolean nominated = m_isUpperInclusive;
            int doCompare = m_upperBound.compare(minInclusive);
            // Against a maxExclusive the new minInclusive must lie strictly below it, so
            // maxExclusive 5 with minInclusive 5 is an error. Against a maxInclusive, equality is
            // allowed.
            result = nominated ? doCompare < 0 : doCompare <= 0;
          }
          catch (TLException exc)
          {
            result = true;
          }
          if (result)
          {
            if (m_isUpperInclusive)
            {
              context.error(SchemaComponentConstraint.minInclusiveValid2(basic
                  .toString(), m_upperBound.toString(), minInclusive.toString()));
            }
            else
            {
              context.error(SchemaComponentConstraint.minInclusiveValid4(basic
                  .toString(), m_upperBound.toString(), minInclusive.toString()));
            }
          }
        }
      }
      // update the lower boundary
      m_lowerBound = minInclusive;
      m_lowerLexical = minMax.m_lowerLexical;
      m_isLowerInclusive = minMax.m_isLowerInclusive;
      m_isLowerFixed = minMax.m_isLowerFixed;
    }
  }

  /**
   * The name follows the current inclusive flag, which a merge overwrites, so it reflects the kind
   * of the last merged upper boundary.
   */
  protected final CharArrayReference getUpperBoundaryName()
  {
    return (m_isUpperInclusive) ? MAX_INCLUSIVE : MAX_EXCLUSIVE;
  }

  protected final CharArrayReference getLowerBoundaryName()
  {
    return (m_isLowerInclusive) ? MIN_INCLUSIVE : MIN_EXCLUSIVE;
  }

  /**
   * Only the typed value is set; m_upperLexical stays as it was. resolve replaces this value only
   * when it is null or still typed 2.
   */
  protected final void setUpperBoundary(int basicType, CharArrayReference value)
  {
    m_upperBound = createBoundary(value, basicType);
  }

  /**
   * Only the typed value is set; m_lowerLexical stays as it was.
   */
  protected final void setLowerBoundary(int basicType, CharArrayReference value)
  {
    m_lowerBound = createBoundary(value, basicType);
  }
}
