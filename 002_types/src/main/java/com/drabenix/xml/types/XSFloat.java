/*
 * Holds an XML float value as lexical text in the inherited character buffer and keeps a cached
 * primitive float beside it, with m_isFloatDirty telling which of the two is current. Text-based
 * constructors, castFrom and makeDirty mark the cache stale, and getFloatValue rebuilds it through
 * parseFloat. A float passed in goes the other way: assumeFloat writes decimal scientific text for
 * it, using developLongDigits for whole numbers and scaled digit generation otherwise. The
 * comparisons, hashCode, rounding and the special-value predicates all read the value through the
 * cache when it is current.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.jni.NativeFloat;

/**
 * Provide a vaguely IEEE arithmetic based implementation for conversion. Also
 * permits a caller to come up with a canonical decimal form from which the
 * subject float may be restored.
 */
public class XSFloat extends XSNumeric
{
    /**
     * The shared constants for NaN, both infinities and both signed zeros; assumeFloat attaches
     * these for special values instead of developing digits.
     */
    public static final XSFloat NAN = new XSFloat(CANONICAL_FLOAT_NAN);
    public static final XSFloat NEGATIVE_INFINITY =
                                     new XSFloat(CANONICAL_FLOAT_NEGATIVE_INF);
    public static final XSFloat POSITIVE_INFINITY =
                                     new XSFloat(CANONICAL_FLOAT_POSITIVE_INF);
    public static final XSFloat MINUS_ZERO =
                                          new XSFloat(CANONICAL_FLOAT_MINUS_ZERO);
    public static final XSFloat PLUS_ZERO =
                                          new XSFloat(CANONICAL_FLOAT_PLUS_ZERO);
    /**
     * Java's own decimal text for the largest and the smallest positive float, used as the bounds
     * of the range check in castFrom.
     */
    protected static final char[] MAX_FLOAT =
         Float.toString(Float.MAX_VALUE).toCharArray();
    protected static final char[] MIN_FLOAT =
         Float.toString(Float.MIN_VALUE).toCharArray();
    /**
     * Built once from the text above, so each castFrom range check reuses the same BigDecimal
     * bounds.
     */
    private static final BigDecimal MAX_FLOAT_BD =
         new BigDecimal(new CharString(MAX_FLOAT));
    private static final BigDecimal MIN_FLOAT_BD =
         new BigDecimal(new CharString(MIN_FLOAT));

    /**
     * Create a new instance.
     * 
     * @see TypedValue#TypedValue()
     */
    public XSFloat()
    {
        super();
        // Every constructor that takes text marks the cached float stale, so the first
        // getFloatValue parses the lexical form.
        m_isFloatDirty = true;
    }

    /**
     * Create a new instance.
     * 
     * @see TypedValue#TypedValue(char[])
     */
    public XSFloat(char[] source)
    {
        this(source, 0, source.length);
    }

    /**
     * Create a new instance.
     * 
     * @see TypedValue#TypedValue(char[],int,int)
     */
    public XSFloat(char[] source, int offset, int length)
    {
        super(source, offset, length);
        m_isFloatDirty = true;
    }

    /**
     * Create a new instance.
     * 
     * @see TypedValue#TypedValue(CharArrayReference)
     */
    public XSFloat(CharArrayReference charArrayReference)
    {
        super(charArrayReference);
        m_isFloatDirty = true;
    }

    /**
     * Create a new instance.
     * 
     * @param string the string value.
     */
    public XSFloat(String string)
    {
        super(new CharString(string));
        m_isFloatDirty = true;
    }

    /**
     * Create a new instance.
     * 
     * @param theFloat the float value.
     */
    public XSFloat(float theFloat)
    {
        super();
        // assumeFloat sets the cache and writes matching lexical text, so this instance never
        // needs a parse to give its float.
        assumeFloat(theFloat);
    }

    /**
     * Copying constructor.
     * 
     * @see TypedValue#TypedValue(TypedValue,boolean)
     */
    protected XSFloat(XSFloat xsFloat, boolean deep)
    {
        super(xsFloat, deep);
        // The cache and its flag are copied together: a parsed source gives a copy that needs no
        // parse, and a stale source gives a stale copy.
        m_float = xsFloat.m_float;
        m_isFloatDirty = xsFloat.m_isFloatDirty;
    }

    /**
     * @see TypedValue#toNativeBytes()
     */
    public byte[] toNativeBytes()
    {
        // Goes through getFloatValue, so a stale lexical value is parsed before the native form is
        // built.
        NativeFloat result = new NativeFloat(getFloatValue());
        return result.getCanonicalForm();
    }

    /**
     * Compare with another float value.
     */
    public final int compare(TypedValue typedValue) throws TLException
    {
        assert typedValue != null : "XSDouble::compare(): typedValue is null.";
        assert typedValue instanceof XSFloat
                : "XSDouble::compare(): typedValue is not a float.";

        float left = getFloatValue();
        float right = ((XSFloat) typedValue).getFloatValue();

        // NaN is unordered, so a comparison with it on either side throws instead of returning.
        // -0.0 and 0.0 fail both tests below and compare as 0.
        if (Float.isNaN(left) || Float.isNaN(right))
            throw ValidityConstraint.nonDeterministicComparison(toString(),
                                                                typedValue.toString());

        if (left < right)
            return -1;
        else if (left > right)
            return 1;
        else
            return 0;
    }

