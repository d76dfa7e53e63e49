package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;

import java.util.Iterator;

/**
 * An identity constraint (<code>unique</code>, <code>key</code> or
 * <code>keyref</code>) of an element declaration: a selector path, one or more
 * field paths, and the verifiers that collect the field values of each
 * selected node.
 */
public interface IdentityConstraint {

    /**
     * @return the name of the constraint.
     */
    QName getName();

    /**
     * @return the kind of the constraint, which is also its name in messages.
     */
    String getType();

    /**
     * @return <code>true</code> if the constraint builds its own key group,
     *         <code>false</code> for a key reference.
     */
    boolean isKeyConstraint();

    /**
     * Resolves the names the constraint refers to.
     *
     * @param validationContext the validation context.
     * @param validationDocument the document holding the definitions.
     * @throws ValidationException if the context rethrows a reported error.
     */
    void resolve(ValidationContext validationContext, ValidationDocument validationDocument) throws ValidationException;

    /**
     * @return the number of field paths.
     */
    int getFieldCount();

    /**
     * @param index the field index, from 0.
     * @return the field path.
     */
    CharArrayReference getField(int index);

    /**
     * Appends a field path.
     *
     * @param field the field path.
     * @return the index of the field.
     */
    int setField(CharArrayReference field);

    /**
     * @return the selector path.
     */
    CharArrayReference getSelector();

    /**
     * @param selector the selector path.
     */
    void setSelector(CharArrayReference selector);

    /**
     * Sets the compiled selector and field paths.
     *
     * @param keyPattern the compiled paths.
     */
    void associate(KeyPattern keyPattern);

    /**
     * Creates the matcher that follows the paths below an element.
     *
     * @param startLevel the depth of the element the constraint is declared on.
     * @param parent the matcher whose key group a key reference shares.
     * @return the matcher.
     */
    KeyPatternState newMatcher(int startLevel, KeyPatternState parent);

    /**
     * @return the key references to this constraint.
     */
    Iterator getReferences();

    /**
     * @param identityConstraint a constraint.
     * @return <code>true</code> if the constraint is a reference to this one.
     */
    boolean isReference(IdentityConstraint identityConstraint);

    /**
     * @param identityConstraint a constraint.
     * @return <code>true</code> if this constraint refers to the given one.
     */
    boolean refersTo(IdentityConstraint identityConstraint);

    /**
     * @return a verifier for the field values of one selected node.
     */
    ComponentVerifier getVerifier();
}
