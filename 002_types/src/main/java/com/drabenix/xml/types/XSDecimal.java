package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

import java.math.BigDecimal;
import java.util.Arrays;

/**
* The class for instances with XML Schema type "decimal".
* The slots of m_offsets are: 0 sign offset, 1 stripped leading zero
* count, 2 integer start, 3 integer length, 4 fraction start,
* 5 fraction length, 6 exponent start, 7 exponent length.
*/
public class XSDecimal extends XSNumeric {

  /**
   * A zero here means the hash is not cached. makeDirty resets it.
   */
  protected int m_hashCode;

  /**
  * The constructor.
  */
  public XSDecimal() {
  }


  /**
  * The constructor wrapping an existing character array.
  * @param source The character array.
  * @param offset The offset of the start of the character data.
  * @param length The number of characters of data.
  */
  public XSDecimal(char[] source, int offset, int length) {
    super(source, offset, length);
  }


  /**
  * The constructor wrapping the contents of a character array
  * reference.
  * @param charArrayReference The reference.
  */
  public XSDecimal(CharArrayReference charArrayReference) {
    super(charArrayReference);
  }


  /**
  * The constructor attaching to a string.
  * @param lexical The string.
  */
  public XSDecimal(String lexical) {
    super(lexical);
  }


  /**
  * The copy constructor.
  * @param decimal The object from which to copy.
  * @param hasUnknownLifetime Set to true if the source has an unknown
  * lifetime such that data is not shared between the parent and this
  * object.
  */
  protected XSDecimal(XSDecimal decimal,
    boolean hasUnknownLifetime) {

    super(decimal, hasUnknownLifetime);
  }


  /**
  * Creates a copy attached to the same underlying character array.
  * @param hasUnknownLifetime Set to true if the character array is
  * expected to have an ambiguous lifetime relative to the new object.
  * @return The new copy.
  */
  public TypedValue copyValue(boolean hasUnknownLifetime) {
    return new XSDecimal(this, hasUnknownLifetime);
  }


  /**
  * Obtains the minimum value allowed by the decimal data type.
  * @return null, since the decimal data type has no minimum.
  */
  public Comparable getMinInclusiveValue() {
    return null;
  }


  /**
  * Obtains the maximum value allowed by the decimal data type.
  * @return null, since the decimal data type has no maximum.
  */
  public Comparable getMaxInclusiveValue() {
    return null;
  }


  /**
  * Attaches to a BigDecimal object.
  * @param bigDecimal The BigDecimal object to attach to.
  */
  public final void attach(BigDecimal bigDecimal) {
    attach(bigDecimal.toString());
  }


  /**
  * Indicates whether or not the value has a fraction part.
  * @return true if the value is not an integer; otherwise false.
  */
  public final boolean isNonInteger() {
    if (m_isDirty)
      parse();

    // This goes by whether a fraction start is recorded, not by the fraction's digits.
    return m_offsets[4] != -1;
  }


  /**
  * Obtains the value assuming it is an integer within the long
  * range.
  * @return The long value.
  * @exception OverflowException Thrown if the integer is too
  * large to fit in a long value.
  */
  public long getLongValue()
    throws OverflowException {

    if (m_isDirty)
      parse();

    // Any fraction, or more than 19 integer digits, is rejected before digits are summed.
    if (m_offsets[4] != -1 ||
      m_offsets[3] > 19)
      throw new OverflowException();

    long value = 0;
    int position = m_offsets[2];
    int lastOffset =
      position + m_offsets[3] - 1;
    long magnitude = 1;
   
    // Digits are summed from the last one, each weighted by the next power of ten. The sign is
    // applied only at the end.
    while (lastOffset >= position) {
      value += (m_source[lastOffset--] - '0') * magnitude;
      magnitude *= 10;
    }

    // A wrapped sum is only valid as the magnitude of the long minimum.
    if (value < 0 && (value != Long.MIN_VALUE || m_offsets[0] == -1 ||
      m_source[m_offsets[0]] != '-'))
      throw new OverflowException();

    if (m_offsets[0] != -1 &&
      m_source[m_offsets[0]] == '-')
      value = - value;
      
    return value;
  }


