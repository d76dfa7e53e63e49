/*
 * Type-5 value that keeps all of XSAnyType's storage, comparison and casting and changes only the
 * id set in initialize; its constructors are protected, so only same-package code or subclasses
 * create it.
 */
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

public class XDTUntyped extends XSAnyType {

    protected XDTUntyped () {
        super();
    }
    
    protected XDTUntyped (char source[], int offset, int length) {
        super (source, offset, length);
    }
    
    protected XDTUntyped (CharArrayReference value) {
        super (value);
    }

    protected XDTUntyped (String lexical) {
        super (lexical);
    }

    protected XDTUntyped (XDTUntyped dtUntyped, boolean sharing) {
        super (dtUntyped, sharing);
    }

    /**
     * (Deep pool allocation) Initialize this object.
     */
    protected void initialize () {
        m_typeId = 5;
    }
        
}
