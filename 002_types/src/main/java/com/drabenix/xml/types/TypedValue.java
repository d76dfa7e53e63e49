package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * TypedValue is the interface for defining string-backed TypedValues.
 *
 */

public interface TypedValue extends CharArrayReference, Item {

    /**
     * Attach the string to the TypedValue.
     * Sharing data between this TypedValue and its source.
     *
     * @param value The string that represents this TypedValue's value.
     *
     * @exception NullPointerException if value is null
     */
    public void attach(String value);

    /**
     * Attach the string to this TypedValue. Sharing data between
     * this TypedValue and its source.
     *
     * @param value <CODE>String</CODE> The string that represents this TypedValue's value.
     * @param offset <CODE>int</CODE> The index of the first character of the string.
     * @param length <CODE>int</CODE> The number of characters in the string.
     */
    public void attach(String value, int offset, int length);

    /**
     * Attach the character array to this TypedValue. Sharing data between
     * this TypedValue and its source.
     *
     * @param value <CODE>char[]</CODE> The array of characters that represent this TypedValue's value.
     */
    public void attach(char[] value);

    /**
     * Attach the character array to this TypedValue.
     * Sharing data between this TypedValue and its source.
     *
     * @param value <CODE>char[]</CODE> The array of characters that represent this TypedValue's value.
     * @param offset <CODE>int</CODE> The index of the first character of the host array.
     * @param length <CODE>int</CODE> The number of characters in the host array.
     */
    public void attach(char[] value, int offset, int length);

    /**
     * Attach the CharArrayReference to this TypedValue.
     * Sharing data between this TypedValue and its source.
     *
     * @param value <CODE>CharArrayReference</CODE> The value of this TypedValue object.
     */
    public void attach(CharArrayReference value);

    /**
     * Allocates internal buffers to store a value of given length.
     * Type implementations can make assuptions on precision
     * of their constraining facets and allocate accordingly. Implementations
     * must be <I>fault tolerant</I>,
     * meaning <CODE>castFrom</CODE> must still work even
     * if the allocated length was wrong (aka. grow on the fly).
     */
    public void allocate(int length);

    /**
     * Performs the cast from the value to this TypedValue object's type.
     *
     * @exception TLException
     */
    public void castFrom(TypedValue value) throws TLException;

    /**
     * Checks if the value can be cast to this TypedValue object's type.
     */
    public boolean castableFrom(TypedValue value);
    
    /**
     * Performs the cast from the value to this TypedValue object's type according
     * to the Nov2003 XPath/XQuery F&O/D&M specs.
     *
     * @exception TLException
     */
    public void castFromNov2003(TypedValue value) throws TLException;

    /**
     * Checks if the value can be cast to this TypedValue object's type according
     * to the Nov2003 XPath/XQuery F&O/D&M specs.
     */
    public boolean castableFromNov2003(TypedValue value);
    
    
    /**
     * Canonicalize the TypedValue object's value in-place.
     */
    public TypedValue canonicalize();


    /**
     * Convert this TypedValue's value in its canonical form and store the
     * result into <CODE>destination</CODE>.
     *
     * @param destination The object in which to store the canonical form.
     */
    public void inCanonicalForm(TypedValue destination);

    /**
     * Returns the basic type id of this TypedValue.
     */
    public int getTypeId();

    /**
     * Returns the name of this TypedValue's type.
     */
    public CharArrayReference getTypeName();

    /**
     * Returns the character array backing this TypedValue.
     */
    public char[] getArray();

    /**
     * Returns the index of the first character of this TypedValue in its array.
     */
    public int getOffset();

    /**
     * Returns the number of characters of this TypedValue.
     */
    public int getLength();

    /**
     * Compare this TypedValue with the given TypedValue.  The method
     * returns -1, 0 or 1 depending on whether this is
     * less than, equal to or greater than <CODE>theValue</CODE>.
     *
     * @param <CODE>TypedValue</CODE> theValue The relative primitive type.
     */
    public int compare(TypedValue theValue) throws TLException;

    /**
     * Return a copy of this object. The behaviour of the copy will
     * depend on the TypedValue:
     * <UL>
     *  <LI>Typed values that simply derive from string values will
     * return <I>shallow</I> copies, i.e. the copy will share the
     * same characters as this.</LI>
     *  <LI>Typed values that internally build a new set of characters
     * will return <I>deep</I> copies inside a buffer allocated in
     * the current pool.</LI>
     * </UL>
    */
    public TypedValue copyValue(boolean isDeepCopy);

    
    /**
     * Test whether this Object is empty.
     *
     * An Object is considered to be empty if it contains a default, not explicitly
     * created value. 
     *
     * @return true If this record has never been modified
     */
    public boolean isEmpty();

    /**
     * Returns the Effective Boolean Value of this TypedValue
     * (as defined by the XQuery specification).
     *
     * @return The resulting Boolean value
     */
    public boolean effectiveBooleanValue();

    /**
     * Set this TypedValue back to its represents-no-value state.
     * The meaning of this is type-specific: numeric and boolean
     * types might leave the value unchanged.
     */
    public void makeEmpty();

    /**
     * Associate this typed value with a Type object. The
     * Type can always be interrogated to get this value validated.
     *
     * @param type The Type associated with this TypedValue
     *
     * @see Type
     */
    public void annotate(Type type);

    /**
     * Method used to set this value to its canonical form.
     */
    public void markAsCanonical();

    /**
     * Returns this TypedValue's lexicalized value as a String. The String returned
     * by this method can be used to reconstruct a StringTypedValue's value.
     *
     * @return A String object
     */
    public String asString();

    /**
     * Performs a coerce operation on this TypedValue.
     *
     * @exception TLException TypingError if coercion fails
     */
    public void coerceFrom(TypedValue value) throws TLException;

    /**
     * Tests whether this TypedValue's value is valid within the constraints
     * of this TypedValue object's type.
     *
     * @return A boolean that is <CODE>true</CODE> if the data in the TypedValue
     * 			is valid with respect to its Type and false otherwise.
     */
    public boolean validate();

    /**
     * Returns the type that validates this TypedValue object's value.
     *
     * @return A Type object, which is the Type object that represents this TypedValue object's value.
     */
    public Type getType();

}