  /**
  * Perform custom attachment for casting from a
  * decimal source.
  * @param o The source object.
  * @param hasUnknownLifetime Set to true if the target of
  * the cast has an unknown lifetime such that data is not
  * shared between the source and the target.
  */
  protected void castFromDecimal(XSNumeric o,
    boolean hasUnknownLifetime) {

    castAttach(o, hasUnknownLifetime);
  }


  /**
  * Obtains the value as an integer.
  * @return The integer value.
  */
  public final int getIntegerValue() {
    if (isEmpty())
      return 0;

    if (m_isDirty)
      parse();

    // Any fraction is ignored, and an empty value yields 0.
    int value = 0;
    int offset = m_offsets[2];
    int count = m_offsets[3];
    
    if (offset != -1 && count != 0) {
      int end = offset + count - 1;
      value = m_source[offset++] - '0';
      
      while (offset <= end)
        value = value * 10 + m_source[offset++] - '0';
    }

    offset = m_offsets[0];

    if (offset != -1 && m_source[offset] == '-')
      value = - value;

    return value;
  }


  /**
  * Used to cast the data to decimal from floating point.
  */
  protected void castFromFloat(XSNumeric floatingPoint,
    boolean hasUnknownLifetime)
   throws TLException {

    // A non-numeric literal has no decimal form, so the cast fails before any offsets are touched.
    if (floatingPoint.m_nonNumericLiteral != -1)
      throw TypeException.illegalCast(floatingPoint.toString(),
        DataTypes.NAMES[m_typeId].toString(),
        DataTypes.NAMES[floatingPoint.m_typeId].toString());

    if (m_offsets == null)
      m_offsets = new int[8];

    // Offsets must exist before the exponent slots can be read.
    if (floatingPoint.m_offsets == null)
      floatingPoint.parse();

    int offset = floatingPoint.m_offsets[6];

    if (offset == -1)
      castAttach(floatingPoint, hasUnknownLifetime);
    else {
      int expCount =
        floatingPoint.m_offsets[7];
      boolean negativeExponent =
        (floatingPoint.m_source[offset] == '-');

      // Need to take the exponent as an absolute count.

      if (negativeExponent ||
        floatingPoint.m_source[offset] == '+') {
        ++offset;
        --expCount;
      }
      
      int exponent =
        SimpleIntParser.parseInt(floatingPoint.m_source,
          offset, expCount);
      int maxLength = 0;
      boolean negativeNumber = false;
      offset = floatingPoint.m_offsets[0];

      if (offset != -1 &&
        floatingPoint.m_source[offset] == '-') {
        maxLength = 1;
        negativeNumber = true;
      }

      // The worst case is extra -/+ plus
      // .0 decimal point.

      int pointPosition = exponent;
      // Digit counts of the float are fixed, and the exponent moves the point. For 1.25E-2,
      // fractZeroes is 2 - 1 = 1, giving 0.0125. For 1.5E3, it is 3 - 1 = 2, giving 1500. For
      // 1.2345E2, it is -2, so two fraction digits move left, giving 123.45.
      int intCount =
        floatingPoint.m_offsets[3];
      int fractCount =
        floatingPoint.m_offsets[5];
      int fractZeroes =
        (negativeExponent ? pointPosition - intCount :
        pointPosition - fractCount);

      // Positive exponents that exceed numbers of
      // digits just have trailing zeroes.

      if (fractZeroes > 0)
        maxLength += fractZeroes;

      // The two extra slots are the worst case of a leading "0" plus the decimal point. For
      // -1.25E-2 this is 1 + 1 + 1 + 2 + 2 = 7 characters, exactly "-0.0125".
      maxLength += intCount + fractCount + 1 + 1;
      allocate(maxLength);

      if (negativeNumber) {
        m_source[m_offset] = '-';
        m_offsets[0] = m_offset;
        offset = 1 + m_offset;
      }
      else {
        m_offsets[0] = -1;
        offset = m_offset;
      }

      m_offsets[2] = offset;

      if (negativeExponent) {

        // Note that sign already copied.
        
        int intStart =
          floatingPoint.m_offsets[2];

        // Pad zeroes after the decimal point when the exponent
        // reaches past all integer digits.

        if (fractZeroes >= 0) {
          m_offsets[3] = 1;
          m_source[offset++] = '0';

          // Copy the decimal point also.

          m_source[offset++] = '.';
          m_offsets[4] = offset;
          Arrays.fill(m_source, offset, offset + fractZeroes,
            '0');
          offset += fractZeroes;
        }
        else {

          // Keep the leading integer digits before the
          // decimal point and skip past them.

          System.arraycopy(floatingPoint.m_source,
            intStart, m_source, offset, -fractZeroes);
          m_offsets[3] = -fractZeroes;
          offset -= fractZeroes;
          intStart -= fractZeroes;
          intCount += fractZeroes;
          m_source[offset++] = '.';
          m_offsets[4] = offset;
        }

        // Copy the remaining integer digits.

        if (intCount > 0) {
          System.arraycopy(floatingPoint.m_source,
            intStart, m_source, offset, intCount);
          offset += intCount;
        }
        
        // Then copy the fraction part if any.

        if (fractCount > 0) {
          System.arraycopy(floatingPoint.m_source,
            floatingPoint.m_offsets[4],
            m_source, offset, fractCount);
          offset += fractCount;
        }

        // Fraction digits are the padded zeroes, then the moved integer digits, then the old
        // fraction. For 1.25E-2 that is 2 + 2 = 4 digits, "0125".
        m_offsets[5] = exponent + fractCount;
      }
      else {

        // Copy the integer part if any.

        if (intCount > 0) {
          System.arraycopy(floatingPoint.m_source,
            floatingPoint.m_offsets[2],
            m_source, offset, intCount);
          offset += intCount;
        }

        // Then add zeroes.

        int fractStart =
          floatingPoint.m_offsets[4];

        if (fractZeroes > 0) {

          // Case where no trailing fraction.

          if (fractCount > 0) {

            // Copy fraction body if any.

            System.arraycopy(floatingPoint.m_source,
              fractStart, m_source, offset,
              fractCount);
            offset += fractCount;
          }

          Arrays.fill(m_source, offset,
            offset + fractZeroes, '0');
          offset += fractZeroes;
          m_offsets[3] =
            intCount + fractCount + fractZeroes;
          m_offsets[4] = -1;
          m_offsets[5] = 0;
        }

        // The case where there is still a
        // fraction to copy.

        else {
          
          // When the exponent does not exceed the fraction digits, exactly exponent digits move
          // into the integer part. When they are equal, no fraction is left and no point is
          // written.
          if (fractCount > 0) {

            // Just the digits before
            // the decimal point.

            System.arraycopy(floatingPoint.m_source,
              fractStart, m_source, offset,
              exponent);
            offset += exponent;
            
            // Skip past it.

            fractStart += exponent;
            fractCount -= exponent;
            m_offsets[3] =
              intCount + exponent;
          }
          else {
            
            // No fraction left.

            m_offsets[3] = intCount;
          }
          
          if (fractCount > 0) {

            // There is still a fraction to copy.

            if (m_offsets[3] == 0) {

              // Add a leading zero for the value before
              // the decimal point.

              m_source[offset++] = '0';
              m_offsets[3] = 1;
            }

            m_source[offset++] = '.';
            System.arraycopy(floatingPoint.m_source,
              fractStart, m_source, offset, fractCount);
            m_offsets[4] = offset;
            m_offsets[5] = fractCount;
            offset += fractCount;
          }
          else {

            // There is no fraction left.

            m_offsets[4] = -1;
            m_offsets[5] = 0;
          }
        }
      }

      // The result never has an exponent.
      m_offsets[6] = -1;
      m_offsets[7] = 0;
      m_lastOffset = (offset == 0) ? offset : offset - 1;

      // Clear trailing array space and set dirty to false here.

      for (offset = m_offset + m_length - 1; offset > m_lastOffset; --offset)
        m_source[offset] = ' ';

      // Need to strip leading zeroes.

      intCount = m_offsets[3];

      // At least one integer digit is always kept, so "000" becomes "0". Slot 1 records how many
      // zeroes were skipped, which inCanonicalForm checks.
      if (intCount > 1) {
        offset = m_offsets[2];
        int end = offset + intCount - 1;

        while ((offset < end) &&
          (m_source[offset] == '0'))
          ++offset;

        // This is the amount stripped away.

        m_offsets[1] = offset - m_offsets[2];
        intCount = end - offset + 1;
        m_offsets[2] = offset;
        m_offsets[3] = intCount;
      }

      m_isDirty = false;
    }

    return;
  }

