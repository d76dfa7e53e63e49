package com.drabenix.validation.facets;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.xml.types.Validator;

/**
 * A validation facet checks a lexical value against one simple type or one
 * constraining facet. As a <code>Validator</code> it also checks typed values
 * on behalf of the type that owns it.
 */
public interface ValidationFacet extends Validator {

  /**
   * Validate a value, filling in the type annotation when one is given.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param value Value to validate.
   * @param typeAnnotation Type annotation to fill in (maybe <code>null</code>).
   * @throws ValidationException If the context rethrows a reported error.
   */
  void validate(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation)
    throws ValidationException;

  /**
   * Fold a deriving facet into this one.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationFacet Facet to merge.
   * @param restriction True for derivation by restriction.
   * @return False when the facet does not apply to this one.
   * @throws ValidationException If the context rethrows a reported error.
   */
  boolean merge(
    ValidationContext validationContext,
    ValidationFacet validationFacet,
    boolean restriction)
    throws ValidationException;

  /**
   * Create a copy of this facet owned by another schema component.
   * 
   * @param schemaComponent The new owner.
   * @return The copy.
   */
  ValidationFacet copy(SchemaComponent schemaComponent);

  /**
   * Resolve any references the facet holds.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationDocument Document the references are resolved against.
   * @return The resolved facet, perhaps this one.
   * @throws ValidationException If the context rethrows a reported error.
   */
  ValidationFacet resolve(
    ValidationContext validationContext,
    ValidationDocument validationDocument)
    throws ValidationException;

  /**
   * Return the identifier of the facet kind.
   * 
   * @return Class identifier.
   */
  int getClassId();

  /**
   * Return the name of the facet or type.
   * 
   * @return Name.
   */
  CharArrayReference getName();

  /**
   * Return the constraining facets held by this facet.
   * 
   * @return Constraining facets, or <code>null</code> if none are held.
   */
  ConstrainingFacet getConstraining();
}
