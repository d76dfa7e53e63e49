package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;

/**
 * The XML Schema instance namespace, whose attributes (xsi:type, xsi:nil, xsi:schemaLocation,
 * xsi:noNamespaceSchemaLocation) steer validation.
 */
public final class XSI {

    /**
     * The XML Schema instance namespace.
     */
    public static final CharArrayReference URI = ValidationDocument.XSI_URI;

    private XSI() {
    }
}
