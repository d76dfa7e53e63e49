package com.drabenix.xml.parser.dtd;

import com.drabenix.util.CharArrayReference;

/**
 * The <code>AttributeSpec</code> method contains a variable length
 * array of information which is used to create attribute list lookup.
 */
public class AttributeSpec
{
    /**
     * The array grows in steps of DEFAULT_INITIAL_SIZE. That constant is a compile-time value, so
     * declaring it below still works.
     */
    private AttributeSpecItem[] m_items = new AttributeSpecItem[ DEFAULT_INITIAL_SIZE ];

    /** The number of items in this <code>AttributeSpec</code>. */
	private int m_numberOfItems = 0;

    // Constants
    
    /** The default initial size of the items array. */
    private static final int DEFAULT_INITIAL_SIZE = 16;

    /**
     * Constructor for <code>AttributeSpec</code>
     */
    public AttributeSpec() {}

	/**
	 * Add an empty element to the element array.
     */
	public void add()
    {
		// Grow the items array
        if( (m_numberOfItems + 1) >= m_items.length )
        {
			// Growth triggers one slot early: with 15 items in 16 slots the array grows to 32
			// before item 15 is stored. A slot past the last item therefore always exists.
			AttributeSpecItem[] items = new AttributeSpecItem[ m_items.length +
                DEFAULT_INITIAL_SIZE];
			System.arraycopy( m_items, 0, items, 0, m_items.length );
			m_items = items;
		}

		// Items survive clear() and are reused here. A reused item keeps its old m_type and
		// m_decl, because clear() resets only the references.
		if( m_items[ m_numberOfItems ] == null )
			m_items[ m_numberOfItems ] = new AttributeSpecItem();

		// Move to the next element in the element array.
		m_numberOfItems++;
    }
    
    /**
	 * Add an element to the element array.
     * @param name a <code>CharArrayReference</code> which contains the attribute
     * name.
     * @param type the type of this attribute.
     * @param typeName a <code>CharArrayReference</code> which contains additional
     * type information.
     * @param decl the declaration for this attribute.
     * @param fixedValue a <code>CharArrayReference</code> which contains additional
     * declaration information.
     */
	public void add( CharArrayReference name, int type, CharArrayReference typeName,
                     int decl, CharArrayReference fixedValue )
    {
		// Grow the items array
        if( (m_numberOfItems + 1) >= m_items.length )
        {
			AttributeSpecItem[] items = new AttributeSpecItem[ m_items.length +
                DEFAULT_INITIAL_SIZE];
			System.arraycopy( m_items, 0, items, 0, m_items.length );
			m_items = items;
		}

        // Reuse an existing item if there is one, otherwise create a new
        // item, and cache away the values.
        AttributeSpecItem item = m_items[ m_numberOfItems ] != null ? m_items[ m_numberOfItems ] : new AttributeSpecItem();
		// The references become owned by this item, and clear() releases them.
		item.m_name = name;
		item.m_type = type;
		item.m_typeAdditional = typeName;
		item.m_decl = decl;
		item.m_declAdditional = fixedValue;
        m_items[ m_numberOfItems ] = item;
        
		// Move to the next element in the element array.
		m_numberOfItems++;
    }

	/**
	 * Get the number of elements in this <code>AttributeSpec</code>.
	 * @return an integer value which contains the number of attribute
	 * elements.
	 */
    public final int getNumberOfAttributes()
    {
        return m_numberOfItems;
    }
    
	/**
	 * Get the name of the attribute at a given index.
	 * @param i an int value for which to obtain the attribute name.
	 * @return a <code>CharArrayReference</code> which contains the name
	 * of the attribute.
	 */
    public final CharArrayReference getName( int i )
    {
        // i must be below getNumberOfAttributes(). Slots beyond that may be null or hold cleared
        // items.
        return m_items[i].m_name;
    }

	/**
	 * Get the type of the attribute at a given index.
	 * @param i an int value for which to obtain the attribute type.
	 * @return an int value which contains the type of the attribute.
	 */
    public final int getType( int i )
    {
		return m_items[i].m_type;
    }

	/**
	 * Get the type information of the attribute at a given index.
	 * @param i an int value for which to obtain the attribute type
     * information.
	 * @return a <code>CharArrayReference</code> which contains the type
     * information of the attribute.
	 */
    public final CharArrayReference getTypeInformation( int i )
    {
		return m_items[i].m_typeAdditional;
    }

	/**
	 * Get the declaration of the attribute at a given index.
	 * @param i an int value for which to obtain the attribute
     * declaration.
	 * @return an int value which contains the declaration of the
     * attribute.
	 */
    public final int getDeclaration( int i )
    {
		return m_items[i].m_decl;
    }

	/**
	 * Get the declaration information of the attribute at a given
     * index.
	 * @param i an int value for which to obtain the attribute
     * declaration information.
	 * @return a <code>CharArrayReference</code> which contains the
     * declaration information for the attribute.
	 */
    public final CharArrayReference getDeclarationInfo( int i )
    {
		return m_items[i].m_declAdditional;
    }

    /**
     * Clear the array of contents.
     */
    public final void clear()
    {
        // Each reference is released and then nulled, so a reused item cannot release it a second
        // time. The item objects stay for reuse.
        for( int i = 0; i < m_numberOfItems; i++ )
        {
			AttributeSpecItem attr = m_items[i];
			CharArrayReference reference = attr.m_name;
			if( reference != null )
			{
				reference.release();
				attr.m_name = null;
			}
			reference = attr.m_typeAdditional;
			if( reference != null )
			{
				reference.release();
				attr.m_typeAdditional = null;
			}
			reference = attr.m_declAdditional;
			if( reference != null )
			{
				reference.release();
				attr.m_declAdditional = null;
			}
		}
        m_numberOfItems = 0;
    }

	/**
	 * The previous name is overwritten without being released here. ref then belongs to this spec
	 * and is released by clear().
	 */
	public void setName( int i, CharArrayReference ref )
	{
		// These checks apply only when assertions are enabled.
		assert i >= 0 && i < m_numberOfItems :
			"AttributeSpec::setName(): index out of range.";
		assert ref != null :
			"AttributeSpec::setName(): name is null.";
		m_items[i].m_name = ref;
	}

	public void setType( int i, int type )
	{
		assert i >= 0 && i < m_numberOfItems :
			"AttributeSpec::setName(): index out of range.";
		m_items[i].m_type = type;
	}

	public void setTypeAdditional( int i, CharArrayReference ref )
	{
		assert i >= 0 && i < m_numberOfItems :
			"AttributeSpec::setName(): index out of range.";
		m_items[i].m_typeAdditional = ref;
	}

	public void setDecl( int i, int decl )
	{
		assert i >= 0 && i < m_numberOfItems :
			"AttributeSpec::setName(): index out of range.";
		m_items[i].m_decl = decl;
	}

	public void setDeclAdditional( int i, CharArrayReference ref )
	{
		assert i >= 0 && i < m_numberOfItems :
			"AttributeSpec::setName(): index out of range.";
		m_items[i].m_declAdditional = ref;
	}

    // Attribute spec item
    private static final class AttributeSpecItem
    {
        public CharArrayReference m_name;
        public int m_type;
        public CharArrayReference m_typeAdditional;    
        public int m_decl;
        public CharArrayReference m_declAdditional;        
    }

}
