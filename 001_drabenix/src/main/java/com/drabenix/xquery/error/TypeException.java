package com.drabenix.xquery.error;

import com.drabenix.error.TLException;

/**
 * A type error of a typed value, such as a cast that fails. One factory a
 * case, each building a plain English message.
 */
public class TypeException extends TLException {

    /**
     * Creates an exception with a message.
     *
     * @param message the message.
     */
    protected TypeException(String message) {
        super(message);
    }

    /**
     * A value is not valid for the type it is cast to.
     *
     * @param value the value.
     * @param targetType the name of the target type.
     */
    public static TypeException invalidCast(String value, String targetType) {
        return new TypeException("the value " + value + " is not a valid " + targetType);
    }

    /**
     * No cast is allowed from the value's type to the target type.
     *
     * @param value the value.
     * @param sourceType the name of the value's type.
     * @param targetType the name of the target type.
     */
    public static TypeException illegalDynamicCast(String value, String sourceType, String targetType) {
        return new TypeException("the value " + value + " of type " + sourceType + " cannot be cast to " + targetType);
    }

    /**
     * A value cannot be cast to the target type.
     *
     * @param value the value.
     * @param targetType the name of the target type.
     * @param sourceType the name of the value's type.
     */
    public static TypeException illegalCast(String value, String targetType, String sourceType) {
        return new TypeException("the " + sourceType + " value " + value + " cannot be cast to " + targetType);
    }
}
