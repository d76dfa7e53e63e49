package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Superclass for atomic types that represent numeric values.
 *
 */
public abstract class XSNumeric extends XSAnyAtomicType {
    /**
     * Character values for XML Schema NaN.
     */
    public static final char[] NAN_LIT = { 'N', 'A', 'N' };
    /**
     * Character values for XML Schema infinity.
     */
    public static final char[] INFINITY_LIT = { 'I', 'N', 'F' };

    /**
     * Canonical form for Float +0.
     */
    protected static final char[] CANONICAL_FLOAT_PLUS_ZERO = 
                          new char[] { '0', '.', '0', 'E', '0' };
    /**
     * Canonical form for Float -0.
     */
    protected static final char[] CANONICAL_FLOAT_MINUS_ZERO = 
                         new char[] { '-', '0', '.', '0', 'E', '0' };
    /**
     * Canonical form for Float +Infinity.
     */
    protected static final char[] CANONICAL_FLOAT_POSITIVE_INF = 
                          new char[] { 'I', 'N', 'F' };
    /**
     * Canonical form for Float -Infinity.
     */
    protected static final char[] CANONICAL_FLOAT_NEGATIVE_INF = 
                          new char[] { '-', 'I', 'N', 'F' };
    /**
     * Canonical form for Float NaN.
     */
    protected static final char[] CANONICAL_FLOAT_NAN = 
                          new char[] { 'N', 'a', 'N' };

    /**
     * Character value for representing a true boolean
     * in a xs:decimal.
     */
    public static final char[] DECIMAL_TRUE  = { '1', '.', '0' };
    /**
     * Character value for representing a false boolean
     * in a xs:decimal.
     */
    public static final char[] DECIMAL_FALSE = { '0', '.', '0' };

    /**
     * The exponent character.
     */
    public static final char EXPONENT = 'E';

    /**
     * Initialize a zero string for us.
     */
    public static final char[] ZERO = { '0' };

    /**
     * Initialize a negative zero string for us.
     */
    public static final char[] NEGATIVE_ZERO = 
        CANONICAL_FLOAT_MINUS_ZERO;

    /**
     * Initialize a one string for us.
     */
    public static final char[] ONE = { '1' };

    /**
     * Initialize a dot zero string for us.
     */
    public static final char[] ZERO_POINT_ZERO = { '0', '.', '0' };
    /**
     * Uses a lowercase 'e', unlike EXPONENT and the canonical float forms.
     */
    public static final char[] ZERO_POINT_ZERO_E_ZERO =
        "0.0e0".toCharArray();

    /**
     * The offset in the offset array where the
     * sign data starts.
     */
    protected static final int SIGN_OFFSET = 0;
    /**
     * The index in the offset array where the
     * count of leading zeros is stored.
     */
    protected static final int SIGN_LENGTH = SIGN_OFFSET + 1;
    /**
     * The offset in the offset array where the
     * Integer data starts.
     */
    protected static final int INTEGER_OFFSET = SIGN_LENGTH + 1;
    /**
     * The length in the offset array where the
     * Integer data is stored.
     */
    protected static final int INTEGER_LENGTH = INTEGER_OFFSET + 1;
    /**
     * The offset in the offset array where the
     * fractional data starts.
     */
    protected static final int FRACTIONAL_OFFSET = INTEGER_LENGTH + 1;
    /**
     * The length in the offset array where the
     * fractional data is stored.
     */
    protected static final int FRACTIONAL_LENGTH = FRACTIONAL_OFFSET + 1;
    /**
     * The offset in the offset array where the
     * exponent data starts.
     */
    protected static final int EXPONENT_OFFSET = FRACTIONAL_LENGTH + 1;
    /**
     * The length in the offset array where the
     * exponent data is stored.
     */
    protected static final int EXPONENT_LENGTH = EXPONENT_OFFSET + 1;
    /**
     * Used for allocating the array for all the
     * offsets into this type.
     */
    protected static final int OFFSETS_LENGTH  = EXPONENT_LENGTH + 1;

    /**
     * The non-numeric literal code for the data,
     * or -1 if there is none.
     */
    protected int m_nonNumericLiteral;
    /**
     * The parsed offsets into the string.
     */
    protected int[] m_offsets;
    /**
     * The last offset of the data in this state.
     */
    protected int m_lastOffset;
    /**
     * Symbol for NaN in the state.
     * @see XSNumeric#m_nonNumericLiteral
     */
    protected static final int NAN_ID          = 1;
    /**
     * Symbol for NegativeInfinity in the state.
     * @see XSNumeric#m_nonNumericLiteral
     */
    protected static final int NEGATIVE_INF_ID = 2;
    /**
     * Symbol for PositiveInfinity in the state.
     * @see XSNumeric#m_nonNumericLiteral
     */
    protected static final int POSITIVE_INF_ID = 3;

    /**
     * Initialize this value.
     */
    public XSNumeric() {
        super();
        // -1 means no NaN or infinity literal; the literal codes start at 1.
        m_nonNumericLiteral = -1;
    }
    
    /**
     * Initialize this value with data.
     * @param source The char array containing the value.
     * @param offset The starting offset.
     * @param length The length of the data.
     */
    public XSNumeric(char[] source, int offset, int length) {
        super(source, offset, length);
        m_nonNumericLiteral = -1;
    }

    /**
     * Initialize this value with a string.
     * @param source The character buffer containing the value to parse.
     */
    public XSNumeric(CharArrayReference source) {
        super(source);
        m_nonNumericLiteral = -1;
    }

    /**
     * Initialize this value with a string.
     * @param source The string containing the value to parse.
     */
    protected XSNumeric(String source) {
        super(source);
        m_nonNumericLiteral = -1;
    }

    /**
     * This is a simple constructor for data sharing behavior 
     * by storage derived types.
     * @param value The object to make a shadow of.
     * @param shared Passed on to the superclass constructor.
     */
    protected XSNumeric(XSNumeric value, boolean shared) {
        super(value, shared);
    }

