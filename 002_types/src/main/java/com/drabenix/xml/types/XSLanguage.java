package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

public class XSLanguage extends XSToken
{

  /**
   * XSLanguage
   */
  public XSLanguage()
  {
  }

  /**
   * XSLanguage
   *
   * @param chars
   * @param start int
   * @param len int
   */
  public XSLanguage( char[] chars, int start, int len )
  {
    super( chars, start, len );
  }

  /**
   * XSLanguage
   *
   * @param array com.drabenix.util.CharArrayReference
   */
  public XSLanguage( CharArrayReference array )
  {
    super( array );
  }

  /**
   * Method XSLanguage
   *
   * @param value XSLanguage
   * @param weakCopy boolean
   */
  protected XSLanguage( XSLanguage value, boolean weakCopy )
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
    return new XSLanguage( this, weakCopy );
  }

  /**
   * Method initialize
   */
  protected void initialize()
  {
    // Type id 34.
    m_typeId = 34;
  }

  /**
   * called by cast() to cast this from another type.  it may
   * cast it from an exact bit pattern of the xml text, if it's a string-like
   * value such as xs:string, or it'll get the string canonical form if
   * another sort of typed value...
   *
   * @param tvalue TypedValue
   * @param check_xs11 boolean
   * @exception com.drabenix.error.TLException
   */
  protected void castFrom( TypedValue tvalue, boolean check_xs11 ) throws
                                                                         TLException
  {

    int typeid = tvalue.getTypeId();

    // Unlike XSIdRef, every string-like id here, including 30 and 31, goes through castAttach().
    // Ids 44, 57 and 58 are not listed and reach illegalCast().
    switch( typeid )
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
      case 46:
      case 48:
      case 50:
        // XXX: is this right???
        this.castAttach( ( AbstractTypedValue )tvalue, false );
        break;
      case 11:
        castAttach( ( XSBase64Binary ) tvalue, false );
        break;
      case 10:
        castAnyURI( ( XSAnyURI ) tvalue );
        break;
      // XXX: not sure if any of these are valid types for language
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
        tvalue.inCanonicalForm( this );
        break;
      // Id 19 is accepted only when check_xs11 is false. Otherwise it falls through to default and
      // is rejected.
      case 19:
        if ( !check_xs11 )
        {
          tvalue.inCanonicalForm( this );
          break;
        }
      default:

        illegalCast( tvalue );
        break;

    }

    // Empty results skip all checks. validateExtended() runs for every non-empty result, even when
    // the text was already validated.
    if( !isEmpty() )
    {
      // now, do validation if it's dirty, and validate if necessary
      if( m_isDirty )
      {
        if( !validate() )
        {
          invalidCast( tvalue );
        }
      }
      validateExtended();
    }
  }

}
