package com.drabenix.xml.types;

import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeLong;

/**
 * Internal use only.
 *
 * <p>Implements the datatype xsd:unsignedLong.</p>
 *
 */
public class XSUnsignedLong extends XSNonNegativeInteger {
    // This is the max value of type unsignedLong
    /**
     * Internal use only.
     */
    public static final Comparable MAX_VALUE = new BigDecimal("18446744073709551615");
    /**
     * Internal use only.
     */
    public static final Comparable MIN_VALUE = new BigDecimal("0");
    /**
     * Internal use only.
     */
    protected static final char[] MAX_UNSIGNED_LONG = "18446744073709551615".toCharArray();

    /**
     * Internal use only.
     */
    public XSUnsignedLong() {
        super();
    }

    /**
     * Internal use only.
     *
     * @param charArray      the character array to attach to this
     *                       object.
     * @param startIndex     the index in the array at which to begin copying.
     * @param lengthToAttach the number of characters to attach from the array.
     */
    public XSUnsignedLong(char[] charArray, int startIndex, int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef a <code>CharArrayReference</code> object containing
     *                     the data to attach to this object.
     */
    public XSUnsignedLong(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     * Internal use only.
     */
    protected XSUnsignedLong(XSUnsignedLong other, boolean newMemory) {
        super(other, newMemory);
    }


    /**
     * Converts this object to Canonical Form and returns the equivalent byte
     * array.  Used primarily for copying the XPath values in to Native memory.
     *
     * @return byte[] - The Canonical Form of this object
     */
    public byte[] toNativeBytes() {
        // Native bytes come from the long-sized NativeLong.
        NativeLong tmpObj = new NativeLong(getLongValue());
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
        // Each subclass overrides this getter, since its own static MAX_VALUE only hides this one
        // and would not be seen through an XSUnsignedLong reference.
        return MAX_VALUE;
    }

    /**
     * Internal use only.
     */
    public TypedValue copyValue(boolean newMemory) {
        // The copy keeps this class, so the type id and range stay those of xsd:unsignedLong.
        return new XSUnsignedLong(this, newMemory);
    }

    /**
     * This method checks if the object is a valid value and type of this class.
     * @return  boolean - true if object is valid as an xsd:unsignedLong, false otherwise
     */
    public boolean validate() {
        // Both bounds are passed as digit text because the upper one, 18446744073709551615, is
        // larger than Long.MAX_VALUE and has no long form.
        return validateInteger() && validateIntegerRange(ZERO,
                MAX_UNSIGNED_LONG);
    }

    /**
     * Subclasses replace this id 53 with their own, so the id names the most derived type.
     */
    protected void initialize() {
        // type id of xsd:unsignedLong
        m_typeId = 53;
    }
}
