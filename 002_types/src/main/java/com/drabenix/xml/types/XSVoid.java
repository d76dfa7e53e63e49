/*
 * Models a single shared empty value: the private constructor leaves XSVOID as the only instance
 * this class creates, and copies reuse it.
 */
package com.drabenix.xml.types;

public class XSVoid extends AbstractTypedValue {


    protected final boolean m_isImmutable = true;

    public static final XSVoid XSVOID = new XSVoid();

    private XSVoid() {
    }

    protected void initialize() {
        // type id of the void type
        m_typeId = 56;
    }

    public int compare(TypedValue item) {
        // Any item with this object's type id compares equal; every other item yields 1, so this
        // never returns a negative result.
        if (item.getTypeId() == this.m_typeId)
            return 0;
        else
            return 1;
    }

    public void castFrom(TypedValue item) {
        assert false : "Unsupported operation on XSVoid type.";
    }

    public TypedValue copyValue(boolean newMemory) {
        // The shared instance is returned whatever newMemory says.
        return XSVOID;
    }
}
