/*
 * Checks an IDREF value. The inherited NCName test runs first, and only a value that passes it is
 * recorded as a reference in the context's ID group, and only when ID checking is on. A standalone
 * error is then reported for a normalized value whose type comes from the external subset. Unlike
 * the ID facet, the result never depends on the ID group, so a reference to an ID not yet seen
 * still passes here.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.facets.ValidationFacet;

public final class XSDIdRef extends XSDNCName {
  public static final int CLASS = 31;

  public XSDIdRef(SchemaComponent schemaType) {
    super(schemaType);
  }

  /**
   * Copy
   * 
   * @param schemaType SchemaComponent
   */
  protected XSDIdRef(SchemaComponent schemaType, XSDIdRef copy) {
    super(schemaType, copy);
  }

  /*
   * @see XSDNCName#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDIdRef(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 30;
  }

  /**
   * Returns 1 in a validating context and 0 otherwise, the same choice the ID facet makes.
   */
  protected int getWhiteSpace(boolean isInVC) {
    return isInVC ? 1 : 0;
  }

  protected boolean validateType(ValidationContext context, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    if (super.validateType(context, value, errorReference, inValidatingContext)) {
      if (context.isIDValidationEnabled()) {
        KeyGroup keys = context.getIDGroup();
        keys.addReference(null, context, errorReference.getTypedValue());
      }
      // if an external attribute has non-cdata types and was normalized,
      // then, we produce an error if standalone yes
      SchemaComponent type = (errorReference != null) ? errorReference.getSchemaType() : null;
      if ((type != null) && (type.getClassId() == 2) && context.isStandalone()
          && type.isExternalSubset() && errorReference.isWhiteSpaceNormalized()) {
        context.error(DTDConstraint.attributeNormalizedExternalSubset(type.getName().toString(), type
            .getBase().toString(), value.toString()));
      }

      // The value passes once it is a well-formed NCName, and the standalone error reported above
      // does not change the result.
      return true;
    }
    return false;
  }
}
