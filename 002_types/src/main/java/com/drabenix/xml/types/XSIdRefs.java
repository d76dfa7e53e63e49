package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

public class XSIdRefs extends XSList
{

  /**
   * XSIdRefs
   */
  public XSIdRefs()
  {
  }

  /**
   * XSIdRefs
   *
   * @param chars
   * @param start int
   * @param len int
   */
  public XSIdRefs( char[] chars, int start, int len )
  {
    super( chars, start, len );
  }

  /**
   * XSIdRefs
   *
   * @param array com.drabenix.util.CharArrayReference
   */
  public XSIdRefs( CharArrayReference array )
  {
    super( array );
  }

  /**
   * Method XSIdRefs
   *
   * @param value XSIdRefs
   * @param weakCopy boolean
   */
  protected XSIdRefs( XSIdRefs value, boolean weakCopy )
  {
    super( value, weakCopy );
  }

  /**
   * Method copyValue
   *
   * @param weakCopy boolean
   *
   * @return TypedValue
   */
  public TypedValue copyValue( boolean weakCopy )
  {
    return new XSIdRefs( this, weakCopy );
  }

  /**
   * Method initialize
   */
  protected void initialize()
  {
    m_typeId = 31;
  }

  /**
   * Each list item is checked as an NCName over the given slice of m_source. The dirty flag is
   * cleared only when the item is valid, so an invalid list stays unchecked.
   */
  public boolean validate( int offset, int length )
  {
    boolean valid = XSNCName.validate( m_source, offset, length );
    if ( valid )
      m_isDirty = false;
    return valid;
  }

  /**
   * getItemType
   *
   * @return int
   */
  public final int getItemType()
  {
    // Matches XSIdRef's type id, so each item of the list is validated as an xs:IDREF.
    return 30;
  }

}
