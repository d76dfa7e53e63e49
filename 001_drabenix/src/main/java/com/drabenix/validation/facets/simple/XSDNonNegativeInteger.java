package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.MinInclusive;

/**
 * Implementation of the schema built-in simple type <code>xs:nonNegativeInteger</code>: an
 * integer with fractionDigits 0 and the inclusive minimum 0.
 */
public class XSDNonNegativeInteger extends XSDInteger {
  /**
   * Class id returned by getClassId.
   */
  public static final int CLASS = 42;

  /**
   * Creates the facet of the built-in type.
   *
   * @param schemaType The schema component the facet belongs to.
   */
  public XSDNonNegativeInteger(SchemaComponent schemaType) {
    super(schemaType);
  }

  /**
   * Copy constructor, used by copy and by the derived types.
   *
   * @param schemaType The schema component the copy belongs to.
   * @param copy The facet to copy.
   */
  protected XSDNonNegativeInteger(SchemaComponent schemaType, XSDNonNegativeInteger copy) {
    super(schemaType, copy);
  }

  /**
   * @see ValidationFacet#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  /**
   * @see ValidationFacet#copy(SchemaComponent)
   */
  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDNonNegativeInteger(schemaType, this);
  }

  /**
   * Returns the data type id of <code>xs:nonNegativeInteger</code>.
   */
  public int getDataType() {
    return 41;
  }

  /**
   * Merges the limits of the type; the constructor calls it before any
   * restriction is merged.
   */
  protected void setLimits(ValidationContext context) throws ValidationException {
    SchemaComponent schemaType = getSchemaComponent();
    merge(context, new FractionDigits(schemaType, 0), false);
    merge(context, new MinInclusive(context, schemaType,
        new CharString("0"), null, 41), false);
  }
}
