/*
 * Checks the lexical form of a duration in a single left-to-right scan: an optional '-', a
 * mandatory 'P', then digit runs that are each closed by a component letter. The position of the
 * first 'T' is found up front. It decides whether 'M' means month or minute and which letters are
 * allowed where. Two locals carry the scan. duration holds the order counter of the last component
 * seen, so counters must strictly rise. index marks where the current digit run starts, so i -
 * index == 0 means a letter with no digits. isComponentSupported is a hook that lets an override
 * refuse components.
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
 * <code>XSDDuration</code>
 * <p>
 * Implementation of schema type <xs:duration/>
 */
public class XSDDuration extends XDTAnyAtomicType {
    
    public static final int CLASS = 20;

    public XSDDuration(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDDuration(SchemaComponent schemaComponent, XSDDuration duration) {
        super(schemaComponent, duration);
    }
    
    /**
     * Returns true for every counter, so here only component order and syntax limit the value.
     */
    protected boolean isComponentSupported(int component) {
        return true;
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDDuration::validate(): value is null.";

        int length = value.length();
        
        // Rejecting an empty value here keeps the charAt(0) below in range.
        if (length == 0) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // start scanning
        int index = 0;
        if (value.charAt(index) == '-') {
            ++index; // skip possible minus sign
        }
        // After an optional '-', the next character must be 'P', so "-" alone and "1Y" both fail.
        if (index == length || value.charAt(index) != DURATION_INDICATOR) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }
        // A value that ends right after 'P', such as "P" or "-P", has no components and is
        // rejected.
        if (++index == length) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        // the "T" separator must not end the value and must follow
        // either the "P" or a date component
        int timeSeparatorIndex = value.indexOf(TIME_SEPARATOR, index);
        if (timeSeparatorIndex >= 0) {
            // "PT" and "P1DT" fail here because nothing follows the 'T'.
            if (timeSeparatorIndex + 1 == length) {
                if (throwException) {
                    context.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(), value
                                    .toString(), getDataTypeName()));
                }
                return false;
            }
            // The search starts at index, which is past 'P', so timeSeparatorIndex - 1 is never
            // negative. Example: "P1T2H" fails because the 'T' follows the digit '1'.
            char previous = value.charAt(timeSeparatorIndex - 1);
            if (previous != DURATION_INDICATOR && previous != YEAR_COMPONENT
                    && previous != MONTH_COMPONENT && previous != DAY_COMPONENT) {
                if (throwException) {
                    context.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(), value
                                    .toString(), getDataTypeName()));
                }
                return false;
            }
        }

        // 0 means no component yet. Each accepted letter raises it to its counter, and the checks
        // below reject a counter that is not above it, so "P1D1Y" fails at 'Y'.
        int duration = 0;
        // Digits are skipped. Each letter checks its digit run, from index to i, against the
        // component rules, then moves index past itself.
        for (int i = index; i < length; i++) {
            final char ch = value.charAt(i);
            if (CharacterClasses.isDigit(ch)) {
                continue;
            }
            switch (ch) {
            case TIME_SEPARATOR:
                // Only the first 'T', found above, is accepted.
                if (i != timeSeparatorIndex) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                // Moving index past the 'T' makes the first time component need its own digits, so
                // "P1DTH" is rejected at 'H'. duration is left unchanged.
                index = i + 1;
                break;
            case DAY_COMPONENT:
                // A run where i - index == 0 has no digits, so "PD" is rejected. A 'D' after any
                // day or later component, or after the 'T', is also rejected.
                if (!isComponentSupported(DAY_COUNTER) || duration >= DAY_COUNTER || i - index == 0 || (timeSeparatorIndex >= 0 && i > timeSeparatorIndex)) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                // Trace "P1Y2D": after 'Y', index is 3, so at 'D' (i = 4) the run holds one digit
                // and duration 1 is below 3, and the day is accepted.
                duration = DAY_COUNTER;
                index = i + 1;
                break;
            case HOUR_COMPONENT:
                // The hour needs the 'T' and digits before it and no hour, minute or second
                // component before it.
                if (!(isComponentSupported(HOUR_COUNTER) && (timeSeparatorIndex >= 0 && i > timeSeparatorIndex) && duration < HOUR_COUNTER && i - index != 0)) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                // Example "PT4H": the 'T' is at 1 and the 'H' at 3, and the run from 2 to 3 has
                // one digit, so the hour is accepted.
                duration = HOUR_COUNTER;
                index = i + 1;
                break;
            case MONTH_COMPONENT:
                // - before the "T" separator, "M" is the month in the date.
                // After it, it's the minute in the time
                final int counter = (timeSeparatorIndex >= 0 && i > timeSeparatorIndex) ? MINUTE_COUNTER : MONTH_COUNTER;
                if (!isComponentSupported(counter) || duration >= counter || i - index == 0) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                duration = counter;
                index = i + 1;
                break;
            case SECOND_COMPONENT:
                // The second must be the last component. It needs the 'T' and digits and cannot
                // repeat.
                if (!(isComponentSupported(SECOND_COUNTER) && (timeSeparatorIndex >= 0 && i > timeSeparatorIndex) && duration < SECOND_COUNTER && i - index != 0)) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                // Seconds have the highest counter, so any component letter after 'S' fails its
                // order check, and so does a '.' after it.
                duration = SECOND_COUNTER;
                index = i + 1;
                break;
            case YEAR_COMPONENT:
                // The year must come first, before the 'T', and needs digits, so "P2M1Y" is
                // rejected.
                if (!(isComponentSupported(YEAR_COUNTER) && duration < YEAR_COUNTER && i - index != 0 && (timeSeparatorIndex < 0 || i < timeSeparatorIndex))) {
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                duration = YEAR_COUNTER;
                index = i + 1;
                break;

            default:
                // any other character must be a '.' that follows digits, and only the seconds may
                // have a fraction, so the digits after it must be closed by 'S'
                int end = i + 1;
                while (end < length && CharacterClasses.isDigit(value.charAt(end))) {
                    end++;
                }
                // Trace "PT1.5S": at the '.' (i = 3) index is 2, so one digit precedes it. end
                // stops at 5, where 'S' sits, so the '.' is accepted.
                if(ch != '.' || duration >= SECOND_COUNTER || i - index == 0 || end == length || value.charAt(end) != SECOND_COMPONENT){
                    if (throwException) {
                        context.error(ValidationConstraint.simpleTypeValidation(
                                this.getSchemaComponent().toString(), value
                                        .toString(), getDataTypeName()));
                    }
                    return false;
                }
                // index moves past the '.', so the fraction digits become the run that 'S' checks.
                // "PT1.S" passes here but then fails at 'S' with an empty run.
                index = i + 1;
                break;
            }
        }
        // Last Component cannot be numeric
        if (CharacterClasses.isDigit(value.charAt(length - 1))) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        return true;
    }

    public final int getClassId() {
        return CLASS;
    }

    public boolean merge(ValidationContext context, ValidationFacet facet,
            boolean rethrow) throws ValidationException {
        // Only the ids in this shorter list reach the superclass; all others return false.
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
        return new XSDDuration(schemaComponent, this);
    }
    
    public int getDataType() {
        return 19;
    }    

    /**
     * The counters 1 to 6 follow the order in which components must appear. The scan relies on
     * them rising, and month and minute share the 'M' letter.
     */
    protected static final int YEAR_COUNTER = 1;

    protected static final int MONTH_COUNTER = 2;

    protected static final int DAY_COUNTER = 3;

    protected static final int HOUR_COUNTER = 4;

    protected static final int MINUTE_COUNTER = 5;

    protected static final int SECOND_COUNTER = 6;

    private static final char DURATION_INDICATOR = 'P';

    private static final char YEAR_COMPONENT = 'Y';

    private static final char MONTH_COMPONENT = 'M';

    private static final char DAY_COMPONENT = 'D';

    private static final char HOUR_COMPONENT = 'H';

    private static final char SECOND_COMPONENT = 'S';

    private static final char TIME_SEPARATOR = 'T';
}
