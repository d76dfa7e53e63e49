package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeInteger;

/**
 * Internal use only.
 *
 */
public class XSUnsignedInt extends XSUnsignedLong {
    // This is the max value of type unsignedInt
    /**
     * Internal use only.
     */
    public static final Comparable MAX_VALUE = new BigDecimal("4294967295");
    /**
     * Internal use only.
     */
    public static final Comparable MIN_VALUE = new BigDecimal("0");
    /**
     * Internal use only.
     */
    protected static final char[] MAX_UNSIGNED_INT = "4294967295".toCharArray();

    /**
     * Internal use only.
     */
    public XSUnsignedInt() {
        super();
    }

    /**
     * Internal use only.
     *
     * @param charArray       the character array to attach to this
     *                        object.
     * @param startIndex      the index in the array at which to begin copying.
     * @param lengthToAttach  the number of characters to attach from the array.
     */
    public XSUnsignedInt(char[] charArray, int startIndex, int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef  a <code>CharArrayReference</code> object containing
     *                      the data to attach to this object.
     */
    public XSUnsignedInt(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     * Internal use only.
     */
    protected XSUnsignedInt(XSUnsignedInt other, boolean newMemory) {
        super(other, newMemory);
    }


    /**
     * Converts this object to Canonical Form and returns the equivalent byte
     * array.  Used primarily for copying the XPath values in to Native memory.
     *
     * @return byte[] - The Canonical Form of this object
     */
    public byte[] toNativeBytes() {
        // Native bytes come from the int-sized NativeInteger, not the NativeLong that the parent
        // uses.
        NativeInteger tmpObj = new NativeInteger(getIntegerValue());
        return tmpObj.getCanonicalForm();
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
        // MAX_VALUE here hides, rather than overrides, the parent's static field, so this getter
        // override is what gives the 4294967295 bound to callers holding an XSUnsignedLong
        // reference.
        return MAX_VALUE;
    }

    /**
     * Internal use only.
     */
    public TypedValue copyValue(boolean newMemory) {
        return new XSUnsignedInt(this, newMemory);
    }

    /**
     * This method checks if the object is a valid value and type of this class.
     * @return  boolean - true if object is valid as an xsd:unsignedInt,
     *                    false otherwise
     */
    public boolean validate() {
        // The bound is compared as digit text against MAX_UNSIGNED_INT, so that array and
        // MAX_VALUE must name the same number. Both ends, 0 and 4294967295, are valid.
        return validateInteger() && validateIntegerRange(ZERO,
                MAX_UNSIGNED_INT);
    }

    /**
     * Replaces the parent's id 53. Other casts dispatch on 52 for this type, as in the XSXPath
     * cast table.
     */
    protected void initialize() {
        // type id of xsd:unsignedInt
        m_typeId = 52;
    }

    /**
     * Internal use only.
     *
     * <p> This method does not perform any casting, and requires
     * that a valid value is passed.</p>
     *
     * @param val The unsignedInt value to attach.
     * @exception com.drabenix.error.TLException if the value cannot be attached.
     */
    public final void attach(long val) throws TLException {
        // No range check or cast happens here, so the caller must supply a value already within
        // 0..4294967295.
        attachInteger(val);
    }

    /**
     * Internal use only.
     *
     * <p> This method does not perform any casting, and requires
     * that a valid value is passed.</p>
     *
     * @param val The <code>Long</code> value to attach to this unsigned int;
     *            <code>null</code> makes this object empty.
     * @exception com.drabenix.error.TLException if the value cannot be attached.
     */
    public final void attach(Long val) throws TLException {
        // A null Long empties this object instead of throwing.
        if (val == null)
            makeEmpty();
        else
            attach(val.longValue());
    }
}
