/*
 * Validates xs:normalizedString text, which may hold any characters except line feed, carriage
 * return and tab. Any of these fails the value and, in a validating context, reports a
 * simpleTypeValidation error.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <p>
 * An XML Schema Facet for NormalizedString Data.
 * </p>
 */

public final class XSDNormalizedString extends XSDString {
  
    public static final int CLASS = 44;



	public XSDNormalizedString(SchemaComponent schemaType) {
		super(schemaType);
	}
	
  
  /**
   * Empty input passes because the loop has nothing to reject, and the scan ends at the first
   * forbidden character.
   */
  protected boolean validateType(ValidationContext struct, CharArrayReference value,
      TypeAnnotation errorReference, boolean inValidatingContext) throws ValidationException {
    int length = value.length();
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      if ((c == '\n') || (c == '\r') || (c == '\t')) {
        if (inValidatingContext) {
          struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
              value.toString(), getDataTypeName()));
        }
        return false;
      }
    }

    return true;
  }
  
	/**
	 * The whiteSpace of xs:normalizedString is replace.
	 */
	protected int getWhiteSpace(boolean isDTD) {
		return 2;
	}

	/**
	 * 
	 * @see com.drabenix.validation.facets.simple.XSDString#getClassId()
	 */
	public int getClassId() {
		return CLASS;
	}
	
	/**
	 * The new facet is built from schemaType alone, as this class declares no copy constructor.
	 */
	public ValidationFacet copy(SchemaComponent schemaType) {
		return new XSDNormalizedString(schemaType);
	}
	
	/**
	 * @see com.drabenix.validation.facets.ValidationFacet#getDataType()
	 */
	public int getDataType() {
		return 43;
	}
}