    /**
     * Examine this value and the passed in value as XML values and 
     * compare them for their distance apart for ordering purposes.
     * @param value The object to compare to.
     * @return 0 on equality, positive if this is greater than the
     *         passed in object and negative if this is less than the
     *         passed in object.
     * @exception TLException This is thrown if one of the values is 
     *                          NaN.
     */
    public int compare(TypedValue value) throws TLException {
        // Assertions may be disabled; a non-XSNumeric then fails with ClassCastException at the
        // cast below.
        assert value != null : "XSNumeric::compareTo(): object is null.";

        // Check for types.
        assert value instanceof XSNumeric : 
            "XSNumeric::compareTo(): type mismatch.";

        XSNumeric numericValue = (XSNumeric) value;

        // NaN is unordered, so it throws before any sign or digit is looked at.
        if (isNaN() || numericValue.isNaN())
            throw ValidityConstraint.naNDoesNotCompare(this.toString(),
                                                       numericValue.toString());
        // Finite pairs take the digit path. Any infinity goes to the rank comparison in the else
        // branch.
        if (!isInfinity() && !numericValue.isInfinity()) {
            //  Compare signs: if they differ, compare them.
            boolean sgn1 = !isNegative();
            boolean sgn2 = !numericValue.isNegative();

            // Zero has no size or sign of its own, so it is decided before signs and magnitudes.
            if (isZero() || numericValue.isZero())
                return isZero() ? (numericValue.isZero() ? 0 : (sgn2 ? -1 : 1)) : (sgn1 ? 1 : -1);

            // sgn1 is true for a positive value or a decimal zero, so -0 and 0 have the same sign;
            // with differing signs the positive one is greater.
            if (sgn1 != sgn2)
                    return sgn1 ? 1 : -1;

            //  Compare orders of magnitude.
            int x = this.getExponent();
            int y = numericValue.getExponent();
            int xd = this.getIntegerLength();
            int yd = numericValue.getIntegerLength();
            // An integer part of a lone '0' adds no place, so 0.5 sizes as .5.
            if (xd == 1 && m_source[this.getIntegerOffset()] == '0')
                xd = 0;
            if (yd == 1 && numericValue.m_source[numericValue.getIntegerOffset()] == '0')
                yd = 0;
            // Zeros leading a fraction with no integer place lower the size, so 0.05 sizes as 5E-2.
            int xz = 0;
            int yz = 0;
            if (xd == 0)
                while (xz < this.getFractionalLength()
                        && m_source[this.getFractionalOffset() + xz] == '0')
                    xz++;
            if (yd == 0)
                while (yz < numericValue.getFractionalLength()
                        && numericValue.m_source[numericValue.getFractionalOffset() + yz] == '0')
                    yz++;
            int xMag = x + xd - xz;
            int yMag = y + yd - yz;

            // For negative values a larger magnitude is the smaller number, hence the flipped
            // results.
            if (xMag > yMag)
                return sgn1 ? 1 : -1;
            if (xMag < yMag)
                return sgn1 ? -1 : 1;

            //  Absolute values are the same, so make sure we're normalized to
            //  the same value. The point is just before the fraction, or just past the integer
            //  part when there is no fraction.
            int xDecPoint = (this.getFractionalOffset() >= 0 ? this.getFractionalOffset() - 1
                    : this.getIntegerOffset() + this.getIntegerLength()) - this.getOffset();
            int yDecPoint = (numericValue.getFractionalOffset() >= 0
                    ? numericValue.getFractionalOffset() - 1
                    : numericValue.getIntegerOffset() + numericValue.getIntegerLength())
                    - numericValue.getOffset();

            // Comparison starts at the first significant integer digit, past any sign, stripped
            // leading zeros and a lone '0', or at the point. Positions here are measured from
            // getOffset().
            int xMax = xDecPoint - xd;
            int yMax = yDecPoint - yd;

            // The span end is pushed past the '.' and the fraction digits, from the first
            // significant digit. For "-5.25" that gives 1 + 3 + 1 = 5.
            xd += this.getFractionalOffset() >= 0 ?
                            this.getFractionalLength() + 1 :
                            0;
            xd += xMax;

            yd += numericValue.getFractionalOffset() >= 0 ?
                            numericValue.getFractionalLength() + 1 :
                            0;
            yd += yMax;

            // The compare then starts past the point and any zeros leading the fraction.
            if (xz > 0)
                xMax += xz + 1;
            if (yz > 0)
                yMax += yz + 1;

            //  They look like the same type of value. Compare them digit by digit,
            //  ignoring the decimal point.
            for (; xMax < xd && yMax < yd; xMax++, yMax++) {
                // The '.' is stepped over, so mantissa digits line up place by place once
                // magnitudes match.
                if (xMax == xDecPoint)
                    xMax++;

                char xLit = this.charAt(xMax);

                if (yMax == yDecPoint)
                    yMax++;

                char yLit = numericValue.charAt(yMax);

                // The first differing digit decides. A larger digit means a larger magnitude,
                // which is reversed for negatives.
                if (xLit < yLit) 
                    return sgn1 ? -1 : 1;

                if (xLit > yLit) 
                    return sgn1 ? 1 : -1;
            }

            //  The entire shared length was the same. If one of them has more
            //  digits, any non-zero digit among them makes it the greater one.
            if (yMax < yd) {
                // Equal shared digits with extra trailing digits: only a non-zero extra digit
                // makes a difference, so 1.50 and 1.5 compare equal.
                for (; yMax < yd; yMax++) {
                    if (yMax == yDecPoint)
                        yMax++;

                    char yLit = numericValue.charAt(yMax);

                    if (yLit != '0') 
                        return sgn1 ? -1 : 1;
                }
            }
            else if (xMax < xd) {
                // Same rule as above, with this value holding the extra digits.
                for (; xMax < xd; xMax++) {
                    if (xMax == xDecPoint)
                        xMax++;

                    char xLit = this.charAt(xMax);

                    if (xLit != '0') 
                        return sgn1 ? 1 : -1;
                }
            }
            else {
                //  They are the same.
                return 0;
            }
        }
        else {
            //  Order positive infinity, finite, negative infinity.
            int xComp = (this.isPositiveInfinity()) ? 1 :
                    (this.isNegativeInfinity()) ? -1 :
                    0;
            // Ranks: +INF is 1, any finite value 0, -INF is -1. Two infinities of the same sign
            // compare equal.
            int yComp = (numericValue.isPositiveInfinity()) ? 1 :
                    (numericValue.isNegativeInfinity()) ? -1 :
                    0;

            return xComp > yComp ? 1 :
                xComp == yComp ? 0 :
                -1;
        }

        //  Only trailing zeros differed.
        return 0;
    }
    