    /**
     * @see TypedValue#copyValue(boolean)
     */
    public TypedValue copyValue(boolean deep)
    {
        return new XSFloat(this, deep);
    }

    /**
     * @see TypedValue#castFrom(TypedValue)
     */
    public void castFrom(TypedValue value) throws TLException
    {
        // Marked stale before anything is attached, so the cached float cannot outlive the old
        // lexical value and the next read re-parses.
        m_isFloatDirty = true;

        // Source type ids get one of three treatments: their text is attached as is (an empty
        // source empties this value), a boolean is mapped to a decimal constant, or a numeric is
        // passed to castAttach. Any other id goes to illegalCast.
        switch (value.getTypeId())
        {
        case 1:
        case 2:
        case 4:
        case 20:
        case 21:
        case 29:
        case 30:
        case 31:
        case 34:
        case 36:
        case 37:
        case 39:
        case 40:
        case 43:
        case 48:
        case 50:
        case 57:
        case 58:
            if (value.isEmpty())
                makeEmpty();
            else
                attach(value);
            break;
        case 12:
            attach(((XSBoolean) value).getBooleanValue()
                   ? DECIMAL_TRUE : DECIMAL_FALSE);
            break;
        case 13:
        case 17:
        case 32:
        case 33:
        case 35:
        case 38:
        case 41:
        case 42:
        case 45:
        case 47:
        case 51:
        case 52:
        case 53:
        case 54:
            castAttach((XSNumeric) value, false);
            break;
        // 22 is the id this class sets in initialize. For these two ids the source is parsed first
        // when its own lexical state is dirty, and only then is it handed to castAttach.
        case 18:
        case 22:
        {
            XSNumeric numeric = (XSNumeric) value;
            if (numeric.m_isDirty)
                numeric.parse();
            castAttach(numeric, false);
        }
            break;
        default:
            illegalCast(value);
        }

        // Checks apply only to a nonempty result. A dirty result must pass validate or invalidCast
        // is raised. A value that fails the range check against the float bounds does not raise an
        // error: it becomes the NaN literal, with m_nonNumericLiteral set to 1.
        if (!isEmpty())
        {
            if (m_isDirty && !validate())
                invalidCast(value);

            /*
             * If the value is not in range, then the state must be set to NaN.
             */
            if (!validateRange(MIN_FLOAT_BD, MAX_FLOAT_BD))
            {
                attach(NAN_LIT);
                m_nonNumericLiteral = 1;
            }

            /*
             * Any extended facet validation is performed here.
             */
            validateExtended();
        }
    }

    /**
     * @see XSNumeric#makeDirty()
     */
    protected void makeDirty()
    {
        // The lexical state and the cached float go stale together, so later reads parse again.
        super.makeDirty();

        m_isFloatDirty = true;
    }

    /**
     * Compare with a decimal value, converting the decimal to a float first.
     */
    public final int compare(XSDecimal xsDecimal) throws TLException
    {
        assert xsDecimal != null;

        float left = getFloatValue();
        // The decimal is converted through its text with Float.parseFloat. A decimal beyond the
        // float range therefore compares as an infinity, and a very small one as a zero, before
        // the NaN check and ordering below.
        float right = Float.parseFloat(xsDecimal.asString());

        if (Float.isNaN(left) || Float.isNaN(right))
            throw ValidityConstraint.nonDeterministicComparison(toString(),
                                                                xsDecimal.toString());

        if (left < right)
            return -1;
        else if (left > right)
            return 1;
        else
            return 0;
    }

    /**
     * @see XSNumeric#getRoundedValue()
     */
    public final int getRoundedValue()
    {
        // Math.round on a float returns an int. NaN gives 0, values beyond the int range saturate
        // at Integer.MIN_VALUE or Integer.MAX_VALUE, and halves round upward, so 2.5 gives 3 and
        // -2.5 gives -2.
        return Math.round(getFloatValue());
    }

    /**
     * Return the primitive value of the float.
     * 
     * @return the primitive value of the float.
     */
    public float getFloatValue()
    {
        // Lazy cache: parseFloat runs once after each change to the lexical value. The flag is
        // cleared only after parseFloat returns, so the overridden predicates it calls test the
        // lexical form rather than a stale m_float.
        if (m_isFloatDirty)
        {
            m_float = parseFloat();
            m_isFloatDirty = false;
        }

        return m_float;
    }

    /**
     * @see XSNumeric#initialize()
     */
    protected void initialize()
    {
        // castFrom also treats this id as a float source that must be parsed before casting.
        m_typeId = 22;
    }

    /**
     * @see TypedValue#validate()
     */
    public boolean validate()
    {
        return validateFloat();
    }

    /**
     * @see XSNumeric#isNaN()
     */
    public boolean isNaN()
    {
        // Each predicate trusts the cached float only when it is current and otherwise falls back
        // to XSNumeric's lexical test. Only NaN is unequal to itself.
        if (!m_isFloatDirty)
            return m_float != m_float;
        else
            return super.isNaN();
    }

