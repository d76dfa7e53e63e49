package com.drabenix.xml.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the typed values, driven through TypedValueFactory and the
 * XS* classes as the validators drive them.
 */
class TypedValuesTest {

    private static TypedValue value(int typeId, String lexical) {
        return TypedValueFactory.typedValueFor(typeId, new CharString(lexical));
    }

    /** A value from its lexical form, validated, and its canonical form. */
    @Test
    void lexicalFormValidationAndCanonicalForm() {
        // type id (decimal, date, boolean, NCName, gYear, gYearMonth, gMonthDay, gDay, gMonth), a
        // good form, its canonical form, a bad form
        String[][] cases = {
            {"17", " +0012.50 ", "12.5", "1.2.3"},
            {"14", "2004-02-29+13:00", "2004-02-28-11:00", "2003-02-29"},
            {"12", " 1 ", "true", "yes"},
            {"37", "ab-c", "ab-c", "1ab"},
            {"33", "-0", "0", "1.5"},
            {"17", "-0.0", "0.0", "--0"},
            {"26", "2004", "2004", "04"},
            {"27", "2004-04", "2004-04", "2004-13"},
            {"25", "--04-12", "--04-12", "--02-30"},
            {"23", "---12", "---12", "---32"},
            {"24", "--04", "--04", "--13"},
            {"16", "PT90.5S", "PT1M30.5S", "P1Y"},
            {"18", "150", "1.5E2", "-"},
        };
        for (String[] c : cases) {
            int id = Integer.parseInt(c[0]);
            TypedValue good = value(id, c[1]);
            assertTrue(good.validate(), c[1]);
            assertEquals(c[2], good.asString(), c[1]);
            assertFalse(value(id, c[3]).validate(), c[3]);
        }
        // year -1 (1 BC) is a leap year, -2 is not; a lower-case z is UTC
        assertTrue(value(14, "-0001-02-29").validate());
        assertFalse(value(14, "-0002-02-29").validate());
        TypedValue lowerZulu = value(49, "10:00:00z");
        assertTrue(lowerZulu.validate());
        assertEquals("10:00:00Z", lowerZulu.asString());
    }

    /** Values compared and ordered by value, not by text. */
    @Test
    void compareAndOrder() throws TLException {
        assertEquals(0, value(33, "+012").compare(value(33, "12")));
        assertEquals(0, value(17, "1.50").compare(value(17, "0001.5")));
        assertEquals(-1, value(33, "-7").compare(value(17, "-6.99")));
        assertEquals(0, value(17, "0.0").compare(value(17, "-0")));
        // no digit before the point: .5 is 0.5
        assertEquals(0, value(17, "0.5").compare(value(17, ".5")));
        assertEquals(-1, value(17, "0.25").compare(value(17, ".5")));
        assertEquals(0, value(17, "-0.5").compare(value(17, "-.5")));
        assertEquals(-1, value(33, "0").compare(value(17, ".5")));
        assertEquals(1, value(17, ".5").compare(value(17, ".25")));
        // a decimal against a double: zeros leading the fraction, and zero itself, size the value
        assertEquals(-1, value(17, "0.06").compare(value(18, "6.7E-2")));
        assertEquals(-1, value(17, "0").compare(value(18, "8E-3")));
        // equal values hash alike, written as an integer or with a fraction
        assertEquals(value(33, "10").hashCode(), value(17, "10.0").hashCode());
        // fractional seconds count, and a zero duration is zero whatever its sign
        assertEquals(1, value(16, "PT1.5S").compare(value(16, "PT1.25S")));
        assertEquals(0, value(19, "PT0S").compare(value(19, "-P0D")));
        assertEquals(0, value(16, "-PT0S").compare(value(16, "PT0S")));
        // hexBinary compares its octets
        assertEquals(0, value(28, "0fb7").compare(value(28, "0FB7")));
        // 10:00 at +02:00 is 08:00Z, before 09:00Z
        assertEquals(-1, value(15, "2004-01-01T10:00:00+02:00").compare(value(15, "2004-01-01T09:00:00Z")));
        // a zone west of UTC carries the hour into the next day, month and year
        assertEquals(1, value(15, "2004-01-01T23:00:00-05:00").compare(value(15, "2004-01-02T03:00:00Z")));
        assertEquals(0, value(15, "2004-06-30T20:00:00-04:00").compare(value(15, "2004-07-01T00:00:00Z")));
        assertEquals(1, value(15, "2003-12-31T22:00:00-03:30").compare(value(15, "2004-01-01T01:20:00Z")));
        // without a time zone the order is known only when the gap exceeds 14 hours
        assertEquals(1, value(15, "2004-01-02T12:00:00").compare(value(15, "2004-01-01T12:00:00Z")));
        assertThrows(TLException.class,
            () -> value(15, "2004-01-01T12:00:00").compare(value(15, "2004-01-01T13:00:00Z")));
        // a time with a zone against one in Z compares in UTC; in one zone, by the time of day
        assertEquals(0, value(49, "13:20:00-05:00").compare(value(49, "18:20:00Z")));
        assertEquals(-1, value(49, "13:20:00+01:00").compare(value(49, "13:20:00Z")));
        assertEquals(-1, value(49, "01:00:00+03:00").compare(value(49, "04:00:00+03:00")));
        assertEquals(1, value(49, "02:30:00+05:00").compare(value(49, "02:00:00+05:00")));
        assertEquals(-1, ((XSTime) value(49, "04:00:00+05:00")).safeCompare((XSTime) value(49, "06:00:00+05:00")));
        // a date at -12:00 starts inside the window of the next day without a zone
        assertThrows(TLException.class, () -> value(14, "2004-01-01-12:00").compare(value(14, "2004-01-02")));
        // a day without a zone starts no earlier than 10:00Z the day before
        assertEquals(1, value(23, "---15").compare(value(23, "---14Z")));
        assertEquals(-1, value(23, "---14Z").compare(value(23, "---15")));
    }