    /**
     * Return the value of this object in the form of a boolean. Used
     * when <i>AnyAtomicType</i> values are used in places where
     * <i>xs:boolean</i>s are expected.
     * @return The result cast as a <i>xs:boolean</i> as per XPath2 rules.
     */
    public final boolean effectiveBooleanValue() {
        // Empty, zero and NaN are false; every other value, infinities included, is true.
        return !isEmpty() && !isZero() && !isNaN();
    }

    /**
     * Convert this value into a boolean value.
     * @return The boolean value of this object.
     */
    public boolean booleanValue() {
        // Unlike effectiveBooleanValue, emptiness is not checked here.
        return !isZero() && !isNaN();
    }

    /**
     * Retrieve the sign of this number.
     * @return <b>true</b> unless this number has a leading '-' sign,
     *         <b>false</b> otherwise.
     * @see
     *     XSNumeric#getSignOffset
     */
    public final boolean getSign() {
        int signOffset = getSignOffset();

        // No sign and '+' both count as positive.
        return signOffset == -1 || m_source[signOffset] != '-';
    }

    /**
     * Retrieve the offset of the sign data in this numeric.
     * Computes the values if needed.
     * @return The offset into the internal string of the sign data. This
     *         offset will point to a '-' or '+' character. If neither character
     *         is present this value is -1.
     */
    public final int getSignOffset() {
        // Offsets are computed lazily; every getter parses first while m_isDirty is set, and empty
        // data yields -1 or 0.
        if (m_isDirty) 
            parse();

        return isEmpty() ? -1 : m_offsets[SIGN_OFFSET];
    }

    /**
     * Retrieve the offset of the integer data in this string.
     * @return The offset into the internal string of the integer data. Returns
     *         -1 if this numeric does not have an integer part.
     */
    public final int getIntegerOffset() {
        if (m_isDirty) 
            parse();

        return isEmpty() ? -1 : m_offsets[INTEGER_OFFSET];
    }
    
    /**
     * Retrieve the length of the integer data in this string.
     * @return The length of the integer data. Returns 0 if this
     *         numeric does not have an integer part.
     */
    public final int getIntegerLength() {
        if (m_isDirty) 
            parse();

        return isEmpty() ? 0 : m_offsets[INTEGER_LENGTH] ;
    }

    /**
     * Retrieve the offset of the fractional part of this number.
     * @return The offset into the internal string of the fractional part. Returns
     *         -1 if this numeric does not have an fractional part.
     */
    public int getFractionalOffset() {
        if (m_isDirty) 
            parse();

        return isEmpty() ? -1 : m_offsets[FRACTIONAL_OFFSET];
    }

    /**
     * Get the length of the fractional part of this number.
     * @return The length of the fractional part of this number, or 0 if
     *         this numeric does not have an fractional part.
     */
    public int getFractionalLength() {
        if (m_isDirty) 
            parse();

        return isEmpty() ? 0 : m_offsets[FRACTIONAL_LENGTH];
    }

    /**
     * Get the exponent of this number.
     * @return The exponent of this number, 0 if no exponent.
     */
    public int getExponent() {
        if (m_isDirty) 
            parse();

        // Exponent digits are turned into an int by hand. The stored length is assumed to hold at
        // least one digit after any sign; "E-12" yields -12.
        int offset = (isEmpty()) ? -1 : m_offsets[EXPONENT_OFFSET];

        if (offset == -1) 
            return 0;

        int end = offset + m_offsets[EXPONENT_LENGTH];
        char lit = m_source[offset++];
        boolean negate = lit == '-';

        if (negate || lit == '+') 
            lit = m_source[offset++];

        int returnVal = lit - '0';

        while (offset < end) {
            lit = m_source[offset++];
            // Plain int arithmetic; a very long exponent overflows without an error.
            returnVal = (returnVal * 10) + (lit - '0');
        }

        return negate ? -returnVal : returnVal;
    }

    /**
     * Get the offset of the exponent of this number.
     * @return The offset of the exponent of this number within the value string.
     */
    public int getExponentOffset() {
        if (m_isDirty) 
            parse();

        return (isEmpty()) ? -1 : m_offsets[EXPONENT_OFFSET];
    }

    /**
     * Get the length of the exponent of this number.
     * @return The length of the exponent of this number, including its sign
     *         but not the exponent character.
     */
    public int getExponentLength() {
        if (m_isDirty) 
            parse();

        return (isEmpty()) ? 0 : m_offsets[EXPONENT_LENGTH];
    }

    /**
     * Does this number represent NaN (not-a-number)?
     * @return true if NaN.
     */
    public boolean isNaN() {
        if (m_isDirty) 
            parse();

        // The literal flag counts only for type ids 22 and 18; any other type never reports NaN or
        // infinity.
        return (m_nonNumericLiteral == NAN_ID) &&
               (m_typeId == 22 || m_typeId == 18);
    }

