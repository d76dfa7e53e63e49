/*
 * An NCName-based value with type id 21, the item type that XSEntities reports for its list
 * members. The copy constructor and copyValue pass the attach flag on to the parent. castFrom
 * picks a conversion by the source's type id: attach its characters, convert an anyURI, attach
 * base64 data, have the source write its canonical form here, or reject the cast. Any non-empty
 * result is then checked.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

public class XSEntity extends XSNCName 
{			
	
	public XSEntity( ) 
	{	
		super( );
	}
	
	
	public XSEntity( char[] source, int offset, int length ) 
	{	
		super( source, offset, length );
	}
	
	
	public XSEntity( CharArrayReference value ) 
	{	
		super( value );
	}
	
	
	protected XSEntity( XSEntity value, boolean attach ) 
	{
		super( value, attach );
	}
		
		
	public TypedValue copyValue( boolean attach ) 
	{ 	
		return new XSEntity( this, attach );
	}
	
	
	/**
	 * Initialize the object by setting the type id of this object.
	 */
	protected void initialize( ) 
	{
		m_typeId = 21;
	}
	
	
    /**
     * Casts the given value to this type, then validates the result.
     * @param fromValue a type instance to cast from.
     * @param isNov2003 when true, casting from xs:duration (19) is illegal.
     */
	protected void castFrom( TypedValue fromValue, boolean isNov2003 ) throws TLException {
        // Every id not listed here ends in illegalCast, and so does 19 when isNov2003 is true.
        switch( fromValue.getTypeId( ) ) {
            case 1:
            case 2:
            case 4:
            case 20:
            case 29:
            case 30:
            case 31:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 43:
            case 44:
            case 48:
            case 50:
            case 57:
            case 58:
                attach( fromValue );
                break;

            case 10:
                castAnyURI( (XSAnyURI) fromValue );
                break;

            case 11:
            	castAttach( (XSBase64Binary) fromValue, false );
                break;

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
            	// These sources write their canonical lexical form into this value, as id 19 also
            	// does when isNov2003 is false.
            	fromValue.inCanonicalForm( this );
            	break;

            case 21:
            case 46:
                castAttach( (AbstractTypedValue)fromValue, false );
                break;

            case 19:
                if ( !isNov2003 ) {
                	fromValue.inCanonicalForm( this );
                    break;
                }
                // Otherwise falls through: illegal under the Nov 2003 rules

            default:
                illegalCast( fromValue );
                break;
        }

		// An empty result skips both checks. validate() runs only when m_isDirty is set, and a
		// failed validate() is reported through invalidCast.
		if ( !isEmpty( ) ) {
	        if ( m_isDirty && !validate( ) ) {
				invalidCast( fromValue );
	        }
	        validateExtended( );
		}
	}
}
