package com.drabenix.validation.facets;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * Validation facet used to define a fixed value. In other words a validation
 * facet used to check if a value equals the fixed value.
 */
public class FixedValueFacet implements ValidationFacet {
  /**
   * Constant identifying the <code>fixedValue</code> constraint.
   */
  public final static int CLASS = 3;

  /**
   * Name of this constraint.
   */
  public final static CharString NAME = new CharString("fixed");

  /**
   * Parent schema component.
   */
  private final SchemaComponent m_schemaComponent;

  /**
   * Fixed value.
   */
  private final CharArrayReference m_fixedValue;

  /**
   * Fixed value as a typed value of the schema component's basic type.
   */
  private TypedValue m_typedValue;

  /**
   * Constructor.
   * 
   * @param schemaComponent Parent schema component for this constraining facet.
   * @param fixedValue Value the schema component should be equal to.
   */
  public FixedValueFacet(
    SchemaComponent schemaComponent,
    CharArrayReference fixedValue) {
    m_schemaComponent = schemaComponent;
    // The facet keeps fixedValue.copy(true) rather than the caller's reference. A null fixed value
    // is kept as null.
    m_fixedValue = fixedValue != null ? fixedValue.copy(true) : null;
  }

  /**
   * Constructor to help support the copy method.
   * 
   * @param schemaComponent Parent schema component.
   * @param orig Original facet to be duplicated.
   */
  private FixedValueFacet(SchemaComponent schemaComponent, FixedValueFacet orig) {
    m_schemaComponent = schemaComponent;
    // The copy shares the original's fixed value and leaves m_typedValue null, so it parses the
    // fixed value again on first use.
    m_fixedValue = orig.m_fixedValue;
  }

  /**
   * Checks a typed value against the fixed value, using the value itself as its lexical form.
   * With no validation context, an error is thrown.
   */
  public final void validate(TypedValue typedValue) throws TLException {
    TypeAnnotation typeAnnotation = new TypeAnnotation();
    typeAnnotation.setTypedValue(typedValue);
    validate(null, typedValue, typeAnnotation);
  }

  /**
   * @return Null.
   */
  public final ConstrainingFacet getConstraining() {
    return null;
  }

  /**
   * Get class identifier.
   */
  public int getClassId() {
    return CLASS;
  }

  /**
   * Get the name of this constraint.
   * 
   * @return Name of this constraint.
   */
  public CharArrayReference getFacetName() {
    return NAME;
  }

  /**
   * Validate a node defining a <code>fixedValue</code> constraint.
   */
  public void validate(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation)
    throws ValidationException {
    assert typeAnnotation != null : "FixedValueFacet::validate(): "
      + "typeAnnotation is null";

    TypedValue dataUnderConstraint = typeAnnotation.getTypedValue();

    // Lazy creation of typed operand value to avoid parsing most of
    // the time.
    int basicType = m_schemaComponent.getBasicType();

    // The parsed operand is rebuilt when it is missing or when the data's type id differs from the
    // component's basic type. A null result counts as a mismatch below.
    if (m_typedValue == null || basicType != dataUnderConstraint.getTypeId()) {
      m_typedValue = TypedValueFactory.typedValueFor(basicType, m_fixedValue);
    }

    // An empty typed value is given the raw value, so the comparison has an operand.
    if (dataUnderConstraint.isEmpty()) {
      dataUnderConstraint.attach(value);
    }

    boolean result = true;

    try {
      // A compare result of 0 means equal. A comparison that throws is treated as a mismatch
      // rather than passed on.
      result =
        m_typedValue == null
          ? false
          : m_typedValue.compare(typeAnnotation.getTypedValue()) == 0;
    } catch (TLException e) {
      result = false;
    }

    if (!result) {
      // The error message uses value.toString(), so value must be non-null whenever the check
      // fails. With a context the error is collected; without one it is thrown.
      ValidationConstraint exception =
        ValidationConstraint.invalidFixedValue(
          m_schemaComponent.toString(),
          value.toString(),
          m_fixedValue.toString(),
          validationContext != null ? validationContext.getElementName() : null);
      if (validationContext != null) {
        validationContext.error(exception);
      }
      else {
        throw exception;
      }
    }
  }

  public ValidationFacet copy(SchemaComponent schemaComponent) {
    return new FixedValueFacet(schemaComponent, this);
  }

  public final CharArrayReference getName() {
    return NAME;
  }

  public final ValidationFacet resolve(
    ValidationContext validationContext,
    ValidationDocument validationDocument)
    throws ValidationException {
    return this;
  }

  public final boolean merge(
    ValidationContext validationContext,
    ValidationFacet validationFacet,
    boolean restriction)
    throws ValidationException {
    // Fixed value facets accept no derivations, so merge always reports the facet as not merged.
    return false;
  }

  public final CharArrayReference getValue() {
    return m_fixedValue;
  }
}
