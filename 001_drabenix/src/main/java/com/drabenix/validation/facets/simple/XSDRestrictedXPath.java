package com.drabenix.validation.facets.simple;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <p/> This validationFacet represents the XPath subset allowed in the
 * selector and field of an identity constraint. Its lexical rules are those
 * of XSDXPath; the paths themselves are parsed by the schema compiler's
 * RestrictedXPathParser.
 */
public class XSDRestrictedXPath extends XSDXPath {

    /**
     * Identifier returned by getClassId.
     */
    public final static int CLASS = 702;

    /**
     * Creates the facet of the built-in type.
     */
    public XSDRestrictedXPath(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDRestrictedXPath(SchemaComponent value, XSDRestrictedXPath facet) {
        super(value, facet);
    }

    /**
     * @see ValidationFacet#getClassId()
     */
    public int getClassId() {
        return CLASS;
    }

    /**
     * overrides super function
     */
    public ValidationFacet copy(SchemaComponent value) {
        return new XSDRestrictedXPath(value, this);
    }

    /**
     * @return the data type
     */
    public int getDataType() {
        return 57;
    }
}
