package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <p/> This validationFacet represents XPath values, checked with
 * the lexical rules of xsd:token.
 * <p/>
 * <pre>
 * The value must not be empty, has no leading or trailing whitespace,
 * contains no whitespace other than single spaces, and contains no
 * two adjacent spaces.
 * </pre>
 */
public class XSDXPath extends XSDString {

    /**
     * Identifier returned by getClassId.
     */
    public final static int CLASS = 701;

    public XSDXPath(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDXPath(SchemaComponent value, XSDXPath facet) {
        super(value, facet);
    }

    /**
     * Applies the same scan as XSDToken, except that the empty value is rejected and there is no
     * standalone report.
     */
    protected boolean validateType(ValidationContext vcontext, CharArrayReference value, TypeAnnotation annotation, boolean throwException)
            throws ValidationException {

        assert (value != null) : "XSDToken::validate(): value is null.";
        int vLen = value.length();
        boolean lastWhiteSpace = false;
        char c;

        // check first and last
        if (vLen == 0
                || CharacterClasses.isWhitespace(value.charAt(0))
                || CharacterClasses.isWhitespace(value.charAt(vLen - 1))) {
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // Index 0 was already tested for whitespace; the scan starts at 0 so its class is checked too.
        for (int i = 0; i < vLen; i++) {
            c = value.charAt(i);
            if (CharacterClasses.isWhitespace(c)) {
                // Only one 0x20 space may appear between non-whitespace characters. Any other
                // whitespace, or a doubled space, fails.
                if (c == 32 && !lastWhiteSpace) {
                    lastWhiteSpace = true;
                } else {
                    if (throwException) {
                        vcontext.error(ValidationConstraint.simpleTypeValidation(
                                getSchemaComponent().toString(),
                                value.toString(),
                                getDataTypeName()));
                    }
                    return false;
                }
            } else {
                // Non-whitespace must pass isSimpleStringCharacter, and it resets the space run.
                if (CharacterClasses.isSimpleStringCharacter(c)) {
                    lastWhiteSpace = false;
                } else {
                    if (throwException) {
                        vcontext.error(ValidationConstraint.simpleTypeValidation(
                                getSchemaComponent().toString(),
                                value.toString(),
                                getDataTypeName()));
                    }
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * @see ValidationFacet#getClassId()
     */
    public int getClassId() {
        return CLASS;
    }

    /**
     * overrides super function
     */
    public ValidationFacet copy(SchemaComponent value) {
        return new XSDXPath(value, this);
    }

    /**
     * @return the data type
     */
    public int getDataType() {
        // Same data type code as XSDToken.
        return 50;
    }
}