    /**
     * Is this number zero?
     * @return <b>true</b> if this number is zero.
     */
    public boolean isZero() {
        if (m_isDirty) 
            parse();

        // NaN and the infinities are never zero.
        if (m_nonNumericLiteral != -1) 
            return false;
        else {
            //  Look at the fractial and non-fractional parts: if they're all zero,
            // then were're on the right track. Otherwise, we're non-zero.
            int offset = m_offsets[INTEGER_OFFSET];

            // Only digits are checked. The sign and the exponent are ignored, so "-0" and "0E5"
            // are both zero.
            if (offset != -1) {
                int end = offset + m_offsets[INTEGER_LENGTH];
    
                while (offset < end) {
                    char lit = m_source[offset++];
    
                    if (lit != '0') 
                        return false;
                }
            }
    
            offset = m_offsets[FRACTIONAL_OFFSET];
    
            if (offset != -1) {
                int end = offset + m_offsets[FRACTIONAL_LENGTH];
    
                while (offset < end) {
                    char lit = m_source[offset++];
    
                    if (lit != '0') 
                        return false;
                }
            }
    
            // Absent parts count as all zeros, so data with no digits reports zero.
            return true;
        }
    }

    /**
     * Is this number Positive Infinity?
     * @return <b>true</b> if this number is Positive Infinity.
     */
    public boolean isPositiveInfinity() {
        if (m_isDirty) 
            parse();

        return (m_nonNumericLiteral == POSITIVE_INF_ID) &&
               (m_typeId == 22 || m_typeId == 18);
    }

    /**
     * Is this number Negative Infinity?
     * @return true if this number is Negative Infinity.
     */
    public boolean isNegativeInfinity() {
        if (m_isDirty) 
            parse();

        return (m_nonNumericLiteral == NEGATIVE_INF_ID) &&
               (m_typeId == 22 || m_typeId == 18);
    }

    /**
     * Is this number Infinity?
     * @return true if this number is Infinity.
     */
    public boolean isInfinity() {
        if (m_isDirty) 
            parse();

        return ((m_nonNumericLiteral == NEGATIVE_INF_ID) ||
                (m_nonNumericLiteral == POSITIVE_INF_ID)) &&
               (m_typeId == 22 || m_typeId == 18);
    }

    /**
     * Is this value a negative value?
     * @return <b>true</b> if this value is less than zero.
     **/
    public boolean isNegative() {
        if (m_isDirty) 
            parse();

        // A minus zero is not negative because of the isZero check.
        return (m_offsets[SIGN_OFFSET] != -1) &&
               (m_source[m_offsets[SIGN_OFFSET]] == '-') && !isZero();
    }

