package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;

import java.util.Collection;

/**
 * The content model of an element that allows no child element (DTD
 * <code>EMPTY</code>, or a particle tree that can derive no element).
 *
 * The model and its state hold no per-element data, so one shared instance
 * of each serves every element.
 */
public final class EmptyContentModel extends AbstractContentModel {

    private static final EmptyContentModel INSTANCE = new EmptyContentModel();

    /**
     * The shared state: nothing is ever matched, so no declaration is in scope.
     */
    private static final ContentModelState EMPTY_STATE = new ContentModelState() {
        /**
         * Children are validated strictly.
         */
        public int getProcessingModel() {
            return 0;
        }

        /**
         * No declaration is ever in scope.
         */
        public Element getCurrentScope() {
            return null;
        }
    };

    /**
     * Returns the shared empty content model.
     *
     * @return the empty content model.
     */
    public static EmptyContentModel getInstance() {
        return INSTANCE;
    }

    private EmptyContentModel() {
    }

    /**
     * Every child element is reported.
     */
    public void accept(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state,
        QName name)
    throws ValidationException {

        context.error(
            ValidationConstraint.illegalContentModel(
                host.getName().toString(),
                name.toString()));
    }

    /**
     * Empty content is always complete.
     */
    public void complete(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state) {
    }

    /**
     * Every element gets the same shared state.
     */
    public ContentModelState newContext() {
        return EMPTY_STATE;
    }

    /**
     * No element is declared in an empty model.
     */
    public boolean find(
        Collection result,
        QName name,
        SchemaComponent type) {

        return false;
    }
}
