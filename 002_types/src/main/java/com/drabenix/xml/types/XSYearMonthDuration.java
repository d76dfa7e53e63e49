package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;

import java.math.BigDecimal;

/**
 * Internal use only.
 *
 */
public class XSYearMonthDuration extends XSDuration {

    /**
     * The text "P0M", used by assumeZero.
     */
    public static final char[] CANONICAL_ZERO = { 'P', '0', 'M' };
    /**
     * Internal use only.
     */
    public XSYearMonthDuration() {
        super();
    }

    /**
     * Internal use only.
     *
     * @param charArray the character array to attach to this
     *                  object.
     * @param startIndex the index in the array at which to begin copying.
     * @param lengthToAttach the number of characters to attach from the array.
     */
    public XSYearMonthDuration(char[] charArray, int startIndex,
            int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef a <code>CharArrayReference</code> object containing
     *                     the data to attach to this object.
     */
    public XSYearMonthDuration(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     *  Internal use only.
     */
    public XSYearMonthDuration(String val) {
        super(val);
    }

    /**
     * Internal use only.
     */
    protected XSYearMonthDuration(XSYearMonthDuration other, boolean copy) {
        super(other, copy);
    }

    /**
     * Converts the duration to the number of days as an int and returns
     * the canonical form as a byte array. Precision is not maintained.
     * This method is used primarily for copying the XPath values into native
     * memory.
     * @return byte[] - The duration as the number of days in canonical form.
     */
    public byte[] toNativeBytes() {
        NativeInteger tmpObj = null;
        try {
            // Years, months and days are each narrowed to int and turned into a day count, so
            // precision is lost. With assertions off, an OverflowException returns null.
            tmpObj = new NativeInteger((int)
                    DateHelper.inEpochDays((int) getYears(),
                                           (int) getMonths(),
                                           (int) getDays()));
            return tmpObj.getCanonicalForm();
        }
        catch (OverflowException e) {
            assert false :
                    "XSYearMonthDuration::toNativeBytes- Internal Error - Overflowed.";
        }
        return null;
    }

    /**
     * Copies the value of this object, in canonical form, into the
     * <code>TypedValue</code> provided.
     *
     * @param item a <code>TypedValue</code> to have this object's value
     *             copied to it.
     */
    public void inCanonicalForm(TypedValue item) {
        // item must not be null, and only an assertion guards it.
        assert(item != null) :
                "XSYearMonthDuration::inCanonicalForm(): value is null.";

        // When the target is this object, m_offsets are rewritten while the text is built so they
        // index into the new text. Any other target leaves this object's offsets untouched.
        boolean equal = (item == this);

        try {
            // Check if months is at least 12, if not just point to this object
            long months = getMonths();

            // Only 12 months or more forces a rewrite, e.g. P1Y14M becomes P2Y2M. Below 12 the
            // value is attached unchanged.
            boolean isGreaterThan12 = months >= 12L;
            long years = getYears();
            if (isGreaterThan12) {
                // If at least 12 months, get the number of years
                // and the remaining months
                years += (months / 12L);
                months %= 12L;
                //Construct the in canonical form;  PnYnM
                UnsyncStringBuffer temp = new UnsyncStringBuffer(m_length + 1);
                if (m_negative)
                    temp.append('-');
                temp.append('P');
                if (years != 0) {
                    // For "P2Y2M" this gives offsets 0 and 1 of 1 and 1 for the year digits, and
                    // offsets 2 and 3 of 3 and 1 for the months. A leading '-' shifts each start
                    // by one.
                    if (equal)
                        m_offsets[0] = temp.length();
                    temp.append(years);
                    if (equal)
                        m_offsets[1] = temp.length() - m_offsets[0];
                    temp.append('Y');
                }
                else {
                    if (equal)
                        m_offsets[0] = -1;
                }

                // The month part is dropped only when whole years absorb it, e.g. P24M becomes
                // P2Y.
                if (months == 0 && years != 0) {
                    if (equal)
                        m_offsets[2] = -1;
                }
                else {
                    if (equal)
                        m_offsets[2] = temp.length();
                    temp.append(months);
                    if (equal)
                        m_offsets[3] = temp.length() - m_offsets[2];
                    temp.append('M');
                }
                item.attach(temp);
            }
            else {
                // Just copy to result
                item.attach(this);
            }
        }

        catch (OverflowException e) {
            // If months is at least 12, get the number of years
            // and the remaining months

            BigDecimal months = getMonthsDecimal();

            // Reached when getMonths or getYears throws OverflowException. The same normalization
            // is redone with BigDecimal values.
            boolean isGreaterThan12 = months.compareTo(Arithmetic._12_) >= 0;

            BigDecimal years = getYearsDecimal();
            if (isGreaterThan12) {
                BigDecimal years2 = months.divide(Arithmetic._12_, BigDecimal.ROUND_DOWN);
                years = years.add(years2);

                //Construct the in canonical form;  PnYnM
                UnsyncStringBuffer temp = new UnsyncStringBuffer(m_length + 1);
                if (m_negative)
                    temp.append('-');
                temp.append('P');
                if (years.compareTo(Arithmetic._0_) != 0) {
                    if (equal)
                        m_offsets[0] = temp.length();
                    temp.append(years);
                    if (equal)
                        m_offsets[1] = temp.length() - m_offsets[0];
                    temp.append('Y');
                }
                else {
                    if (equal)
                        m_offsets[0] = -1;
                }

                int modulo = Arithmetic.moduloInt(months, Arithmetic._12_, years2);

                if (modulo == 0) {
                    if (equal)
                        m_offsets[2] = -1;
                }
                else {
                    if (equal)
                        m_offsets[2] = temp.length();
                    temp.append(modulo);
                    if (equal)
                        m_offsets[3] = temp.length() - m_offsets[2];
                    temp.append('M');
                }
                item.attach(temp);
            }
            else {
                // No need to construct canonical form, just copy to result
                item.attach(this);
            }
        }
    }

    /**
     * Internal use only.
     */
    public TypedValue copyValue(boolean newMemory) {
        return new XSYearMonthDuration(this, newMemory);
    }

    /**
     * This method checks if the object is a valid value and type of this class.
     * @return boolean - true if object is a valid duration with no day or
     *                   time parts, false otherwise.
     */
    public boolean validate() {

        // Beyond general duration validity, offsets 4, 6, 8 and 10 must all be -1. Those are the
        // day and time parts this type may not carry.
        if (super.validate())
            return ((m_offsets[4] == -1) && (m_offsets[6] == -1) &&
                    (m_offsets[8] == -1) && (m_offsets[10] == -1));
        else
            return false;
    }

    /**
     * Internal use only.
     * <p>Sets this object to the canonical zero duration.</p>
     */
    public void assumeZero() {
        // Attaches the whole CANONICAL_ZERO array through the parent's char-array attach.
        super.attach(CANONICAL_ZERO, 0, CANONICAL_ZERO.length);
    }

    /**
     * Internal use only.
     */
    protected void initialize() {
        // type id of xsd:yearMonthDuration
        m_typeId =  55;
    }

}
