/*
 * Checks whether a character sequence is a lexically valid xsd:time value: two-digit hours,
 * minutes and seconds joined by colons, an optional fraction of at least one digit, and an
 * optional Z or signed hh:mm offset. validateType reads the value left to right at fixed index
 * positions. At the first broken rule it reports a simple-type validation error to the context
 * when throwException is set, and returns false either way. merge hands only six facet class ids
 * on to the parent class, copy builds a new facet for another schema component, and getClassId and
 * getDataType return fixed numbers.
 */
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
 * <p>This validationFacet represents the XSD built-in datatype xsd:time.</p>
 * <p/>
 * <pre>
 * Lexical representation
 * *  Time
 *      * Format: hh:mm:ss
 *      * Key:
 *          * hh represents hours (00-23)
 *          * mm represents minutes (00-59)
 *          * ss represents seconds (00-59)
 *      * Format:
 *          *  hh:mm:ss.sss Includes optional time zone
 *  * The boundary values of each field is as follows:
 *      * 00 to 23 for hh
 *      * 00 to 59 for mm and ss
 *      * sss is one or more decimal digits
 *  * An optional time zone can be included:
 *      * Z, or
 *      * +hh:mm / -hh:mm with hh from 00 to 23 and mm from 00 to 59
 * </pre>
 */
public final class XSDTime extends XDTAnyAtomicType {

    /**
     * Returned by getClassId; it is a separate number from the one getDataType returns.
     */
    public final static int CLASS = 50;

    /**
     * minimum length
     */
    private static final int MIN_LENGTH = 8;
    /**
     * When this character appears after the seconds or fraction, it must be the last character of
     * the value.
     */
    private static final char ZULU_TIME = 'Z';

    /**
     * Counts only the characters after the sign: two hour digits, a colon and two minute digits.
     */
    private static final int TZ_COUNT = 5; // length of timezone part

