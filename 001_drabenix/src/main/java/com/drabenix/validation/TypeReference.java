/*
 * Stands in for a named or anonymous type, collecting restriction facets through merge until
 * resolve binds the name. resolve looks the name up in the validation document and reports
 * reserved or absent types through the context. It resolves a found type if needed, then pushes
 * each collected facet into it. A reference without a name resolves to itself.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.validation.facets.constraining.DigitsFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.validation.facets.constraining.LengthFacet;
import com.drabenix.validation.facets.constraining.MinMaxFacet;
import com.drabenix.validation.facets.constraining.PatternFacet;
import com.drabenix.validation.facets.constraining.RestrictionFacet;

/**
 * A place holder for a type reference, used by attributes and items in
 * simple contexts etc.
 *
 */
public class TypeReference extends SchemaComponentRef {

  public static final int CLASS = 0x08;

  /**
   * Contains the facets to be merged into the referenced type.
   */
  private ConstrainingFacet m_constrainingFacet;
  
  private static final String UNKNOWN = "{unknown}";

  {
    // Built per instance so that merge can collect facets before resolve runs, without a null
    // check.
    m_constrainingFacet = new ConstrainingFacet(this);
  }

  public TypeReference(ValidationDocument document, QName reference) {
    super(document, reference);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer("type ");
    QName name = getName();
    if (name != null) {
      buffer.append(name);
    } else {
      // A reference with no name prints as "type {unknown}".
      buffer.append(UNKNOWN);
    }
    return buffer.toString();
  }

  public final int getClassId() {
    return CLASS;
  }

  public void merge(ValidationContext vc, ValidationFacet facet,
                    boolean override) throws ValidationException {
    assert (facet != null) : "TypeReference::merge(): facet is null.";
    assert (facet instanceof RestrictionFacet) : "TypeReference::merge(): " +
    "facet is not a restriction.";
    // Facets only accumulate here; they reach the referenced type when resolve runs, so facets
    // merged after a resolve take effect only on a later resolve.
    m_constrainingFacet.merge(vc, facet, false);
  }

  /**
   * Resolve the reference.
   * @param vc A ValidationContext.
   * @return the de-referenced type.
   * @exception ValidationException  thrown if the referenced type is
   *                                 reserved or absent and the error is
   *                                 not handled by the context.
   */
  public final SchemaComponent resolve(ValidationContext vc)
      throws ValidationException {

    SchemaComponent subject;
    QName name = getName();
    if (name != null) {
      subject = m_validationDocument.getType(name);
      if (subject != null) {
        if (subject.isReserved()) {
          // When the context handles the error and returns, resolution goes on with the reserved
          // type.
          vc.error(ValidationRule.typeReserved(
              subject.getName().toString()));
        }

        // The referenced type is resolved through its own flag before the restriction facets are
        // merged into it.
        if (!subject.isResolved()) {
          subject.resolve(vc);
        }

        // merge in the constraining facet.

        PatternFacet pattern = m_constrainingFacet.getPatternFacet();
        // Facets are pushed in a fixed order: pattern, enumeration, min/max, length, digits;
        // absent ones are skipped.
        if (pattern != null) subject.merge(vc, pattern, false);

        Enumeration enumeration = m_constrainingFacet.getEnumeration();
        if (enumeration != null) subject.merge(vc, enumeration, false);

        MinMaxFacet minmax = m_constrainingFacet.getMinMaxFacet();
        if (minmax != null) subject.merge(vc, minmax, false);

        LengthFacet length = m_constrainingFacet.getLengthFacet();
        if (length != null) subject.merge(vc, length, false);

        DigitsFacet digits = m_constrainingFacet.getDigitsFacet();
        if (digits != null) subject.merge(vc, digits, false);

      } else {
        // If the context absorbs this error, subject stays null and null is returned;
        // Union.resolve, for one, skips such members.
        vc.error(ValidationRule.typeAbsent(
            getName().toString()));
      }
    } else {
      // anonymous - leave as is.
      subject = this;
    }
    return subject;
  }

  public final CharArrayReference defaultValue(ValidationContext vc)
      throws TLException {
    // Type references supply no default value.
    return null;
  }

}
