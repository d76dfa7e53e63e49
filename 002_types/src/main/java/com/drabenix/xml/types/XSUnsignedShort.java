package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeUnsignedShort;

/**
 * Implements xsd:unsignedShort, 0..65535. Besides its own int overloads it also inherits the final
 * attach(long) and attach(Long) of XSUnsignedInt.
 */
public class XSUnsignedShort extends XSUnsignedInt {
    // This is the max value of type unsignedShort
    /**
     * Internal use only.
     */
    public static final Comparable MAX_VALUE = new BigDecimal("65535");
    /**
     * Internal use only.
     */
    public static final Comparable MIN_VALUE = new BigDecimal("0");
    /**
     * Internal use only.
     */
    protected static final char[] MAX_UNSIGNED_SHORT = "65535".toCharArray();

    /**
     * Internal use only.
     */
    public XSUnsignedShort() {
        super();
    }

    /**
     * Internal use only.
     *
     * @param charArray the character array to attach to this
     *                  object.
     * @param startIndex the index in the array at which to begin copying.
     * @param lengthToAttach the number of characters to attach from the array.
     */
    public XSUnsignedShort(char[] charArray, int startIndex, int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef a <code>CharArrayReference</code> object containing
     *                     the data to attach to this object.
     */
    public XSUnsignedShort(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     * Internal use only.
     */
    protected XSUnsignedShort(XSUnsignedShort other, boolean newMemory) {
        super(other, newMemory);
    }


    public byte[] toNativeBytes() {
        // Native bytes use the unsigned-short encoding, built from the int value.
        NativeUnsignedShort tmpObj = new NativeUnsignedShort(
                getIntegerValue());
        return tmpObj.getCanonicalForm();
    }

    /**
     * Returns the value narrowed to a short.
     *
     * @return The value. May be empty.
     */
    public short getShortValue() {
        // This is a plain narrowing cast, so values from 32768 to 65535 come out negative. For
        // example, 65535 gives -1 and 40000 gives -25536.
        return (short) getIntegerValue();
    }

    /**
     * Internal use only.
     */
    public TypedValue copyValue(boolean newMemory) {
        return new XSUnsignedShort(this, newMemory);
    }

    /**
     * Returns the minimum value that this object can take on.
     *
     * @return Comparable - The minimum value that this object can take on.
     */
    public Comparable getMinInclusiveValue() {
        return MIN_VALUE;
    }

    /**
     * Returns the maximum value that this object can take on.
     *
     * @return Comparable - The maximum value that this object can take on.
     */
    public Comparable getMaxInclusiveValue() {
        // Overridden because the static MAX_VALUE here only hides the inherited field.
        return MAX_VALUE;
    }

    /**
     * Internal use only.
     *
     * <p> This method does not perform any casting, and requires
     * that a valid value is passed.</p>
     *
     * @param val The <code>int</code> value to attach to this type.
     * @exception com.drabenix.error.TLException if the value cannot be attached.
     */
    public final void attach(int val) throws TLException {
        // An int argument selects this overload over the inherited attach(long). No range check is
        // made, so the caller must pass 0..65535.
        attachInteger(val);
    }

    /**
     * Internal use only.
     *
     * <p> This method does not perform any casting, and requires
     * that a valid value is passed.</p>
     *
     * @param val The <code>Integer</code> value to attach to this type;
     *            <code>null</code> makes this object empty.
     * @exception com.drabenix.error.TLException if the value cannot be attached.
     */
    public final void attach(Integer val) throws TLException {
        // A null Integer empties this object instead of throwing.
        if (val == null)
            makeEmpty();
        else
            attach(val.intValue());
    }

    /**
     * This method checks if the object is a valid value and type of this class.
     * @return boolean - true if object is valid as an xsd:unsignedShort,
     *                   false otherwise
     */
    public boolean validate() {
        // Same text-based range check as the parents, with MAX_UNSIGNED_SHORT as the bound, which
        // must agree with MAX_VALUE.
        return validateInteger() && validateIntegerRange(ZERO,
                MAX_UNSIGNED_SHORT);
    }

    /**
     * Internal use only.
     */
    protected void initialize() {
        // type id of xsd:unsignedShort
        m_typeId = 54;
    }
}
