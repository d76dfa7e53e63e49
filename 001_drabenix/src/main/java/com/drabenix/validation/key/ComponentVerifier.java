package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.types.TypedValue;

/**
 * Collects the field values of one selected node and hands the finished key
 * to a key group.
 */
public interface ComponentVerifier {

    /**
     * Receives the value of one field.
     *
     * @param validationContext the validation context.
     * @param index the field index.
     * @param typedValue the field value.
     * @throws ValidationException if the context rethrows a reported error.
     */
    void key(ValidationContext validationContext, int index, TypedValue typedValue) throws ValidationException;

    /**
     * Checks the collected key and adds it to the key group.
     *
     * @param validationContext the validation context.
     * @param keyGroup the key group.
     * @throws ValidationException if the context rethrows a reported error.
     */
    void verify(ValidationContext validationContext, KeyGroup keyGroup) throws ValidationException;

    /**
     * @return <code>true</code> if the verifier can follow nested selections.
     */
    boolean isRecursiveCapable();

    /**
     * Forgets the collected values.
     */
    void clear();
}
