package com.drabenix.xml.types;

/**
 * Type is the interface through which to manipulate a particular Type.
 *
 * Types are used to validate TypedValues.
 *
 */

public interface Type {

    /**
     * Returns the basicType closest to this type.
     * e.g. for xl:string this would return BasicType.XSSTRING
     *
     * @return Type One of BasicType's static for the primitive types.
     * @see BasicType
     */
    public int getBasicType();

    /**
     * Test whether this is a user defined type.
     *
     * @return boolean true When all types defined in this file are likely "user defined".
     */
    public boolean isUserDefined();

    /**
     * The integer that identifies this type
     * within the scope of a schema.
     *
     * The indexId identifies the type for fast
     * lookup within the SymbolTable and type
     * level of the schema it's defined in.
     */
    public int getUniqueId();

    /**
     * Create a Validator for this type object.
     *
     * @return Validator Does the work in comparisons against this type.
     *
     * @see Validator
     */
    public Validator getValidator();
}
