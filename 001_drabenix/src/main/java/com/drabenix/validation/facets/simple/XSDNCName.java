/*
 * Validates xs:NCName text, a name without colons. validateType reports a simpleTypeValidation
 * error through the context when a value fails in a validating context, and the static validate
 * gives a yes/no answer for any CharSequence without reporting. The ID and IDREF facets call
 * validateType first and act on a value only after it passes.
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

public class XSDNCName extends XSDName {
  public static final int CLASS = 38;



  public XSDNCName(SchemaComponent schemaType) {
    super(schemaType);
  }

  public XSDNCName(SchemaComponent schemaType, XSDNCName copy) {
    super(schemaType, copy);
  }

  
  /**
   * An empty value fails, and so does a value whose first character is not '_' or a letter, or
   * whose later characters include ':' or a non-name character. The error is reported only when
   * inValidatingContext is true, and false is returned either way.
   */
  protected boolean validateType(ValidationContext struct, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    int length = value.length();
    boolean isWellFormed = false;

    if (length == 0) {
      if (inValidatingContext) {
        struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
            value.toString(), getDataTypeName()));
      }
      return false;
    }

    char ch = value.charAt(0);
    // Name Start Check
    if (ch == '_' || CharacterClasses.isLetter(ch)) {
      isWellFormed = true;
      int idx = 1;
      while (isWellFormed && idx < length) {
        ch = value.charAt(idx++);
        isWellFormed = (ch != ':' && CharacterClasses.isNameCharacter(ch));
      }

      if (!isWellFormed) {
        if (inValidatingContext) {
          struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
              value.toString(), getDataTypeName()));
        }
        return false;
      }

    } else {
      if (inValidatingContext) {
        struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
            value.toString(), getDataTypeName()));
      }
      return false;
    }
    return true;
  }

  /**
   * Unlike validateType, this tests the first character with isLegalNameStart rather than '_' or a
   * letter, and excludes ':' explicitly. An empty sequence gives false.
   */
  public static boolean validate(CharSequence charSequence) {
    assert (charSequence != null) : "XSDNCName::validate(): charSequence is null.";

    int length = charSequence.length();
    boolean isWellFormed = false;

    if (length > 0) {
      // Name Start Check
      char ch = charSequence.charAt(0);
      if (CharacterClasses.isLegalNameStart(ch) && ch != ':') {
        isWellFormed = true;
        int idx = 1;
        while (isWellFormed && idx < length) {
          ch = charSequence.charAt(idx++);
          // The loop continues only while each character is a name character other than ':'.
          isWellFormed = !(ch == ':' || !CharacterClasses.isNameCharacter(ch));
        }

      }
    }
    return isWellFormed;
  }

  /*
   * @see XSDName#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDNCName(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 37;
  }
}