    /** Values attached from a calendar take its fraction and its offset, daylight saving included. */
    @Test
    void attachCalendar() {
        GregorianCalendar summer = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
        summer.clear();
        summer.set(2004, Calendar.JULY, 1, 10, 20, 30);
        summer.set(Calendar.MILLISECOND, 500);
        XSTime time = new XSTime();
        time.attach(summer);
        assertEquals("10:20:30.5-04:00", time.toString());
        XSDate date = new XSDate();
        date.attach(summer);
        assertEquals("2004-07-01-04:00", date.toString());
    }

    /**
     * A duration added to a dateTime keeps the day within the month, carries days across
     * months of any length, a negative duration goes back, and fractional seconds and the zone are
     * kept.
     */
    @Test
    void dateTimePlusDuration() throws TLException {
        String[][] cases = {
            {"2004-01-31T10:00:00Z", "P1M", "2004-02-29T10:00:00Z"},
            {"2004-01-15T10:00:00Z", "P46D", "2004-03-01T10:00:00Z"},
            {"2004-03-31T10:00:00Z", "-P1M", "2004-02-29T10:00:00Z"},
            {"2004-01-01T00:30:00Z", "-PT1H", "2003-12-31T23:30:00Z"},
            {"2004-01-01T10:00:03Z", "PT2.25S", "2004-01-01T10:00:05.25Z"},
            {"2004-12-31T23:59:59Z", "PT1.5S", "2005-01-01T00:00:00.5Z"},
            {"2004-01-01T10:00:13.75Z", "PT0.25S", "2004-01-01T10:00:14Z"},
            {"2004-01-01T10:00:13.5Z", "PT2S", "2004-01-01T10:00:15.5Z"},
        };
        for (String[] c : cases) {
            XSDateTime result = XSDateTime.add(new XSDateTime(), new XSDateTime(c[0]), new XSDuration(c[1]));
            assertEquals(c[2], result.asString(), c[0] + " + " + c[1]);
        }
        // a zone other than Z: the sum, the same instant in Z, the offset in minutes
        String[][] zoned = {
            {"2004-01-01T10:00:13+05:30", "PT1S", "2004-01-01T10:00:14+05:30", "2004-01-01T04:30:14Z", "330"},
            {"2004-01-01T10:00:13-08:00", "P1D", "2004-01-02T10:00:13-08:00", "2004-01-02T18:00:13Z", "-480"},
            {"2004-01-01T10:00:13.5+05:30", "PT1S", "2004-01-01T10:00:14.5+05:30", "2004-01-01T04:30:14.5Z", "330"},
        };
        for (String[] c : zoned) {
            XSDateTime result = XSDateTime.add(new XSDateTime(), (XSDateTime) value(15, c[0]), (XSDuration) value(19, c[1]));
            assertEquals(0, result.compare(value(15, c[2])), c[2]);
            assertEquals(0, result.compare(value(15, c[3])), c[3]);
            assertEquals(Integer.parseInt(c[4]), result.getTimeZoneOffset(), c[0]);
            assertEquals(value(15, c[2]).asString(), result.asString(), c[0] + " + " + c[1]);
        }
    }