    /**
     * Place the canonical form specified for floating-point
     * data of this numeric into the passed in object.
     * @param canonicalForm The object to place the canonical form into.
     */
    public void inFloatCanonicalForm(TypedValue canonicalForm) {
        if (m_isDirty) 
            parse();

        // NaN and the infinities have fixed canonical forms and skip the digit work. The NaN form
        // is mixed case, unlike NAN_LIT.
        if (m_nonNumericLiteral != -1) {
            switch (m_nonNumericLiteral) {
                case NAN_ID :
                    // NaN.
                    canonicalForm.attach(CANONICAL_FLOAT_NAN);

                    break;

                case NEGATIVE_INF_ID :
                    // NegativeINF.
                    canonicalForm.attach(CANONICAL_FLOAT_NEGATIVE_INF);

                    break;

                case POSITIVE_INF_ID :
                    // PositiveINF.
                    canonicalForm.attach(CANONICAL_FLOAT_POSITIVE_INF);

                    break;

                default :
                    assert false : 
                        "XSNumeric::inFloatCanonicalForm()"
                        + ": invalid non-numeric literal.";
            }
        } else {
            //  Break into constituent parts.
            int fractionIndex = m_offsets[FRACTIONAL_OFFSET];
            // Trailing zeros of the fraction are dropped first. Only a fraction that is all zeros
            // lets the integer's trailing zeros move into the exponent below.
            int fractionLimit = fractionIndex 
                                + m_offsets[FRACTIONAL_LENGTH] - 1;
            boolean noFraction = true;

            if (fractionIndex != -1) {
                //  Trim trailing zeros: find the M.N version if they are.
                while (
                       (fractionLimit >= fractionIndex) &&
                    (m_source[fractionLimit] == '0'))
                    fractionLimit--;

                noFraction = fractionLimit < fractionIndex;
            }

            // integerEO counts how far the decimal point moves to leave one digit before it. For
            // "1200" the two trailing zeros give 2 here, plus 1 for the "2" kept after the point,
            // so the result is 1.2E3.
            int integerEO = 0;
            int integerIndex = m_offsets[INTEGER_OFFSET];
            int integerLimit = integerIndex + m_offsets[INTEGER_LENGTH] - 1;

            // Integer trailing zeros are trimmed only when no non-zero fraction follows. Otherwise
            // they sit inside the mantissa, as in "100.5".
            if (noFraction && (integerIndex != -1)) {
                //  Trim trailing zeros: find the M.0E0 version.
                while ((integerLimit >= integerIndex) &&
                                       (m_source[integerLimit] == '0')) {
                    integerLimit--;
                    integerEO++;
                }
            }

            //  Put it all together, baby!
            UnsyncStringBuffer charRef = null;
            int index = m_offsets[SIGN_OFFSET];
            boolean negate = false;

            if (index != -1) 
                negate = (m_source[index] == '-');

            boolean hasInteger = false;
            boolean hasFractional = false;
            int decimalPlaces = 0;

            if (integerIndex != -1) {
                //  Trim all leading zeros
                index = integerIndex;

                // Leading zeros are skipped. If nothing is left, the integer part was zero and the
                // mantissa must start in the fraction.
                int end = integerLimit + 1;

                while ((index < end) && (m_source[index] == '0')) 
                    index++;

                if (index < end) {
                    hasInteger    = true;
                    charRef       = new UnsyncStringBuffer();

                    if (negate) 
                        charRef.append('-');

                    // The first significant digit goes before the point. Each digit after it
                    // raises the exponent by one: "0012.500E1" gives "1.25" and exponent 1 + 1 =
                    // 2.
                    charRef.append(m_source[index++]);
                    charRef.append('.');

                    int length = end - index;

                    if (length > 0) {
                        charRef.append(m_source, index, length);
                        integerEO += length;
                    }

                    decimalPlaces = length;
                }
            }

            if ((fractionIndex != -1) && !noFraction) {
                //  One non-zero digit -- add it and decimal point.
                index = fractionIndex;

                int end = fractionLimit + 1;

                if (!hasInteger) {
                    //  Find the first non-zero digit
                    while ((index < end) && (m_source[index] == '0')) {
                        // Each leading fraction zero skipped lowers the exponent by one. The digit
                        // taken as the lead lowers it once more, so "0.0045" becomes 4.5E-3.
                        index++;
                        integerEO--;
                    }

                    if (index < end) {
                        hasFractional = true;
                        charRef       = new UnsyncStringBuffer();

                        if (negate) 
                            charRef.append('-');

                        charRef.append(m_source[index++]);
                        integerEO--;
                        charRef.append('.');
                    }
                }

                // With an integer part present, the trimmed fraction is appended after the integer
                // digits unchanged, since integerEO already moved the point.
                if (index < end) {
                    int length = end - index;

                    charRef.append(m_source, index, length);
                    decimalPlaces += length;
                }
            }

            // No significant digit anywhere means the value is zero. Only zero falls to the
            // signed-zero forms below, where a '+' or absent sign gives +0.
            if (hasInteger || hasFractional) {
                //  Look to see if one is missing
                if (decimalPlaces == 0) 
                    charRef.append('0');

                //  Get any pre-specified exponent.
                int exponent;

                index = m_offsets[EXPONENT_OFFSET];

                if (index == -1) 
                    exponent = integerEO;
                else {
                    index = m_offsets[EXPONENT_OFFSET];

                    int end = index + m_offsets[EXPONENT_LENGTH];
                    char lit = m_source[index++];

                    negate = lit == '-';

                    if (negate || (lit == '+')) 
                        lit = m_source[index++];

                    exponent = lit - '0';

                    while (index < end) 
                        exponent = (exponent * 10) + (m_source[index++] - '0');

                    exponent = (negate) ? -exponent : exponent;
                    // A written exponent is shifted by the same point movement. "12.5E1" keeps its
                    // 1 and adds 1, giving 1.25E2.
                    exponent += integerEO;
                }

                //  Append exponent & leading zeros...
                charRef.append(EXPONENT);

                if (exponent == 0) 
                    charRef.append('0');
                else {
                    if (exponent < 0) {
                        charRef.append('-');
                        exponent = -exponent;
                    }

                    // One or two digits are written directly. Larger magnitudes fall back to
                    // Integer.toString.
                    if (exponent < 10) 
                        charRef.append((char) (exponent + '0'));
                    else if (exponent < 100) {
                            charRef.append((char) ((exponent / 10) + '0'));
                            charRef.append((char) ((exponent % 10) + '0'));
                        }
                        else 
                            charRef.append(Integer.toString(exponent));
                }

                canonicalForm.attach(charRef);
            } else {
                //  Look for negative sign.
                if ((m_offsets[SIGN_OFFSET] == -1) ||
                    (m_source[m_offsets[SIGN_OFFSET]] == '+'))
                    canonicalForm.attach(CANONICAL_FLOAT_PLUS_ZERO);
                else 
                    canonicalForm.attach(CANONICAL_FLOAT_MINUS_ZERO);
            }
        }
    }

    // ---------------------------- Utility Methods ----------------------------

    /**
     * Retreive the last valid offset of this data.
     * @return The offset of the last character of the trimmed data.
     */
    public int getLastOffset() {
        if (m_isDirty) 
            parse();

        return m_lastOffset;
    }

    /**
     * Scan forwards for the integer in the data.
     * @param startOffset The starting offset to scan from.
     * @param endOffset The ending offset of the data to scan.
     * @return The offset where the successful, valid
     *         scanning stopped.
     */
    protected int scanInteger(int startOffset, int endOffset) {
        //  Reset the non-numeric literal flag.
        m_nonNumericLiteral = -1;

        int index = startOffset;

        //  Get sign, if exists.
        if ((m_source[index] == '-') || (m_source[index] == '+')) {
            // A leading sign is recorded. A bare sign returns right after it.
            m_offsets[SIGN_OFFSET] = index++;

            if (index >= endOffset) {
                m_offsets[SIGN_LENGTH] = m_offsets[INTEGER_LENGTH] = 0;
                m_offsets[INTEGER_OFFSET] = -1;
                return index;
            }
        } else 
            m_offsets[SIGN_OFFSET] = -1;

        //  Eat leading zeros, if existing.
        m_offsets[SIGN_LENGTH] = 0;

        // Leading zeros are counted in SIGN_LENGTH, not included in the integer part.
        while ((index < endOffset) && (m_source[index] == '0')) {
            index++;
            m_offsets[SIGN_LENGTH]++;
        }

        // An all-zero run keeps its last zero as the integer digit: "000" yields integer "0" with
        // two zeros counted.
        if (index >= endOffset) 
            if (m_offsets[SIGN_LENGTH] > 0) {
                m_offsets[SIGN_LENGTH]--;
                index--;
            } else 
                return index;

        int start = index;

        //  Compute integer part.
        while ((index < endOffset) &&
               CharacterClasses.isDigit(m_source[index])) 
                index++;

        // Digits stopped at once. If a zero was skipped just before, as in "0.5", that zero
        // becomes the one-digit integer part.
        if (index == start) {
            //  Empty/missing integer part. Make sure we have at least one
            // integer place (if we removed one leading zero).
            if (m_offsets[SIGN_LENGTH] > 0) {
                m_offsets[SIGN_LENGTH]--;
                m_offsets[INTEGER_OFFSET] = start - 1;
                m_offsets[INTEGER_LENGTH] = 1;
            } else {
                m_offsets[INTEGER_OFFSET] = -1;
                m_offsets[INTEGER_LENGTH] = 0;
            }
        } else {
            //  We had an integer part.
            m_offsets[INTEGER_OFFSET] = start;
            m_offsets[INTEGER_LENGTH] = index - start;
        }

        return index;
    }

