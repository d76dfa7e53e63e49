package com.drabenix.validation.compiler;

import com.drabenix.validation.ValidationDocument;

/**
 * A compiler that turns a grammar (a DTD, a schema) into the validation document that a
 * validating output sequence consults.
 */
public interface Compiler
{
    /**
     * Compiles the main input only.
     *
     * @return The compiled validation document.
     * @throws Exception If the input cannot be read or compiled.
     */
    public ValidationDocument compile()
        throws Exception;

    /**
     * Compiles the input together with the documents it refers to, or what has already been read.
     *
     * @return The compiled validation document.
     * @throws Exception If the input cannot be read or compiled.
     */
    public ValidationDocument compileAll()
        throws Exception;
}