    public XSDTime(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    public XSDTime(SchemaComponent value, XSDTime facet) {
        super(value, facet);
    }

    protected boolean validateType(ValidationContext vcontext, CharArrayReference value, TypeAnnotation
            typeAnnotation, boolean throwException)
            throws ValidationException {

        assert (value != null) : "XSDTime::validate(): value is null.";
        int vLen = value.length();
        // The length test comes first so that the short-circuit keeps charAt(2) and charAt(5)
        // within bounds for values shorter than eight characters.
        if (vLen < MIN_LENGTH || value.charAt(2) != ':'
                || value.charAt(5) != ':') {
            // invalid lexical space
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // No sign or date part is allowed, so the six time digits always sit at indices 0, 1, 3,
        // 4, 6 and 7; for "09:30:15", c0 is '0' and c7 is '5'.
        char c0 = value.charAt(0);
        char c1 = value.charAt(1);
        char c3 = value.charAt(3);
        char c4 = value.charAt(4);
        char c6 = value.charAt(6);
        char c7 = value.charAt(7);

        if (!(CharacterClasses.isDigit(c0) && CharacterClasses.isDigit(c1)
                && CharacterClasses.isDigit(c3) && CharacterClasses.isDigit(c4)
                && CharacterClasses.isDigit(c6) && CharacterClasses.isDigit(c7))) {
            // invalid lexical space
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // Each pair of digit characters becomes a number by subtracting '0'; "23" gives 2 * 10 + 3
        // = 23.
        int h = (c0 - '0') * 10 + (c1 - '0');
        int m = (c3 - '0') * 10 + (c4 - '0');
        int s = (c6 - '0') * 10 + (c7 - '0');


        // "24:00:00" is rejected here because h is 24, and "12:00:60" is rejected because s is 60.
        if (h > 23 || m > 59 || s > 59) {
            // invalid lexical space
            if (throwException) {
                vcontext.error(ValidationConstraint.simpleTypeValidation(
                        getSchemaComponent().toString(),
                        value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // A value of exactly eight characters has neither fraction nor zone and goes straight to
        // the final return true.
        if (vLen > 8) {
            int startTZ = 8; // timezone start index

            if (value.charAt(8) == '.') {
                // A dot must be followed by at least one digit, so "12:00:00." (length 9) and
                // "12:00:00.Z" both fail.
                if (vLen < 10 || !CharacterClasses.isDigit(value.charAt(9))) {
                    // invalid lexical space
                    if (throwException) {
                        vcontext.error(ValidationConstraint.simpleTypeValidation(
                                getSchemaComponent().toString(),
                                value.toString(),
                                getDataTypeName()));
                    }
                    return false;
                }
                // The digit at index 9 is already checked, so scanning starts at 10 and stops at
                // the first non-digit or at the end; that position is where a zone must begin.
                startTZ = 10;
                while (startTZ < vLen && CharacterClasses.isDigit(value.charAt(startTZ))) {
                    startTZ++;
                }
            }

            // If the fraction ran to the end of the value, there is no zone and the value is
            // accepted.
            if (startTZ < vLen) {
                char ch = value.charAt(startTZ);
                if (ch == ZULU_TIME) {
                    startTZ++;
                    // "12:00:00Z" has length 9, so startTZ becomes 9 and matches; "12:00:00Zx"
                    // fails because a character follows Z.
                    if (startTZ != vLen) {
                        // invalid lexical space
                        if (throwException) {
                            vcontext.error(ValidationConstraint.simpleTypeValidation(
                                    getSchemaComponent().toString(),
                                    value.toString(),
                                    getDataTypeName()));
                        }
                        return false;
                    }
                } else if (ch == '+' || ch == '-') {

                    startTZ++;

                    // The offset must take up exactly the rest of the value; for
                    // "13:45:30.25+05:30" (length 17) the sign is at 11, startTZ becomes 12 and 12
                    // + 5 = 17.
                    if (startTZ + TZ_COUNT == vLen) {

                        char tz0 = value.charAt(startTZ);
                        char tz1 = value.charAt(startTZ + 1);
                        char tz3 = value.charAt(startTZ + 3);
                        char tz4 = value.charAt(startTZ + 4);

                        if (CharacterClasses.isDigit(tz0) && CharacterClasses.isDigit(tz1)
                                && CharacterClasses.isDigit(tz3)
                                && CharacterClasses.isDigit(tz4)
                                && (value.charAt(startTZ + 2) == ':')) {
                            // Reusing h and m is harmless because the time fields were already
                            // accepted. Offsets from 00:00 to 14:00 pass; "+14:01" fails.
                            h = (tz0 - '0') * 10 + (tz1 - '0');
                            m = (tz3 - '0') * 10 + (tz4 - '0');
                            // The offset hour is held to 14 or less, a tighter range than the 23
                            // allowed for the time's own hour, and at hour 14 only minute 00 is
                            // accepted.
                            if (h > 14 || m > 59 || (h == 14 && m > 0)) {
                                // invalid lexical space
                                if (throwException) {
                                    vcontext.error(ValidationConstraint.simpleTypeValidation(
                                            getSchemaComponent().toString(),
                                            value.toString(),
                                            getDataTypeName()));
                                }
                                return false;
                            }
                        } else {
                            // invalid lexical space
                            if (throwException) {
                                vcontext.error(ValidationConstraint.simpleTypeValidation(
                                        getSchemaComponent().toString(),
                                        value.toString(),
                                        getDataTypeName()));
                            }
                            return false;
                        }
                    } else {
                        // invalid lexical space
                        if (throwException) {
                            vcontext.error(ValidationConstraint.simpleTypeValidation(
                                    getSchemaComponent().toString(),
                                    value.toString(),
                                    getDataTypeName()));
                        }
                        return false;
                    }
                } else {
                    // invalid lexical space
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

        // Reached only when every check on the time fields, the fraction and the zone has passed.
        return true;
    }

    /**
     * @see ValidationFacet#getClassId()
     */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * Merge the attributes of this ValidationFacet and another ValidationFacet.
     * Only the facets whose class id is listed below are merged.
     */

    public boolean merge(
            ValidationContext context,
            ValidationFacet that,
            boolean isBase)
            throws ValidationException {

        // Only a facet whose class id is one of these six values reaches super.merge; for any
        // other id the method returns false without calling the parent.
        switch (that.getClassId()) {
            case 61:
            case 64:
            case 65:
            case 67:
            case 68:
            case 70:
                return super.merge(context, that, isBase);
            default:
                return false;
        }
    }

    /**
     * @see ValidationFacet#copy(SchemaComponent)
     **/
    public ValidationFacet copy(SchemaComponent value) {
        // Passes this facet to the two-argument constructor, so the new instance is tied to the
        // given schema component.
        return new XSDTime(value, this);
    }

    /**
     * @return the data type
     */
    public int getDataType() {
        return 49;
    }
}
