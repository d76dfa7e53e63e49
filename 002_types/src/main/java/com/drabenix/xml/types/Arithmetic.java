package com.drabenix.xml.types;

import java.math.BigDecimal;

/**
 * Arithmetic holds the decimal constants and the floor division helpers
 * that the date, time and duration types share.
 */
final class Arithmetic {

    /** Zero. */
    static final BigDecimal _0_ = BigDecimal.valueOf(0);

    /** One. */
    static final BigDecimal _1_ = BigDecimal.valueOf(1);

    /** Minus one. */
    static final BigDecimal _NEG_1_ = BigDecimal.valueOf(-1);

    /** Months in a year. */
    static final BigDecimal _12_ = BigDecimal.valueOf(12);

    /** Hours in a day. */
    static final BigDecimal _24_ = BigDecimal.valueOf(24);

    /** Seconds in a minute, minutes in an hour. */
    static final BigDecimal _60_ = BigDecimal.valueOf(60);

    /** Milliseconds in a second. */
    static final BigDecimal _1000_ = BigDecimal.valueOf(1000);

    /** Seconds in an hour. */
    static final BigDecimal _60_x_60_ = BigDecimal.valueOf(60 * 60);

    /** Seconds in a day. */
    static final BigDecimal _60_x_60_x_24_ = BigDecimal.valueOf(60 * 60 * 24);

    private Arithmetic() {
    }

    /**
     * Divides and rounds toward negative infinity: floorDivide(-1, 4) is -1.
     *
     * @param n The dividend.
     * @param d The divisor, not 0.
     *
     * @return the floor of n / d.
     */
    static long floorDivide(long n, long d) {
        return Math.floorDiv(n, d);
    }

    /**
     * Divides and rounds toward negative infinity, and gives back the
     * remainder that goes with it, which has the sign of the divisor.
     *
     * @param n The dividend.
     * @param d The divisor, not 0.
     * @param remainder <CODE>remainder[0]</CODE> receives n - d * floor(n / d).
     *
     * @return the floor of n / d.
     */
    static int floorDivide(long n, int d, int[] remainder) {
        assert remainder != null : "Arithmetic::floorDivide(): remainder is null.";

        long quotient = Math.floorDiv(n, (long) d);
        remainder[0] = (int) (n - quotient * d);
        return (int) quotient;
    }

    /**
     * @param n The dividend.
     * @param d The divisor.
     * @param quotient The quotient of n by d the caller has already taken.
     *
     * @return n - d * quotient.
     */
    static BigDecimal modulo(BigDecimal n, BigDecimal d, BigDecimal quotient) {
        assert n != null : "Arithmetic::modulo(): n is null.";
        assert d != null : "Arithmetic::modulo(): d is null.";
        assert quotient != null : "Arithmetic::modulo(): quotient is null.";

        return n.subtract(d.multiply(quotient));
    }

    /**
     * @param n The dividend.
     * @param d The divisor.
     * @param quotient The quotient of n by d the caller has already taken.
     *
     * @return n - d * quotient, as an int.
     */
    static int moduloInt(BigDecimal n, BigDecimal d, BigDecimal quotient) {
        return modulo(n, d, quotient).intValue();
    }

    /**
     * @param n A number.
     *
     * @return the number of characters of n in decimal, the '-' included.
     */
    static int countDigits(int n) {
        return String.valueOf(n).length();
    }
}
