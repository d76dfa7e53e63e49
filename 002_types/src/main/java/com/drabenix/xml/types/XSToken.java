package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * token
 * 
 * token represents tokenized strings. The token datatype has the following 
 * constraints on the final string:
 * <p>
 * It does not contain the carriage return (&#xD;), line feed (&#xA;) nor tab
 * characters (&#x9;) It has no leading or trailing spaces (&#x20;) and not
 * internal sequences of two or more spaces.
 * </p>
 * <p>
 * <b>NOTE: unlike the XML Schema specification this implemenation does not
 * perform normalization.  A value containing any of the characters or
 * space sequences above is invalid.</b>
 * </p>
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#token
 * 
 */
public class XSToken extends XSNormalizedString {

  //
  // Contructors
  //
  
  /**
   * Constructs an empty <code>XSToken</code>.
   * 
   */
  public XSToken() {
  }

  
  /**
   * Constructs a <code>XSToken</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSToken(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSToken</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSToken(CharArrayReference reference) {
    super(reference);
  }

  
  /**
   * Constructs a <code>XSToken</code> as a copy of the specified
   * <code>XSToken</code> value.
   * 
   * @param token Another <code>XSToken</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSToken(XSToken token, boolean copyParsableValues) {
    super(token, copyParsableValues);
  }
  

  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSToken(this, copyParsableValues);
  }


  //
  // Interface Validatable
  //

  /**
   * @see AbstractTypedValue#validate()
   * 
   */
  public boolean validate() {
    // The dirty flag is cleared whatever the outcome, so an invalid token is not revalidated
    // automatically.
    m_isDirty = false;

    int length  = m_offset + m_length;
    // An empty value is invalid, and so is a value with a leading or trailing space. For example,
    // " a" and "a " fail.
    boolean valid = m_length > 0 && m_source[m_offset] != ' ' &&
      m_source[length - 1] != ' ';

    int i = m_offset;
    
    while (valid && i < length) {
      char c = m_source[i];
      if (c == '\n' || c == '\r' || c == '\t' ||
          c == ' ' && m_source[i + 1] == ' ') {
        valid = false;
      }
      i++;
    }
    
    return valid;
  } 


  //
  // Package Methods
  //

  protected void initialize() {
    m_typeId = 50;
  }

}
