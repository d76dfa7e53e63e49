package com.drabenix.validation.compiler.schema;

import com.drabenix.validation.ValidationDocument;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The key, unique and keyref constraints of library.xsd are checked while a
 * document is validated.
 */
public class IdentityConstraintTest {

    /** Validates library.xml, with one piece replaced, and returns the messages. */
    static List<String> library(String from, String to) throws Exception {
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "library.xsd");
        assertEquals(List.of(), context.messages);
        String text = Files.readString(SchemaValidationTest.resource("library.xml"));
        assertTrue(text.contains(from), from);
        SchemaValidationTest.validate(context, document, text.replace(from, to));
        return context.messages;
    }

    @Test
    void constraintsAreChecked() throws Exception {
        assertEquals(List.of(), library("", ""));
        assertEquals(List.of("the key b1 of identity constraint bookId is not unique"),
                     library("id=\"b2\"", "id=\"b1\""));
        assertEquals(List.of("the value 111 of unique constraint bookIsbn is not unique"),
                     library("isbn=\"222\"", "isbn=\"111\""));
        // isbn is an xs:integer, so +111 is the same key as 111
        assertEquals(List.of("the value +111 of unique constraint bookIsbn is not unique"),
                     library("isbn=\"222\"", "isbn=\"+111\""));
        assertEquals(List.of("the key reference [b9] of identity constraint loanBook matches no key"),
                     library("<loan book=\"b3\"/>", "<loan book=\"b9\"/>"));
        assertEquals(List.of("the IDREF b9 in element loan names no ID in the document"),
                     library("<loan book=\"b3\"/>", "<loan book=\"b3\" cites=\"b9\"/>"));
    }

    @Test
    void descendantNamespaceWildcardSelects() throws Exception {
        // keys.xsd selects .//k:*, a descendant step before a namespace wildcard
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ValidationDocument document = SchemaValidationTest.compile(context, "keys.xsd");
        SchemaValidationTest.validate(context, document, "<r xmlns=\"urn:k\"><e n=\"1\"/><e n=\"1\"/></r>");
        assertEquals(List.of("the value 1 of unique constraint {urn:k}anyE is not unique"), context.messages);
    }

    @Test
    void keyRequiresItsFields() throws Exception {
        // A book without isbn passes the unique bookIsbn above; without id it breaks the key bookId
        // (after the message for the missing required attribute).
        List<String> messages = library(" id=\"b2\"", "");
        assertEquals(2, messages.size(), messages.toString());
        assertEquals("field @id of key bookId in element book selects no value", messages.get(1));
        // A loan without book is skipped by the keyref loanBook: only the missing attribute is reported.
        assertEquals(List.of("the required attribute book of element [loan/anonymous] is missing"), library("<loan book=\"b3\"/>", "<loan/>"));
    }
}