    /**
     * A dateTime with a zone is written in Z, the zone's minutes carried into the hour and the day,
     * and compares the same afterwards; adjustToTimezone appends the zone to the text.
     */
    @Test
    void dateTimeZoneToCanonicalFormAndAdjusted() throws TLException {
        String[][] cases = {
            {"2004-01-01T10:30:00+05:45", "2004-01-01T04:45:00Z"},
            {"2004-01-01T10:45:00-05:30", "2004-01-01T16:15:00Z"},
            {"2004-01-01T00:10:00+00:30", "2003-12-31T23:40:00Z"},
            {"2004-01-02T10:00:13-08:00", "2004-01-02T18:00:13Z"},
        };
        for (String[] c : cases) {
            TypedValue zoned = value(15, c[0]);
            assertEquals(c[1], zoned.asString(), c[0]);
            assertEquals(0, zoned.compare(value(15, c[1])), c[0]);
        }
        XSDateTime local = (XSDateTime) value(15, "2004-06-15T12:00:00");
        local.adjustToTimezone((XSDayTimeDuration) value(16, "-PT5H"));
        assertEquals("2004-06-15T12:00:00-05:00", local.toString());
        assertEquals(0, local.compare(value(15, "2004-06-15T17:00:00Z")));
    }

    /**
     * Hour 24 is the first instant of the next day, in a dateTime cast to a string type; a year
     * that begins with 24 is no hour.
     */
    @Test
    void dateTimeAtHour24CastToStringsIsTheNextDay() throws TLException {
        String[][] cases = {
            {"2002-10-10T24:00:00", "2002-10-11T00:00:00"},
            {"2002-12-31T24:00:00Z", "2003-01-01T00:00:00Z"},
            {"2410-01-01T10:00:00", "2410-01-01T10:00:00"},
        };
        for (String[] c : cases) {
            XSString string = new XSString();
            string.castFrom(new XSDateTime(c[0]));
            assertEquals(c[1], string.toString(), c[0]);
            XSNormalizedString normalized = new XSNormalizedString();
            normalized.castFrom(new XSDateTime(c[0]));
            assertEquals(c[1], normalized.toString(), c[0]);
        }
        // a normalizedString holds the canonical form, in Z
        XSNormalizedString zoned = new XSNormalizedString();
        zoned.castFrom(new XSDateTime("2002-12-31T24:00:00+01:00"));
        assertEquals("2002-12-31T23:00:00Z", zoned.toString());
    }

    /** An xs:integer beyond the long range gives no long value rather than a wrong one. */
    @Test
    void integerBeyondTheLongRangeHasNoLongValue() {
        assertEquals(Long.MAX_VALUE, new XSInteger(new CharString("9223372036854775807")).getLongValue());
        assertThrows(ArithmeticException.class, () -> new XSInteger(new CharString("9223372036854775808")).getLongValue());
    }

    /** A double or float given as a number gets its canonical form. */
    @Test
    void numberToCanonicalForm() {
        // ten digits before the exponent; a float whose last digit rounds up
        assertEquals("1.234567891E9", new XSDouble(1234567891d).asString());
        assertEquals("4.0E33", new XSFloat(4.0E33f).asString());
    }

    /** base64Binary and hexBinary to bytes and back. */
    @Test
    void binaryToBytesAndBack() throws Exception {
        byte[] bytes = {0, 1, (byte) 0xFE, (byte) 0xFF, 'A'};

        XSBase64Binary base64 = (XSBase64Binary) value(11, "AAH+/0E=");
        assertArrayEquals(bytes, base64.getBytes());
        base64.attach(bytes);
        assertEquals("AAH+/0E=", base64.asString());
        // a value that is a part of a larger buffer decodes that part only
        assertArrayEquals(bytes, new XSBase64Binary("<AAH+/0E=>".toCharArray(), 1, 8).getBytes());

        XSHexBinary hex = (XSHexBinary) value(28, "0001feff41");
        assertArrayEquals(bytes, hex.getBytes());
        hex.attach(bytes);
        assertEquals("0001FEFF41", hex.asString());
    }

    /** List types give their item count and items. */
    @Test
    void listItems() throws TLException {
        XSList tokens = (XSList) value(40, " a:b  1.2\tc-d ");
        assertEquals(3, tokens.getItemCount());
        assertArrayEquals(new String[] {"a:b", "1.2", "c-d"}, tokens.getItems());
        // items that outgrow the first buffer; a cast checks every item
        tokens.attach(new String[] {"alpha", "beta", "gamma", "delta"});
        assertArrayEquals(new String[] {"alpha", "beta", "gamma", "delta"}, tokens.getItems());
        assertThrows(TLException.class, () -> TypedValueFactory.typedValueFor(40).castFrom(value(48, "a b@c")));

        XSList refs = (XSList) value(31, "id1 id2");
        assertEquals(2, refs.getItemCount());
        TypedValue item = TypedValueFactory.typedValueFor(30);
        refs.getItemAt(2, item);
        assertEquals("id2", item.toString());
    }
}
