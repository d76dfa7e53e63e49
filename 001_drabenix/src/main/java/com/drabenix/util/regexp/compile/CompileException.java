package com.drabenix.util.regexp.compile;

/**
 * The <code>CompileException</code> class tells that a regular expression
 * could not be compiled, and where in its text the fault lies.
 */
public class CompileException
        extends Exception
{
    /** The text of the regular expression. */
    private final String m_pattern;

    /** The index in the text at which the fault was found. */
    private final int m_position;

    /**
     * @param message  What is wrong.
     * @param pattern  The text of the regular expression.
     * @param position The index in the text at which the fault was found.
     */
    public CompileException(final String message, final String pattern, final int position)
    {
        super(message + " at position " + position + " of \"" + pattern + "\"");

        assert pattern != null : "CompileException::CompileException(): pattern is null.";

        m_pattern = pattern;
        m_position = Math.max(0, Math.min(position, pattern.length()));
    }

    /**
     * @return the text of the regular expression with "&lt;HERE&gt;" put
     *         where the fault was found, e.g. <code>ab[c&lt;HERE&gt;</code>.
     */
    public String getAnnotatedForm()
    {
        return m_pattern.substring(0, m_position) + "<HERE>" + m_pattern.substring(m_position);
    }
}
