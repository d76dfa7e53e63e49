package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.jni.NativeDouble;

/**
 * This class represents the W3C Schema type
 * <code>double</code>.
 *
 * @see TypedValue
 */
public class XSDouble extends XSNumeric {

  // RESERVED OBJECTS.

  /** The IEEE 754 not a number identifier. **/

  public static final XSDouble NAN = new XSDouble(CANONICAL_FLOAT_NAN);

  /** The IEEE 754 negative infinity identifier. **/

  public static final XSDouble NEGATIVE_INFINITY = new XSDouble(CANONICAL_FLOAT_NEGATIVE_INF);

  /** The IEEE 754 positive infinity identifier. **/

  public static final XSDouble POSITIVE_INFINITY = new XSDouble(CANONICAL_FLOAT_POSITIVE_INF);

  /** Minus (-) zero. **/

  public static final XSDouble MINUS_ZERO = new XSDouble(CANONICAL_FLOAT_MINUS_ZERO);

  /** Plus (+) zero. **/

  public static final XSDouble PLUS_ZERO = new XSDouble(CANONICAL_FLOAT_PLUS_ZERO);

  /**
   * The maximum possible double value (specified as the
   * maximum range of the lexical space, Infinity aside).
   **/

  protected static final char[] MAX_DOUBLE = Double.toString(Double.MAX_VALUE).toCharArray();

  /** The smallest positive double value. **/

  protected static final char[] MIN_DOUBLE = Double.toString(Double.MIN_VALUE).toCharArray();

  /**
   * These are the bounds castFrom checks against, taken from Java's own text for the largest and
   * smallest positive double.
   */
  private static final BigDecimal MAX_DOUBLE_BD = new BigDecimal(new CharString(MAX_DOUBLE));
  private static final BigDecimal MIN_DOUBLE_BD = new BigDecimal(new CharString(MIN_DOUBLE));

  // DATA ATTRIBUTES

  /**
   * This value of this object, represented as a double.
   **/

  private boolean m_isDoubleDirty;
  /**
   * Valid only while m_isDoubleDirty is false.
   */
  private double m_double;

  /** The character following '9', reached when a digit is rounded up past nine. **/

  private static final char CHARACTER_AFTER_NINE = ':';

  // CONSTRUCTORS

  /**
   * Default constructor for the double data type.
   **/

  public XSDouble() {
    m_isDoubleDirty = true;
  }

  /**
   * Constructs a double, given a character array.
   *
   * @param source The character array that constitutes this object's
   *               lexical contents.
   **/

  public XSDouble(char[] source) {
    this(source,0,source.length);
  }

  /**
   * Constructs a double, given a character array and offset/length.
   *
   * @param source The character array that constitutes this object's
   *               lexical contents.
   * @param offset The offset in <code>source</code> where the information
   *               for this object begins.
   * @param length The length of the information in <code>source</code>
   *               for this object.
   **/

  public XSDouble(char[] source, int offset, int length) {
    super(source,offset,length);
    m_isDoubleDirty = true;
  }

  /**
   * Constructs a double, given a character array reference.
   *
   * @param charArrayReference The character array containing this object's
   *                           lexical contents.
   **/

  public XSDouble(CharArrayReference charArrayReference) {
    super(charArrayReference);
    m_isDoubleDirty = true;
  }

  /**
   * Constructs a double, given a <code>String</code> instance.
   *
   * @param string The java.lang.String instance that contains this object's
   *               lexical contents.
   **/

  public XSDouble(String string) {
    super(new CharString(string));
    m_isDoubleDirty = true;
  }

  /**
   * Constructs a double, given a native double value.
   *
   * @param doubleValue The double value of this object.
   **/

  public XSDouble(double doubleValue) {
    assumeDouble(doubleValue);
  }

  /**
   * No public copy constructor for this class.
   **/

  protected XSDouble(XSDouble xsDouble,boolean deep) {
    super(xsDouble,deep);
    // The copy keeps the cache state so it need not reparse.
    m_isDoubleDirty = xsDouble.m_isDoubleDirty;
    m_double = xsDouble.m_double;
  }

  // PUBLIC INSTANCE METHODS.

  /**
   * Initializes this double.
   **/

  protected void initialize() {
    // Type id of double.
    m_typeId = 18;
  }

  /**
   * Returns the canonical form of this double.
   **/

  public byte[] toNativeBytes() {
    // Bytes come from the parsed double, not from the lexical text.
    NativeDouble d = new NativeDouble(getDoubleValue());
    return d.getCanonicalForm();
  }

  /**
   * Returns the value of this double as a double.
   *
   * @return The native representation, as a double.
   **/

  public double getDoubleValue() {
    // Parsed once on first use; later calls return the cache until makeDirty.
    if (m_isDoubleDirty == true) {
      m_double = parseDouble();
      m_isDoubleDirty = false;
    }
    return m_double;
  }