    /**
     * @see XSNumeric#isZero()
     */
    public boolean isZero()
    {
        // -0.0 == 0.0 holds in Java, so either test matches both signed zeros.
        if (!m_isFloatDirty)
            return m_float == 0.0 || m_float == -0.0;
        else
            return super.isZero();
    }

    /**
     * @see XSNumeric#isPositiveInfinity()
     */
    public boolean isPositiveInfinity()
    {
        if (!m_isFloatDirty)
            return m_float == Float.POSITIVE_INFINITY;
        else
            return super.isPositiveInfinity();
    }

    /**
     * @see XSNumeric#isNegativeInfinity()
     */
    public boolean isNegativeInfinity()
    {
        if (!m_isFloatDirty)
            return m_float == Float.NEGATIVE_INFINITY;
        else
            return super.isNegativeInfinity();
    }

    /**
     * @see XSNumeric#isNegative()
     */
    public boolean isNegative()
    {
        // A zero keeps its sign only in its bits, and -0.0 < 0.0 is false. Zeros and stale values
        // therefore read the sign from the text: m_offsets[0] holds the offset of a '-' or -1 when
        // there is none, as developLongDigits records it.
        if (!m_isFloatDirty && m_float != 0.0)
            return m_float < 0.0;
        else
        {
            if (m_isDirty)
                parse();

            return m_offsets[0] != -1 && m_source[m_offsets[0]] == '-';
        }
    }

    /**
     * @see TypedValue#inCanonicalForm(TypedValue)
     */
    public void inCanonicalForm(TypedValue canonicalForm)
    {
        inFloatCanonicalForm(canonicalForm);
    }

    /**
     * @see XSNumeric#assumeZero()
     */
    public void assumeZero()
    {
        attach(ZERO_POINT_ZERO_E_ZERO);
    }

    /**
     * Set the value.
     * 
     * @param theFloat the float.
     */
    public void attach(float theFloat)
    {
        assumeFloat(theFloat);
    }

    /**
     * Set the value.
     * 
     * @param theFloat the float value.
     */
    public final void attach(Float theFloat)
    {
        // A null Float empties the value instead of failing on unboxing.
        if (theFloat == null)
            makeEmpty();
        else
            assumeFloat(theFloat);
    }

    /**
     * @param theFloat the float value.
     * @param lexical the lexical string value.
     */
    public void attach(float theFloat, CharArrayReference lexical)
    {
        // The float is stored first and the flag is cleared last, so any dirtying done while
        // attaching the text does not discard the supplied float. The text must denote that same
        // float, because nothing here checks it.
        m_float = theFloat;
        attach(lexical);
        m_isFloatDirty = false;
    }

