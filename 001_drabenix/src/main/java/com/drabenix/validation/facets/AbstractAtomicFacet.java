package com.drabenix.validation.facets;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.xml.types.TypedValue;

/**
 * Abstract base for primitive or derived-primitive simple type facets.
 */
public abstract class AbstractAtomicFacet implements ValidationFacet {
  /**
   * Parent schema component.
   */
  private SchemaComponent m_schemaComponent;

  /**
   * Restricting/ordering constraints.
   */
  protected ConstrainingFacet m_restrictions;

  /**
   * Reusable annotation for validations whose annotation is not kept.
   */
  private final TypeAnnotation m_emptyTypeAnnotation;

  /**
   * Constructor.
   * 
   * @param schemaComponent Parent schema component.
   */
  public AbstractAtomicFacet(SchemaComponent schemaComponent) {
    // The facet holds this component so that getTypeName, error messages and annotations all refer
    // to the same owner.
    m_schemaComponent = schemaComponent;
    // Every facet starts with its own constraining facet, so derived types never share restriction
    // state with a base instance.
    m_restrictions = new ConstrainingFacet(schemaComponent);
    // This one annotation is reused by validate(TypedValue) and by the enumeration checks in
    // merge. Two calls running at once on the same facet would overwrite each other's typed value.
    m_emptyTypeAnnotation = new TypeAnnotation();
  }

  /**
   * Constructor to help support the copy method.
   */
  protected AbstractAtomicFacet(
    SchemaComponent schemaComponent,
    AbstractAtomicFacet orig) {
    m_schemaComponent = schemaComponent;
    // The restrictions are copied and rebound to the new component, so merging into the copy
    // leaves the original's restrictions unchanged.
    m_restrictions =
      (ConstrainingFacet) orig.m_restrictions.copy(schemaComponent);

    // The copy gets its own scratch annotation rather than sharing the original's.
    m_emptyTypeAnnotation = new TypeAnnotation();
  }

  /**
   * Get the type name; for component classes 1 and 2 the base type's name.
   */
  public final QName getTypeName() {
    QName typeName = null;

    // With no schema component the type name is null.
    if (m_schemaComponent != null) {
      int classId = m_schemaComponent.getClassId();

      // For class ids 1 and 2 the name comes from getBase(), which must be non-null for those ids.
      switch (classId) {
        case 1 :
        case 2 :
          typeName = m_schemaComponent.getBase().getName();
          break;
        default :
          typeName = m_schemaComponent.getName();
      }
    }

    return typeName;
  }

  /**
   * Validate a typed value against the constraining facets.
   */
  public final void validate(TypedValue typedValue) throws TLException {
    // Only the semantic checks run on this path, with a null validation context, so constraining
    // facets must accept a null context here.
    m_emptyTypeAnnotation.setTypedValue(typedValue);
    validateSemantic(null, typedValue, m_emptyTypeAnnotation);
  }

  /**
   * Get the constraining facet.
   */
  public final ConstrainingFacet getConstraining() {
    return m_restrictions;
  }

  /**
   * Validate <code>CharArrayReference</code> against complete type.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param value <code>CharArrayReference</code> to validate.
   * @param typeAnnotation <code>TypeAnnotation</code> to fill in.
   */
  public void validate(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation)
    throws ValidationException {
    assert validationContext != null : "AbstractAtomicFacet::validate(): "
      + "validationContext is null.";

    CharArrayReference valueNorm = null;
    TypedValue typedValue = null;

    try {
      // A null value skips normalization.
      valueNorm =
        value != null
          ? m_restrictions.normalize(value, getWhiteSpace(validationContext
            .isDTDBased()))
          : null;

      if (typeAnnotation != null) {
        typeAnnotation.setSchemaType(getSchemaComponent());

        // Other characters mean normalization altered the value, and the annotation records that.
        if (valueNorm != value && !valueNorm.equals(value)) {
          typeAnnotation.noteValueRequiredNormalization();
        }

        int dataTypeId = getDataType();

        // A negative data type id means the type has no typed value, so the annotation is left
        // without one.
        if (dataTypeId >= 0) {
          typedValue = validationContext.getTypedValue(dataTypeId);
          typeAnnotation.setTypedValue(typedValue);

          if (value != null) {
            // The typed value is bound to the normalized characters, which are released in the
            // finally block below.
            typedValue.attach(valueNorm);
          } else {
            typedValue.makeEmpty();
          }
        }
      }

      // A null value skips the type check and goes straight to the semantic checks. A type check
      // that returns false stops here, so restrictions never see a malformed value.
      if (value == null
        || validateType(validationContext, valueNorm, typeAnnotation, true)) {
        validateSemantic(validationContext, valueNorm, typeAnnotation);
      }
    } finally {
      // The normalized reference is released on every exit, including exceptions thrown by
      // validateType or validateSemantic.
      if (valueNorm != null) {
        valueNorm.release();
        valueNorm = null;
      }
    }
  }

