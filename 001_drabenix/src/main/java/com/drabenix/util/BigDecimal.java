package com.drabenix.util;

/**
 * A decimal number read from characters, with the lexical check of
 * xs:decimal. It compares by numeric value.
 */
public class BigDecimal extends java.math.BigDecimal {

    /**
     * Reads a number, such as "-9223372036854775808" or "3.4028235E38".
     *
     * @param value the text of the number.
     * @throws NumberFormatException if the text is not a number.
     */
    public BigDecimal(String value) {
        super(value);
    }

    /**
     * Reads a number, such as "-9223372036854775808" or "3.4028235E38".
     *
     * @param value the text of the number.
     * @throws NumberFormatException if the text is not a number.
     */
    public BigDecimal(CharArrayReference value) {
        super(value.getArray(), value.getOffset(), value.getLength());
    }

    /**
     * Checks the lexical form of xs:decimal: an optional sign, then digits
     * with at most one decimal point, at least one digit in all.
     *
     * @param value the text.
     * @return true if the text is an xs:decimal.
     */
    public static boolean isValid(CharArrayReference value) {
        assert value != null : "BigDecimal::isValid(): value is null.";
        int length = value.length();
        int i = 0;
        if (i < length && (value.charAt(i) == '+' || value.charAt(i) == '-')) {
            i++;
        }
        boolean digits = false;
        boolean point = false;
        for (; i < length; i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !point) {
                point = true;
            } else {
                return false;
            }
        }
        return digits;
    }
}