    /**
     * Decompose a float, then reassemble it as its shortest decimal form in
     * scientific notation.
     * 
     * @param floatValue the float value.
     */
    protected void assumeFloat(float floatValue)
    {
        // The cache is set first, so every branch below only has to write the lexical form.
        m_isFloatDirty = false;
        m_float = floatValue;

        // In the IEEE single layout the sign is bit 31, the biased exponent is bits 23 to 30, and
        // the fraction is bits 0 to 22. The sign is cleared so that the exponent shift works on a
        // non-negative int.
        int bitRepresentation = Float.floatToIntBits(floatValue);
        boolean isNegative = ((bitRepresentation & 0x80000000) != 0);

        if (isNegative)
            bitRepresentation ^= 0x80000000;

        int exponent = (bitRepresentation & 0x7F800000) >> 23;
        int intFraction = bitRepresentation & 0x007FFFFF;

        // An all-ones exponent means an infinity when the fraction is zero and NaN otherwise. Both
        // cases take the shared constants.
        if (exponent == 0xFF)
        {
            if (intFraction == 0)
                attach(isNegative ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
            else
                attach(NAN);

            return;
        }

        int significant;

        // Subnormal: the fraction is shifted up until bit 23 is set, and the exponent drops once
        // per shift. Example: Float.MIN_VALUE has fraction 1 and needs 23 shifts, so the exponent
        // reaches -23, then -22 after the increment, and -149 after unbiasing, which matches
        // 2^-149. significant becomes 1.
        if (exponent == 0)
        {
            if (intFraction == 0)
            {
                attach(isNegative ? MINUS_ZERO : PLUS_ZERO);
                return;
            }

            while ((intFraction & 0x00800000) == 0)
            {
                intFraction <<= 1;
                exponent--;
            }

            exponent++;
            significant = 23 + exponent;
        }
        else
        {
            // A normal number gets its implicit leading one at bit 23 and a full 24-bit
            // significand.
            intFraction |= 0x00800000;
            significant = 24;
        }

        // From here on the value equals intFraction × 2^(exponent − 23). For 1.0f that is 2^23 ×
        // 2^-23.
        exponent -= 127;

        // countBits spans from the highest to the lowest set bit, so tinyBits counts the
        // significant bits below the binary point, and 0 means a whole number. Example: 12.0f has
        // intFraction 0xC00000 and exponent 3, so fractionBits 2 and tinyBits max(0, 2 − 3 − 1) =
        // 0. 1.5f has exponent 0, so tinyBits is 1.
        int fractionBits = countBits(intFraction);
        int tinyBits = Math.max(0, fractionBits - exponent - 1);

        // Whole numbers with exponent at most 62 are shifted exactly into a long. halfUnsignedInt
        // = 2^(exponent − significant − 1), which is zero for exponents up to 24, tells
        // developLongDigits how many low decimal digits carry no precision. Example: 12.0f gives
        // longFraction 0xC00000 >>> 20 = 12 and text "1.2E1".
        if (exponent <= 62 && exponent >= -21 &&
            tinyBits < IEEE.INT32_POWER_OF_5.length &&
            fractionBits + IEEE.NUMBER_OF_5_BITS[tinyBits] < Integer.SIZE &&
            tinyBits == 0)
        {
            long halfUnsignedInt =
                 exponent > significant ? 1L << (exponent - significant - 1) : 0;
            long longFraction = intFraction;

            if (exponent >= 23)
                longFraction <<= (exponent - 23);
            else
                longFraction >>>= (23 - exponent);

            developLongDigits(isNegative, 0, longFraction, halfUnsignedInt);
            return;
        }

        /*
         * The value is not an exact integer, so develop the digits by
         * scaled integer arithmetic.
         */
        allocate(25);

        /*
         * Get an estimated decimal exponent (k) 10e(k-1) < v < 10e(k).
         */
        float f2 = Float.intBitsToFloat(0x3F800000 | (intFraction & 0xFF7FFFFF));
        // A floor estimate of the decimal exponent, built from the mantissa rebuilt as f2 in [1,
        // 2) and from the binary exponent. When the estimate is one too high, the first digit
        // comes out 0 and the code below lowers decimalExponent by one.
        int decimalExponent = (int) Math.floor(((f2 - 1.5F) * 0.28952965F) +
            0.176091259 + (exponent * 0.301029995663981));

        // The value is held as the ratio b/s, with b = fraction × 5^B5 × 2^B2 and s = 5^S5 × 2^S2
        // scaled by the decimal estimate. The margin m = 5^B5 × 2^M2 is scaled like b and bounds
        // how far a shorter digit string may stray.
        int B5 = Math.max(0, -decimalExponent);
        int B2 = B5 + tinyBits + exponent;
        int S5 = Math.max(0, decimalExponent);
        int S2 = S5 + tinyBits;
        int M2 = B2 - significant;

        // Dropping the trailing zero bits leaves exactly fractionBits bits in intFraction, and B2
        // is lowered so that the ratio b/s does not change.
        intFraction >>>= (24 - fractionBits);
        B2 -= (fractionBits - 1);

        // Powers of two shared by b, s and m cancel in every comparison, so they are removed to
        // keep the integers small. If that drives M2 negative, all three are raised again so m
        // stays integral.
        int common2factor = Math.min(B2, S2);
        B2 -= common2factor;
        S2 -= common2factor;
        M2 -= common2factor;

        // A single-bit significand, which is a power of two, gets half the margin.
        if (fractionBits == 1)
            M2 -= 1;

        if (M2 < 0)
        {
            B2 -= M2;
            S2 -= M2;
            M2 = 0;
        }

        // Digits start at m_offset, after a '-' for negatives. In the int and long paths count is
        // an absolute buffer index.
        int count = isNegative ? m_offset + 1 : m_offset;

        if (isNegative)
            m_source[m_offset] = '-';

        int digit;
        boolean low, high, roundedUp;
        boolean insertDecimal = false;

        // Estimated bit widths of b and of 10 × s, built from fractionBits, the power-of-two
        // counts and the table of widths of powers of five, with three bits per factor of five
        // past the table. They choose int, long or BigInt arithmetic.
        int Bbits = fractionBits + B2 +
                    (B5 < IEEE.NUMBER_OF_5_BITS.length ? IEEE.NUMBER_OF_5_BITS[B5]
                                                      : B5 * 3);
        int tenSbits = S2 + 1 +
                       (S5 + 1 < IEEE.NUMBER_OF_5_BITS.length ? IEEE.NUMBER_OF_5_BITS[S5 +
                                                                                   1]
                                                             : (S5 + 1) * 3);
        long lowDigitDifference;

        if (Bbits < Long.SIZE && tenSbits < Long.SIZE)
        {
            if (Bbits < Integer.SIZE && tenSbits < Integer.SIZE)
            {
                // Example 1.5f: after scaling, b = 3·2^23, s = 2^24 and m = 1. The digit 1 leaves
                // b = 10·2^23; the next digit 5 leaves b = 0 < m = 100, so low stops the loop with
                // "1.5", and the text becomes "1.5E0".
                int b = ((intFraction * IEEE.INT32_POWER_OF_5[B5]) << B2);
                int s = (IEEE.INT32_POWER_OF_5[S5] << S2);
                int multiplier = (IEEE.INT32_POWER_OF_5[B5] << M2);
                int tens = (s << 3) + (s << 1); // 10 * s

                // Each step takes digit = b / s, then multiplies both the remainder and the margin
                // by ten. low means the remainder lies within the margin below; high means the
                // digit rounded up still lies within the margin above.
                digit = b / s;
                b = 10 * (b % s);
                multiplier = (multiplier << 3) + (multiplier << 1); // 10 *
                                                              // multiplier
                low = (b < multiplier);
                high = ((b + multiplier) > tens);

                assert digit < 10
                    : new StringBuffer("XSFloat::assumeFloat(): excessively large digit ")
                       .append(digit).toString();

                /*
                 * Treat the first digit differently from the rest in a way that
                 * results in the removal of zero digits.
                 */
                if (digit == 0 && !high)
                {
                    decimalExponent -= 1;
                }
                else
                {
                    m_source[count] = (char) (digit + '0');
                    count += 1;

                    if (!insertDecimal)
                    {
                        insertDecimal = true;
                        m_source[count] = '.';
                        count += 1;
                    }
                }

                // For decimal exponents outside -2 to 7 both stop flags are cleared, so at least
                // one more digit is developed after the first.
                if (decimalExponent <= -3 || decimalExponent >= 8)
                {
                    low = false;
                    high = false;
                }

                while (!low && !high)
                {
                    digit = b / s;
                    b = 10 * (b % s);
                    multiplier = (multiplier << 3) + (multiplier << 1); // 10 *
                                                                  // multiplier

                    assert digit < 10 : "XSFloat::assumeFloat(): excessively large digit " +
                                        digit;

                    // If the ten-fold margin has wrapped to zero or below, both flags are set to
                    // end the loop, and the half-unit test after the loop settles the rounding.
                    if (multiplier > 0l)
                    {
                        low = (b < multiplier);
                        high = ((b + multiplier) > tens);
                    }
                    else
                    {
                        low = true;
                        high = true;
                    }

                    m_source[count] = (char) (digit + '0');
                    count += 1;

                    if (!insertDecimal)
                    {
                        insertDecimal = true;
                        m_source[count] = '.';
                        count += 1;
                    }
                }

                // Since b holds ten times the remainder, 2·b − 10·s is positive exactly when the
                // remainder exceeds half a unit of the last digit, and zero at an exact half.
                lowDigitDifference = ((b << 1) - tens);
            }
            else
            {
                // The same digit loop as the int path, done in long arithmetic when the int widths
                // are exceeded.
                long b = (intFraction *
                          IEEE.INT64_POWER_OF_5[B5]) << B2;
                long s = (IEEE.INT64_POWER_OF_5[S5] << S2);
                long multiplier = (IEEE.INT64_POWER_OF_5[B5] << M2);
                long tens = (s << 3) + (s << 1); // 10 * s

                digit = (int) (b / s);
                b = 10 * (b % s);
                multiplier = (multiplier << 3) + (multiplier << 1); // 10 *
                                                              // multiplier
                low = (b < multiplier);
                high = ((b + multiplier) > tens);

                assert digit < 10
                    : new StringBuffer("XSFloat::assumeFloat(): excessively large digit ")
                       .append(digit).toString();

                if (digit == 0 && !high)
                {
                    decimalExponent -= 1;
                }
                else
                {
                    m_source[count] = (char) (digit + '0');
                    count += 1;

                    if (!insertDecimal)
                    {
                        insertDecimal = true;
                        m_source[count] = '.';
                        count += 1;
                    }
                }

                if (decimalExponent <= -3 || decimalExponent >= 8)
                {
                    low = false;
                    high = false;
                }

                while (!low && !high)
                {
                    digit = (int) (b / s);
                    b = 10 * (b % s);
                    multiplier = (multiplier << 3) + (multiplier << 1); // 10 *
                                                                  // multiplier

                    assert digit < 10 : "XSFloat::assumeFloat(): excessively large digit " +
                                        digit;

                    if (multiplier > 0l)
                    {
                        low = (b < multiplier);
                        high = ((b + multiplier) > tens);
                    }
                    else
                    {
                        low = true;
                        high = true;
                    }

                    m_source[count] = (char) (digit + '0');
                    count += 1;

                    if (!insertDecimal)
                    {
                        insertDecimal = true;
                        m_source[count] = '.';
                        count += 1;
                    }
                }

                lowDigitDifference = ((b << 1) - tens);
            }
        }
        else
        {
            // BigInt path for widths beyond a long. The shift that normalize returns for s is
            // applied to b and m too, so their ratios to s stay the same. Here count is relative
            // and digits go to m_offset + count.
            BigInt bValue = multPow52(new BigInt(intFraction), B5, B2);
            BigInt sValue = constructPow52(S5, S2);
            BigInt mValue = constructPow52(B5, M2);
            int shiftBias = sValue.normalize();

            bValue.leftShiftLocal(shiftBias);
            mValue.leftShiftLocal(shiftBias);

            BigInt tensValue = sValue.multiply(10);
            count = isNegative ? 1 : 0;
            digit = bValue.quotientRemainderIteration(sValue);

            mValue = mValue.multiplyLocal(10);

            low = (bValue.compareTo(mValue) < 0);
            high = (bValue.add(mValue).compareTo(tensValue) > 0);

            assert digit < 10
                : new StringBuffer("XSFloat::assumeFloat(): excessively large digit ")
                   .append(digit).toString();

            if (digit == 0 && !high)
            {
                decimalExponent -= 1;
            }
            else
            {
                m_source[m_offset + count] = (char) (digit + '0');
                count += 1;

                if (!insertDecimal)
                {
                    insertDecimal = true;
                    m_source[count] = '.';
                    count += 1;
                }
            }

            if (decimalExponent <= -3 || decimalExponent >= 8)
            {
                low = false;
                high = false;
            }

            while (!low && !high)
            {
                digit = bValue.quotientRemainderIteration(sValue);
                mValue = mValue.multiplyLocal(10);

                assert digit < 10 : "XSFloat::assumeFloat(): excessively large digit " +
                                    digit;

                low = (bValue.compareTo(mValue) < 0);
                high = (bValue.add(mValue).compareTo(tensValue) > 0);

                m_source[m_offset + count] = (char) (digit + '0');
                count += 1;

                if (!insertDecimal)
                {
                    insertDecimal = true;
                    m_source[count] = '.';
                    count += 1;
                }
            }

            // Only a tie of both flags needs the half-unit test. Doubling b and comparing it with
            // 10 × s gives the same sign as 2·b − 10·s in the int and long paths; otherwise the
            // difference is taken as 0.
            if (high && low)
            {
                bValue.leftShiftLocal(1);
                lowDigitDifference = bValue.compareTo(tensValue);
            }
            else
                lowDigitDifference = 0;
        }

        roundedUp = false;

        // high alone rounds up. With both flags set, a remainder above half rounds up, and exactly
        // half rounds up only an odd last digit, so 3 becomes 4 while 4 stays. low alone keeps the
        // digits as they are.
        if (high)
        {
            if (low)
            {
                if (lowDigitDifference == 0)
                {
                    if ((m_source[m_offset + count - 1] & 1) != 0)
                        roundedUp = true; // Round even.
                }
                else if (lowDigitDifference > 0)
                {
                    roundedUp = true;
                }
            }
            else
                roundedUp = true;
        }

        /*
         * Increment the last digit written, carrying through any nines. When
         * every digit carries, the leading digit becomes one.
         */
        if (roundedUp)
        {
            // Examples: "1.29" rounds to "1.3". "9.99" turns each 9 into 0, skips the '.', reaches
            // the leading 9 at lead, makes it '1' and raises the exponent, and count becomes lead
            // + 2, so the text continues as "1.0E…".
            int lead = isNegative ? 1 : 0;

            count -= 1;
            digit = m_source[m_offset + count];

            // The decimal point is skipped and each nine becomes a zero, so the carry lands on
            // the first digit that is not a nine.
            while ((digit == '9' || digit == '.') && count > lead)
            {
                if (digit != '.')
                    m_source[m_offset + count] = '0';

                digit = m_source[m_offset + --count];
            }

            // Every digit was a nine, so the value gains a decimal place.
            if (digit == '9')
            {
                decimalExponent += 1;
                m_source[m_offset + count] = '1';
            }
            else
                m_source[m_offset + count] = (char) (digit + 1);

            // The zeros after the carried digit are dropped; the leading digit keeps its '.'.
            count += (count == lead) ? 2 : 1;
        }

        // A lone leading digit leaves a bare '.', which gets a '0', so "1." becomes "1.0".
        if (m_source[count - 1] == '.')
        {
            m_source[count] = '0';
            count += 1;
        }

        // The exponent is written as 'E', then an optional '-', then one to three digits, most
        // significant first.
        m_source[count] = 'E';
        count += 1;

        if (decimalExponent < 0)
        {
            m_source[count] = '-';
            count += 1;
            decimalExponent = -decimalExponent;
        }

        if (decimalExponent >= 100)
        {
            m_source[count + 2] = (char) ('0' + (decimalExponent % 10));
            decimalExponent /= 10;
            m_source[count + 1] = (char) ('0' + (decimalExponent % 10));
            decimalExponent /= 10;
            m_source[count] = (char) ('0' + (decimalExponent % 10));
            count += 3;
        }
        else if (decimalExponent >= 10)
        {
            m_source[count + 1] = (char) ('0' + (decimalExponent % 10));
            decimalExponent /= 10;
            m_source[count] = (char) ('0' + (decimalExponent % 10));
            count += 2;
        }
        else
        {
            m_source[count] = (char) ('0' + decimalExponent);
            count += 1;
        }

        // The length runs from m_offset to just after the last exponent digit.
        m_length = count - m_offset;
    }

    /**
     * Count the bits from the highest set bit down to the lowest set bit,
     * both included.
     * 
     * @param bits the bits.
     * 
     * @return the number of bits.
     */
    private static int countBits(int bits)
    {
        // Example 0x00C00000: byte shifts give 0xC0000000, which already has bit 31 set, and the
        // low 24 bits are clear, so two single shifts empty it and the result is 2.
        if (bits == 0)
            return 0;

        int n = 0;

        // Whole-byte shifts and then single-bit shifts bring the highest set bit to bit 31; bits >
        // 0 means bit 31 is still clear.
        while ((bits & 0xFF000000) == 0)
            bits <<= 8;

        while (bits > 0)
            bits <<= 1;

        // The number of shifts needed to empty the word equals the span down to the lowest set
        // bit. Shifts go eight at a time while the low 24 bits still hold a set bit, then one at a
        // time.
        while ((bits & 0x00FFFFFF) != 0)
        {
            bits <<= 8;
            n += 8;
        }

        while (bits != 0)
        {
            bits <<= 1;
            n += 1;
        }

        return n;
    }

    /**
     * Develop the digits of an integral value held in a long, rounding off
     * the insignificant part.
     * 
     * @param isNegative whether the float is negative.
     * @param exponent the exponent.
     * @param fraction the fraction.
     * @param insignificant the insignificant part.
     */
    private void developLongDigits(boolean isNegative, int exponent,
                                   long fraction, long insignificant)
    {
        int fractionLength;
        int count = 0;

        // count ends one below the number of decimal digits in insignificant, so 32768 gives 4 low
        // digits to discard.
        while (insignificant >= 10)
        {
            insignificant /= 10;
            count += 1;
        }

        if (count != 0)
        {
            // 5^count shifted left count times equals 10^count. The fraction is divided by it with
            // round-half-up and the exponent is raised by count; for example 1234567 with count 2
            // gives 12346 and exponent 2.
            long powerOf10 = (IEEE.INT64_POWER_OF_5[count] << count);
            long residue = (fraction % powerOf10);

            fraction = fraction / powerOf10;
            exponent += count;

            if (residue >= (powerOf10 >> 1))
                fraction += 1;
        }

        if (fraction <= Integer.MAX_VALUE)
        {
            assert fraction > 0
                : "XSDouble::developLongBits(): fraction is non-positive.";

            int intFraction = (int) fraction;
            // Digits are written right to left. The fraction digits end just before expOffset,
            // five places before m_offset + m_length, and 'E' plus the exponent digits are placed
            // from expOffset on.
            allocate(isNegative ? 16 : 15);

            int expOffset = m_offset + m_length - 5;

            m_offset += (m_length - 5);

            // Each digit except the leading one goes into the fraction and adds one to the
            // exponent. zeroDigits counts zeros at the low end until the first nonzero digit fixes
            // trailingZeroDigits.
            if (fraction >= 10)
            {
                int zeroDigits = 0;
                int trailingZeroDigits = -1;
                boolean isTwoDigit = fraction < 100;

                while (intFraction >= 10)
                {
                    int digit = intFraction % 10;

                    if (trailingZeroDigits < 0)
                    {
                        if (digit == 0)
                            zeroDigits += 1;
                        else
                        {
                            trailingZeroDigits = zeroDigits;
                            zeroDigits = 0;
                        }
                    }

                    m_source[--m_offset] = (char) (digit + '0');
                    intFraction /= 10;
                    exponent += 1;
                }

                /*
                 * Drop the trailing zero digits from the fraction.
                 */
                if (trailingZeroDigits > 0)
                {
                    if (isTwoDigit)
                        trailingZeroDigits += 1;

                    // Trailing zeros are dropped by moving expOffset left, so that 'E' overwrites
                    // them. Example: 120 writes "20" after the point, one zero is dropped, and the
                    // text becomes "1.2E2".
                    expOffset -= trailingZeroDigits;
                }
                else if (zeroDigits > 0)
                {
                    // When every fraction digit is zero, one of them is kept, so 100 gives
                    // "1.0E2".
                    zeroDigits -= 1;
                    expOffset -= zeroDigits;
                }
            }
            else
                m_source[--m_offset] = '0';

            // The offsets hold (offset, length) pairs: the sign at 0 and 1 (-1 when there is
            // none), the leading digit at 2 and 3, the fraction digits at 4 and 5, and the
            // exponent digits at 6 and 7.
            if (m_offsets == null)
                m_offsets = new int[4 * 2];

            m_offsets[4] = m_offset;
            m_offsets[5] = expOffset -
                m_offset;

            m_source[--m_offset] = '.';
            m_source[--m_offset] = (char) (intFraction + (int) '0');

            m_offsets[2] = m_offset;
            fractionLength = 1;
            m_offsets[3] = fractionLength;

            m_source[expOffset] = 'E';
            m_offsets[6] = ++expOffset;

            if (exponent >= 100)
            {
                m_source[expOffset + 2] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset + 1] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 3;
            }
            else if (exponent >= 10)
            {
                m_source[expOffset + 1] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 2;
            }
            else
            {
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 1;
            }

            // The 3 counts the leading digit, the '.' and the 'E', so "1.2E1" has length 3 + 1 + 1
            // = 5.
            m_length =
                3 + m_offsets[5] +
                m_offsets[7];

            if (isNegative)
            {
                m_source[--m_offset] = '-';
                m_offsets[0] = m_offset;
                m_offsets[1] = 1;
                m_length += 1;
            }
            else
            {
                // -1 records that there is no sign, which isNegative relies on.
                m_offsets[0] = -1;
                m_offsets[1] = -1;
            }
        }
        else
        {
            assert fraction > 0
                : "XSDouble::developLongBits(): fraction is non-positive.";

            // The same layout as the int branch, with room for the longer digit strings a long can
            // hold.
            allocate(isNegative ? 26 : 25);

            int expOffset = m_offset + m_length - 5;

            m_offset += (m_length - 5);

            if (fraction >= 10)
            {
                int zeroDigits = 0;
                int trailingZeroDigits = -1;
                boolean isTwoDigit = fraction < 100;

                while (fraction >= 10)
                {
                    int digit = (int) (fraction % 10);

                    if (trailingZeroDigits < 0)
                    {
                        if (digit == 0)
                            zeroDigits += 1;
                        else
                        {
                            trailingZeroDigits = zeroDigits;
                            zeroDigits = 0;
                        }
                    }

                    m_source[--m_offset] = (char) (digit + '0');
                    fraction /= 10;
                    exponent += 1;
                }

                /*
                 * Drop the trailing zero digits from the fraction.
                 */
                if (trailingZeroDigits > 0)
                {
                    if (isTwoDigit)
                        trailingZeroDigits += 1;

                    expOffset -= trailingZeroDigits;
                }
                else if (zeroDigits > 0)
                {
                    zeroDigits -= 1;
                    expOffset -= zeroDigits;
                }
            }
            else
                m_source[--m_offset] = '0';

            if (m_offsets == null)
                m_offsets = new int[4 * 2];

            m_offsets[4] = m_offset;
            m_offsets[5] = expOffset -
                m_offset;

            m_source[--m_offset] = '.';
            m_source[--m_offset] = (char) (fraction + (long) '0');

            m_offsets[2] = m_offset;
            fractionLength = 1;
            m_offsets[3] = fractionLength;

            m_source[expOffset] = 'E';
            m_offsets[6] = ++expOffset;

            if (exponent >= 100)
            {
                m_source[expOffset + 2] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset + 1] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 3;
            }
            else if (exponent >= 10)
            {
                m_source[expOffset + 1] = (char) (exponent % 10 + '0');
                exponent /= 10;
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 2;
            }
            else
            {
                m_source[expOffset] = (char) (exponent + '0');
                m_offsets[7] = 1;
            }

            m_length =
                3 + m_offsets[5] +
                m_offsets[7];

            if (isNegative)
            {
                m_source[--m_offset] = '-';
                m_offsets[0] = m_offset;
                m_offsets[1] = 1;
                m_length += 1;
            }
            else
            {
                m_offsets[0] = -1;
                m_offsets[1] = -1;
            }
        }

