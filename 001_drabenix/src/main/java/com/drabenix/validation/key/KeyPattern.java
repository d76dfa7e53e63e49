/*
 * Builds the compiled form of a selector and its key fields as arrays of int name codes, where
 * slot 0 of each array counts the steps stored after it. newSelector must come before selector
 * steps, and newKeyField before field steps. After the first newKeyField, every step goes to the
 * newest field. Wildcard names with a namespace are stored in a namespace list and coded as
 * FILTER_MASK plus their list index. Attribute steps in fields carry ATTRIBUTE_MASK, while ANY and
 * LEADING_ANY code any name and a descendant step.
 */
package com.drabenix.validation.key;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

public class KeyPattern {

    public static final int LEADING_ANY     = 0x7FFFFFFF;
    public static final int ANY             = 0;
    public static final int ATTRIBUTE_MASK  = 0x40000000;
    public static final int FILTER_MASK     = 0x20000000;
    /**
     * Keeps the low 28 bits, clearing both the attribute and namespace flags from a code.
     */
    public static final int UNMASK_ALL      = 0x0FFFFFFF;

    /**
     * Set by newKeyField; no method here clears it.
     */
    protected boolean m_inField;
    protected int[][] m_selector;
    protected int m_selectorCount;
    protected int[][] m_fields;
    private int[] m_fieldIndices;
    protected int m_fieldCount;
    protected CharArrayReference[] m_namespaces;
    protected int m_namespaceCount;

    private static final int DEFAULT_SIZE = 4;

    /**
     * Only reserves and counts a slot; the step array for the new selector is created by the first
     * select into it.
     */
    public final void newSelector() {
        if (m_selector == null) {
            m_selector = new int[DEFAULT_SIZE][];
        } else if (m_selectorCount == m_selector.length) {
            int[][] temp = new int[m_selectorCount + DEFAULT_SIZE][];
            System.arraycopy(m_selector, 0, temp, 0, m_selectorCount);
            m_selector = temp;
        }

        m_selectorCount++;
    }

    public final void matchDescendant() {
        if (!m_inField) {
            select(LEADING_ANY);
        } else {
            field(LEADING_ANY);
        }
    }

    public final void select(boolean isAttribute, QName name) {
        assert name != null : "KeyPattern::select(): name is null.";

        int xslName;
        if (name.isAnyLocalName()) {
            if (name.isAnyNamespace()) {
                xslName = ANY;
            } else {
                xslName = addNamespace(name.getNamespaceURI());
            }
        } else {
            xslName = name.getUniqueId();
        }

        if (!m_inField) {
            select(xslName);
        } else {
            // ATTRIBUTE_MASK is added only to field steps; selector steps ignore isAttribute.
            if (isAttribute) {
                xslName |= ATTRIBUTE_MASK;
            }

            field(xslName);
        }
    }

    public final void newKeyField(final int keyIndex) {
        if (m_fields == null) {
            // The first allocation gives four fields an inner array each; slots added by later
            // growth start null and are filled in by field().
            m_fields = new int[DEFAULT_SIZE][DEFAULT_SIZE];
            m_fieldIndices = new int[DEFAULT_SIZE];
        } else if (m_fieldCount == m_fields.length) {
            int[][] temp = new int[m_fieldCount + DEFAULT_SIZE][];
            System.arraycopy(m_fields, 0, temp, 0, m_fieldCount);
            m_fields = temp;

            int[] tempIndices = new int[m_fieldCount + DEFAULT_SIZE];
            System.arraycopy(m_fieldIndices, 0, tempIndices, 0, m_fieldCount);
            m_fieldIndices = tempIndices;
        }

        // Records which key index this field belongs to, read back by getKeyIndex.
        m_fieldIndices[m_fieldCount] = keyIndex;
        m_fieldCount++;
        m_inField = true;
    }

    public final int getKeyIndex(final int fieldIndex) {
        return m_fieldIndices[fieldIndex];
    }

    /**
     * Appends a step to the current selector; element 0 of each step
     * array holds the number of steps stored.
     */
    protected final void select(int xslName) {
        // Writes into the newest selector, so newSelector must have been called first.
        int index = m_selectorCount - 1;
        int[] selection = m_selector[index];

        if (selection == null) {
            selection = new int[DEFAULT_SIZE];
            m_selector[index] = selection;
        } else if (selection[0] + 1 == selection.length) {
            int[] temp = new int[selection[0] + DEFAULT_SIZE];
            System.arraycopy(selection, 0, temp, 0, selection.length);
            selection = temp;
            m_selector[index] = temp;
        }

        selection[++selection[0]] = xslName;
    }

    protected final void field(int xslName) {
        assert m_fields != null
                  : "KeyPattern::field(): m_fields is null. newKeyField() needs to be called.";

        assert m_fieldCount >= 1 && m_fieldCount <= m_fields.length
                  : "KeyPattern::field(): m_fieldCount out of range. newKeyField() needs to be called.";

        int[] xpath = m_fields[m_fieldCount - 1];

        if (xpath == null) {
            m_fields[m_fieldCount - 1] = new int[DEFAULT_SIZE];
            xpath = m_fields[m_fieldCount - 1];
        } else if (xpath[0] + 1 == xpath.length) {
            int[] temp = new int[xpath[0] + DEFAULT_SIZE];
            System.arraycopy(xpath, 0, temp, 0, xpath.length);
            m_fields[m_fieldCount - 1] = temp;
            xpath = temp;
        }

        xpath[++xpath[0]] = xslName;
    }

    protected final int addNamespace(CharArrayReference namespaceURI) {
        assert namespaceURI != null
                  : "KeyPattern::addNamespace(): namespaceURI is null.";

        if (m_namespaces == null) {
            m_namespaces = new CharArrayReference[DEFAULT_SIZE];
        } else if (m_namespaceCount == m_namespaces.length) {
            CharArrayReference[] temp
                = new CharArrayReference[m_namespaceCount + DEFAULT_SIZE];

            System.arraycopy(m_namespaces, 0, temp, 0, m_namespaceCount);
            m_namespaces = temp;
        }

        m_namespaces[m_namespaceCount] = namespaceURI;
        // The third namespace added, at index 2, yields the code FILTER_MASK | 2.
        return FILTER_MASK | m_namespaceCount++;
    }
}
