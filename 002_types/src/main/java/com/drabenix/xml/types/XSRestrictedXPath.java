package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Restricted XPath expression value.
 * 
 */
public class XSRestrictedXPath extends XSXPath {

  //
  // Constructors
  //
  
  /**
   * Constructs an empty <code>XSRestrictedXPath</code>.
   *
   */
  public XSRestrictedXPath() {
  }
  
  
  /**
   * Constructs a <code>XSRestrictedXPath</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSRestrictedXPath(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSRestrictedXPath</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSRestrictedXPath(CharArrayReference reference) {
    super(reference);
  }

  
  /**
   * Constructs a <code>XSRestrictedXPath</code> as a copy of the specified
   * <code>XSRestrictedXPath</code> value.
   * 
   * @param path Another <code>XSRestrictedXPath</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSRestrictedXPath(XSRestrictedXPath path,
                                 boolean copyParsableValues) {
    super(path, copyParsableValues);
  }


  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSRestrictedXPath(this, copyParsableValues);
  }


  //
  // Package Methods
  //

  /**
   * @see com.drabenix.xml.types.AbstractTypedValue#initialize()
   * 
   */
  protected void initialize() {
    m_typeId = 57;
  }

  
  //
  // Cast methods
  //
  
  /**
   * @see Castable#castFrom(TypedValue)
   * 
   */
  protected void castFrom(TypedValue value, boolean nov2003) throws TLException {
    // Text sources are attached as they are, and an anyURI is converted through castAnyURI. This
    // class's own id 57 is attached directly. The large group is converted through the source's
    // canonical form, and id 19 is accepted only outside the November 2003 rules.
    switch (value.getTypeId()) {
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
      case 58:
        attach(value);
        break;
        
      case 10:
        castAnyURI((XSAnyURI) value);
        break;
        
      case 57:
        castAttach((AbstractTypedValue)value, false);
        break;
        
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 22:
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
      case 49:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
        value.inCanonicalForm(this);
        break;
        
      case 19:
        if (!nov2003) {
          value.inCanonicalForm(this);
          break;
        }
        // Fall through
      default:
        illegalCast(value);
    }

    // An empty result skips all checks. The value is revalidated only if it is still dirty after
    // the cast.
    if (!isEmpty()) {
      if (m_isDirty && !validate()) {
        invalidCast(value);
      }
          
      validateExtended();
    }
  }
  
}
