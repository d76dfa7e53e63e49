package com.drabenix.util;

/**
 * The XML character classes, as predicates on a <CODE>char</CODE>.
 * <P>
 * {@link #isOfType(char, short)} tests a character against a mask of
 * classes; the parsers pass these bits as plain numbers:
 * <UL>
 * <LI>32: white space (S: #x20 #x9 #xD #xA);</LI>
 * <LI>64: a character that may start an NCName (no colon);</LI>
 * <LI>128: a character of an NCName (no colon);</LI>
 * <LI>256: a public id character (PubidChar);</LI>
 * <LI>512: a character of the DTD attribute type keywords (A-Z);</LI>
 * <LI>2048: a hexadecimal digit;</LI>
 * <LI>4096: a Base64 character (A-Z a-z 0-9 + / =);</LI>
 * <LI>8192: a legal XML character (Char), the content of a comment;</LI>
 * <LI>-32768 (bit 15): a decimal digit.</LI>
 * </UL>
 * The name classes follow the NameStartChar and NameChar productions of
 * XML 1.0 (fifth edition); surrogate code units count as name and legal
 * characters, since they come in pairs that stand for the characters from
 * #x10000.
 */
public final class CharacterClasses {

    /** White space. */
    private static final int WHITESPACE = 32;

    /** NCName start character. */
    private static final int NCNAME_START = 64;

    /** NCName character. */
    private static final int NCNAME = 128;

    /** Public id character. */
    private static final int PUBID = 256;

    /** Character of a DTD attribute type keyword. */
    private static final int DTD_TYPE = 512;

    /** Hexadecimal digit. */
    private static final int HEX = 2048;

    /** Base64 character. */
    private static final int BASE64 = 4096;

    /** Legal XML character. */
    private static final int CHAR = 8192;

    /** Decimal digit. */
    private static final int DIGIT = 0x8000;

    /** The classes of each character, as bits. */
    private static final short[] CLASSES = new short[0x10000];

    static {
        set(0x20, 0x20, WHITESPACE | PUBID);
        set(0x9, 0x9, WHITESPACE);
        set(0xD, 0xD, WHITESPACE | PUBID);
        set(0xA, 0xA, WHITESPACE | PUBID);

        // NameStartChar without ':'.
        int[] nameStart = {
            'A', 'Z', '_', '_', 'a', 'z', 0xC0, 0xD6, 0xD8, 0xF6, 0xF8, 0x2FF,
            0x370, 0x37D, 0x37F, 0x1FFF, 0x200C, 0x200D, 0x2070, 0x218F,
            0x2C00, 0x2FEF, 0x3001, 0xD7FF, 0xD800, 0xDFFF, 0xF900, 0xFDCF,
            0xFDF0, 0xFFFD
        };
        for (int i = 0; i < nameStart.length; i += 2) {
            set(nameStart[i], nameStart[i + 1], NCNAME_START | NCNAME);
        }
        set('-', '.', NCNAME);
        set('0', '9', NCNAME | DIGIT | HEX | BASE64);
        set(0xB7, 0xB7, NCNAME);
        set(0x300, 0x36F, NCNAME);
        set(0x203F, 0x2040, NCNAME);

        set('A', 'Z', PUBID | DTD_TYPE | BASE64);
        set('a', 'z', PUBID | BASE64);
        set('0', '9', PUBID);
        String pubid = "-'()+,./:=?;!*#@$_%";
        for (int i = 0; i < pubid.length(); i++) {
            set(pubid.charAt(i), pubid.charAt(i), PUBID);
        }

        set('A', 'F', HEX);
        set('a', 'f', HEX);
        set('+', '+', BASE64);
        set('/', '/', BASE64);
        set('=', '=', BASE64);

        set(0x9, 0x9, CHAR);
        set(0xA, 0xA, CHAR);
        set(0xD, 0xD, CHAR);
        set(0x20, 0xFFFD, CHAR);
    }

    /**
     * Adds the classes <CODE>bits</CODE> to the characters from
     * <CODE>first</CODE> to <CODE>last</CODE> (inclusive).
     */
    private static void set(int first, int last, int bits) {
        for (int c = first; c <= last; c++) {
            CLASSES[c] |= (short) bits;
        }
    }

    /**
     * No instances.
     */
    private CharacterClasses() {
    }

    /**
     * @param c a character.
     * @param mask classes, as bits (see the class comment).
     * @return true if <CODE>c</CODE> belongs to at least one of the classes.
     */
    public static boolean isOfType(char c, short mask) {
        return (CLASSES[c] & mask & 0xFFFF) != 0;
    }

    /**
     * @return true for XML white space: #x20, #x9, #xD or #xA.
     */
    public static boolean isWhitespace(char c) {
        return (CLASSES[c] & WHITESPACE) != 0;
    }

    /**
     * @return true for the digits '0' to '9'.
     */
    public static boolean isDigit(char c) {
        return (CLASSES[c] & DIGIT) != 0;
    }

    /**
     * @return true for the digits '0' to '9'.
     */
    public static boolean isDecimalDigit(char c) {
        return (CLASSES[c] & DIGIT) != 0;
    }

    /**
     * @return true for a letter: a name start character other than ':' and '_'.
     */
    public static boolean isLetter(char c) {
        return c != '_' && (CLASSES[c] & NCNAME_START) != 0;
    }

    /**
     * @return true for a character that may start an XML Name (':' included).
     */
    public static boolean isLegalNameStart(char c) {
        return c == ':' || (CLASSES[c] & NCNAME_START) != 0;
    }

    /**
     * @return true for a character of an XML Name (':' included).
     */
    public static boolean isNameCharacter(char c) {
        return c == ':' || (CLASSES[c] & NCNAME) != 0;
    }

    /**
     * @return true for the hexadecimal digits 0-9, a-f and A-F.
     */
    public static boolean isHexidecimalCharacter(char c) {
        return (CLASSES[c] & HEX) != 0;
    }

    /**
     * @return true for the Base64 characters A-Z, a-z, 0-9, '+', '/' and '='.
     */
    public static boolean isBase64Character(char c) {
        return (CLASSES[c] & BASE64) != 0;
    }

    /**
     * @return true for a public id character (PubidChar).
     */
    public static boolean isPublicIdCharacter(char c) {
        return (CLASSES[c] & PUBID) != 0;
    }

    /**
     * @return true for a legal XML character (Char).
     */
    public static boolean isSimpleStringCharacter(char c) {
        return (CLASSES[c] & CHAR) != 0;
    }
}
