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
 * <p> This validationFacet represents the XSD built-in datatype xsd:token.</p>
 * <pre>
 * Token datatype is based on string and is defined with the following constraints:
 * the value has no leading or trailing whitespace, contains no whitespace
 * other than single spaces, and contains no two adjacent spaces.
 * </pre>
 */
public class XSDToken extends XSDString {

    /**
     * Identifier returned by getClassId.
     */
    public final static int CLASS = 51;

    public XSDToken(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDToken(SchemaComponent value, XSDToken facet) {
        super(value, facet);
    }

    /**
     * Unlike XSDXPath, an empty value is accepted here, because every check is skipped when vLen
     * is 0.
     */
    protected boolean validateType(ValidationContext vcontext, CharArrayReference value,
                                   TypeAnnotation typeAnnotation, boolean throwException)
            throws ValidationException {

        assert (value != null) : "XSDToken::validate(): value is null.";
        int vLen = value.length();
        boolean lastWhiteSpace = false;
        char c;

        // check first and last
        if (vLen != 0 && (CharacterClasses.isWhitespace(value.charAt(0))
                || CharacterClasses.isWhitespace(value.charAt(vLen - 1)))) {
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // Index 0 was already tested for whitespace, but the scan starts at 0 so it is still
        // checked as a simple string character.
        for (int i = 0; i < vLen; i++) {
            c = value.charAt(i);
            if (CharacterClasses.isWhitespace(c)) {
                // Only a single 0x20 space is allowed. A tab, CR, LF or a second consecutive space
                // fails, so "a  b" is rejected at index 2.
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
                // Non-whitespace characters must also pass isSimpleStringCharacter, and each one
                // clears the space run.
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

        /*
         * Report a normalized attribute value declared in the external subset
         * of a standalone document
         */
        SchemaComponent attrType = typeAnnotation != null ? typeAnnotation.getSchemaType() : null;
        // This only reports. The result stays true. The test is skipped when typeAnnotation is
        // null, and short-circuiting ensures isWhiteSpaceNormalized is called only on a non-null
        // annotation.
        if (attrType != null
                && attrType.getClassId() == 2
                && vcontext.isStandalone()
                && attrType.isExternalSubset()
                && typeAnnotation.isWhiteSpaceNormalized()) {
            // Reported whether or not throwException is set.
            vcontext.error(DTDConstraint.attributeNormalizedExternalSubset(
                    attrType.getName().toString(),
                    attrType.getBase().toString(),
                    value.toString()));
        }

        return true;
    }

    /**
     * The whiteSpace of xs:token is collapse.
     */
    protected int getWhiteSpace(boolean isDTD) {
        return 1;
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
        return new XSDToken(value, this);
    }

    /**
     * @return the data type
     */
    public int getDataType() {
        // Same data type code as XSDXPath.
        return 50;
    }
}
