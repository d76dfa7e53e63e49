/*
 * Content model that admits any child: accept and complete do nothing, find always offers
 * Element.ANY, and newContext hands out a state with no mutable fields. There are two shared
 * instances, one per processing model, each paired with a matching shared state whose
 * getProcessingModel reports 2 for lax or 0 for strict.
 */
package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;

import java.util.Collection;

/**
 * An Any content model.
 *
 * The state is a shared, immutable instance per processing model.
 */
public class AnyContentModel extends AbstractContentModel {

    private static final AnyContentModel LAX_INSTANCE =
        new AnyContentModel(AnyContentModelState.LAX_STATE);
    private static final AnyContentModel STRICT_INSTANCE =
        new AnyContentModel(AnyContentModelState.STRICT_STATE);

    /**
     * The state returned by every newContext call on this instance; it has only a final field, so
     * one object serves every element.
     */
    private final AnyContentModelState m_anyContentModelState;

    /**
     * Returns the shared instance for the given processing model
     * (2 is lax, anything else strict).
     */
    public static final AnyContentModel getInstance(int processingModel) {
        // Any value other than 2, including 0 and unknown values, maps to the strict instance.
        return ((processingModel == 2)
            ? LAX_INSTANCE : STRICT_INSTANCE);
    }

    private AnyContentModel(
        AnyContentModelState anyContentModelState) {

        m_anyContentModelState = anyContentModelState;
    }

    /**
     * No checks: every child name is accepted and no scope is set.
     */
    public final void accept(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state,
        QName name)
    throws ValidationException {
    }

    public final void complete(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state) {
    }

    public final ContentModelState newContext() {
        return m_anyContentModelState;
    }

    public final boolean find(
        Collection result,
        QName name,
        SchemaComponent type) {

        assert (result != null) :
            "AnyContentModel::find(): result is null.";

        // Element.ANY is added for any name and type, so the lookup always reports success.
        result.add(Element.ANY);

        return true;

    }

    private final static class AnyContentModelState
        implements ContentModelState {

        private static final AnyContentModelState LAX_STATE =
            new AnyContentModelState(2);
        private static final AnyContentModelState STRICT_STATE =
            new AnyContentModelState(0);
        private final int m_processingModel;

        private AnyContentModelState(int processingModel) {
            m_processingModel = processingModel;
        }

        public final int getProcessingModel() {
            return m_processingModel;
        }

        public final Element getCurrentScope() {
            // Null, since this model never selects a declaration for a child.
            return null;
        }

    }

}
