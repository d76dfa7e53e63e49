package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * NOTATION
 * 
 * There is no xs:NOTATION type (that is, there is no value in the value
 * space whose type is xs:NOTATION). However, there are types that are derived
 * from xs:NOTATION.
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#NOTATION
 * 
 */
public class XSNotation extends XSAnyAtomicType {

  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSNotation</code>.
   * 
   */
  public XSNotation() {
  }
  
  /**
   * Constructs a <code>XSNotation</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSNotation(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSNotation</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSNotation(CharArrayReference reference) {
    super(reference);
  }
  
  
  /**
   * Constructs a <code>XSNotation</code> as a copy of the specified
   * <code>XSNotation</code> value.
   * 
   * @param notation Another <code>XSNotation</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSNotation(XSNotation notation, boolean copyParsableValues) {
    super(notation, copyParsableValues);
  }
  

  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSNotation(this, copyParsableValues);
  }


  //
  // Interface Castable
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
  // Package Methods
  //

  protected void initialize() {
    m_typeId = 44;
  }

  
  /**
   * Casting follows a list of accepted source type ids. Ids in the first group are converted
   * through the source's canonical form. This class's own id 44 is attached directly, and every
   * other id is rejected. Under the November 2003 rules the first group falls through to
   * illegalCast, so only another notation can be cast.
   */
  protected void castFrom(TypedValue value, boolean nov2003) throws TLException {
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
      case 57:
      case 58:
        if (!nov2003) {
          value.inCanonicalForm(this);
          break;
        }
        // Fall through
      default:
        illegalCast(value);
        break;

      case 44:
        castAttach((AbstractTypedValue)value, false);
        break;
    }

    // An empty result skips all checks. The value is revalidated only if it is still dirty after
    // the cast, and validateExtended runs for every non-empty result.
    if (!isEmpty()) {
      if (m_isDirty && !validate()) {
        invalidCast(value);
      }
          
      validateExtended();
    }
  }

}
