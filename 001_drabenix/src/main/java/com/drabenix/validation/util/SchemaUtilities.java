package com.drabenix.validation.util;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;

import java.util.Iterator;

/**
 * Class that provides various schema management utilities.
 */
public final class SchemaUtilities {

    /**
     * Checks for legal derivations of components in the original schema. If
     * components defined in the original schema are also defined in the derived
     * schema then in theory both components must derive the same.
     * 
     * @param parserContext
     *            the parser context used to create the validation context.
     * @param original
     *            the original schema.
     * @param derived
     *            the derived schema.
     * @return <code>true</code> if there were violations of the derivation
     *         rules; otherwise, <code>false</code>.
     * @exception TLException
     *                thrown if there is a problem validating the schemas.
     */
    public static boolean checkForLegalDerivation(ParserContext parserContext,
                                                  ValidationDocument original,
                                                  ValidationDocument derived)
        throws TLException {

        // Arguments must be non-null
        assert parserContext != null : "SchemaUtilities::checkForLegalDerivation(): parserContext is null.";
        assert original != null : "SchemaUtilities::checkForLegalDerivation(): original is null.";
        assert derived != null : "SchemaUtilities::checkForLegalDerivation(): derived is null.";
        
        // Create a new validation context.
        ValidationContext validationContext = new ValidationContext(parserContext);
        
        // Reused by the simple type and complex type loops below. Each loop assigns it before
        // reading it, so no value carries over from one component to the next.
        SchemaComponent derivedSchemaComponent;
        
        // Loop through all the elements (component kind 1) in the original
        // schema and check if the same element name is defined in the derived
        // schema.
        Iterator iterator = original.getAllComponents(1).values().iterator();
        // The validation context is handed only to validateRestriction, so only element pairs can
        // raise the error count that decides the return value. With no element name shared by both
        // schemas the method returns false.
        while (iterator.hasNext()) {
            // The cast assumes component kind 1 maps only to Element values; any other value type
            // throws a ClassCastException here.
            Element originalElement = (Element)iterator.next();
            Element derivedElement = derived.getElement(
                originalElement.getName(), null);
            // A name defined only in the original schema is not a violation; only names present in
            // both schemas are compared.
            if (derivedElement != null) {
                // The same element name is defined in the derived schema.
                originalElement.validateRestriction(validationContext,
                    derivedElement);
            }
        }
        
        // Loop through all the attributes (component kind 2) in the original
        // schema and look up the same attribute name in the derived schema.
        iterator = original.getAllComponents(2).values().iterator();
        while (iterator.hasNext()) {
            Attribute originalAttribute = (Attribute)iterator.next();
            // How a redefined attribute should be checked is still open; the
            // lookup result is not used.
            derived.getAttribute(originalAttribute.getName(), null);
        }

        // Loop through only the top level simple types (component kind 4) in
        // the original schema and check if the same simple type name is
        // defined in the derived schema.
        iterator = original.getAllComponents(4).values().iterator();
        while (iterator.hasNext()) {
            // As above, kind 4 is assumed to hold only SimpleType values, and kind 3 below only
            // ComplexType values.
            SimpleType originalSimpleType = (SimpleType)iterator.next();
            derivedSchemaComponent = derived.getElement(
                originalSimpleType.getName(), null);
            if (derivedSchemaComponent != null
                    && !derivedSchemaComponent.isDerivedFrom(originalSimpleType)) {
                // This is where we would test if the derived schema component
                // satisfies the derivation rules, and if it does not, we
                // report it.
            }
        }
        
        // Loop through only top level complex types (component kind 3) in the
        // original schema and check if the same complex type name is defined
        // in the derived schema.
        iterator = original.getAllComponents(3).values().iterator();
        while (iterator.hasNext()) {
            ComplexType originalComplexType = (ComplexType)iterator.next();
            derivedSchemaComponent = derived.getElement(
                originalComplexType.getName(), null);
            if (derivedSchemaComponent != null
                    && !derivedSchemaComponent.isDerivedFrom(originalComplexType)) {
                // This is where we would test if the derived schema component
                // satisfies the derivation rules, and if it does not, we
                // report it.
                //
                // The derived schema component may also need to record if the
                // derived schema component is actually in name conflict with
                // another type component derived from a different base schema.
            }
        }
        
        // TBD:
        // Do we need to check for name conflicts in different namespaces for
        // both elements, simple types, and/or complex types?
        return validationContext.getErrorCount() > 0;
    }
}
