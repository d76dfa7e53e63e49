package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.facets.ListFacet;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * IDREFS is a list whose items are validated by an XSDIdRef facet.
 */
public final class XSDIdRefs extends ListFacet {
  public static final int CLASS = 32;

  public XSDIdRefs(SchemaComponent schemaType) {
    super(schemaType);
    // A ValidationException from installing the item facet is swallowed, so construction never
    // fails on it.
    try {
      setValidationFacet(null, new XSDIdRef(schemaType));
    } catch (ValidationException SE) {
      // ignored
    }
  }

  /**
   * Copy
   * 
   * @param schemaType SchemaComponent
   */
  public XSDIdRefs(SchemaComponent schemaType, XSDIdRefs copy) {
    // The copy takes its state from the list copy constructor; the item facet is not installed
    // again here.
    super(schemaType, copy);
  }
  
  /*
   * @see ValidationFacet#getClassId()
   */
  public final int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDIdRefs(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 31;
  }

  protected boolean validateType(ValidationContext context, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    // Each item is registered as a reference by the XSDIdRef item facet, so the list itself is not.
    if (super.validateType(context, value, errorReference, inValidatingContext)) {
      // if an external attribute has non-cdata types and was normalized,
      // then, we produce an error if standalone yes
      SchemaComponent type = (errorReference != null) ? errorReference.getSchemaType() : null;
      // This is the same standalone check as for IDREF: the error is reported, but the method
      // still returns true.
      if ((type != null) && (type.getClassId() == 2) && context.isStandalone()
          && type.isExternalSubset() && errorReference.isWhiteSpaceNormalized()) {
        context.error(DTDConstraint.attributeNormalizedExternalSubset(type.getName().toString(), type
            .getBase().toString(), value.toString()));
      }

      return true;
    }
    return false;
  }
}
