package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * ID values are well-formed NCNames that are also entered into the context's ID group, so repeated
 * values can be detected.
 */
public final class XSDId extends XSDNCName {

  public static final int CLASS = 30;

  public XSDId(SchemaComponent schemaType) {
    super(schemaType);
  }

  /**
   * Copy
   * 
   * @param schemaType SchemaComponent
   */
  public XSDId(SchemaComponent schemaType, XSDId copy) {
    super(schemaType, copy);
  }

  /*
   * @see XSDNCName#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDId(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 29;
  }

  protected int getWhiteSpace(boolean isInVC) {
    return isInVC ? 1 : 0;
  }

  protected boolean validateType(ValidationContext context, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    if (super.validateType(context, value, errorReference, inValidatingContext)) {
      KeyGroup idTable = context.getIDGroup();

      // This is true only when ID checking is on and addKey returns false. It is only evaluated
      // after the NCName check has passed.
      boolean duplicate = context.isIDValidationEnabled()
          && !idTable.addKey(inValidatingContext, context, errorReference.getTypedValue());

      // if an external attribute has non-cdata types and was normalized,
      // then, we produce an error if standalone yes
      SchemaComponent type = (errorReference != null) ? errorReference.getSchemaType() : null;
      // This reports an error but does not change the result returned below.
      if ((type != null) && (type.getClassId() == 2) && context.isStandalone()
          && type.isExternalSubset() && errorReference.isWhiteSpaceNormalized()) {
        context.error(DTDConstraint.attributeNormalizedExternalSubset(type.getName().toString(), type
            .getBase().toString(), value.toString()));
      }

      // In a validating context a well-formed value always passes. Outside one it passes if
      // ID checking is off or addKey returned true.
      return inValidatingContext || !duplicate;
    }
    return false;
  }
}
