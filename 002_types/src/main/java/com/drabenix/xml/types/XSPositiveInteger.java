package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * positiveInteger
 * 
 * The xs:positiveInteger value space is any integer greater than 0.
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#positiveInteger
 * 
 */
public class XSPositiveInteger extends XSNonNegativeInteger {

  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSPositiveInteger</code>.
   * 
   */
  public XSPositiveInteger() {
  }
  
  /**
   * Constructs a <code>XSPositiveInteger</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSPositiveInteger(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSPositiveInteger</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSPositiveInteger(CharArrayReference reference) {
    super(reference);
  }
  
  
  /**
   * Constructs a <code>XSPositiveInteger</code> from the specified lexical
   * value.
   * 
   */
  protected XSPositiveInteger(String reference) {
    super(reference);
  }
  
  
  /**
   * Constructs a <code>XSPositiveInteger</code> as a copy of the specified
   * <code>XSPositiveInteger</code> value.
   * 
   * @param positiveInteger Another <code>XSPositiveInteger</code> value to be
   * copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSPositiveInteger(XSPositiveInteger positiveInteger,
                              boolean copyParsableValues) {
    super(positiveInteger, copyParsableValues);
  }
  

  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSPositiveInteger(this, copyParsableValues);
  }


  //
  // Interface Validatable
  //
  
  /**
   * Validates the value as a non-negative integer that is not zero.
   * 
   * @return <code>true</code> - if the value is valid;
   * <code>false</code> - otherwise.
   * 
   */
  public boolean validate() {
    // Pending text is parsed before validating so that both checks below see the current value.
    if (m_isDirty) {
      parse();
    }
    
    // Zero passes the non-negative check of the superclass, so it is excluded here. For example,
    // "0" is rejected and "1" is accepted.
    return super.validate() && !isZero();
  }

  
  //
  // Package Methods
  //

  protected void initialize() {
    // This id is what other types' castFrom switches match against.
    m_typeId = 45;
  }
  
}