  // Overrides parent method.

  protected void initialize() {
    m_typeId = 17;
  }


  /**
  * Indicates whether or not the data is valid for a particular
  * data type.
  * @return true if the data is valid, otherwise false.
  */
  public boolean validate() {
    // The dirty flag is cleared first, so even a failed validation leaves the offsets as scanned.
    m_isDirty = false;
    int position = leftTrim();

    // A value that is entirely blank is not a valid decimal.
    if (position == -1)
      return false;

    if (m_offsets == null)
      m_offsets = new int[8];

    // For the decimal, algorithm parses the integer part, then
    // the decimal point, then the fraction.

    // Note that the end offset is one past the last
    // non-blank.

    m_lastOffset = rightTrim();
    int endOffset = 1 + m_lastOffset;
    position = scanInteger(position, endOffset);

    if (position < endOffset) {

      if (m_source[position] == '.') {
        ++position;
        position = scanFraction(position, endOffset);
      }

      // If anything is left, failure.
      
      if (position < endOffset)
        return false;

      // A lone point with no digits on either side is rejected.
      if (m_offsets[2] == -1 &&
        m_offsets[4] == -1)
        return false;
    }
    else {

      // There was no fraction.

      m_offsets[4] = -1;
      m_offsets[5] = 0;
    }

    // There was no exponent.

    m_offsets[6] = -1;
    m_offsets[7] = 0;
    return true;
  }

