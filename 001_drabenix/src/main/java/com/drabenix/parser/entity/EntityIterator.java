/*
 * Scans a targeted character array for entity references: each escape character ('&' by default,
 * or '%') starts a name running to the next ';', and names starting with '#' are skipped. target()
 * must come before iteration. hasNext() looks ahead and records the result in m_isIterated, so the
 * following next() does not scan again. Each result is the same shared m_sequence, so callers must
 * copy it before advancing; next() returns null once none remain.
 */
package com.drabenix.parser.entity;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

import java.util.Iterator;

public class EntityIterator implements Iterator
{
    private final CharArraySequence m_sequence = new CharArraySequence(null, 0, 0);

    private CharArrayReference m_string;
    private boolean m_isIterated;
    private int m_position;
    private int m_length;
    private char m_entityEscape = '&';

    public boolean hasNext() { if(!m_isIterated) m_isIterated = findNext(); return m_isIterated; }
    public Object next() { if(m_isIterated) { m_isIterated = false; return m_sequence; } return findNext() ? m_sequence : null; }
    public void remove() { throw new UnsupportedOperationException(); }

    public final void target(CharArrayReference string)
    {
        assert string != null : "EntityIterator::target(): string is null.";

        m_string = string;
        m_length = string.length();
        m_position = 0;
        m_sequence.retarget(string.getArray());
    }

    public final void setEscape(char entityEscape)
    {
        assert entityEscape == '&' || entityEscape == '%' : "EntityIterator::setEscape(): invalid escape character.";
        m_entityEscape = entityEscape;
    }

    private boolean findNext()
    {
        assert m_string != null : "EntityIterator::findNext(): no string targeted.";

        boolean result = false;

        while(m_position < m_length)
        {
            if(m_string.charAt(m_position) == m_entityEscape)
            {
                int start = m_position + 1;
                    m_position++;
                    while(m_position < m_length && m_string.charAt(m_position) != ';')
                        m_position++;

                    if(m_string.getLength() > start && m_string.charAt(start) != '#')
                    {
                        // For "a&lt;b" the escape is at 1 and start is 2. The scan stops at the
                        // ';' at 4, so the view covers length 2, "lt". Without a ';', the name
                        // runs to the end of the text.
                        m_sequence.reposition(m_string.getOffset() + start, m_position - start);
                        result = true;
                        break;
                    }
            }

            m_position++;
        }

        return result;
    }
}