        /*
         * The developed form is canonical.
         */
        markAsCanonical();
    }

    /**
     * Multiply the value by 5 to the powerOf5 and 2 to the powerOf2.
     * 
     * @param value the value.
     * @param powerOf5 the number of 5's.
     * @param powerOf2 the number of 2's.
     * 
     * @return the resulting BigInt.
     */
    private static BigInt multPow52(BigInt value, int powerOf5, int powerOf2)
    {
        // The large-power branch replaces value with the result of multiply, while the small-power
        // branch changes value in place, so callers must use the returned reference.
        assert value != null : "BigInt::multPow52(): value is null.";
        assert powerOf5 >= 0 : "BigInt::multPow52(): powerOf5 is negative.";
        assert powerOf2 >= 0 : "BigInt::multPow52(): powerOf2 is negative.";

        if (powerOf5 != 0)
        {
            if (powerOf5 < IEEE.INT32_POWER_OF_5.length)
                value.multiplyLocal(IEEE.INT32_POWER_OF_5[powerOf5]);
            else
            {
                assert powerOf5 < IEEE.BIGINT_POWER_OF_5.length
                    : "BigInt::multPow52(): power out of range.";

                value = value.multiply(IEEE.BIGINT_POWER_OF_5[powerOf5]);
            }
        }

        if (powerOf2 != 0)
            value.leftShiftLocal(powerOf2);

        return value;
    }

    /**
     * Construct 5 to the powerOf5 times 2 to the powerOf2.
     * 
     * @param powerOf5 the number of 5's.
     * @param powerOf2 the number of 2's.
     * 
     * @return the resulting BigInt.
     */
    private static BigInt constructPow52(int powerOf5, int powerOf2)
    {
        assert powerOf5 >= 0 : "BigInt::constructPow52(): powerOf5 is negative.";
        assert powerOf2 >= 0 : "BigInt::constructPow52(): powerOf2 is negative.";
        assert powerOf5 < IEEE.BIGINT_POWER_OF_5.length
            : "BigInt::constructPow53(): out of range.";

        // Always starts from the BigInt power table, unlike multPow52, which uses the int table
        // for small powers, and then shifts the result in place.
        BigInt value = new BigInt(IEEE.BIGINT_POWER_OF_5[powerOf5]);

        if (powerOf2 != 0)
            value.leftShiftLocal(powerOf2);

        return value;
    }

    /**
     * Parse the lexical value into a float.
     * 
     * @return the float value.
     */
    protected float parseFloat()
    {
        // When called from getFloatValue the flag is still set, so the predicates below test the
        // lexical form. A zero gets its sign from isNegative without parsing, and any other text
        // goes to Float.parseFloat, which accepts forms such as "1.2E1".
        if (m_isDirty)
            parse();

        if (isNaN())
            return Float.NaN;
        else if (isPositiveInfinity())
            return Float.POSITIVE_INFINITY;
        else if (isNegativeInfinity())
            return Float.NEGATIVE_INFINITY;
        else if (isZero())
            return isNegative() ? (float) -0.0 : (float) 0.0;
        else
            return Float.parseFloat(new String(m_source, m_offset, m_length));
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Float.floatToIntBits maps every NaN to one code, and gives -0.0 and 0.0 different codes.
        return Float.floatToIntBits(getFloatValue());
    }

    /**
     * The cached float, valid only while m_isFloatDirty is false.
     */
    private float m_float;

    private boolean m_isFloatDirty;
}