    /**
     * Scan forwards for the fraction in the data.
     * @param startOffset The starting offset to scan from.
     * @param endOffset The ending offset of the data to scan.
     * @return The offset where the successful, valid
     *         scanning stopped.
     */
    protected int scanFraction(int startOffset, int endOffset) {
        int index = startOffset;
        int start = index;

        while ((index < endOffset) &&
               CharacterClasses.isDigit(m_source[index])) 
                index++;

        // No digits after the '.' leaves the fraction absent with length 0.
        if (index == start) {
            //  This does not have a fractional part.
            m_offsets[FRACTIONAL_OFFSET] = -1;
            m_offsets[FRACTIONAL_LENGTH] = 0;
        } else {
            //  We have a non-empty fractional part.
            m_offsets[FRACTIONAL_OFFSET] = start;
            m_offsets[FRACTIONAL_LENGTH] = index - start;
        }

        return index;
    }

    /**
     * Make sure that the data in this string lies within
     * the specified range.
     * @param minValue The minimum value to allow for
     *                 the xs:decimal data. The inclusive 
     *                 minimum data point.
     * @param maxValue The maximum value to allow for
     *                 the xs:decimal values.
     * @return <i>true</i> if the value lies within the range.
     */
    protected boolean validateRange(BigDecimal minValue, BigDecimal maxValue) {
        // NaN and the infinities skip the check and count as in range.
        boolean isOkay = true;

        // don't care for NaN and +/-INF
        if (m_nonNumericLiteral == -1) {
            // Integer part first.
            int startOffset = m_offsets[INTEGER_OFFSET];

            // Without an integer part the text starts at the point before the fraction.
            if (startOffset < 0) 
                startOffset = m_offsets[FRACTIONAL_OFFSET] - 1;

            int length;
            
            // The span runs from the first kept character to the end of the last present part, so
            // an exponent is included in what BigDecimal receives.
            if (m_offsets[EXPONENT_OFFSET] > 0)
                length = m_offsets[EXPONENT_OFFSET] + 
                         m_offsets[EXPONENT_LENGTH] - startOffset;
            else if (m_offsets[FRACTIONAL_OFFSET] > 0)
                length = m_offsets[FRACTIONAL_OFFSET] + 
                         m_offsets[FRACTIONAL_LENGTH] - startOffset;
            else
                length = m_offsets[INTEGER_LENGTH];
            BigDecimal value = 
                new BigDecimal(new CharString(m_source, startOffset, length));
            isOkay = value.compareTo(minValue) >= 0 
                    && value.compareTo(maxValue) <= 0;
        }
        
        return isOkay;
    }

