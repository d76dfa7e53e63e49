package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <p> This validationFacet represents the XSD built-in datatype xsd:language.</p>
 * <pre>
 * A language tag is a token matching [a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*,
 * such as "en" or "en-GB".
 * </pre>
 */
public class XSDLanguage extends XSDToken {

    /**
     * Identifier returned by getClassId.
     */
    public final static int CLASS = 35;

    /**
     * Longest subtag allowed.
     */
    private static final int MAX_SUBTAG_LENGTH = 8;

    /**
     * Creates the facet of the built-in type.
     */
    public XSDLanguage(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDLanguage(SchemaComponent value, XSDLanguage facet) {
        super(value, facet);
    }

    /**
     * The token checks run first. The value is then split on '-': the first
     * subtag holds letters only, the others letters and digits, each 1 to 8
     * characters long.
     */
    protected boolean validateType(ValidationContext vcontext, CharArrayReference value,
                                   TypeAnnotation typeAnnotation, boolean throwException)
            throws ValidationException {

        assert (value != null) : "XSDLanguage::validate(): value is null.";

        if (!super.validateType(vcontext, value, typeAnnotation, throwException)) {
            return false;
        }

        int vLen = value.length();
        int subtagLength = 0;
        boolean isFirstSubtag = true;
        boolean isValid = vLen != 0;

        for (int i = 0; isValid && i < vLen; i++) {
            char c = value.charAt(i);
            if (c == '-') {
                // a subtag may not be empty
                isValid = subtagLength != 0;
                isFirstSubtag = false;
                subtagLength = 0;
            } else {
                boolean isLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                boolean isDigit = c >= '0' && c <= '9';
                isValid = (isLetter || (isDigit && !isFirstSubtag))
                        && ++subtagLength <= MAX_SUBTAG_LENGTH;
            }
        }

        // the last subtag may not be empty either
        if (!isValid || subtagLength == 0) {
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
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
        return new XSDLanguage(value, this);
    }

    /**
     * @return the data type
     */
    public int getDataType() {
        return 34;
    }
}
