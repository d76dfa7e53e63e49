package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.types.TypedValue;

/**
 * A verifier that follows several selected nodes open at once, one per
 * selection id.
 */
public interface RecursiveComponentVerifier extends ComponentVerifier {

    /**
     * Receives the value of one field of one selection.
     *
     * @param validationContext the validation context.
     * @param selectionId the selection id.
     * @param index the field index.
     * @param typedValue the field value.
     * @throws ValidationException if the context rethrows a reported error.
     */
    void key(ValidationContext validationContext, int selectionId, int index, TypedValue typedValue) throws ValidationException;

    /**
     * Checks the key of one selection and adds it to the key group.
     *
     * @param validationContext the validation context.
     * @param selectionId the selection id.
     * @param keyGroup the key group.
     * @throws ValidationException if the context rethrows a reported error.
     */
    void verify(ValidationContext validationContext, int selectionId, KeyGroup keyGroup) throws ValidationException;
}
