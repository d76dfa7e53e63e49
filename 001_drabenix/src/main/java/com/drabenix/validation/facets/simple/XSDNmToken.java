/*
 * Validates xs:NMTOKEN text. Each character, including the first, must pass isNameCharacter, and
 * there is no separate start-character test as there is for names. A passing value whose type
 * annotation meets the standalone external-subset condition also gets a DTD error report, without
 * failing.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * See the spec for why Nmtoken is of type token.
 */

public final class XSDNmToken extends XSDToken {
  
  public static final int CLASS = 40;
  
	
	
	/**
	 * Default Constructor
	 */
	public XSDNmToken(SchemaComponent schemaType) {
		super(schemaType);
	}
	
	/**
	 * Copy
	 */
	public XSDNmToken(SchemaComponent schemaType, XSDNmToken copy) {
		super(schemaType, copy);
	}

	/**
	 * A bad character makes the method return at once, after at most one error report. The later
	 * isWellFormed test only catches the empty value.
	 */
	protected boolean validateType(ValidationContext struct, CharArrayReference value,
        TypeAnnotation errorReference, boolean inValidatingContext)
        throws ValidationException {

    int length = value.length();
    boolean isWellFormed = false;

    if (length != 0) {
      // Name Character Check
      for (int i = 0; i < length; i++) {
        if (!CharacterClasses.isNameCharacter(value.charAt(i))) {
          if (inValidatingContext) {
            struct.error(
                ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
                    value.toString(), getDataTypeName()));
          }
          return false;
        }
      }
      isWellFormed = true;
    }

    if (!isWellFormed) {
      if (inValidatingContext) {
        struct.error(ValidationConstraint.simpleTypeValidation(getSchemaComponent().toString(),
            value.toString(), getDataTypeName()));
      }
      return false;
    }
    
    // if an external attribute has non-cdata types and was normalized,
    // then, we produce an error if standalone yes
    SchemaComponent type = (errorReference != null) ? errorReference.getSchemaType() : null;
    // The error is added to the context, but the method still returns true, so a standalone
    // violation is reported without rejecting the token.
    if ((type != null) && (type.getClassId() == 2) && struct.isStandalone()
        && type.isExternalSubset() && errorReference.isWhiteSpaceNormalized()) {
      struct.error(DTDConstraint.attributeNormalizedExternalSubset(type.getName().toString(), type
          .getBase().toString(), value.toString()));
    }

    return true;
  }
	
	/**
	 * 
	 * @see XSDToken#getClassId()
	 */
	public int getClassId() {
		return CLASS;
	}
	
	public ValidationFacet copy(SchemaComponent schemaType) {
		return new XSDNmToken(schemaType, this);
	}
	
	/**
	 * @see ValidationFacet#getDataType()
	 */
	public int getDataType() {
		return 39;
	}

    /**
     * The whiteSpace of xs:NMTOKEN is collapse, in a DTD and in a schema.
     */
    protected int getWhiteSpace(boolean isInVC) {
      // Unlike the ID facets, the result ignores isInVC and is always 1.
      return 1;
    }
}
