package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.facets.UnionFacet;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>Union</code> represents the xsd:union element - as well as a non-
 * standard element extension: xsd:memberTypes, which allows the schema author
 * to specify an anonymous union type.
 */

public class Union extends SchemaComponent {

  public static final int CLASS = 0x5A;

  private SchemaComponent[] m_memberTypes;
  private int m_count;
  
  private static final int DEFAULT_INITIAL_SIZE = 4;

  {
    // Starts with four slots; ensureCapacity doubles the array as members are added.
    m_memberTypes = new SchemaComponent[DEFAULT_INITIAL_SIZE];
    m_count = 0;
  }

  /**
   * Returns true.  Unions are always simple types, even when
   * defined anonymously.
   * @return true.
   */

  public boolean hasSimpleContent() {
    return true;
  }

  /**
   * Return's Union's class identifier.
   */

  public final int getClassId() {
    return CLASS;
  }

  public final ContentModel getContentModel() {
    return null;
  }

  public final AttributeModel getAttributeModel() {
    return null;
  }

  /**
   * Ignored: a union has no content model.
   */
  public final void setContentModel(ContentModel contentModel) {}

  public final void setAttributeModel(AttributeModel attributeModel) {}

  public SchemaComponent resolve(ValidationContext vc)
      throws ValidationException {
    if (!isResolved()) {
      // Marked resolved before the members are visited, so reentering resolve through a member
      // returns at once instead of recursing.
      setIsResolved(true);
      UnionFacet union = new UnionFacet(this);
      for (int i = 0, count = m_count; i < count; i++) {
        // Each member is replaced by its resolved form, so the checks below and later derivation
        // tests use the resolved types.
        SchemaComponent memberType = m_memberTypes[i].resolve(vc);
        if (memberType == null) continue;

        m_memberTypes[i] = memberType;

        // check : type must be simple

        int memberClassId = memberType.getClassId();
        // Only members with class id 4 or 80 are accepted. Any other is reported, but if the
        // context handles the error it is still merged.
        if ((memberClassId != 4) &&
            (memberClassId != 80)) {
          vc.error(SchemaComponentConstraint.invalidUnionType(
            toString(), memberType.toString()));
        }

        // option 4: the member type is final for union derivation.
        if (memberType.testOption(4)) {
          vc.error(SchemaComponentConstraint.simpleTypeUnionFinal(
            toString(), memberType.toString()));
        }

        // Member facets are merged into the union facet in member order; a member without a facet
        // adds nothing.
        ValidationFacet memberFacet = memberType.getValidationFacet();
        if (memberFacet != null) union.merge(vc, memberFacet, false);

      }
      // Set only after every member is merged. If vc.error throws, the facet is never set and
      // later members stay unresolved.
      setValidationFacet(union);
    }
    return this;
  }

  public final CharArrayReference defaultValue(ValidationContext vc) {
    return null;
  }

  /**
   * True if any member derives from base. An empty union derives from nothing.
   */
  public boolean isDerivedFrom(SchemaComponent base) {
    boolean result = false;
    for (int i = 0; !result && (i < m_count); i++) {
      result = m_memberTypes[i].isDerivedFrom(base);
    }
    return result;
  }

  public boolean isDerivedFrom(int classId, QName name) {
    // expensive check, but we do it anyway.
    boolean result = false;
    for (int i = 0; !result && (i < m_count); i++) {
      result = m_memberTypes[i].isDerivedFrom(classId, name);
    }
    return result;
  }

  /**
   * Members are not checked for null or duplicates.
   */
  public final void add(SchemaComponent memberType) {
    ensureCapacity();
    m_memberTypes[m_count] = memberType;
    m_count++;
  }

  public final int getCount() {
    return m_count;
  }

  /**
   * Find out if another SchemaComponent is derived from this one - the
   * point being that the derived type may be a member of the union.
   * @param derived Another SchemaComponent.
   * @return true, if the type is derived from one of the member types.
   */
  public final boolean isBaseOf(SchemaComponent derived) {
    boolean result = false;
    for (int i = 0; !result && (i < m_count); i++) {
      result = derived.isDerivedFrom(m_memberTypes[i]);
    }
    return result;
  }

  /**
   * Returns the member types in the form union(a|b|...).
   */

  public String toString() {
    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    buffer.append("union(");
    for (int i = 0; i < m_count; i++) {
      buffer.append(m_memberTypes[i].toString());
      buffer.append('|');
    }
    // Drops the trailing '|', e.g. "union(a|b|" becomes "union(a|b)".
    if (m_count > 0) buffer.deleteLastChar();
    buffer.append(')');
    return buffer.toString();
  }

  private void ensureCapacity() {
    // Grows while one slot is still free. With length 4, adding at count 3 gives 3 + 1 >= 4, so
    // the array doubles to 8 before the store.
    if ((m_count + 1) >= m_memberTypes.length) {
      SchemaComponent[] temp = m_memberTypes;
      m_memberTypes = new SchemaComponent[temp.length << 1];
      System.arraycopy(temp, 0, m_memberTypes, 0, temp.length);
    }
  }

}
