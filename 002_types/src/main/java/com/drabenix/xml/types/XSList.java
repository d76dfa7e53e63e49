package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

/**
 * A simple type xssimpleTypeList is a simple type comprised of values which are of a primitive or list simple type ("item type" of the list).
 *  The value space of a list therefore is the set of finite-length sequences of zero or more values of  the item type.
 * The lexical space of a list is a space of white space separated lexical representations of the item type.
 */
public abstract class XSList extends XSAnySimpleType
{    
    /**
     * Number of items
     */
    protected int    m_itemCount;
    
    /**
     * The offsets and lengths of the items
     */
    protected int[]  m_offsets;
    
    /**
     * Construct an empty XSList.
     */
    public XSList() { initialize(); }
    
    /**
     * Construct a XSList attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSList(char[] source, int offset, int length) { super(source, offset, length); }
    
    /**
     * Construct a XSList attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSList(CharArrayReference value) { super(value); }
    
    /** Copy constructor */
    protected XSList(XSList value, boolean bind)
    {
        super(value, bind);
    }
    
    /**
     * The 3.3.X Comparison Rules for XSList
     *
     *   The lengths of the two items must be equal.
     *   Each item in value1 must be equal to the item at the same position in value2.
     */
    public int compare(TypedValue value) throws TLException
    {
        // Both operands must carry the same type id; lists of different types are not ordered
        // here.
        assert value instanceof XSList && value.getTypeId() == this.getTypeId() : "XSList::compare(): inconsistent types.";
        
        XSList other = (XSList)value;
        
        // The lengths of the two items must be equal.
        final int count1 = this.getItemCount();
        final int count2 = other.getItemCount();
        // Item count decides first, whatever the contents: a two-item list always orders before a
        // three-item list.
        if (count1 < count2)
            return -1;
        else if (count1 > count2)
            return 1;
        // Each item in value1 must be equal to the item
        // at the same position in value2.
        else
        {
            // Two scratch values of the item type are reused for every position; getItemAt
            // re-attaches them to each item's characters instead of allocating per item.
            TypedValue item1 = TypedValueFactory.typedValueFor(getItemType());
            TypedValue item2 = TypedValueFactory.typedValueFor(getItemType());
            
            // Runs from 1 because getItemAt takes a base-1 index.
            for (int i = 1; i <= count1; i++)
            {
                this.getItemAt(i, item1);
                other.getItemAt(i, item2);
                int result = item1.compare(item2);
                if (result != 0)
                    return result;
            }
            return 0;
        }
    }
    
    /**
     * Return the number of items.
     */
    public final int getItemCount()
    {
        // Offsets are rebuilt on demand whenever the text changed; an exception here is treated as
        // impossible and only trips an assertion.
        if (m_isDirty)
        {
            try
            {
                parse(false); // Unbounded parsing.
            }
            catch (TLException e)
            {
                assert false;
            }
        }
        return m_itemCount;
    }
    
    /**
     * Get the specified item
     *
     *@param index  Item number. Base 1.
     */
    public final void getItemAt(int index, TypedValue item)
    {
        if (m_isDirty)
        {
            try
            {
                parse(false); // Unbounded parsing.
            }
            catch (TLException e)
            {
                assert false;
            }
        }
        
        assert(index >= 1 && index <= m_itemCount) : "Index (" + index +  ") out of range (0-" + m_itemCount;
        
        // m_offsets holds a (start, length) pair per item, so item 3 lives in slots 4 and 5.
        final int offset = (index-1) << 1;
        item.attach(m_source, m_offsets[offset], m_offsets[offset+1]);
    }
    
    /**
     * Parse the whitespace-separated list.
     */
    protected void parse(boolean validate) throws TLException
    {
        int index   = m_offset;
        final int end     = m_offset + m_length;
        
        // Counts the number of whitespace separated items in the list.
        m_isDirty  = false;
        // The first pass only counts items, so the offsets array can be sized once before the
        // second pass fills it.
        m_itemCount = 0;
        while (true)
        {
            while (index < end && Character.isWhitespace(m_source[index]))
                index++;
            if (index >= end)
                break;
            while (index < end && !Character.isWhitespace(m_source[index]))
                index++;
            m_itemCount++;
        }
        
        // Empty or all-whitespace text gives zero items and leaves m_offsets as it was.
        if (m_itemCount > 0)
        {
            // Records the offsets and lengths of the whitespace separated items in the list.
            final int length = m_itemCount << 1;
            // An existing array is reused when large enough, so it may be longer than 2 *
            // m_itemCount; only m_itemCount says how many pairs are valid.
            if (m_offsets == null || m_offsets.length < length)
                m_offsets = new int[length];
            int itemIndex = 0;
            index = m_offset;
            while (true)
            {
                while (index < end && Character.isWhitespace(m_source[index]))
                    index++;
                if (index >= end)
                    break;
                
                final int base = itemIndex << 1;
                // The character at index is known to be non-whitespace, so it is skipped without
                // testing.
                m_offsets[base]   = index++;
                while (index < end && !Character.isWhitespace(m_source[index]))
                    index++;
                // Stores a length, not an end index: "ab  cd" at offset 0 records {0, 2, 4, 2}.
                m_offsets[base+1] = index - m_offsets[base];
                if (validate && !validate(m_offsets[base], m_offsets[base+1]))
                    throw TypeException.invalidCast(new String(m_source, m_offsets[base], m_offsets[base+1]), DataTypes.NAMES[getItemType()].toString());
                
                itemIndex++;
            }
        }
    }
    
