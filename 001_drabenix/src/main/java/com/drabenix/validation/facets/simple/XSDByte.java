package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.MaxInclusive;
import com.drabenix.validation.facets.constraining.MinInclusive;

/**
 * Implementation of the schema built-in simple type <code>xs:byte</code>: an
 * integer with fractionDigits 0 and the inclusive maximum Byte.MAX_VALUE and minimum Byte.MIN_VALUE.
 */
public class XSDByte extends XSDShort {
  /**
   * Class id returned by getClassId.
   */
  public static final int CLASS = 15;

  /**
   * Creates the facet of the built-in type.
   *
   * @param schemaType The schema component the facet belongs to.
   */
  public XSDByte(SchemaComponent schemaType) {
    super(schemaType);
  }

  /**
   * Copy constructor, used by copy and by the derived types.
   *
   * @param schemaType The schema component the copy belongs to.
   * @param copy The facet to copy.
   */
  protected XSDByte(SchemaComponent schemaType, XSDByte copy) {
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
    return new XSDByte(schemaType, this);
  }

  /**
   * Returns the data type id of <code>xs:byte</code>.
   */
  public int getDataType() {
    return 13;
  }

  /**
   * Merges the limits of the type; the constructor calls it before any
   * restriction is merged.
   */
  protected void setLimits(ValidationContext context) throws ValidationException {
    SchemaComponent schemaType = getSchemaComponent();
    merge(context, new FractionDigits(schemaType, 0), false);
    merge(context, new MaxInclusive(context, schemaType,
        new CharString(Byte.toString(Byte.MAX_VALUE)), null, 13), false);
    merge(context, new MinInclusive(context, schemaType,
        new CharString(Byte.toString(Byte.MIN_VALUE)), null, 13), false);
  }
}
