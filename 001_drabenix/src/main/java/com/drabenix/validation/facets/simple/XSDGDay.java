/*
 * Checks the lexical form of a day-of-month value by fixed positions: three leading '-', then two
 * digits forming a day from 1 to 31, then optionally a 'Z' or a signed hh:mm offset. Only lengths
 * 5, 6 and 11 can pass, and the total length picks which timezone form is checked. The day is not
 * tied to any month, so "---31" passes. Errors are reported through the context only when
 * throwException is true. merge forwards a fixed set of facet class ids to the superclass.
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

public final class XSDGDay extends XDTAnyAtomicType {

    public static final int CLASS = 24;

    public XSDGDay(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDGDay(SchemaComponent schemaComponent, XSDGDay gDay) {
        super(schemaComponent, gDay);
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDGDay::validate(): value is null.";
        int length = value.length();

        // make sure this is a GDay (at least "-\-\-DD")
        if (length < MIN_LENGTH || value.charAt(0) != '-'
                || value.charAt(1) != '-' || value.charAt(2) != '-') {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // is this a valid day ?
        char ch1 = value.charAt(3);
        char ch2 = value.charAt(4);
        if (!CharacterClasses.isDigit(ch1) || !CharacterClasses.isDigit(ch2)) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }
        // Example "---07": ('0' - '0') * 10 + ('7' - '0') gives 7.
        int day = (ch1 - '0') * 10 + (ch2 - '0');
        // Example: "---00" gives 0 and "---32" gives 32, and both fall outside 1 to 31.
        if (day < MIN_DAYS || day > MAX_DAYS) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // A length of exactly 5 means no timezone, and the value goes straight to true.
        if (length > 5) {
            // Reading index 5 is in range because the length exceeds 5 here.
            char firstTimeZoneChar = value.charAt(5);

            // too long for any timezone
            if (length > LENGTH_WITH_TIMEZONE) {
                if (throwException) {
                    context.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(), value
                                    .toString(), getDataTypeName()));
                }
                return false;
            }
            else if (length == 6 && firstTimeZoneChar == TIMEZONE_INDICATOR) {
                // Z syntax is ok
            }
            else if (length == LENGTH_WITH_TIMEZONE
                    && (firstTimeZoneChar == '+' || firstTimeZoneChar == '-')) {
                // Layout for "---15+05:30": the sign is at 5, the digits at 6–7, the ':' at 8 and
                // the digits at 9–10. The form is checked, then the hour must not exceed 14 and the
                // minutes must be below 60.
                if (value.charAt(8) != ':' || !CharacterClasses.isDigit(value.charAt(6))
                        || !CharacterClasses.isDigit(value.charAt(7))
                        || !CharacterClasses.isDigit(value.charAt(9))
                        || !CharacterClasses.isDigit(value.charAt(10))
                        || (value.charAt(6) - '0') * 10 + (value.charAt(7) - '0') > 14
                        || (value.charAt(9) - '0') * 10 + (value.charAt(10) - '0') > 59) {
                    // Example "---15+05:30": the digits at 6 and 7 give 5 and those at 9 and 10
                    // give 30, so it passes. "+15:00" fails on the hour and "+14:60" on the
                    // minutes. The hour limit ignores the minutes, so "+14:30" passes.
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
            }
            else {
                // not -\-\-DDZ or -\-\-DD-ZZ:ZZ
                if (throwException) {
                    // Example: "---15Z0" has length 7 and "---15X" has a character other than 'Z'
                    // at 5, so both fail here.
                    context.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(), value
                                    .toString(), getDataTypeName()));
                }
                return false;
            }
        }

        return true;
    }

    public final int getClassId() {
        return CLASS;
    }

    public boolean merge(ValidationContext context, ValidationFacet facet,
            boolean rethrow) throws ValidationException {
        switch (facet.getClassId()) {
        case 61:
        case 64:
        case 65:
        case 67:
        case 68:
        case 70:
            return super.merge(context, facet, rethrow);
        default:
            break;
        }
        return false;
    }

    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDGDay(schemaComponent, this);
    }

    public int getDataType() {
        return 23;
    }

    private static final char TIMEZONE_INDICATOR = 'Z';

    /**
     * Length of the bare form ---DD.
     */
    private static final int MIN_LENGTH = 5;

    private static final int MIN_DAYS = 1;

    private static final int MAX_DAYS = 31;

    private static final int LENGTH_WITH_TIMEZONE = 11; // "-\-\-DD+ZZ:ZZ"
}
