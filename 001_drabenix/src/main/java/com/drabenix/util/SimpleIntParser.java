package com.drabenix.util;

/**
 * Parses unsigned decimal numbers straight from a character array.
 */
public final class SimpleIntParser {

    /**
     * No instances.
     */
    private SimpleIntParser() {
    }

    /**
     * Parses the decimal digits <CODE>array[offset .. offset + length)</CODE>.
     * No sign is read: a caller skips a '-' and negates the result.
     *
     * @param array the characters.
     * @param offset the index of the first digit.
     * @param length the number of digits.
     * @return the value.
     * @throws NumberFormatException if a character is not a digit.
     */
    public static int parseInt(char[] array, int offset, int length) {
        assert array != null : "SimpleIntParser::parseInt(): array is null.";
        int result = 0;
        for (int i = offset; i < offset + length; i++) {
            char c = array[i];
            if (!CharacterClasses.isDecimalDigit(c)) {
                throw new NumberFormatException(new String(array, offset, length));
            }
            result = result * 10 + (c - '0');
        }
        return result;
    }
}
