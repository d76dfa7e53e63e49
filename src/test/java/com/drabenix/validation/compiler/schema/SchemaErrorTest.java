package com.drabenix.validation.compiler.schema;

import com.drabenix.validation.ValidationDocument;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A schema that is itself in error (broken.xsd: a facet value that does not fit
 * its base type, type references that resolve to nothing) is reported through the parser context
 * when it is compiled, and the compiled schema still validates.
 */
public class SchemaErrorTest {

    @Test
    void schemaErrorsAreReported() throws Exception {
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "broken.xsd");
        assertEquals(List.of("the enumerated value high is not valid for simpleType level",
                             "type nothing is referenced but not defined",
                             "type person is referenced but not defined"), context.messages);
        context.messages.clear();
        SchemaValidationTest.validate(context, document, "<task><owner/><level>1</level><code>x</code></task>");
        assertEquals(List.of(), context.messages);
    }

    @Test
    void valueAndGroupErrorsAreReported() throws Exception {
        // broken-model.xsd: a default and a fixed value that do not fit their type, and a model group
        // that refers to itself, whose reference is dropped.
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "broken-model.xsd");
        assertEquals(List.of("the default value abc of element count is not valid for its type simpleType {http://www.w3.org/2001/XMLSchema}int",
                             "the value large of attribute size is not valid for its type",
                             "the model group entries refers to itself"), context.messages);
        context.messages.clear();
        SchemaValidationTest.validate(context, document, "<list><count>2</count><entry>a</entry></list>");
        assertEquals(List.of(), context.messages);
    }

    @Test
    void overlappingWildcardsAreReported() throws Exception {
        // broken-wildcards.xsd: ##any beside a namespace list, and beside another ##any, are ambiguous
        // as two overlapping lists are; the schema still validates.
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "broken-wildcards.xsd");
        assertTrue(context.messages.contains("the content model is ambiguous: {*}*, {urn:a}* compete for the same element"), context.messages.toString());
        assertTrue(context.messages.contains("the content model is ambiguous: {*}*, {*}* compete for the same element"), context.messages.toString());
        context.messages.clear();
        SchemaValidationTest.validate(context, document, "<one><x/></one>");
        assertEquals(List.of(), context.messages);
    }

    @Test
    void occurrenceAndXPathErrorsAreReported() throws Exception {
        // broken-constraints.xsd: minOccurs above maxOccurs, a selector with a predicate and a
        // selector of an attribute; each is reported once, and the constraints are left out.
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "broken-constraints.xsd");
        assertEquals(List.of("the minimum occurrence 3 of element a is greater than its maximum 2",
                             "'v[1]' is not a valid selector XPath",
                             "'@id' is not a valid selector XPath"), context.messages);
        context.messages.clear();
        SchemaValidationTest.validate(context, document, "<r><a/><a/><v id=\"1\"/><v id=\"1\"/></r>");
        assertEquals(List.of(), context.messages);
    }
}
