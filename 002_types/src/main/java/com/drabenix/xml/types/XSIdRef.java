package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Type id 30, set in initialize(), is the item type that XSIdRefs.getItemType() reports.
 */
public class XSIdRef extends XSNCName
{

	/**
	 * XSIdRef
	 */
	public XSIdRef()
	{
	}

	/**
	 * XSIdRef
	 *
	 * @param chars
	 * @param start int
	 * @param len int
	 */
	public XSIdRef( char[] chars, int start, int len )
	{
		super( chars, start, len );
	}

	/**
	 * XSIdRef
	 *
	 * @param array com.drabenix.util.CharArrayReference
	 */
	public XSIdRef( CharArrayReference array )
	{
		super( array );
	}

	/**
	 * Method XSIdRef
	 *
	 * @param value XSIdRef
	 * @param weakCopy boolean
	 */
	protected XSIdRef( XSIdRef value, boolean weakCopy )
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
		return new XSIdRef( this, weakCopy );
	}

	/**
	 * Method initialize
	 */
	protected void initialize()
	{
		// This id is also matched by case 30 in castFrom(), so casting between two XSIdRef values
		// uses castAttach().
		m_typeId = 30;
	}

	/**
	 * called by cast() to cast this from another type
	 *
	 * @param tvalue TypedValue
	 * @param check_xs11 boolean
	 * 
	 * @throws com.drabenix.error.TLException
	 */
	protected void castFrom( TypedValue tvalue, boolean check_xs11 ) throws
																																										 TLException
	{

		int typeid = tvalue.getTypeId();

		// Ids in the first group are attached directly. Ids 30 and 46 go through castAttach().
		// Base64 and anyURI use their own conversions. The long list goes through the source's
		// canonical string form.
		switch( typeid )
		{
			case 1:
			case 2:
			case 4:
			case 20:
			case 21:
			case 29:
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
				attach( tvalue );
				break;
			case 30:
				// XXX: is this right???
				this.castAttach( ( AbstractTypedValue ) tvalue, false );
				break;
			case 46:
				this.castAttach( ( AbstractTypedValue ) tvalue, false );
				break;
			case 11:
				castAttach( ( XSBase64Binary ) tvalue, false );
				break;
			case 10:
				castAnyURI( ( XSAnyURI ) tvalue );
				break;
			// XXX: not sure if any of these are valid types for idref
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
			// Id 19 is accepted only when check_xs11 is false. Otherwise the missing break lets it
			// fall through to default, which reports an illegal cast.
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

		// Empty results skip all checks. validate() runs only while the attached text is still
		// dirty, but validateExtended() runs for every non-empty result.
		if( !isEmpty() )
		{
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
