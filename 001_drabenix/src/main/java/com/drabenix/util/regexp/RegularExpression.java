package com.drabenix.util.regexp;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.regexp.compile.CompileException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The <code>RegularExpression</code> class holds an XML Schema regular
 * expression (the <code>pattern</code> facet). {@link #compile()} checks its
 * syntax and turns it into a <code>java.util.regex</code> pattern, which
 * does the matching; {@link #match(CharArrayReference)} is true when the
 * whole value matches, since XML Schema patterns have no anchors.
 * <P>
 * The translation: '^' and '$' are plain characters; '.' is any character
 * but a line feed or carriage return; \s \S \d \D \w \W \i \I \c \C become
 * the classes XML Schema gives them; \p{IsBlock} names a Unicode block;
 * a character class subtraction <code>[a-z-[aeiou]]</code> becomes a class
 * intersection with the complement.
 */
public class RegularExpression
{
    /** The XML name start characters, as the body of a class. */
    private static final String NAME_START =
        ":A-Z_a-z\\x{C0}-\\x{D6}\\x{D8}-\\x{F6}\\x{F8}-\\x{2FF}\\x{370}-\\x{37D}"
        + "\\x{37F}-\\x{1FFF}\\x{200C}-\\x{200D}\\x{2070}-\\x{218F}\\x{2C00}-\\x{2FEF}"
        + "\\x{3001}-\\x{D7FF}\\x{F900}-\\x{FDCF}\\x{FDF0}-\\x{FFFD}\\x{10000}-\\x{EFFFF}";

    /** The XML name characters, as the body of a class. */
    private static final String NAME_CHAR =
        NAME_START + "\\-.0-9\\x{B7}\\x{300}-\\x{36F}\\x{203F}-\\x{2040}";

    /** The white space of \s, as the body of a class. */
    private static final String SPACE = "\\x{20}\\x{9}\\x{A}\\x{D}";

    /** The characters \w leaves out, as the body of a class. */
    private static final String NOT_WORD = "\\p{P}\\p{Z}\\p{C}";

    /** The general categories that \p{...} may name. */
    private static final String CATEGORIES =
        " L Lu Ll Lt Lm Lo M Mn Mc Me N Nd Nl No P Pc Pd Ps Pe Pi Pf Po"
        + " Z Zs Zl Zp S Sm Sc Sk So C Cc Cf Co Cn ";

    /** The characters that follow '\' to stand for themselves. */
    private static final String SINGLE_ESCAPES = "\\|.-^?*+{}()[]";

    /** The text of the regular expression. */
    private final String m_text;

    /** The compiled pattern, or null before a successful compile. */
    private Pattern m_pattern;

    /** The index in <code>m_text</code> that compile has reached. */
    private int m_position;

    /**
     * @param pattern The text of the regular expression.
     */
    public RegularExpression(final CharArrayReference pattern)
    {
        assert pattern != null : "RegularExpression::RegularExpression(): pattern is null.";

        m_text = pattern.toString();
    }

    /**
     * Checks the syntax of the regular expression and compiles it.
     *
     * @exception CompileException if the text is not an XML Schema regular
     *            expression.
     */
    public void compile()
            throws CompileException
    {
        m_position = 0;
        final StringBuilder out = new StringBuilder();
        regExp(out);
        if (m_position < m_text.length()) {
            throw error("unexpected '" + m_text.charAt(m_position) + "'");
        }
        try {
            m_pattern = Pattern.compile(out.toString());
        } catch (PatternSyntaxException e) {
            throw new CompileException(e.getDescription(), m_text, m_text.length());
        }
    }

    /**
     * @param value The text to match.
     *
     * @return true if the whole value matches; false if it does not, or if
     *         the regular expression has not compiled.
     */
    public boolean match(final CharArrayReference value)
    {
        assert value != null : "RegularExpression::match(): value is null.";

        return m_pattern != null && m_pattern.matcher(value).matches();
    }

    /*
     * regExp ::= branch ( '|' branch )*
     */
    private void regExp(final StringBuilder out)
            throws CompileException
    {
        branch(out);
        while (peek() == '|') {
            ++m_position;
            out.append('|');
            branch(out);
        }
    }

    /*
     * branch ::= piece*
     */
    private void branch(final StringBuilder out)
            throws CompileException
    {
        while (m_position < m_text.length() && peek() != '|' && peek() != ')') {
            atom(out);
            quantifier(out);
        }
    }

    /*
     * atom ::= Char | charClass | '(' regExp ')'
     */
    private void atom(final StringBuilder out)
            throws CompileException
    {
        final int c = m_text.codePointAt(m_position);
        switch (c) {
            case '(':
                ++m_position;
                out.append("(?:");
                regExp(out);
                expect(')');
                out.append(')');
                break;
            case '[':
                out.append(classExpr());
                break;
            case '.':
                ++m_position;
                out.append("[^\\x{A}\\x{D}]");
                break;
            case '\\':
                final int single = escape(out);
                if (single >= 0) {
                    out.append(literal(single));
                }
                break;
            case '?':
            case '*':
            case '+':
            case '{':
            case '}':
            case ']':
                throw error("unexpected '" + (char) c + "'");
            default:
                m_position += Character.charCount(c);
                out.append(literal(c));
        }
    }

    /*
     * quantifier ::= [?*+] | '{' n ( ',' m? )? '}'
     */
    private void quantifier(final StringBuilder out)
            throws CompileException
    {
        final int c = peek();
        if (c == '?' || c == '*' || c == '+') {
            ++m_position;
            out.append((char) c);
        } else if (c == '{') {
            ++m_position;
            final int min = number();
            int max = min;
            if (peek() == ',') {
                ++m_position;
                max = (peek() == '}') ? -1 : number();
            }
            if (max != -1 && max < min) {
                throw error("quantifier maximum below its minimum");
            }
            expect('}');
            out.append('{').append(min);
            if (max != min) {
                out.append(',').append(max == -1 ? "" : String.valueOf(max));
            }
            out.append('}');
        }
    }

    /*
     * charClassExpr ::= '[' '^'? ( charRange | charClassEsc )+ ( '-' charClassExpr )? ']'
     * Returns the Java class for it.
     */
    private String classExpr()
            throws CompileException
    {
        expect('[');
        final boolean negative = peek() == '^';
        if (negative) {
            ++m_position;
        }

        final StringBuilder items = new StringBuilder();
        int count = 0;
        String subtracted = null;
        while (true) {
            if (m_position >= m_text.length()) {
                throw error("missing ']'");
            }
            int c = m_text.codePointAt(m_position);
            if (c == ']' && count > 0) {
                ++m_position;
                break;
            }
            if (c == '-' && count > 0 && peek(1) == '[') {
                ++m_position;
                subtracted = classExpr();
                expect(']');
                break;
            }
            if (c == '[' || c == ']' || (c == '-' && count > 0 && peek(1) != ']')) {
                throw error("unexpected '" + (char) c + "' in a character class");
            }

            ++count;
            if (c == '\\') {
                c = escape(items);
                if (c < 0) {
                    continue;
                }
            } else {
                m_position += Character.charCount(c);
            }

            if (peek() == '-' && peek(1) != '[' && peek(1) != ']' && peek(1) != -1) {
                ++m_position;
                int last = m_text.codePointAt(m_position);
                if (last == '\\') {
                    last = escape(null);
                } else if (last == '[' || last == ']' || last == '-') {
                    throw error("unexpected '" + (char) last + "' ending a range");
                } else {
                    m_position += Character.charCount(last);
                }
                if (last < c) {
                    throw error("range ends below its start");
                }
                items.append(literal(c)).append('-').append(literal(last));
            } else {
                items.append(literal(c));
            }
        }

        final String group = (negative ? "[^" : "[") + items + "]";
        return (subtracted == null) ? group : "[" + group + "&&[^" + subtracted + "]]";
    }

    /*
     * Reads the escape at the current position. A single character escape
     * gives its character; a class escape is written to out (which must not
     * be null then) and gives -1.
     */
    private int escape(final StringBuilder out)
            throws CompileException
    {
        ++m_position;
        final int c = peek();
        if (c == -1) {
            throw error("'\\' at the end");
        }
        ++m_position;

        if (c == 'n') {
            return '\n';
        } else if (c == 'r') {
            return '\r';
        } else if (c == 't') {
            return '\t';
        } else if (SINGLE_ESCAPES.indexOf(c) >= 0) {
            return c;
        }

        final String cls;
        switch (c) {
            case 's': cls = "[" + SPACE + "]"; break;
            case 'S': cls = "[^" + SPACE + "]"; break;
            case 'd': cls = "\\p{Nd}"; break;
            case 'D': cls = "\\P{Nd}"; break;
            case 'w': cls = "[^" + NOT_WORD + "]"; break;
            case 'W': cls = "[" + NOT_WORD + "]"; break;
            case 'i': cls = "[" + NAME_START + "]"; break;
            case 'I': cls = "[^" + NAME_START + "]"; break;
            case 'c': cls = "[" + NAME_CHAR + "]"; break;
            case 'C': cls = "[^" + NAME_CHAR + "]"; break;
            case 'p':
            case 'P':
                cls = property(c == 'P');
                break;
            default:
                --m_position;
                throw error("unknown escape '\\" + (char) c + "'");
        }
        if (out == null) {
            throw error("a class escape cannot end a range");
        }
        out.append(cls);
        return -1;
    }

    /*
     * Reads the "{name}" of \p or \P: a general category, or "Is" and a
     * Unicode block name.
     */
    private String property(final boolean complement)
            throws CompileException
    {
        expect('{');
        final int start = m_position;
        final int end = m_text.indexOf('}', start);
        if (end < 0) {
            throw error("missing '}'");
        }
        final String name = m_text.substring(start, end);
        final String prefix = complement ? "\\P{" : "\\p{";
        if (name.startsWith("Is")) {
            try {
                Character.UnicodeBlock.forName(name.substring(2));
            } catch (IllegalArgumentException e) {
                throw error("unknown block '" + name + "'");
            }
            m_position = end + 1;
            return prefix + "In" + name.substring(2) + "}";
        }
        if (name.length() == 0 || CATEGORIES.indexOf(" " + name + " ") < 0) {
            throw error("unknown category '" + name + "'");
        }
        m_position = end + 1;
        return prefix + name + "}";
    }

    /*
     * Reads a decimal number of a quantifier.
     */
    private int number()
            throws CompileException
    {
        final int start = m_position;
        while (peek() >= '0' && peek() <= '9') {
            ++m_position;
        }
        try {
            return Integer.parseInt(m_text.substring(start, m_position));
        } catch (NumberFormatException e) {
            m_position = start;
            throw error("number expected");
        }
    }

    /*
     * Skips the character c, which must be next.
     */
    private void expect(final char c)
            throws CompileException
    {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        ++m_position;
    }

    /*
     * Returns the character at the current position, or -1 at the end.
     */
    private int peek()
    {
        return peek(0);
    }

    /*
     * Returns the character ahead of the current position, or -1 past the end.
     */
    private int peek(final int ahead)
    {
        final int index = m_position + ahead;
        return (index < m_text.length()) ? m_text.charAt(index) : -1;
    }

    /*
     * Returns a character written so that Java reads it as itself, in a
     * class or outside one.
     */
    private static String literal(final int c)
    {
        if (c < 128 && Character.isLetterOrDigit(c)) {
            return String.valueOf((char) c);
        }
        return "\\x{" + Integer.toHexString(c) + "}";
    }

    /*
     * Returns a CompileException at the current position.
     */
    private CompileException error(final String message)
    {
        return new CompileException(message, m_text, m_position);
    }
}
