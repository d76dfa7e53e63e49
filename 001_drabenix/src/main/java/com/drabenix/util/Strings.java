package com.drabenix.util;

/**
 * Static helpers on character references, character sequences and
 * character arrays.
 */
public final class Strings {

    /**
     * No instances.
     */
    private Strings() {
    }

    /**
     * Strips leading and trailing XML white space.
     *
     * @param s the text.
     * @return a sub-sequence of <CODE>s</CODE> (the caller may release it).
     */
    public static CharArrayReference trim(CharArrayReference s) {
        assert s != null : "Strings::trim(): s is null.";
        int start = 0;
        int end = s.length();
        while (start < end && CharacterClasses.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && CharacterClasses.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.getSubSequence(start, end);
    }

    /**
     * Collapses XML white space: tabs, line feeds and carriage returns
     * become spaces, runs of spaces become one, and leading and trailing
     * spaces go.
     *
     * @param s the text.
     * @return the collapsed text, a new reference (the caller may release it).
     */
    public static CharArrayReference normalize(CharArrayReference s) {
        assert s != null : "Strings::normalize(): s is null.";
        int length = s.length();
        boolean isCollapsed = true;
        for (int i = 0; i < length && isCollapsed; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                isCollapsed = i != 0 && i != length - 1 && s.charAt(i + 1) != ' ';
            } else {
                isCollapsed = !CharacterClasses.isWhitespace(c);
            }
        }
        if (isCollapsed) {
            return s.getSubSequence(0, length);
        }
        UnsyncStringBuffer buffer = new UnsyncStringBuffer(length);
        boolean isSpacePending = false;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (CharacterClasses.isWhitespace(c)) {
                isSpacePending = buffer.length() != 0;
            } else {
                if (isSpacePending) {
                    buffer.append(' ');
                    isSpacePending = false;
                }
                buffer.append(c);
            }
        }
        return buffer.copy(true);
    }

    /**
     * Replaces every space by "%20", as in a URI.
     *
     * @param s the text.
     * @return the escaped text.
     */
    public static CharArrayReference escapeSpaces(CharArrayReference s) {
        assert s != null : "Strings::escapeSpaces(): s is null.";
        if (s.indexOf(' ') < 0) {
            return s;
        }
        int length = s.length();
        UnsyncStringBuffer buffer = new UnsyncStringBuffer(length + 8);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                buffer.append("%20");
            } else {
                buffer.append(c);
            }
        }
        return buffer.copy(true);
    }

    /**
     * @return true if <CODE>s</CODE> and <CODE>t</CODE> hold the same
     *         characters, ignoring case.
     */
    public static boolean equalsIgnoreCase(CharArrayReference s, String t) {
        assert s != null : "Strings::equalsIgnoreCase(): s is null.";
        assert t != null : "Strings::equalsIgnoreCase(): t is null.";
        return s.length() == t.length() && t.regionMatches(true, 0, s.toString(), 0, t.length());
    }

    /**
     * @return true if the characters of <CODE>s</CODE> from
     *         <CODE>start</CODE> to <CODE>end</CODE> (exclusive, relative to
     *         <CODE>s</CODE>) exist and equal <CODE>t</CODE>.
     */
    public static boolean equalsSubsequence(CharArrayReference s, int start, int end, CharSequence t) {
        assert s != null : "Strings::equalsSubsequence(): s is null.";
        assert t != null : "Strings::equalsSubsequence(): t is null.";
        if (start < 0 || end > s.length() || end - start != t.length()) {
            return false;
        }
        return equals(s.getArray(), s.getOffset() + start, end - start, t);
    }

    /**
     * @return true if the characters of <CODE>a</CODE> from
     *         <CODE>start</CODE> to <CODE>end</CODE> (exclusive) exist and
     *         equal <CODE>t</CODE>.
     */
    public static boolean equalsSubsequence(char[] a, int start, int end, char[] t) {
        assert a != null : "Strings::equalsSubsequence(): a is null.";
        assert t != null : "Strings::equalsSubsequence(): t is null.";
        if (start < 0 || end > a.length || end - start != t.length) {
            return false;
        }
        for (int i = 0; i < t.length; i++) {
            if (a[start + i] != t[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the index of <CODE>t</CODE> in <CODE>s</CODE>, or -1.
     */
    public static int indexOf(CharSequence s, String t) {
        assert s != null : "Strings::indexOf(): s is null.";
        int last = s.length() - t.length();
        for (int i = 0; i <= last; i++) {
            int j = 0;
            while (j < t.length() && s.charAt(i + j) == t.charAt(j)) {
                j++;
            }
            if (j == t.length()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of <CODE>c</CODE> in <CODE>s</CODE>, or -1.
     */
    public static int indexOf(CharSequence s, char c) {
        return indexOf(s, c, 0);
    }

    /**
     * @return the index of <CODE>c</CODE> in <CODE>s</CODE> at or after
     *         <CODE>from</CODE>, or -1.
     */
    public static int indexOf(CharSequence s, char c, int from) {
        assert s != null : "Strings::indexOf(): s is null.";
        int length = s.length();
        for (int i = Math.max(from, 0); i < length; i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of <CODE>c</CODE> in <CODE>a</CODE> at or after
     *         <CODE>from</CODE>, or -1.
     */
    public static int indexOf(char[] a, char c, int from) {
        assert a != null : "Strings::indexOf(): a is null.";
        return indexOf(a, c, from, a.length);
    }

    /**
     * @return the index of <CODE>c</CODE> in <CODE>a</CODE> from
     *         <CODE>from</CODE> up to <CODE>end</CODE> (exclusive), or -1.
     */
    static int indexOf(char[] a, char c, int from, int end) {
        for (int i = Math.max(from, 0); i < end; i++) {
            if (a[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if the <CODE>length</CODE> characters of <CODE>a</CODE>
     *         from <CODE>offset</CODE> equal those of <CODE>cs</CODE>.
     */
    static boolean equals(char[] a, int offset, int length, CharSequence cs) {
        if (cs == null || cs.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[offset + i] != cs.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the hash code that a <CODE>String</CODE> of the
     *         <CODE>length</CODE> characters of <CODE>a</CODE> from
     *         <CODE>offset</CODE> has.
     */
    static int hashCode(char[] a, int offset, int length) {
        int h = 0;
        for (int i = 0; i < length; i++) {
            h = 31 * h + a[offset + i];
        }
        return h;
    }

    /**
     * Compares two character sequences as <CODE>String.compareTo</CODE> does.
     */
    static int compare(CharSequence s, CharSequence t) {
        int length = Math.min(s.length(), t.length());
        for (int i = 0; i < length; i++) {
            int difference = s.charAt(i) - t.charAt(i);
            if (difference != 0) {
                return difference;
            }
        }
        return s.length() - t.length();
    }
}