  /**
   * Returns the value of this object as a Double instance.
   *
   * @return A Double instance, representing this dataypes' numeric value.
   **/

  public final Double getDoubleObject() {
    return new Double(getDoubleValue());
  }

  /**
   * Validates whether or not this double value is valid according to
   * XML Schemas.
   **/

  public boolean validate() {
    return validateFloat();
  }

  /**
   * Returns whether or not this double is Not A Number (NaN).
   *
   * @return Returns true if this double is NaN; false otherwise.
   **/

  public boolean isNaN() {
    // NaN is the only double not equal to itself. With a stale cache the answer comes from the
    // lexical form without parsing a double.
    return (m_isDoubleDirty) ? super.isNaN() : m_double != m_double;
  }

  /**
   * Returns whether or not this double is zero.
   *
   * @return Returns true if this double is zero; false otherwise.
   **/

  public boolean isZero() {
    // Both zeros count, whatever their sign.
    return (m_isDoubleDirty) ? super.isZero() : m_double == 0.0d || m_double == -0.0d;
  }

  /**
   * Returns whether or not this double is positive infinity.
   *
   * @return Returns true if this double is positive infinity; false otherwise.
   **/

  public boolean isPositiveInfinity() {
    return (m_isDoubleDirty) ? super.isPositiveInfinity() : m_double == Double.POSITIVE_INFINITY;
  }

  /**
   * Returns whether or not this double is negative infinity.
   *
   * @return Returns true if this double is negative infinity; false otherwise.
   **/

  public boolean isNegativeInfinity() {
    return (m_isDoubleDirty) ? super.isNegativeInfinity() : m_double == Double.NEGATIVE_INFINITY;
  }

  /**
   * Returns whether or not this double is negative
   * (meaning less than zero).
   *
   * @return Returns true if this double is negative,
   *         and false otherwise.
   **/

  public boolean isNegative() {
    // -0.0 equals 0.0, so the sign of a zero cannot be read from the cached value. Zeros and stale
    // caches fall back to the lexical sign.
    if (m_isDoubleDirty == false && m_double != 0.0d) {
      return m_double < 0d;
    }
    if (m_isDirty == true) {
      parse();
    }
    // M_offsets[0] is the sign position, or -1 when there is no sign.
    return m_offsets[0] != -1 && m_source[m_offsets[0]] == '-';
  }

  /**
   * Compares this double to another double, returning -1
   * if this double is less than the other one, 0 if they
   * are equal, and 1 if this double is greater than the other.
   *
   * @param typedValue The typed value, which must be of the same
   *                   type as this one.
   * @return The respective comparison value, in the right format.
   **/

  public final int compare(TypedValue typedValue) throws TLException {
    assert typedValue != null : "XSDouble::compare(): typedValue is null.";
    assert (typedValue instanceof XSDouble) : "XSDouble::compare(): typedValue is not a double.";
    double d1 = getDoubleValue();
    double d2 = ((XSDouble)typedValue).getDoubleValue();
    // NaN has no ordering, so the comparison throws instead of returning a value.
    if (Double.isNaN(d1) || Double.isNaN(d2)) {
      throw ValidityConstraint.nonDeterministicComparison(this.toString(),typedValue.toString());
    }
    if (d1 < d2) {
      return -1;
    }
    else if (d1 > d2) {
      return 1;
    }
    else {
      // 0.0 and -0.0 compare equal here.
      return 0;
    }
  }

  /**
   * Makes a new copy of this value and returns it.
   *
   * @param deep Whether or not the copy should include any of this object's children (irrelevant
   *   for this object).
   * @return A new copy of this value object instance.
   **/

  public TypedValue copyValue(boolean deep) {
    // Deep is ignored; the copy is always shallow.
    return new XSDouble(this,false);
  }

  /**
   * Casts a typed value to a double, if possible.
   *
   * @param typedValue The typed value to be cast into a double.
   *   The cast will not alter the typed value.
   **/

  public void castFrom(TypedValue typedValue) throws TLException {
    // The cache is marked stale first, since every branch replaces the lexical form.
    m_isDoubleDirty = true;
    int typeId = typedValue.getTypeId();
    switch (typeId) {

      // Types attached through their lexical form.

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
        // An empty source gives an empty double rather than a failed cast.
        if (typedValue.isEmpty()) {
          makeEmpty();
        }
        else {
          attach(typedValue);
        }
        break;

      // Numerics cast directly.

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
        castAttach((XSNumeric)typedValue,false);
        break;

      // BOOLEANS.

      case 12:
        XSBoolean b = (XSBoolean)typedValue;
        attach((b.getBooleanValue()) ? DECIMAL_TRUE : DECIMAL_FALSE);
        break;

      // Numerics whose lexical form is parsed before the cast.

      case 18:
      case 22:
        XSNumeric numeric = (XSNumeric)typedValue;
        // The source is parsed first so its lexical state is current when it is cast. Type id 18
        // is this class's own id.
        if (numeric.m_isDirty == true) {
          numeric.parse();
        }
        castAttach(numeric,false);
        break;

      default:
        illegalCast(typedValue);
    }
    if (isEmpty() == false) {
      // Only a lexical form not yet parsed is validated here. A failure is reported as an invalid
      // cast.
      if (m_isDirty == true && isEmpty() == false && validate() == false) {
        invalidCast(typedValue);
      }
      // A value that validateRange rejects against the double bounds becomes the NaN literal and
      // is flagged as non-numeric.
      if (validateRange(MIN_DOUBLE_BD,MAX_DOUBLE_BD) == false) {
        attach(NAN_LIT);
        m_nonNumericLiteral = 1;
      }
      validateExtended();
    }
  }

