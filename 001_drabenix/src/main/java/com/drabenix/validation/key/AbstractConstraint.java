/*
 * Shared base for identity constraints: it keeps the constraint's name and owning element, a
 * selector string, a growable list of field expressions and the KeyPattern compiled for them.
 * newMatcher combines that pattern with the verifier and a key group to start matching at a given
 * level. Subclasses decide through newKeyGroup what group a key constraint gets. By default a
 * constraint has no references and nothing to resolve.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;

import java.util.Iterator;

abstract class AbstractConstraint
    implements IdentityConstraint {

    protected int m_index;
    protected int m_fieldCount;
    protected QName m_name;
    protected Element m_element;
    protected CharArrayReference m_selector;
    protected CharArrayReference[] m_xpath;
    protected KeyPattern m_keyPattern;

    /**
     * Start capacity of the field array, and the amount it grows by when full.
     */
    private static final int FIELD_SIZE = 4;

    protected AbstractConstraint(QName name, Element element) {
        assert name != null : "AbstractConstraint(): name is null.";
        assert element != null : "AbstractConstraint(): element is null.";

        m_name = name;
        m_element = element;
        m_fieldCount = 0;
    }

    public final QName getName() {
        return m_name;
    }

    public void resolve(ValidationContext validationContext,
                        ValidationDocument document)
        throws ValidationException
    {
    }

    public final int getFieldCount() {
        return m_fieldCount;
    }

    /**
     * The assert checks against array capacity, not m_fieldCount, so an index past the last set
     * field but inside capacity passes and returns null.
     */
    public final CharArrayReference getField(int index) {
        assert m_xpath != null && index >= 0 && index < m_xpath.length
                  : "AbstractConstraint::getField(): field not defined.";

        return m_xpath[index];
    }

    /**
     * Grows the field array by FIELD_SIZE when full: the fifth field copies the four existing
     * entries into a new array of eight before being stored at index 4.
     */
    public final int setField(CharArrayReference field) {
        if (m_xpath == null) {
            m_xpath = new CharArrayReference[FIELD_SIZE];
        } else if (m_fieldCount == m_xpath.length) {
            CharArrayReference[] temp
                = new CharArrayReference[m_fieldCount + FIELD_SIZE];

            System.arraycopy(m_xpath, 0, temp, 0, m_fieldCount);
            m_xpath = temp;
        }

        m_xpath[m_fieldCount] = field;
        // Returns the slot just filled, which is the count before the increment.
        return m_fieldCount++;
    }

    public final CharArrayReference getSelector() {
        return m_selector;
    }

    public final void setSelector(CharArrayReference selector) {
        m_selector = selector;
    }

    public final void associate(KeyPattern keyPattern) {
        assert keyPattern != null
                  : "AbstractConstraint::associate(): keyPattern is null.";

        m_keyPattern = keyPattern;
    }

    /**
     * Key constraints start a new key group; other constraints share
     * the key group of the parent matcher.
     */
    public final KeyPatternState newMatcher(int startLevel,
                                            KeyPatternState parentMatcher)
    {
        // For a non-key constraint, parentMatcher must be non-null, since its key group is reused.
        return new KeyPatternState(startLevel, this, m_keyPattern,
                                   getVerifier(), isKeyConstraint()
                                                      ? newKeyGroup()
                                                      : parentMatcher.getKeyGroup());
    }

    public Iterator getReferences() {
        return NullIterator.getInstance();
    }

    public boolean isReference(IdentityConstraint identityConstraint) {
        return false;
    }

    public boolean refersTo(IdentityConstraint identityConstraint) {
        return false;
    }

    protected abstract KeyGroup newKeyGroup();
}