    /**
     * Amalgamated scanning routine for getting integer, fractional
     * and exponent data for a string.
     */
    protected void parse() {
        // The offsets array is allocated once and reused on later parses.
        if (m_offsets == null)
            m_offsets = new int[OFFSETS_LENGTH];

        m_nonNumericLiteral = -1;

        // leftTrim returning -1 means there is no data. Every part is marked absent, so the
        // getters report -1 or 0.
        int index = leftTrim();

        if (index == -1) {
            m_offsets[SIGN_OFFSET] = m_offsets[INTEGER_OFFSET] = 
                m_offsets[FRACTIONAL_OFFSET] = m_offsets[EXPONENT_OFFSET] = -1;
            m_offsets[SIGN_LENGTH] = m_offsets[INTEGER_LENGTH] = 
                m_offsets[FRACTIONAL_LENGTH] = m_offsets[EXPONENT_LENGTH] = 0;
            return;
        }

        //  Remember the first offset of the data.
        int start = index;

        // m_lastOffset is inclusive; all bounds below use <=.
        m_lastOffset = rightTrim();

        //  Get sign, if exists.
        if ((index <= m_lastOffset) && ((m_source[index] == '+') ||
                                        (m_source[index] == '-'))) 
            m_offsets[SIGN_OFFSET] = index++;
        else 
            m_offsets[SIGN_OFFSET] = -1;

        //  Eat all leading zeros.
        m_offsets[SIGN_LENGTH] = index;

        // Leading zeros are skipped here and their count ends up in SIGN_LENGTH: "-007" stores 2.
        while ((index <= m_lastOffset) && (m_source[index] == '0')) 
            index++;

        m_offsets[SIGN_LENGTH] = index - m_offsets[SIGN_LENGTH];

        //  Scan until we exceed the end of the data.
        m_offsets[INTEGER_OFFSET] = index;

        int count = 0;

        while ((index <= m_lastOffset) &&
               CharacterClasses.isDigit(m_source[index])) {
            index++;
            count++;
        }

        // When every digit was a skipped zero ("0", "00", "0.5"), the last zero is given back as a
        // one-digit integer part. Zero then keeps an integer digit.
        if (count == 0) {
            //  Empty integer part. Make sure we have at least one integer
            // place (if we removed one leading zero).
            if (m_offsets[SIGN_LENGTH] == 0) 
                m_offsets[INTEGER_OFFSET] = -1;
            else {
                count = 1;
                m_offsets[SIGN_LENGTH]--;
                m_offsets[INTEGER_OFFSET] = index - 1;
            }
        }

        m_offsets[INTEGER_LENGTH] = count;

        //  Compute fractional part.
        if ((index <= m_lastOffset) && (m_source[index] == '.')) {
            // The fractional offset points past the '.'. A '.' with no digits after it ("5.")
            // leaves the fraction absent.
            m_offsets[FRACTIONAL_OFFSET] = ++index;

            count = 0;

            while ((index <= m_lastOffset) &&
                   CharacterClasses.isDigit(m_source[index])) {
                index++;
                count++;
            }

            if (count == 0) 
                m_offsets[FRACTIONAL_OFFSET] = -1;

            m_offsets[FRACTIONAL_LENGTH] = count;
        } else {
            m_offsets[FRACTIONAL_OFFSET] = -1;
            m_offsets[FRACTIONAL_LENGTH] = 0;
        }

        //  Compute exponent part.
        if ((index <= m_lastOffset) &&
            (Character.toUpperCase(m_source[index]) == EXPONENT)) {
            count                     = 0;
            // The exponent offset points past the 'E' or 'e'. Its length counts an optional sign
            // plus the digits.
            m_offsets[EXPONENT_OFFSET] = ++index;

            //  Get sign.
            if ((index <= m_lastOffset) &&
                ((m_source[index] == '+') || (m_source[index] == '-'))) {
                index++;
                count++;
            }

            while ((index <= m_lastOffset) &&
                   (CharacterClasses.isDigit(m_source[index]))) {
                index++;
                count++;
            }

            m_offsets[EXPONENT_LENGTH] = count;
        } else {
            //  No exponent.
            m_offsets[EXPONENT_OFFSET] = -1;
            m_offsets[EXPONENT_LENGTH] = 0;
        }

        //  We might be dealing with a Non-Numeric literal
        if (((m_typeId == 22) ||
                (m_typeId == 18)) &&
                (index <= m_lastOffset) &&
                (m_offsets[INTEGER_OFFSET] == -1) &&
                (m_offsets[FRACTIONAL_OFFSET] == -1) &&
                (m_offsets[EXPONENT_OFFSET] == -1)) {
            // A leading '-' is provisionally taken as -INF and the literal is checked from the
            // character after it. The NaN test is then skipped, so "-NaN" ends up unrecognized.
            if ((m_offsets[SIGN_OFFSET] != -1) &&
                (m_source[m_offsets[SIGN_OFFSET]] == '-')) {
                //  Negative Infinity
                start = m_offsets[SIGN_OFFSET] + 1;
                m_nonNumericLiteral = NEGATIVE_INF_ID;
            }

            //  A '+' sign rules out the non-numeric literals.
            if (index == start) {
                // Both literals are three characters. Input is upper-cased before comparing, so
                // NAN_LIT and INFINITY_LIT must stay upper case, and "nan" or "inf" match.
                int length = m_lastOffset - index + 1;

                if ((m_nonNumericLiteral == -1) && (length == NAN_LIT.length)) {
                    //  Test for NaN
                    boolean couldBe = true;
                    int     idx     = 0;

                    while ((index <= m_lastOffset) && couldBe) {
                        couldBe = Character.toUpperCase(m_source[index++]) == 
                            NAN_LIT[idx++];
                    }

                    // A three-character unsigned string that is not NaN is provisionally +INF. The
                    // INF test below confirms it or clears it.
                    if (couldBe) 
                        m_nonNumericLiteral = NAN_ID;
                    else 
                        m_nonNumericLiteral = POSITIVE_INF_ID;
                }

                if (m_nonNumericLiteral != NAN_ID) {
                    // Any length other than three clears a provisional -INF.
                    if (length != INFINITY_LIT.length) 
                        m_nonNumericLiteral = -1;
                    else {
                        //  Test for INF.
                        index = start;

                        boolean couldBe = true;
                        int     idx     = 0;

                        while ((index <= m_lastOffset) && couldBe) {
                            couldBe = Character.toUpperCase(m_source[index++]) == 
                                INFINITY_LIT[idx++];
                        }

                        if (!couldBe) 
                            m_nonNumericLiteral = -1;
                    }
                }
            }
        }
        
        // We're no longer dirty.
        m_isDirty = false;
    }
    
    /**
     * Attach to a cast value and take over its parsed offsets.
     * @param castedValue The value to attach to.
     * @param isMutable Passed on to the superclass.
     */
    protected void castAttach(AbstractTypedValue castedValue, boolean isMutable) {
        super.castAttach(castedValue, isMutable);
        // Check if this is still dirty
        if (!m_isDirty && !castedValue.isEmpty()) {
            // The cast requires the source to be an XSNumeric. This runs only when the superclass
            // left this value parsed; otherwise parse rebuilds the offsets on first use.
            XSNumeric source = (XSNumeric)castedValue;
            
            m_nonNumericLiteral = source.m_nonNumericLiteral;
            // fill out the array.
            if (m_offsets == null)
                m_offsets = new int[OFFSETS_LENGTH];
            // compute offset diffs.
            int diffOffset = m_offset - castedValue.m_offset;
            // copy array
            m_offsets[SIGN_OFFSET] = check(source.m_offsets[SIGN_OFFSET], diffOffset);
            // Offsets index m_source directly, so they shift by the difference in m_offset.
            // Lengths copy unchanged.
            m_offsets[SIGN_LENGTH] = source.m_offsets[SIGN_LENGTH];
            m_offsets[INTEGER_OFFSET] = check(source.m_offsets[INTEGER_OFFSET], diffOffset);
            m_offsets[INTEGER_LENGTH] = source.m_offsets[INTEGER_LENGTH];
            m_offsets[FRACTIONAL_OFFSET] = check(source.m_offsets[FRACTIONAL_OFFSET], diffOffset);
            m_offsets[FRACTIONAL_LENGTH] = source.m_offsets[FRACTIONAL_LENGTH];
            m_offsets[EXPONENT_OFFSET] = check(source.m_offsets[EXPONENT_OFFSET], diffOffset);
            m_offsets[EXPONENT_LENGTH] = source.m_offsets[EXPONENT_LENGTH];
            m_nonNumericLiteral = source.m_nonNumericLiteral;
            m_lastOffset = source.m_lastOffset + diffOffset;
        }
    }
    
