/*
 * Holds the bit masks, shifts, biases and decimal exponent limits of the double and float formats,
 * plus tables of powers of 5 and 10. Decimal conversion code can index these tables directly by
 * exponent. The static block runs once at class load and fills BIGINT_POWER_OF_5 for exponents 0
 * through DOUBLE_MAX_EXPONENT by reusing smaller powers.
 */
package com.drabenix.xml.types;

/**
 * This class is a set of constants and definitions required for implementing the IEEE 754-1985 floating point specification.
 */
public final class IEEE {
  /**
   * Sign bit, 11 exponent bits and 52 fraction bits. With shift 52 and bias 1023,
   * DOUBLE_EXPONENT_OF_ONE shifts down to 1023, and 1023 minus the bias gives exponent 0, which is
   * the value 1.0.
   */
  public static final long DOUBLE_SIGN_MASK =       0x8000000000000000l;
  public static final long DOUBLE_EXPONENT_MASK =   0x7ff0000000000000l;
  public static final long DOUBLE_FRACTION_MASK =   0x000fffffffffffffl;
  public static final int DOUBLE_EXPONENT_SHIFT =  52;
  public static final int DOUBLE_EXPONENT_BIAS = 1023;
  /**
   * Bit 52 sits just above the fraction mask. It is the implicit leading 1 of a normal double's
   * significand.
   */
  public static final long DOUBLE_FRACTION_HOB =    0x0010000000000000l;
  public static final long DOUBLE_EXPONENT_OF_ONE = 0x3ff0000000000000l;
  public static final long DOUBLE_HIGH_BYTE =       0xff00000000000000l;
  public static final long DOUBLE_HIGH_BIT =        0x8000000000000000l;

  public static final int DOUBLE_MAX_SMALL_EXPONENT = 62;
  public static final int DOUBLE_MIN_SMALL_EXPONENT = -21;

  // Decimal exponent range of a double, subnormal numbers included.
  public static final int DOUBLE_MAX_EXPONENT = 308;
  public static final int DOUBLE_MIN_EXPONENT = -324;

  public static final int MAX_DECIMAL_DIGITS = 15;

  /**
   * These are the float counterparts. The exponent has 8 bits at shift 23 with bias 127, so
   * 0x3f800000 shifted right by 23 gives 127, which is the value 1.0.
   */
  public static final int SINGLE_SIGN_MASK =        0x80000000;
  public static final int SINGLE_EXPONENT_MASK =    0x7f800000;
  public static final int SINGLE_FRACTION_MASK =    0x007fffff;
  public static final int SINGLE_EXPONENT_SHIFT =   23;
  public static final int SINGLE_EXPONENT_BIAS =    127;
  public static final int SINGLE_FRACTION_HOB =     0x00800000;

  // Decimal exponent range of a float.
  public static final int SINGLE_MAX_EXPONENT = 38;
  public static final int SINGLE_MIN_EXPONENT = -45;
  public static final int SINGLE_EXPONENT_OF_ONE =  0x3f800000;
  public static final int SINGLE_HIGH_BYTE =        0xff000000;
  public static final int SINGLE_HIGH_BIT =         0x80000000;

  public static final int SINGLE_MAX_SMALL_EXPONENT = 62;
  public static final int SINGLE_MIN_SMALL_EXPONENT = -21;

  /**  Powers of 5 that are small enough for int32. */
  public static final int INT32_POWER_OF_5[] = {1, 5, 5*5, 5*5*5, 5*5*5*5, 5*5*5*5*5,
                                                5*5*5*5*5*5, 5*5*5*5*5*5*5, 5*5*5*5*5*5*5*5, /* 9 */
                                                5*5*5*5*5*5*5*5*5, 5*5*5*5*5*5*5*5*5*5,
                                                5*5*5*5*5*5*5*5*5*5*5, 5*5*5*5*5*5*5*5*5*5*5*5,
                                                5*5*5*5*5*5*5*5*5*5*5*5*5,
                                                } ;
  /**
   * Holds 5^0 through 5^26, 27 entries, each within a signed long. Index n matches
   * NUMBER_OF_5_BITS[n], which has the same length.
   */
  public static final long INT64_POWER_OF_5[] = {1l, 5l, 5l*5, 5l*5*5, 5l*5*5*5, 5l*5*5*5*5, 5l*5*5*5*5*5,
                                                 5l*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5, /* 9 */
                                                 5l*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5,  5l*5*5*5*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5, 5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       5l*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5*5,
                       59604644775390625l, 298023223876953125l, 1490116119384765625l};