  // Overrides parent method.

  public void castFrom(TypedValue o)
    throws TLException {

    // Switch based on data type.

    int sourceTypeId = o.getTypeId();

    switch (sourceTypeId) {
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
        attach(o.getArray(), o.getOffset(), o.getLength());
        break;
      case 12:
        attach(((XSBoolean) o).getBooleanValue() ? getTrue() : getFalse());
        break;
      case 13:
      case 17:
      case 18:
      case 22:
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
        XSNumeric numeric = (XSNumeric)o;
        
        // The source is parsed first because its offsets are read directly below.
        if (numeric.m_isDirty)
          numeric.parse();

        // Types 18 and 22 are the floating point types.

        if (sourceTypeId == 18 ||
          sourceTypeId == 22)
          castFromFloat(numeric, false);
        else
          castFromDecimal(numeric, false);

        // Check that validation succeeds for what was attached.

        if ((!isEmpty()) && (!validate()))
          throw TypeException.invalidCast(toString(),
            DataTypes.NAMES[m_typeId].toString());
        // After validation the object is no longer dirty, so the check below does not validate a
        // second time. validateExtended still runs.
        break;
      default:
        illegalCast(o);
    }
    
    if (!isEmpty()) {      
    
      // Perhaps the data is already dirty and was dirtied above
      // in the call to attach, but if not, then the data must
      // be validated.
      
      if (m_isDirty && (!validate()))
        invalidCast(o);

      // Extended validation.

      validateExtended();
    }

    // Done.

    return;
  }

  // Overrides parent method.