    /**
     * Convenience method to validate the float simple value.
     * @return <b>true</b> if the parse was valid, <b>false</b> otherwise.
     */
    protected final boolean validateFloat() {
        // This method fills the offsets itself. Clearing m_isDirty first keeps the getters from
        // calling parse over them.
        m_isDirty = false;

        int offset = leftTrim();

        if (offset == -1) 
            return false;

        if (m_offsets == null)
            m_offsets = new int[OFFSETS_LENGTH];

        //  In a new space.
        m_lastOffset = rightTrim();

        // Nothing left after trimming is not a valid float.
        if (offset >= m_lastOffset + 1) 
            return false;

        offset       = scanInteger(offset, m_lastOffset + 1);

        // Only a sign and integer digits were present; the value is complete if digits exist.
        if (offset >= m_lastOffset + 1) {
            //  Fractional none, exponent none.
            m_offsets[FRACTIONAL_OFFSET] = m_offsets[EXPONENT_OFFSET] = -1;
            m_offsets[FRACTIONAL_LENGTH] = m_offsets[EXPONENT_LENGTH] = 0;

            return m_offsets[INTEGER_OFFSET] != -1;
        }

        //  Check for special symbols
        if ((m_offsets[INTEGER_OFFSET] == -1) &&
            (m_lastOffset - offset + 1 == NAN_LIT.length)) {
            //  First letter has to match one of them.
            char ch = Character.toUpperCase(m_source[offset]);
            // NaN and INF share one length, so a single length test covers both. The first letter
            // picks which literal to match.
            char[] compareArray = null;

            if (ch == NAN_LIT[0]) 
                compareArray = NAN_LIT;
            else if (ch == INFINITY_LIT[0]) 
                compareArray = INFINITY_LIT;

            if (compareArray != null) {
                //  Test for match
                if (Character.toUpperCase(m_source[offset + 1]) == 
                        compareArray[1] &&
                        Character.toUpperCase(m_source[offset + 2]) == 
                        compareArray[2]) {
                    if (compareArray == NAN_LIT) 
                        m_nonNumericLiteral = NAN_ID;
                    else {
                        //  It's either PositiveInfinity or NegativeInfinity.
                        int signOffset = m_offsets[SIGN_OFFSET];

                        // Only "-INF" or an unsigned "INF" are accepted; a '+' before INF is
                        // rejected.
                        boolean isIt = (signOffset != -1) && (m_source[signOffset] == '-');

                        if (isIt || (signOffset == -1)) 
                            m_nonNumericLiteral = isIt ? NEGATIVE_INF_ID :
                                                  POSITIVE_INF_ID;
                        else 
                            return false;

                        // From here the sign lives only in m_nonNumericLiteral; getSignOffset
                        // reports -1 for either infinity.
                        m_offsets[SIGN_OFFSET] = -1;
                    }

                    //  Assign and we're done.
                    m_offsets[FRACTIONAL_OFFSET] = m_offsets[EXPONENT_OFFSET] = 
                        -1;
                    m_offsets[FRACTIONAL_LENGTH] = m_offsets[EXPONENT_LENGTH] = 
                        0;

                    return true;
                } else 
                    return false;
            }
        }

        //  Check for a fraction.
        if (m_source[offset] == '.') 
            offset = scanFraction(offset + 1, m_lastOffset + 1);
        else {
             //  Purely an integer.
            m_offsets[FRACTIONAL_OFFSET] = -1;
            m_offsets[FRACTIONAL_LENGTH] = 0;
        }

        // A '.' with no digits on either side is rejected.
        if ((m_offsets[INTEGER_OFFSET] == -1) &&
            (m_offsets[FRACTIONAL_OFFSET] == -1)) 
            //  Neither integer nor fraction.
            return false;

        if (offset >= m_lastOffset + 1) {
            //  No exponent.
            m_offsets[EXPONENT_OFFSET] = -1;
            m_offsets[EXPONENT_LENGTH] = 0;

            return true;
        }

        //  Check for exponent.
        if (Character.toUpperCase(m_source[offset++]) == EXPONENT) {
            //  No digits after the exponent character.
            if (offset >= m_lastOffset + 1) 
                return false;

            //  Get sign.
            int start = offset;

            // The exponent offset records the start just after the 'E', including any sign,
            // matching what getExponent expects.
            char ch = m_source[offset];

            if ((ch == '-') || (ch == '+')) {
                //  A sign needs at least one digit after it.
                if (offset + 1 >= m_lastOffset + 1) 
                    return false;

                ch = m_source[++offset];
            }

            if (CharacterClasses.isDigit(ch)) {
                while ((offset < m_lastOffset + 1) &&
                       CharacterClasses.isDigit(m_source[offset])) 
                        offset++;

                // Anything after the exponent digits makes the whole value invalid.
                if (offset < m_lastOffset + 1) 
                    return false;

                m_offsets[EXPONENT_OFFSET] = start;
                m_offsets[EXPONENT_LENGTH] = offset - start;
            } else 
                return false;
        } else 
            return false;

        return true;
    }

    /**
     * Assume a data string for zero.
     */
    public void assumeZero() {
        attach(ZERO, 0, ZERO.length);
    }
    
    /**
     * Assume a data string for negative zero.
     */
    public void assumeNegativeZero() {
        // NEGATIVE_ZERO is the same array as CANONICAL_FLOAT_MINUS_ZERO, so this attaches
        // "-0.0E0", not "-0".
        attach(NEGATIVE_ZERO, 0, NEGATIVE_ZERO.length);
    }
}