    /**
     * Verify that the item at the specified position is a valid value of the item type.
     */
    public abstract boolean validate(int start, int length);
    
    /**
     * Reuses the source list's parsed offsets instead of reparsing; starts are shifted by the
     * difference in base offsets, lengths are kept.
     */
    protected void castAttach(AbstractTypedValue value, boolean fromXQuery)
    {
        super.castAttach(value, fromXQuery);
        if (!m_isDirty && !isEmpty())
        {
            XSList list = (XSList)value;
            if (m_offsets == null || m_offsets.length < list.m_offsets.length)
                m_offsets = new int[list.m_offsets.length];
            // Example: source at offset 10, this at 4, gives -6, so a start of 12 becomes 6.
            final int offset = m_offset - list.m_offset;
            for (int i = 0; i < list.m_offsets.length; i++)
                m_offsets[i] = list.m_offsets[i] + ((i & 0x1) == 0 ? offset : 0);
            m_itemCount = list.m_itemCount;
        }
    }       
    
    /**
     * The Canonical form of the XSList type is the space-separated 
     * collection of the canonical forms of the items of the list.
     * XSList is effectively a container for typed values of the same type, 
     * so we simply attach a reference to their data. 
     */
    public void castFrom(TypedValue value) throws TLException
    {   
        final int typeId = value.getTypeId();
        if (typeId == m_typeId)
        {
            XSList list = (XSList)value;
            // The source is parsed with validation first so the offsets copied by castAttach are
            // current.
            if (list.m_isDirty)
                list.parse(true);
            castAttach(list, false);
        }
        else
        {
            // For the listed type ids the raw characters are attached and then split and validated
            // by parse below; every other id is an illegal cast.
            switch (typeId)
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
                case 48:
                case 50:
                case 57:
                case 58:
                    attach(value.getArray(), value.getOffset(), value.getLength());
                    break;
                
                default:
                    illegalCast(value);
                    break;
            }
        }
        // Skipped after castAttach, which leaves the offsets current; attached raw text is still
        // dirty and is parsed here.
        if (m_isDirty)
            parse(true);
        validateExtended();
    }
    
    /**
     * Create an XSList from the specified array of strings.
     */
    public final void attach(String[] strings) throws TLException
    {
        // A null array gives an empty list; null entries inside the array are skipped below.
        if (strings == null)
        {
            makeEmpty();
        }
        else
        {
            // Sized for every string; skipped nulls leave trailing pairs unused.
            m_offsets = new int[strings.length << 1];
            m_itemCount = 0;
            UnsyncStringBuffer value = new UnsyncStringBuffer();
            
            int numSkipped = 0;
            // The old buffer is released before m_source is pointed at the new one.
            release();
            m_source = value.getArray();
            m_offset = 0;
            for (int i = 0; i < strings.length; i++)
            {
                final String item = strings[i];
                if (item != null)
                {
                    // j counts only non-null strings: for {"a", null, "b"}, "b" goes into slots 2
                    // and 3.
                    final int j = (i - numSkipped) << 1;
                    m_offsets[j] = value.length();
                    m_offsets[j+1] = item.length();
                    value.append(item);
                    // A single space separates items; the one after the last item is removed once
                    // the loop ends.
                    value.append(' ');
                    m_source = value.getArray();
                    m_itemCount++;
                    // Each item is checked against the item type once its offsets are recorded; an
                    // invalid one throws with the item text and the item type's name.
                    if (!validate(m_offsets[j], m_offsets[j+1]))
                        throw TypeException.invalidCast(item, DataTypes.NAMES[getItemType()].toString());
                }
                else
                    numSkipped++;
            }
            // Drops the trailing separator; an array of only nulls leaves the text empty.
            if (m_itemCount > 0)
                value.deleteLastChar();
            m_isDirty = false;
            m_length = value.length();
        }
    }
    
    /**
     * Provides access to the individual items in the list.
     */
    public String[] getItems()
    {
        final int count = getItemCount();
        String[] value = new String[count];
        // Walks the pairs from last to first; i steps by 2 and i >> 1 is the item's index.
        for (int i = count << 1; (i -= 2) >= 0;)
            value[i >> 1] = new String(m_source, m_offsets[i], m_offsets[i+1]);
        
        return value;
    }
    
    /**
     * Get the common base type of items:
     * For XSNumbers, a number type sufficient to encompass all the items must be found.
     * For Withs and WithEnumerations, the common base type of subtypes must be found.
     */
    public abstract int getItemType();
}
