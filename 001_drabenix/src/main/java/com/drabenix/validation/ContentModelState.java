package com.drabenix.validation;

/**
 * The progress of one element through its content model.
 */
public interface ContentModelState {

    /**
     * @return how the child matched last is to be validated: 0 strict, 1 skip, 2 lax.
     */
    public int getProcessingModel();

    /**
     * @return the element declaration matched last, or null.
     */
    public Element getCurrentScope();
}
