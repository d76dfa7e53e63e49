/*
 * Validates xs:Name text: the first character is checked with isLegalNameStart and every later one
 * with isNameCharacter. A simpleTypeValidation error is reported only in a validating context. The
 * NCName facet extends this class and narrows the check.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

public class XSDName extends XSDToken {

  public static final int CLASS = 37;

  public XSDName(SchemaComponent schemaType) {
    super(schemaType);
  }

  public XSDName(SchemaComponent schemaType, XSDName copy) {
    super(schemaType, copy);
  }

  protected boolean validateType(ValidationContext struct, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {

    int length = value.length();
    boolean isWellFormed = false;

    // An empty value skips both checks and keeps isWellFormed false, so it fails like a malformed
    // name.
    if (length != 0) {
      // Name Start Check
      isWellFormed = CharacterClasses.isLegalNameStart(value.charAt(0));

      // Name Check
      int idx = 1;
      // The loop stops at the first bad character, so "a b" fails on the space at index 1 without
      // reading further.
      while (isWellFormed && idx < length) {
        isWellFormed = CharacterClasses.isNameCharacter(value.charAt(idx++));
      }
    }

    if (!isWellFormed) {
      if (inValidatingContext) {
        struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
            value.toString(), getDataTypeName()));
      }
      return false;
    }
    return true;
  }

  /*
   * @see XSDToken#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDName(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 36;
  }
}
