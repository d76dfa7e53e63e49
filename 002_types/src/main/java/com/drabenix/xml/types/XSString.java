package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * string
 * 
 * http://www.w3.org/TR/xmlschema-2/#string
 * 
 */
public class XSString extends XSAnyAtomicType {

  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSString</code>.
   * 
   */
  public XSString() {
  }
  
  
  /**
   * Constructs a <code>XSString</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSString(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSString</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSString(CharArrayReference reference) {
    super(reference);
  }


  /**
   * Constructs a <code>XSString</code> as a copy of the specified
   * <code>XSString</code> value.
   * 
   * @param string Another <code>XSString</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSString(XSString string, boolean copyParsableValues) {
    super(string, copyParsableValues);
  }
  
  
  /**
   * Constructs a <code>XSString</code> containing the specified string.
   * 
   * @param string Value to be attached.
   * 
   */
  public XSString(String string) {
    // A null string throws NullPointerException from toCharArray.
    attach(string.toCharArray(), 0, string.length());
  }
  

  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSString(this, copyParsableValues);
  }


  /**
   * Does nothing for strings.
   * 
   * @see Transferable#inCanonicalForm(TypedValue)
   * 
   */
  public void inCanonicalForm(TypedValue value) {
  }


  //
  // Protected methods
  //

  protected void initialize() {
    m_typeId = 48;
  }

  
  /**
   * @see Comparable#compare(TypedValue)
   * 
   */
  public int compare(TypedValue typedValue) {
    // Values are compared code unit by code unit against the raw characters of any typed value.
    // When one is a prefix of the other, the shorter value sorts first. For example, "ab" < "abc"
    // and "b" > "abc".
    assert typedValue != null    : "XSString::compare(): typedValue is null.";
    
    int offset1 = m_offset;
    int length1 = offset1 + m_length;
    int offset2 = typedValue.getOffset();
    int length2 = typedValue.getLength();
    int length  = offset2 + length2;

    char[] chars2 = typedValue.getArray();
    
    for (; offset1 < length1 && offset2 < length; offset1++, offset2++) {
      char c1 = m_source[offset1];
      char c2 = chars2[offset2];
      
      if (c1 < c2)  return -1;
      if (c1 > c2)  return 1;
    }

    return m_length < length2 ? -1 : (m_length > length2 ? 1 : 0);
  }


  //
  // Cast methods
  //
  
  /**
   * Casts the specified value using the November 2003 casting rules.
   * 
   */
  public final void castFromNov2003(TypedValue value) throws TLException {
    castFrom(value, true);
  }
  
  
  /**
   * @see Castable#castFrom(TypedValue)
   * 
   */
  public final void castFrom(TypedValue value) throws TLException {
    castFrom(value, false);
  }
  

  //
  // Interface Convertible
  //
  
  /**
   * @see Convertible#effectiveBooleanValue()
   * 
   */
  public final boolean effectiveBooleanValue() {
    // A value that is present but has zero length is also false.
    return !isEmpty() && m_length != 0;
  }
  
  
  protected void castFrom(TypedValue value, boolean nov2003) throws TLException {
    //
    // This implementation does not validate the result; the value is marked
    // clean after the cast.
    //
    switch (value.getTypeId()) {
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
      case 46:
      case 48:
      case 50:
      case 57:
      case 58:
        castAttach((AbstractTypedValue)value, false);
        break;
        
      case 10:
        castAnyURI((XSAnyURI)value);
        break;
        
      // Floating point sources are attached through attachNumeric with their own double or float
      // value.
      case 18:
        attachNumeric((XSNumeric)value, ((XSDouble)value).getDoubleValue());
        break;
          
      case 22:
        attachNumeric((XSNumeric)value, ((XSFloat)value).getFloatValue());
        break;
        
      case 11:
      case 12:
      case 13:
      case 14:
      case 16:
      case 17:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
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
      case 55:
        value.inCanonicalForm(this);
        break;
          
      case 49: {
        XSTime time = (XSTime)value;
        
        castAttach(time, false);
        // m_offsets[0] is an index into the source's array, so it is rebased onto this value's
        // offset before the two hour digits are overwritten with '0'.
        if (time.isMidnight()) {
          int hourOffset = time.m_offsets[0] - time.getOffset() +
            getOffset();
          m_source[hourOffset] = '0';
          m_source[hourOffset + 1] = '0';
        }
        break;
      }

      case 15: {
        XSDateTime dateTime = (XSDateTime)value;
        
        // Hour 24 is the first instant of the next day, so adding no time carries it into the
        // date.
        if (dateTime.isMidnight()) {
          dateTime = XSDateTime.add(new XSDateTime(), dateTime, new XSDuration(
            XSDuration.ZERO_DURATION_TIME, 0, XSDuration.ZERO_DURATION_TIME.length));
        }
        castAttach(dateTime, false);
        break;
      }
          
      // Id 19 is converted only outside the November 2003 rules. Under those rules it is an
      // illegal cast.
      case 19:
        if (!nov2003) {
          value.inCanonicalForm(this);
          break;
        }
        // Fall through
      default:
        illegalCast(value);
    }

    if (!isEmpty()) {
      m_isDirty = false;      
      // validateExtended still runs even though no other validation does.
      validateExtended();
    }
  }

}
