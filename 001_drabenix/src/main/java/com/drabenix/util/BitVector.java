package com.drabenix.util;

/**
 * A set of small non-negative ints, held as bits. The vector grows as bits
 * are set; bits past its end read as unset. Two vectors are equal when they
 * hold the same bits, whatever their sizes.
 */
public class BitVector {

    private static final int DEFAULT_SIZE = 64;

    /** Bit i is bit (i &amp; 63) of word (i &gt;&gt; 6). */
    private long[] m_words;

    /**
     * Creates an empty vector.
     */
    public BitVector() {
        this(DEFAULT_SIZE);
    }

    /**
     * Creates an empty vector with room for <CODE>size</CODE> bits.
     *
     * @param size the number of bits expected.
     */
    public BitVector(int size) {
        assert size >= 0 : "BitVector::BitVector(): size is negative.";
        m_words = new long[Math.max(1, (size + 63) >> 6)];
    }

    /**
     * Sets a bit.
     *
     * @param index the bit.
     */
    public void set(int index) {
        assert index >= 0 : "BitVector::set(): index is negative.";
        int word = index >> 6;
        if (word >= m_words.length) {
            grow(word + 1);
        }
        m_words[word] |= 1L << index;
    }

    /**
     * Unsets a bit.
     *
     * @param index the bit.
     */
    public void unset(int index) {
        assert index >= 0 : "BitVector::unset(): index is negative.";
        int word = index >> 6;
        if (word < m_words.length) {
            m_words[word] &= ~(1L << index);
        }
    }

    /**
     * @param index the bit.
     * @return true if the bit is set.
     */
    public boolean test(int index) {
        int word = index >> 6;
        return index >= 0 && word < m_words.length && (m_words[word] & (1L << index)) != 0;
    }

    /**
     * Unsets every bit.
     */
    public void clear() {
        java.util.Arrays.fill(m_words, 0L);
    }

    /**
     * @return true if no bit is set.
     */
    public boolean isEmpty() {
        for (int i = 0; i < m_words.length; i++) {
            if (m_words[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the number of bits set.
     */
    public int count() {
        int count = 0;
        for (int i = 0; i < m_words.length; i++) {
            count += Long.bitCount(m_words[i]);
        }
        return count;
    }

    /**
     * @return a new vector with the same bits.
     */
    public BitVector copy() {
        BitVector result = new BitVector(0);
        result.m_words = (long[]) m_words.clone();
        return result;
    }

    /**
     * @return a new, empty vector of the same size.
     */
    public BitVector shadow() {
        return new BitVector(m_words.length << 6);
    }

    /**
     * Replaces the bits of this vector with those of <CODE>other</CODE>.
     *
     * @param other the vector to copy.
     */
    public void assume(BitVector other) {
        assert other != null : "BitVector::assume(): other is null.";
        if (m_words.length < other.m_words.length) {
            m_words = new long[other.m_words.length];
        } else {
            java.util.Arrays.fill(m_words, other.m_words.length, m_words.length, 0L);
        }
        System.arraycopy(other.m_words, 0, m_words, 0, other.m_words.length);
    }

    /**
     * @param other another vector.
     * @return a new vector with the bits set in this vector or in <CODE>other</CODE>.
     */
    public BitVector union(BitVector other) {
        BitVector result = copy();
        result.unionLocal(other);
        return result;
    }

    /**
     * Sets the bits that are set in <CODE>other</CODE>.
     *
     * @param other another vector.
     */
    public void unionLocal(BitVector other) {
        assert other != null : "BitVector::unionLocal(): other is null.";
        if (m_words.length < other.m_words.length) {
            grow(other.m_words.length);
        }
        for (int i = 0; i < other.m_words.length; i++) {
            m_words[i] |= other.m_words[i];
        }
    }

    /**
     * Unsets the bits that are not set in <CODE>other</CODE>.
     *
     * @param other another vector.
     */
    public void intersectLocal(BitVector other) {
        assert other != null : "BitVector::intersectLocal(): other is null.";
        for (int i = 0; i < m_words.length; i++) {
            m_words[i] &= (i < other.m_words.length) ? other.m_words[i] : 0L;
        }
    }

    /**
     * @param other another vector.
     * @return a new vector with the bits set in this vector but not in <CODE>other</CODE>.
     */
    public BitVector minus(BitVector other) {
        assert other != null : "BitVector::minus(): other is null.";
        BitVector result = copy();
        int length = Math.min(m_words.length, other.m_words.length);
        for (int i = 0; i < length; i++) {
            result.m_words[i] &= ~other.m_words[i];
        }
        return result;
    }

    /**
     * @return true if <CODE>o</CODE> is a vector with the same bits set.
     */
    public boolean equals(Object o) {
        if (!(o instanceof BitVector)) {
            return false;
        }
        long[] other = ((BitVector) o).m_words;
        int length = Math.max(m_words.length, other.length);
        for (int i = 0; i < length; i++) {
            long a = (i < m_words.length) ? m_words[i] : 0L;
            long b = (i < other.length) ? other[i] : 0L;
            if (a != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a hash of the bits set, agreeing with {@link #equals(Object)}.
     */
    public int hashCode() {
        long h = 0;
        for (int i = 0; i < m_words.length; i++) {
            h ^= m_words[i] * (i + 1);
        }
        return (int) (h ^ (h >>> 32));
    }

    /**
     * @return an iterator over the bits set, in increasing order.
     */
    public Iterator iterator() {
        return new Iterator();
    }

    private void grow(int words) {
        long[] temp = new long[Math.max(words, m_words.length << 1)];
        System.arraycopy(m_words, 0, temp, 0, m_words.length);
        m_words = temp;
    }

    /**
     * Walks the bits set in a vector, in increasing order.
     */
    public final class Iterator {

        /** The first bit not yet looked at. */
        private int m_next;

        private Iterator() {
        }

        /**
         * @return the next bit set, or -1 when there is none.
         */
        public int next() {
            int word = m_next >> 6;
            if (word >= m_words.length || m_next < 0) {
                return -1;
            }
            long bits = m_words[word] & (-1L << m_next);
            while (bits == 0) {
                if (++word >= m_words.length) {
                    m_next = -1;
                    return -1;
                }
                bits = m_words[word];
            }
            int index = (word << 6) + Long.numberOfTrailingZeros(bits);
            m_next = index + 1;
            return index;
        }
    }
}