  // ceil(n * log2(5)): the bit length of 5^n for n > 0.
  public static final int NUMBER_OF_5_BITS[] = {0, 3, 5, 7, 10, 12, 14, 17, 19, 21, 24, 26, 28, 31,
                                                33, 35, 38, 40, 42, 45, 47, 49,
                                                52, 54, 56, 59, 61};

  /**
   * Covers 1e0 to 1e22, and each of these is exact in a double because 5^22 is below 2^53. The
   * float table stops at 1e10 because 5^10 is below 2^24.
   */
  public static final double DOUBLE_POWER_OF_10[] = {1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7,
                                                1e8, 1e9, 1e10, 1e11, 1e12, 1e13, 1e14, 1e15, 1e16,
                                                1e17, 1e18, 1e19, 1e20, 1e21, 1e22};
  public static final float SINGLE_POWER_OF_10[] = {1e0f, 1e1f, 1e2f, 1e3f, 1e4f, 1e5f,
                                                    1e6f, 1e7f, 1e8f, 1e9f, 1e10f};
  /**
   * Each entry is the square of the one before it, so 1e32 is 1e16 squared and 1e256 is 1e128
   * squared. The tiny table mirrors this with negative exponents.
   */
  public static final double BIG_POWER_OF_10[] = {1e16, 1e32, 1e64, 1e128, 1e256};
  public static final double TINY_POWER_OF_10[] = {1e-16, 1e-32, 1e-64, 1e-128, 1e-256};

  // 5^n for n=0..308
  public static final BigInt BIGINT_POWER_OF_5[] = new BigInt[DOUBLE_MAX_EXPONENT + 1];

  // initialize the BIGINT_POWER_OF_5 array
  static {
    // Every index from 2 up splits into halves that are at most ceil(idx/2), which is below idx,
    // so the entries it reads are always filled first. For example, idx 27 gives 5^13 from the int
    // table times 5^14 from the long table. Idx 60 gives 5^30 times 5^30, both read from earlier
    // BigInt entries.
    int theIdx;
    // After this loop theIdx is left at 27, where the second loop resumes.
    for (theIdx = 0; theIdx < INT64_POWER_OF_5.length; ++theIdx) {
      BIGINT_POWER_OF_5[theIdx] = new BigInt(INT64_POWER_OF_5[theIdx]);
    }
    for (; theIdx < BIGINT_POWER_OF_5.length; ++theIdx) {
      int halfPower = theIdx >> 1;
      int restPower = theIdx - halfPower;
      BigInt halfBig;
      if (halfPower < INT32_POWER_OF_5.length) {
        halfBig = new BigInt(INT32_POWER_OF_5[halfPower]);
      }
      else if (halfPower < INT64_POWER_OF_5.length) {
        halfBig = new BigInt(INT64_POWER_OF_5[halfPower]);
      }
      else {
        halfBig = BIGINT_POWER_OF_5[halfPower];
      }
      // When the remaining power fits an int, the int overload of multiply is used and no second
      // BigInt is built.
      if (restPower < INT32_POWER_OF_5.length) {
        BIGINT_POWER_OF_5[theIdx] = halfBig.multiply(INT32_POWER_OF_5[restPower]);
      }
      else {
        BigInt restBig;
        if (restPower < INT64_POWER_OF_5.length) {
          restBig = new BigInt(INT64_POWER_OF_5[restPower]);
        }
        else {
          restBig = BIGINT_POWER_OF_5[restPower];
        }
        BIGINT_POWER_OF_5[theIdx] = halfBig.multiply(restBig);
      }
    }
  }
}