  public void inCanonicalForm(TypedValue o) {
    if (m_isDirty)
      parse();

    // Check for too many leading zeroes.

    int signOffset = m_offsets[0];
    boolean negative = isNegative();
    int position = m_offsets[2];
    int offset = m_offsets[3];

    // The fast path slices the value in place. It needs no stripped zeroes, a non-empty integer
    // and a non-empty fraction. It stops at the last non-zero fraction digit but keeps at least
    // one, so "-12.500" gives "-12.5" and "3.000" gives "3.0". A leading '+' is dropped because
    // start is the integer start.
    if (m_offsets[1] == 0 &&
      position != -1 && m_offsets[3] > 0 &&
      m_offsets[4] != -1 && m_offsets[5] > 0) {
      int start = m_offsets[4];
      offset = start + m_offsets[5] - 1;

      while ((offset > start) && (m_source[offset] == '0'))
        --offset;

      // If negative, move start to the sign offset.

      start = negative ? signOffset : position;
      o.attach(m_source, start, offset - start + 1);
    }
    else {
      
      // Some number of leading zeroes exist or the fraction is empty,
      // so a buffer must be used.
      
      UnsyncStringBuffer buffer = new UnsyncStringBuffer();

      if (negative)
        buffer.append('-');

      if (position == -1 || (offset == 0))
        buffer.append('0');
      else
        buffer.append(m_source, position, offset);

      buffer.append('.');
      position = m_offsets[4];
      offset = m_offsets[5];

      if (position == -1 || offset == 0)
        buffer.append('0');
      else {

        offset = m_lastOffset;

        while ((offset > position) && (m_source[offset] == '0'))
          --offset;

        buffer.append(m_source, position, offset - position + 1);
      }

      o.attach(buffer.getArray(), 0, buffer.getLength());
    }
  }

  // Overrides parent method.

  public void assumeZero() {
    attach(ZERO_POINT_ZERO, 0, ZERO_POINT_ZERO.length);
  }

  // Overrides parent method.

  public void assumeNegativeZero() {

    // No such thing.

    assumeZero();
  }


  /**
  * Marks the object dirty and clears the cached hash code.
  */
  protected void makeDirty() {
    super.makeDirty();
    // Clearing the cache forces hashCode to rescan after the characters change.
    m_hashCode = 0;
  }


  /**
  * Obtains a hash code for the object.
  * @return The hash code.
  */
  public int hashCode() {
    // Zero marks the hash as not yet computed. A value whose hash really is 0 is recomputed on
    // every call.
    if (m_hashCode == 0) {
      int offset = m_offset;
      int end = offset + m_length;

      // Trim a leading '+', zeroes and white space.

      while (offset < end) {
        char c = m_source[offset];

        if ((c == '0') || (c == '+') || (CharacterClasses.isWhitespace(c)))
          ++offset;
        else
          break;
      }

      // Trim trailing. Zeroes are trimmed only when there is a fraction.

      boolean hasPoint = false;

      for (int i = offset; i < end; ++i)
        if (m_source[i] == '.')
          hasPoint = true;

      while (end > offset) {
        char c = m_source[end - 1];

        if ((hasPoint && c == '0') || (CharacterClasses.isWhitespace(c)))
          --end;
        else
          break;
      }

      // Compute the hash based on what's left.

      while (offset < end) {
        char c = m_source[offset++];

        if (c != '.')
          m_hashCode = (m_hashCode << 5) - m_hashCode + c;
      }
    }

    return m_hashCode;
  }


  /**
  * Obtains the value represented by the instance as a
  * BigDecimal value.
  * @return The BigDecimal value.
  */
  public BigDecimal getDecimal() {
    // Trailing blanks left by a float cast would make the BigDecimal constructor fail, so they are
    // trimmed.
    return new BigDecimal(toString().trim());
  }
  
  
  protected CharArrayReference getTrue() {
   return TRUE;
  }
  
  
  protected CharArrayReference getFalse() {
   return FALSE;
  }
  
  
  private static final CharArrayReference TRUE =
   new CharArraySequence(DECIMAL_TRUE);
  private static final CharArrayReference FALSE =
   new CharArraySequence(DECIMAL_FALSE);
}
