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
 * ENTITIES is a list of at least one item, each validated by an XSDEntity
 * facet: each item must name an unparsed entity.
 */
public final class XSDEntities extends ListFacet {
  /**
   * Class id returned by getClassId.
   */
  public static final int CLASS = 21;

  /**
   * Creates the facet of the built-in type, with an XSDEntity facet for the items.
   */
  public XSDEntities(SchemaComponent schemaType) {
    super(schemaType);
    // Installing an atomic item facet reports nothing, so the exception cannot occur.
    try {
      setValidationFacet(null, new XSDEntity(schemaType));
    } catch (ValidationException SE) {
      // ignored
    }
  }

  /**
   * Copy
   * 
   * @param schemaType SchemaComponent
   */
  public XSDEntities(SchemaComponent schemaType, XSDEntities copy) {
    super(schemaType, copy);
  }
  
  /*
   * @see ValidationFacet#getClassId()
   */
  public final int getClassId() {
    return CLASS;
  }

  /**
   * Returns a copy of this facet owned by the given component.
   */
  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDEntities(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 20;
  }

  protected boolean validateType(ValidationContext context, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    if (super.validateType(context, value, errorReference, inValidatingContext)) {
      // if an external attribute has non-cdata types and was normalized,
      // then, we produce an error if standalone yes
      SchemaComponent type = (errorReference != null) ? errorReference.getSchemaType() : null;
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
