/*
 * Looks up built-in XML Schema simple types by QName in the shared BasicTypes instance and
 * validates text with each one. A recording parser context collects every reported message instead
 * of stopping, so check returns an empty string for a valid value and the message text otherwise.
 * Assertions on invalid values only require that the message quotes the value.
 */
package com.drabenix.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;

import org.junit.jupiter.api.Test;

/**
 * A built-in simple type found by its QName checks values through its
 * validation facet.
 */
class BuiltInTypesTest {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /**
     * One recording context is shared by every check; take empties it after each call, so messages
     * from one check never appear in the next.
     */
    private final RecordingParserContext m_parserContext = new RecordingParserContext();
    private final ValidationContext m_context = new ValidationContext(m_parserContext);
    private final QNameTable m_names = new QNameTable();

    /**
     * Validates a value as the validating sequence does and returns the messages reported.
     */
    private String check(String type, String value) throws Exception {
        // The QName comes from this test's own name table and is then looked up in the shared
        // built-in types.
        SchemaComponent builtIn = BasicTypes.getInstance().getType(m_names.get(XS, type));
        // A fresh TypeAnnotation is passed on each call, so no annotation is carried from one
        // value to the next.
        builtIn.validateSemantics(m_context, new CharString(value), new TypeAnnotation());
        return m_parserContext.take();
    }

    @Test
    void builtInTypesAcceptGoodValuesAndReportBadOnes() throws Exception {
        assertEquals("", check("byte", "127"));
        // 128 is one above the largest byte, 127.
        String tooBig = check("byte", "128");
        assertTrue(tooBig.contains("128"), tooBig);

        assertEquals("", check("language", "en-GB"));
        String notATag = check("language", "english language");
        assertTrue(notATag.contains("english language"), notATag);

        assertEquals("", check("dateTime", "2024-02-29T13:45:00Z"));
        // February has no day 30, and the value has no time part.
        String noTime = check("dateTime", "2024-02-30");
        assertTrue(noTime.contains("2024-02-30"), noTime);

        assertEquals("", check("NMTOKENS", "alpha beta-1 gamma.2"));
        String badToken = check("NMTOKENS", "alpha be@ta");
        assertTrue(badToken.contains("be@ta"), badToken);
        // Whitespace around a single token is accepted, and normalizedString accepts a tab.
        assertEquals("", check("NMTOKEN", " ab "));
        assertEquals("", check("normalizedString", "a\tb"));

        assertEquals("", check("duration", "P1Y2M3DT4H5M6.5S"));
        // In order: a fraction on years, hours without T, years after T, a second T, and a lone
        // sign.
        for (String bad : new String[] {"P1.5Y", "P1H", "PT1Y", "PT1HT1M", "-"}) assertTrue(check("duration", bad).contains(bad), bad);
    }

    /**
     * Day 00, a '.' with no digits after it and a zone beyond 14 hours are reported; a signed year
     * takes a zone.
     */
    @Test
    void dateAndTimeFieldsAreBounded() throws Exception {
        // Each value breaks a single bound: day 00, a dot with no digits after it, a zone of 15
        // hours, a zone 1 minute past 14 hours, and a zone of 15 hours on a month.
        String[][] bad = {{"date", "2004-03-00"}, {"dateTime", "2004-03-01T10:00:00."}, {"dateTime", "2004-03-01T10:00:00+15:00"},
            {"time", "10:00:00+14:01"}, {"gMonth", "--05+15:00"}};
        for (String[] value : bad) assertTrue(check(value[0], value[1]).contains(value[1]), value[1]);
        // A negative year followed by a zone is accepted.
        assertEquals("", check("gYear", "-2004+05:00"));
    }
}
