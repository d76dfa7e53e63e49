package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;

import java.util.Collection;

/**
 * The content model of an element: it is stepped on each child element and checked at the end
 * of the content. The per-element progress lives in a ContentModelState, so one model serves
 * any number of elements at once.
 */
public interface ContentModel {

    /**
     * Steps the model on a child element, reporting a child that the model does not allow.
     *
     * @param context the validation context.
     * @param host the component whose content is validated.
     * @param state the state of this element, from newContext.
     * @param child the name of the child element.
     */
    public void accept(ValidationContext context, SchemaComponent host, ContentModelState state, QName child) throws ValidationException;

    /**
     * Checks, at the end of the content, that nothing required is missing.
     *
     * @param context the validation context.
     * @param host the component whose content is validated.
     * @param state the state of this element, from newContext.
     */
    public void complete(ValidationContext context, SchemaComponent host, ContentModelState state) throws ValidationException;

    /**
     * @return a new state, at the start of the content.
     */
    public ContentModelState newContext();

    /**
     * Collects the element declarations of the model that match a name and a type.
     *
     * @param result the collection the declarations are added to.
     * @param name the element name.
     * @param type the type the declarations must derive from, or null.
     * @return true if a declaration was found.
     */
    public boolean find(Collection result, QName name, SchemaComponent type);
}
