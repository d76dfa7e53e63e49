package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

public class XSEntities extends XSList 
{			
		
	
	public XSEntities( ) 
	{	
	} 
	
    
	
	public XSEntities( char[] source, int offset, int length ) 
	{	
		super( source, offset, length );
	}
	
	
	    
	public XSEntities( CharArrayReference value ) 
	{	
		super( value );
	}
	
	    
	    
	protected XSEntities( XSEntities value, boolean attach ) 
	{
		super( value, attach );
	}
		
	    
	public TypedValue copyValue( boolean attach ) 
	{ 
		return new XSEntities( this, attach );
	}
	
	
	/**
	 * Initialize the object by setting the type id of this object.
	 */
	protected void initialize( ) 
	{
		m_typeId = 20;
	}
	
	
    /** Validates one item of the list as an NCName.
     *
     * @param offset located at which the item begins
     * @param length length of the item.
     *
     * @return whether the item is valid
     */
    public boolean validate( int offset, int length )
    { 
        // Cleared here only when the item is valid, so an invalid list stays unchecked.
        boolean valid = XSNCName.validate( m_source, offset, length );
        if ( valid )
            m_isDirty = false;
        return valid;
    }	
    
    
	/**
	 * 21 is the id XSEntity sets in initialize(), so the items are typed as XSEntity.
	 */
	public final int getItemType( ) 
	{
		return 21;
	}
	
}
