/*
 * Keeps the allowed values of an enumeration facet and checks typed values against them. Values
 * are stored as copied character references, and a '|'-joined literal is kept beside them for
 * messages and toString. Every add marks the set unresolved. The first validate after an add
 * converts each stored value to a TypedValue for the component's basic type, then compares the
 * candidate against each one. merge either appends another enumeration's values or, in
 * compatibility mode, first checks that each of them is already present and then replaces the
 * current set with them.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

public class Enumeration extends RestrictionFacet 
{
    public static final int CLASS = 61;

    private static final CharArrayReference NAME = new CharString("enumeration");
    /**
     * Used both as the starting capacity and as the growth step in ensureCapacity.
     */
    private static final int DEFAULT_INITIAL_SIZE = 8;

    private int m_count;
    /**
     * Holds raw literals until ensureResolved replaces each slot with a TypedValue, and validate
     * casts them back to TypedValue. Only the first m_count slots are in use.
     */
    private CharArrayReference[] m_values;
    /**
     * Values joined by '|', so adding "a", "b" and "c" gives "a|b|c".
     */
    private UnsyncStringBuffer m_literalValue;

    private boolean m_isResolved;


    public Enumeration(SchemaComponent component)
    {
        super(component);
        m_values = new CharArrayReference[DEFAULT_INITIAL_SIZE];
        m_count = 0;
        m_literalValue = new UnsyncStringBuffer();
        m_isResolved = false;
    }


    /**
     * Splits the literal on the delimiter and trims each piece. With ',' the text "a, b,c" gives
     * "a", "b" and "c". The text "a,,b" gives an empty middle value, and "a,b," gives just two
     * values.
     */
    public Enumeration(SchemaComponent component, CharArrayReference literalValue, char delimiter)
    {
        this(component);
        int length = literalValue.length();
        int begin = 0;
        int end = literalValue.indexOf(delimiter);

        while (end >= 0) {
            add(Strings.trim(literalValue.getSubSequence(begin, end)));
            begin = end + 1;
            end = literalValue.indexOf(delimiter, begin);
        }

        // Takes the text after the last delimiter. This is the whole literal when there is no
        // delimiter, and nothing at all when the literal is empty.
        if (begin < length) {
            add(Strings.trim(literalValue.getSubSequence(begin, length)));
        }
    }


    /**
     * Matches the source's capacity and rebuilds both the values and the joined literal through
     * add. It starts unresolved, so the values are converted again for the new component's basic
     * type on first use.
     */
    protected Enumeration(SchemaComponent component, Enumeration toCopy)
    {
        super(component);
        m_values = new CharArrayReference[toCopy.m_values.length];
        m_literalValue = new UnsyncStringBuffer();
        m_isResolved = false;

        for (int index = 0; index < toCopy.m_count; index++) {
            add(toCopy.m_values[index]);
        }
    }


    public void validate(ValidationContext context, CharArrayReference literal, TypeAnnotation typeAnnotation)
        throws ValidationException
    {
        assert typeAnnotation != null : "Enumeration::validate(): typeAnnotation is null.";

        if (!m_isResolved) {
            ensureResolved();
        }

        TypedValue typedValue = typeAnnotation.getTypedValue();

        // Linear search in which a compare result of 0 is a match and returns at once. A
        // TLException from compare counts as a non-match, so the search moves on to the next
        // value.
        for (int index = 0; index < m_count; index++) {
            TypedValue enumTypedValue = (TypedValue)m_values[index];

            try {
                if (enumTypedValue.compare(typedValue) != 0) {
                    continue;
                }
                return;
            } catch (TLException e) {
                continue;
            }
        }

        // Reached only when no value matched. "{absent}" stands in for a null literal.
        ValidationException exception = ValidationConstraint.invalidEnumeration(
            literal != null ? literal.toString() : "{absent}", m_literalValue.toString(),
            context != null ? context.getElementName() : null
        );

        // With a context the error goes to context.error; without one it is thrown directly.
        if (context != null) {
            context.error(exception);
        }
        else {
            throw exception;
        }
    }


    public boolean merge(ValidationContext context, ValidationFacet facet, boolean compatibility) throws ValidationException
    {
        assert facet != null : "Enumeration::merge(): facet is null.";

        switch (facet.getClassId()) {
            case CLASS: {
                Enumeration ef = (Enumeration)facet;
                if (compatibility) {
                    // Every value of the given facet must already be one of the current values
                    for (int oldSetIndex = 0; oldSetIndex < ef.m_count; oldSetIndex++) {
                        CharArrayReference oldEntry = ef.m_values[oldSetIndex];
                        boolean inSubset = false;
                        for (int newSetIndex = 0; newSetIndex < m_count; newSetIndex++) {
                            if (oldEntry.equals(this.m_values[newSetIndex])) {
                                inSubset = true;
                                break;
                            }
                        }
                        if (!inSubset) {
                            ValidationException exception =
                                SchemaComponentConstraint.enumerationValidRestriction(
                                    oldEntry.toString(), getSchemaComponent().toString());
                            context.error(exception);
                        }
                    }

                    // Clears the set so that the add below leaves only the given facet's values,
                    // in that facet's order.
                    m_count = 0;
                    m_literalValue.clear();
                }

                // Outside compatibility mode this appends to the existing values, so repeated
                // merges accumulate.
                add(ef.m_count, ef.m_values);
                break;
            }

            default:
                return false;
        }

        return true;
    }


    public ValidationFacet copy(SchemaComponent component)
    {
        return new Enumeration(component, this);
    }


    public int getClassId()
    {
        return CLASS;
    }


    public final CharArrayReference getName()
    {
        return NAME;
    }


    public String toString()
    {
        return m_literalValue.toString();
    }


    /**
     * Grows the array if it is full, stores a copy, and adds the '|' separator only from the
     * second value on.
     */
    public void add(CharArrayReference value)
    {
        ensureCapacity();
        m_values[m_count] = value.copy(true);
        m_isResolved = false;
        m_count++;

        if (m_count > 1) {
            m_literalValue.append('|');
        }
        m_literalValue.append(value);
    }


    /**
     * Only the first count entries are used; entries past count are ignored.
     */
    public void add(int count, CharArrayReference[] values)
    {
        assert count >= 0 : "Enumeration::add(): count less than zero.";
        assert values != null : "Enumeration::add(): values is null.";

        for (int index = 0; index < count; index++) {
            add(values[index].copy(true));
        }
    }


    public final int getSize()
    {
        return m_count;
    }
    
    
    /**
     * After resolution this returns a TypedValue rather than the original literal.
     */
    public final CharArrayReference getEnumeratedValue(int index)
    {
        assert index >= 0 && index < m_count : "Enumeration::getEnumeratedValue(): index out of bounds.";
        return m_values[index];
    }

    
    //
    // Private Implementation
    //

    private void ensureCapacity()
    {
        // Grows by DEFAULT_INITIAL_SIZE when full: adding a ninth value turns capacity 8 into 16,
        // keeping the existing entries.
        if (m_count >= m_values.length) {
            CharArrayReference[] old = m_values;
            m_values = new CharArrayReference[old.length + DEFAULT_INITIAL_SIZE];
            System.arraycopy(old, 0, m_values, 0, old.length);
        }
    }
    
    
    /**
     * Converts each stored value in place using the component's basic type code, holding the lock
     * on the values array while it does so.
     */
    private void ensureResolved()
    {
        synchronized (m_values) {
            int typeCode = getSchemaComponent().getBasicType();
            for (int index = 0; index < m_count; index++) {
                m_values[index] = TypedValueFactory.typedValueFor(typeCode, m_values[index]);
            }
            m_isResolved = true;
        }
    }
}