  /**
   * Puts this double into its XML Schemas canonical form.
   **/

  public void inCanonicalForm(TypedValue canonicalForm) {
    inFloatCanonicalForm(canonicalForm);
  }

  /**
   * Assumes a zero value.
   **/

  public void assumeZero() {
    attach(ZERO_POINT_ZERO_E_ZERO);
  }

  /**
   * Compares this double to a float (casts float to double, then compares).
   *
   * @param xsfloat The float to compare to this Double.
   * @return Returns -1, 0, or 1, depending on whether or not
   *   this Double is less than, equal to, or greater than
   *   the float argument.  Note:  throws a TLException if
   *   one or both of the doubles is invalid (contains an illegal
   *   or incorrectly-formed numeric value) or a Not a Number
   *   (NaN) value.
   **/

  public final int compare(XSFloat xsfloat) throws TLException {
    assert xsfloat != null;
    double d1 = getDoubleValue();
    // The float is widened exactly, so 0.1f compares greater than 0.1d.
    double d2 = xsfloat.getFloatValue();
    if (Double.isNaN(d1) || Double.isNaN(d2)) {
      throw ValidityConstraint.nonDeterministicComparison(this.toString(),xsfloat.toString());
    }
    if (d1 < d2) {
      return -1;
    }
    else if (d1 > d2) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * Compares this double to a decimal (converts both doubles,
   * then compares).
   *
   * @param xsdecimal The decimal to compare to this Double.
   * @return Returns -1, 0, or 1, depending on whether or not
   *   the first Double is less than, equal to, or greater than
   *   the second.  Note:  throws a TLException if
   *   one or both of the doubles is invalid (contains an illegal
   *   or incorrectly-formed numeric value) or a Not a Number
   *   (NaN) value.
   **/

  public final int compare(XSDecimal xsdecimal) throws TLException {
    assert xsdecimal != null;
    double d1 = getDoubleValue();
    // The decimal is converted through its string and rounded to the nearest double before
    // comparing.
    double d2 = Double.parseDouble(xsdecimal.asString());
    if (Double.isNaN(d1) || Double.isNaN(d2)) {
      throw ValidityConstraint.nonDeterministicComparison(this.toString(),xsdecimal.toString());
    }
    if (d1 < d2) {
      return -1;
    }
    else if (d1 > d2) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * Returns the rounded value, using the Math.round() function.
   *
   * @return The rounded value.
   **/

  public final int getRoundedValue() {
    // Halves round up: 2.5 gives 3 and -2.5 gives -2.
    return (int)Math.round(getDoubleValue());
  }

  /**
   * Attaches a double.
   *
   * @param theDouble The double to be attached to this object.
   **/

  public void attach(double theDouble) {
    assumeDouble(theDouble);
  }

  /**
   * Attaches a Double.
   *
   * @param theDouble The Double to be attached to this object.
   *                  Note that a null value will be treated
   *                  as the attachment of empty data.
   **/

  public final void attach(Double theDouble) {
    // Null empties this value instead of failing.
    if (theDouble == null) {
      makeEmpty();
    }
    else {
      assumeDouble(theDouble.doubleValue());
    }
  }

  /**
   * Attaches a new double value, along with its lexical representation
   * (do not predict; verisimilitude only).
   *
   * @param theDouble The double to be attached to this object.
   * @param lexical The lexical representation of the data.
   **/

  public void attach(double theDouble,CharArrayReference lexical) {
    // The flag is cleared last, after attach, so theDouble stays the cached value. The lexical
    // form is not checked against it.
    m_double = theDouble;
    attach(lexical);
    m_isDoubleDirty = false;
  }

  /**
   * Assumes a double, verisimilating the literal if possible, and predicting otherwise.
   *
   * @param doubleValue The double that this object will assume.
   **/

  protected void assumeDouble(double doubleValue) {
    // The cached value is set first. All that follows only builds the lexical form and its
    // offsets.
    m_isDoubleDirty = false;
    m_double = doubleValue;
    // The sign bit is split off so that tb holds the 11-bit biased exponent and mb the 52-bit
    // fraction.
    long fbits = Double.doubleToLongBits(m_double);
    boolean negative = (fbits & 0x8000000000000000L) != 0;
    if (negative == true) {
      fbits = fbits ^ 0x8000000000000000L;
    }
    int tb = (int)((fbits & 0x7ff0000000000000L) >> 52);
    long mb = fbits & 0xfffffffffffffL;
    // An exponent of all ones is infinity when the fraction is zero and NaN otherwise. The lexical
    // form comes from the reserved constant.
    if (tb == 2047) {
      if (mb == 0) {
        attach((negative == true) ? NEGATIVE_INFINITY : POSITIVE_INFINITY);
      }
      else {
        attach(NAN);
      }
      return;
    }
    int p2;
    // A biased exponent of zero with a nonzero fraction is subnormal. It is shifted until the
    // implicit bit 52 is set, with tb tracking the shifts. Double.MIN_VALUE, whose fraction is 1,
    // shifts 52 times.
    if (tb == 0) {
      if (mb == 0) {
        attach((negative == true) ? MINUS_ZERO : PLUS_ZERO);
        return;
      }

      // Normalize a denormalized value.

      while ((mb & 0x10000000000000L) == 0) {
        mb = mb << 1;
        tb--;
      }
      tb++;
      p2 = 52 + tb;
    }
    else {
      // Normal values get the implicit leading one bit at bit 52.
      mb = mb | 0x10000000000000L;
      p2 = 53;
    }
    tb = tb - 1023;
    // nb counts bits from the highest to the lowest set bit. Ir is the number of those bits below
    // the binary point, so ir == 0 means the value is integral.
    int nb = countBits(mb);
    int ir = Math.max(0,nb - tb - 1);

    // Integral values that fit into a long are written out directly.

    if (tb <= 62 && tb >= -21
        && ir < IEEE.INT64_POWER_OF_5.length
        && nb + IEEE.NUMBER_OF_5_BITS[ir] < 64 && ir == 0) {
      // Exponents beyond the 53-bit mantissa leave low-order decimal digits that carry no
      // information. Lex gives their magnitude so developLongDigits can round them away. For
      // 1024.0, tb is 10, nb is 1, lex is 0 and mb becomes 1024.
      long lex = (tb > p2) ? 1L << (tb - p2 - 1) : 0;
      if (tb >= 52) {
        mb = mb << (tb - 52);
      }
      else {
        mb = mb >>> (52 - tb);
      }
      developLongDigits(negative,0,mb,lex);
      return;
    }
    allocate(25);

    // Estimate the decimal exponent from the binary exponent and mantissa.

    double value = Double.longBitsToDouble(0x3ff0000000000000L | (mb & ~0x10000000000000L));
    // Estimates k = floor(log10(value)) from the mantissa in [1,2) and the binary exponent, using
    // a straight-line log10 around 1.5 plus tb*log10(2). For 0.1 (tb -4, mantissa 1.6) this gives
    // floor(-0.999) = -1, so the output is 1.xE-1. The estimate may be one too high, which the
    // first-digit test corrects.
    int k = (int)Math.floor((value - 1.5) * 0.289529654
                             + 0.176091259 + tb * 0.301029995663981);
    // B/S equals the value divided by 10^k, so each quotient is one decimal digit. Powers of five
    // go to whichever side keeps both integral, and M is the gap to the neighbouring double on the
    // same scale.
    int B5 = Math.max(0,-k);
    int B2 = B5 + ir + tb;
    int S5 = Math.max(0,k);
    int S2 = S5 + ir;
    int M2 = B2 - p2;
    mb = mb >>> (53 - nb);
    B2 = B2 - (nb - 1);
    int common2factor = Math.min(B2,S2);
    B2 = B2 - common2factor;
    S2 = S2 - common2factor;
    M2 = M2 - common2factor;
    // A mantissa with a single significant bit is a power of two, so its margin is halved.
    if (nb == 1) {
      M2 = M2 - 1;
    }
    // M2 must not be negative, so all three values are scaled up by the same power of two. This
    // leaves B/S and M/S unchanged.
    if (M2 < 0) {
      B2 = B2 - M2;
      S2 = S2 - M2;
      M2 = 0;
    }
    int sdigs = (negative == true) ? m_offset + 1 : m_offset;
    if (negative == true) {
      m_source[m_offset] = '-';
    }
    boolean insertDecimal = false;
    boolean low;
    boolean high;
    long lowDigitDifference;
    // Estimated bit widths of B and 10*S choose int, long or BigInt arithmetic, so that no product
    // or shift exceeds its type.
    int Bbits = nb + B2 + ((B5 < IEEE.NUMBER_OF_5_BITS.length)
                                  ? IEEE.NUMBER_OF_5_BITS[B5] : B5 * 3);
    int tenSbits = S2 + 1 + ((S5 + 1 < IEEE.NUMBER_OF_5_BITS.length)
                                    ? IEEE.NUMBER_OF_5_BITS[S5 + 1] : (S5 + 1 << 1) + (S5 + 1));
    if (Bbits < 64 && tenSbits < 64) {
      if (Bbits < 32 && tenSbits < 32) {
        int Bi = ((int)mb) * IEEE.INT32_POWER_OF_5[B5] << B2;
        int Si = IEEE.INT32_POWER_OF_5[S5] << S2;
        int Mi = IEEE.INT32_POWER_OF_5[B5] << M2;
        int tenSi = (Si << 3) + (Si << 1);
        int dig = Bi / Si;
        Bi = (Bi % Si) * 10;
        Mi = (Mi << 3) + (Mi << 1);
        low = Bi < Mi;
        high = Bi + Mi > tenSi;
        assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
        // A leading zero with no round-up means k was one too high. The digit is dropped and k is
        // lowered instead.
        if (dig == 0 && high == false) {
          k--;
        }
        else {
          m_source[sdigs] = (char)(dig + '0');
          sdigs++;
          if (insertDecimal == false) {
            insertDecimal = true;
            m_source[sdigs] = '.';
            sdigs++;
          }
        }
        // For k outside -2..7 both flags are cleared, so the loop always emits at least one more
        // digit after the leading one.
        if (k <= -3 || k >= 8) {
          low = false;
          high = false;
        }
        // Digits are produced until the remainder lies within the margin of a neighbouring double.
        // Low means it is within the margin of the lower neighbour and high the upper one.
        while (low == false && high == false) {
          dig = Bi / Si;
          Bi = (Bi % Si) * 10;
          Mi = (Mi << 3) + (Mi << 1);
          assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
          // A margin that is no longer positive has wrapped after repeated multiplication by ten.
          // Both flags are set, which stops the loop and leaves the last digit to the rounding
          // step.
          if (Mi <= 0) {
            low = true;
            high = true;
          }
          else {
            low = Bi < Mi;
            high = Bi + Mi > tenSi;
          }
          m_source[sdigs] = (char)(dig + '0');
          sdigs++;
          if (insertDecimal == false) {
            insertDecimal = true;
            m_source[sdigs] = '.';
            sdigs++;
          }
        }
        // With Bi = 10*remainder and tenSi = 10*S, the sign of this difference compares the
        // remainder with half a digit. Zero means an exact tie.
        lowDigitDifference = (Bi << 1) - tenSi;
      }
      else {
        long Bi = mb * IEEE.INT64_POWER_OF_5[B5] << B2;
        long Si = IEEE.INT64_POWER_OF_5[S5] << S2;
        long Mi = IEEE.INT64_POWER_OF_5[B5] << M2;
        long tenSi = (Si << 3) + (Si << 1);
        int dig = (int)(Bi / Si);
        Bi = (Bi % Si) * 10;
        Mi = (Mi << 3) + (Mi << 1);
        low = Bi < Mi;
        high = Bi + Mi > tenSi;
        assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
        if (dig == 0 && high == false) {
          k--;
        }
        else {
          m_source[sdigs] = (char)(dig + '0');
          sdigs++;
          if (insertDecimal == false) {
            insertDecimal = true;
            m_source[sdigs] = '.';
            sdigs++;
          }
        }
        if (k <= -3 || k >= 8) {
          low = false;
          high = false;
        }
        while (low == false && high == false) {
          dig = (int)(Bi / Si);
          Bi = (Bi % Si) * 10;
          Mi = (Mi << 3) + (Mi << 1);
          assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
          if (Mi <= 0) {
            low = true;
            high = true;
          }
          else {
            low = Bi < Mi;
            high = Bi + Mi > tenSi;
          }
          m_source[sdigs] = (char)(dig + '0');
          sdigs++;
          if (insertDecimal == false) {
            insertDecimal = true;
            m_source[sdigs] = '.';
            sdigs++;
          }
        }
        lowDigitDifference = (Bi << 1) - tenSi;
      }
    }
    else {
      BigInt Bi = new BigInt(mb);
      Bi = multPow52(Bi,B5,B2);
      BigInt Si = constructPow52(S5,S2);
      BigInt Mi = constructPow52(B5,M2);
      int factor = Si.normalize();
      Bi.leftShiftLocal(factor);
      Mi.leftShiftLocal(factor);
      BigInt tenSi = Si.multiply(10);
      sdigs = (negative == true) ? 1 : 0;
      int dig = Bi.quotientRemainderIteration(Si);
      Mi = Mi.multiplyLocal(10);
      low = Bi.compareTo(Mi) < 0;
      high = Bi.add(Mi).compareTo(tenSi) > 0;
      assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
      if (dig == 0 && high == false) {
        k--;
      }
      else {
        m_source[m_offset + sdigs] = (char)(dig + '0');
        sdigs++;
        if (insertDecimal == false) {
          insertDecimal = true;
          m_source[sdigs] = '.';
          sdigs++;
        }
      }
      if (k <= -3 || k >= 8) {
        low = false;
        high = false;
      }
      while (low == false && high == false) {
        dig = Bi.quotientRemainderIteration(Si);
        Mi = Mi.multiplyLocal(10);
        assert dig < 10 : "XSDouble::assumeDouble(): excessively large digit " + dig;
        low = Bi.compareTo(Mi) < 0;
        high = Bi.add(Mi).compareTo(tenSi) > 0;
        m_source[m_offset + sdigs] = (char)(dig + '0');
        sdigs++;
        if (insertDecimal == false) {
          insertDecimal = true;
          m_source[sdigs] = '.';
          sdigs++;
        }
      }
      if (high == true && low == true) {
        Bi.leftShiftLocal(1);
        lowDigitDifference = Bi.compareTo(tenSi);
      }
      else {
        lowDigitDifference = 0;
      }
    }

    // ROUND OFF THE LAST DIGIT IF NEEDED (ties round to an even digit).

    boolean fillFinalDigit = false;
    // High alone rounds the last digit up. With both flags set, a remainder above half rounds up
    // and an exact tie rounds up only an odd digit. Because '0' is even, the parity of the char
    // equals the parity of the digit.
    if (high == true) {
      if (low == true) {
        if (lowDigitDifference == 0) {
          if ((m_source[m_offset + sdigs - 1] & 1) != 0) {
            fillFinalDigit = true;
          }
        }
        else if (lowDigitDifference > 0) {
          fillFinalDigit = true;
        }
      }
      else {
        fillFinalDigit = true;
      }
    }

    // If no digit follows the decimal point, append a zero
    // to keep the d.dE n format.

    int shift = 0;
    // A trailing '.' gets a '0' so the form stays d.dEn. For example 5 becomes 5.0E0.
    if (m_source[sdigs - 1] == '.') {
      m_source[sdigs] = '0';
      shift++;
    }
    if (fillFinalDigit == true) {
      // Shift skips the appended zero so the round-up hits the last real digit. '9'+1 gives ':',
      // which becomes '0' and carries left past the '.' until a digit stops below ':'.
      int place = m_offset + sdigs - 1 - shift;
      m_source[place]++;
      if (m_source[place] == CHARACTER_AFTER_NINE) {
        m_source[place] = '0';
        place--;
        int first = (negative == true) ? m_offset + 1 : m_offset;
        while (place >= first) {
          if (m_source[place] != '.') {
            m_source[place] = (char)(m_source[place] + 1);
            if (m_source[place] != CHARACTER_AFTER_NINE) {
              break;
            }
            m_source[place] = '0';
          }
          place--;
        }
        if (place < first) {
          m_source[first] = '1';
          k++;
        }
      }
    }
    sdigs += shift;

    // Write out the exponent.

    m_source[sdigs] = 'E';
    sdigs++;
    if (k < 0) {
      m_source[sdigs] = '-';
      sdigs++;
      k = -k;
    }
    // Double exponents stay under 1000 in magnitude, so at most three exponent digits are written.
    if (k >= 100) {
      m_source[sdigs + 2] = (char)('0' + (k % 10));
      k = k / 10;
      m_source[sdigs + 1] = (char)('0' + (k % 10));
      k = k / 10;
      m_source[sdigs] = (char)('0' + (k % 10));
      sdigs += 3;
    }
    else if (k >= 10) {
      m_source[sdigs + 1] = (char)('0' + (k % 10));
      k = k / 10;
      m_source[sdigs] = (char)('0' + (k % 10));
      sdigs += 2;
    }
    else {
      m_source[sdigs] = (char)('0' + (k));
      sdigs++;
    }
    m_length = sdigs - m_offset;
  }

  /**
   * Returns the number of bits from the highest to the lowest set bit of a long.
   *
   * @param l The long.
   * @return Returns the number of significant bits in a long.
   **/

  private static int countBits(long l) {
    // Zero returns at once; both shift loops below need a set bit to end.
    if (l == 0) {
      return 0;
    }
    while ((l & ~0xffffffffffffffL) == 0) {
      l = l << 8;
    }
    // After this loop the highest set bit is bit 63. The count then runs until every set bit has
    // been shifted out. For 0b1010 the result is 3.
    while (l > 0) {
      l = l << 1;
    }
    int num = 0;
    while ((l & 0xffffffffffffffL) != 0) {
      l = l << 8;
      num += 8;
    }
    while (l != 0) {
      l = l << 1;
      num++;
    }
    return num;
  }

  /**
   * Verisimilates the double from the long components.
   *
   * @param negative Whether or not the number is negative.
   * @param exp      The exponent.
   * @param fract    The fraction.
   * @param ex       The magnitude of the insignificant low-order part of the fraction.
   **/

  private void developLongDigits(boolean negative,int exp,long fract,long ex) {

    // Drop the insignificant low-order decimal digits, rounding half up.

    int shift = 0;
    // Ex is reduced to its leading digit, and shift counts the decimal digits dropped. Fract is
    // divided by 10^shift, built as 5^shift << shift, and rounded half up. For ex 1000 the scale
    // is 1000.
    while (ex >= 10) {
      ex = ex / 10;
      shift++;
    }
    if (shift != 0) {
      long scale = IEEE.INT64_POWER_OF_5[shift] << shift;
      long rest = fract % scale;
      fract = fract / scale;
      exp += shift;
      if (rest >= (scale >> 1)) {
        fract += 1;
      }
    }

    // m_offsets holds offset/length pairs for the sign, the leading digit,
    // the fraction digits and the exponent digits.

    // INT CASE.

    char[] sv;
    if (fract <= Integer.MAX_VALUE) {

      // Assert:  When scaling down, 0 is never reached in termination in the mantissa.

      int i = (int)fract;
      assert fract > 0 : "XSDouble::developLongBits(): fraction is non-positive.";

      // Digits are written backwards from eb, which sits five chars before the end and leaves room
      // for 'E' and the exponent. M_offset moves left with each digit.
      allocate((negative == true) ? 17 : 16);
      int eb = m_offset + m_length - 5;
      m_offset += m_length - 5;

      // Get the mantissa.

      if (fract >= 10) {
        int zcount = 0;
        int ofcount = -1;
        boolean ptsbd = fract < 100;
        // Trailing zeros of the fraction digits are trimmed by moving eb left. For 1200 the digits
        // "200" become "2", giving 1.2E3, and for 1000 they keep one zero, giving 1.0E3.
        while (i >= 10) {
          int digit = i % 10;
          if (ofcount < 0) {
            if (digit == 0) {
              zcount++;
            }
            else {
              ofcount = zcount;
              zcount = 0;
            }
          }
          m_source[--m_offset] = (char)((digit) + '0');
          i = i / 10;
          exp++;
        }
        if (ofcount > 0) {
          if (ptsbd == true) {
            ofcount++;
          }
          eb = eb - ofcount;
        }

        // ALL FRACTION DIGITS ARE ZERO - KEEP ONLY ONE.

        else if (zcount > 0) {
          zcount--;
          eb = eb - zcount;
        }
      }
      else {
        // A single-digit value gets the fraction "0", as in 7.0E0.
        m_source[--m_offset] = '0';
      }
      if (m_offsets == null) {
        m_offsets = new int[8];
      }
      m_offsets[4] = m_offset;
      m_offsets[5] = eb - m_offset;
      m_source[--m_offset] = '.';
      m_source[--m_offset] = (char)(i + '0');
      m_offsets[2] = m_offset;
      m_offsets[3] = 1;
      m_source[eb] = 'E';
      eb++;
      m_offsets[6] = eb;

      // Write out the exponent.

      if (exp >= 100) {
        m_source[eb + 2] = (char)((exp % 10) + '0');
        exp = exp / 10;
        m_source[eb + 1] = (char)((exp % 10) + '0');
        exp = exp / 10;
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 3;
      }
      else if (exp >= 10) {
        m_source[eb + 1] = (char)((exp % 10) + '0');
        exp = exp / 10;
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 2;
      }
      else {
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 1;
      }
      // Three covers the leading digit, '.' and 'E'.
      m_length = 3 + m_offsets[5];
      m_length = m_length + m_offsets[7];
      if (negative == true) {
        sv = m_source;
        m_offset--;
        sv[m_offset] = '-';
        m_offsets[0] = m_offset;
        m_offsets[1] = 1;
        m_length++;
      }
      else {
        m_offsets[0] = -1;
        m_offsets[1] = -1;
      }
    }

    // LONG CASE.

    else {

      // Assert:  When scaling down, 0 is never reached in termination in the mantissa.

      assert fract > 0 : "XSDouble::developLongBits(): fraction is non-positive.";

      allocate((negative == true) ? 26 : 25);
      int eb = m_offset + m_length - 5;
      m_offset += m_length - 5;

      // Get the mantissa.

      if (fract >= 10) {
        int zcount = 0;
        int ofcount = -1;
        boolean ptsbd = fract < 100;
        while (fract >= 10) {
          int digit = (int)(fract % 10);
          if (ofcount < 0) {
            if (digit == 0) {
              zcount++;
            }
            else {
              ofcount = zcount;
              zcount = 0;
            }
          }
          m_source[--m_offset] = (char)((digit) + '0');
          fract = fract / 10;
          exp++;
        }
        if (ofcount > 0) {
          if (ptsbd == true) {
            ofcount++;
          }
          eb = eb - ofcount;
        }

        // ALL FRACTION DIGITS ARE ZERO - KEEP ONLY ONE.

        else if (zcount > 0) {
          zcount--;
          eb = eb - zcount;
        }
      }
      else {
        m_source[--m_offset] = '0';
      }
      if (m_offsets == null) {
        m_offsets = new int[8];
      }
      m_offsets[4] = m_offset;
      m_offsets[5] = eb - m_offset;
      m_source[--m_offset] = '.';
      m_source[--m_offset] = (char)(fract + '0');
      m_offsets[2] = m_offset;
      m_offsets[3] = 1;
      m_source[eb] = 'E';
      eb++;
      m_offsets[6] = eb;

      // Write out the exponent.

      if (exp >= 100) {
        m_source[eb + 2] = (char)(exp % 10 + '0');
        exp = exp / 10;
        m_source[eb + 1] = (char)((exp % 10) + '0');
        exp = exp / 10;
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 3;
      }
      else if (exp >= 10) {
        m_source[eb + 1] = (char)((exp % 10) + '0');
        exp = exp / 10;
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 2;
      }
      else {
        m_source[eb] = (char)(exp + '0');
        m_offsets[7] = 1;
      }
      m_length = 3 + m_offsets[5];
      m_length = m_length + m_offsets[7];
      if (negative == true) {
        sv = m_source;
        m_offset--;
        sv[m_offset] = '-';
        m_offsets[0] = m_offset;
        m_offsets[1] = 1;
        m_length++;
      }
      else {
        m_offsets[0] = -1;
        m_offsets[1] = -1;
      }
    }
    // Both branches produce the same d.dEn layout and m_offsets before it is marked canonical.
    markAsCanonical();
  }

  /**
   * Multiplies a value by 5^power52 and 2^k.
   **/

  private static BigInt multPow52(BigInt number,int power52,int k) {
    assert number != null : "BigInt::multPow52(): value is null.";
    assert power52 >= 0 : "BigInt::multPow52(): powerOf5 is negative.";
    assert k >= 0 : "BigInt::multPow52(): powerOf2 is negative.";
    if (power52 != 0) {
      if (power52 < IEEE.INT32_POWER_OF_5.length) {
        number.multiplyLocal(IEEE.INT32_POWER_OF_5[power52]);
      }
      else {
        assert power52 < IEEE.BIGINT_POWER_OF_5.length : "BigInt::multPow52(): power out of range.";
        // Powers beyond the int table produce a new BigInt rather than changing number in place,
        // so callers must use the returned value.
        number = number.multiply(IEEE.BIGINT_POWER_OF_5[power52]);
      }
    }
    if (k != 0) {
      number.leftShiftLocal(k);
    }
    return number;
  }

  /**
   * Constructs the value 5^power52 * 2^k.
   **/

  private static BigInt constructPow52(int power52,int k) {
    assert power52 >= 0 : "BigInt::constructPow52(): powerOf5 is negative.";
    assert k >= 0 : "BigInt::constructPow52(): powerOf2 is negative.";
    // Power52 must lie within IEEE.BIGINT_POWER_OF_5.
    assert power52 < IEEE.BIGINT_POWER_OF_5.length : "BigInt::constructPow52(): out of range.";
    BigInt number = new BigInt(IEEE.BIGINT_POWER_OF_5[power52]);
    if (k != 0) {
      number.leftShiftLocal(k);
    }
    return number;
  }

  /**
   * Parses a double value in IEEE.
   **/

  protected double parseDouble() {
    if (m_isDirty == true) {
      parse();
    }
    // These tests run while the cache is still stale, so they answer from the lexical form. XML
    // Schema spells infinity INF, which Double.parseDouble does not accept, so the special values
    // are handled here.
    if (isNaN()) {
      return Double.NaN;
    }
    else if (isPositiveInfinity()) {
      return Double.POSITIVE_INFINITY;
    }
    else if (isNegativeInfinity()) {
      return Double.NEGATIVE_INFINITY;
    }
    else if (isZero()) {
      // The sign of a zero comes from the lexical form, so "-0" yields -0.0.
      return (isNegative() ? -0.0d : 0.0d);
    }
    return Double.parseDouble(new String(m_source,m_offset,m_length));
  }

  /**
   * Marks the lexical form and the cached double value as stale.
   **/

  protected void makeDirty() {
    super.makeDirty();
    // Any change to the lexical form invalidates the cached double.
    m_isDoubleDirty = true;
  }

  /**
   * Hashcode method for this value, based on its double value.
   **/

  public int hashCode() {
    // DoubleToLongBits maps every NaN to one pattern but keeps 0.0 and -0.0 apart.
    long value = Double.doubleToLongBits(getDoubleValue());
    return (int)(value ^ (value >>> 32));
  }
}