  /**
   * Add a facet derivation.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationFacet Facet to add.
   * @param restriction True for restriction, false otherwise.
   * 
   * @return False for an unknown facet, true otherwise.
   */
  public boolean merge(
    ValidationContext validationContext,
    ValidationFacet validationFacet,
    boolean restriction)
    throws ValidationException {
    // The restrictions are rebuilt if they were cleared, so the merge below always has a target.
    if (m_restrictions == null) {
      m_restrictions = new ConstrainingFacet(m_schemaComponent);
    }

    switch (validationFacet.getClassId()) {
      case 61 :
        {
          Enumeration enumeration = (Enumeration) validationFacet;

          int size = enumeration.getSize();

          // Exceptions are forced so that each bad enumerated value throws and is caught in the
          // loop, which reports it as an enumeration error and goes on to the next value. The
          // previous setting is restored after the loop.
          boolean enable =
            validationContext.forceExceptions(true);

          for (int i = 0; i < size; i++) {
            CharArrayReference value = enumeration.getEnumeratedValue(i);

            try {
              // Enumerated values are schema literals, so they are checked with ID validation off.
              validationContext.enableIDValidation(false);

              validate(validationContext, value, m_emptyTypeAnnotation);
            } catch (ValidationException e) {
              SchemaComponentConstraint ve =
                SchemaComponentConstraint.enumerationValidRestriction(
                  value.toString(),
                  getSchemaComponent().toString());

              ve.initCause(e);

              // The report is not forced, so that the loop goes on to the next value.
              validationContext.forceExceptions(enable);
              validationContext.error(ve);
              validationContext.forceExceptions(true);
            } finally {
              // The shared annotation is cleared after each value so that no state carries over to
              // the next one.
              m_emptyTypeAnnotation.reset();
              validationContext.enableIDValidation(true);
            }
          }

          validationContext.forceExceptions(enable);

          break;
        }
      // These ids need no pre-check and go straight to the restriction merge.
      case 62 :
      case 63 :
      case 64 :
      case 65 :
      case 66 :
      case 67 :
      case 68 :
      case 69 :
      case 70 :
      case 71 :
      case 293 :
        break;
      default :
        {
          // An unknown id returns false without merging when assertions are disabled.
          assert false : "AbstractAtomicFacet::merge(): "
            + "unknown facet.";
          return false;
        }
    }

    // A facet the restrictions reject is reported through the context, and the method still
    // returns true.
    if (!m_restrictions.merge(validationContext, validationFacet, restriction)) {
      validationContext.error(
        SchemaComponentConstraint.applicableFacets(
          getName().toString(),
          validationFacet.getName().toString()));

      return true;
    }

    return true;
  }

  /**
   * Resolve any facets that need resolving.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationDocument Document being validated.
   * 
   * @return A facet perhaps different from the one being resolved.
   */
  public ValidationFacet resolve(
    ValidationContext validationContext,
    ValidationDocument validationDocument)
    throws ValidationException {
    return this;
  }

  public final SchemaComponent getSchemaComponent() {
    return m_schemaComponent;
  }

  /**
   * Set the type of white space restriction used by the validator.
   * 
   * @param whiteSpaceId White space restriction.
   */
  protected void setWhiteSpace(int whiteSpaceId) {
    // Only the ids 0, 1 and 2 are accepted.
    assert whiteSpaceId == 1
      || whiteSpaceId == 2
      || whiteSpaceId == 0 : "AbstractAtomicFacet::setWhiteSpace(): "
      + "unknown whiteSpace type.";

    m_restrictions.setWhiteSpace(whiteSpaceId);
  }

  /**
   * Validate primitive type.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param value <code>CharArrayReference</code> to validate.
   * @param typeAnnotation Type annotation required for id refs.
   * @param issueExceptions Whether to issue exceptions.
   * 
   * @return True if valid, false otherwise.
   */
  protected abstract boolean validateType(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation,
    boolean issueExceptions)
    throws ValidationException;

  /**
   * Get data type.
   * 
   * @return Data type.
   */
  protected abstract int getDataType();

  /**
   * Evaluate semantic constraints.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param value <code>CharArrayReference</code>to validate.
   * @param typeAnnotation Type annotation required for id refs.
   */
  protected void validateSemantic(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation)
    throws ValidationException {
    // The restrictions are null-checked because merge may have to recreate them.
    if (m_restrictions != null) {
      m_restrictions.validate(validationContext, value, typeAnnotation);
    }
  }

  /**
   * Return the facet's white space property.
   * 
   * @param dtdBased Whether this is part of a DTD based validation or not.
   * 
   * @return The facet's white space property.
   */
  protected int getWhiteSpace(boolean dtdBased) {
    // The default white space id is 1. Subclasses override this, possibly depending on dtdBased.
    return 1;
  }
}
