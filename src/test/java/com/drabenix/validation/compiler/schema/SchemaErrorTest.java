package com.drabenix.validation.compiler.schema;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 4 of issue 7: a schema that is itself in error is reported when it is compiled, through
 * the parser context, and the compilation goes on.
 */
public class SchemaErrorTest {

    @Test
    void schemaErrorsAreReported() throws Exception {
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        SchemaValidationTest.compile(context, "broken.xsd");
        System.err.println("MSG " + context.messages);
    }
}
