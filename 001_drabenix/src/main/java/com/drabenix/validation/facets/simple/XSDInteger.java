package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;

/**
 * Implementation of the schema built-in simple type <code>xs:integer</code>:
 * an optional sign followed by one or more digits, with fractionDigits 0.
 */
public class XSDInteger extends XSDDecimal {
  /**
   * Class id returned by getClassId.
   */
  public static final int CLASS = 34;

  /**
   * Creates the facet of the built-in type.
   *
   * @param schemaType The schema component the facet belongs to.
   */
  public XSDInteger(SchemaComponent schemaType) {
    super(schemaType);
  }

  /**
   * Copy constructor, used by copy and by the derived types.
   *
   * @param schemaType The schema component the copy belongs to.
   * @param copy The facet to copy.
   */
  protected XSDInteger(SchemaComponent schemaType, XSDInteger copy) {
    super(schemaType, copy);
  }

  /**
   * Accepts <code>[+-]?[0-9]+</code>; a decimal point is not allowed.
   */
  protected boolean validateType(ValidationContext context,
      CharArrayReference value, TypeAnnotation annotation,
      boolean throwException) throws ValidationException {
    assert value != null : "XSDInteger::validateType(): value is null.";

    int length = value.length();
    int first = (length > 0 && (value.charAt(0) == '+' || value.charAt(0) == '-')) ? 1 : 0;
    boolean isValid = first < length;

    for (int i = first; isValid && i < length; i++) {
      isValid = CharacterClasses.isDigit(value.charAt(i));
    }

    if (!isValid) {
      if (throwException) {
        context.error(ValidationConstraint.simpleTypeValidation(
            getSchemaComponent().toString(), value.toString(),
            getDataTypeName()));
      }
      return false;
    }

    return true;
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
    return new XSDInteger(schemaType, this);
  }

  /**
   * Returns the data type id of <code>xs:integer</code>.
   */
  public int getDataType() {
    return 33;
  }

  /**
   * Merges fractionDigits 0; the constructor calls it before any restriction
   * is merged.
   */
  protected void setLimits(ValidationContext context) throws ValidationException {
    merge(context, new FractionDigits(getSchemaComponent(), 0), false);
  }
}
