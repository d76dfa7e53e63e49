/*
 * Builds simple types by restriction, list and union, checks values against them, and also tests a
 * fixed-value facet. Values are checked through a recording parser context, so check returns an
 * empty string for a valid value and the message text otherwise. restrict merges each facet into a
 * Restriction on a built-in base, sets that as the type's base, and then resolves the type, in
 * that order. Lists and unions are wired by hand and then resolved the same way.
 */
package com.drabenix.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.FixedValueFacet;
import com.drabenix.validation.facets.ListFacet;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.LengthFacet;
import com.drabenix.validation.facets.constraining.MaxExclusive;
import com.drabenix.validation.facets.constraining.MaxInclusive;
import com.drabenix.validation.facets.constraining.MaxLength;
import com.drabenix.validation.facets.constraining.MinInclusive;
import com.drabenix.validation.facets.constraining.PatternFacet;
import com.drabenix.validation.facets.constraining.TotalDigits;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;
import com.drabenix.xml.types.XSInteger;

import org.junit.jupiter.api.Test;

/**
 * Simple types derived by restriction, list and union, built the way the schema
 * compiler builds them, check values against their facets.
 */
class RestrictedSimpleTypesTest {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    private final RecordingParserContext m_parserContext = new RecordingParserContext();
    private final ValidationContext m_context = new ValidationContext(m_parserContext);
    private final QNameTable m_names = new QNameTable();

    private SchemaComponent builtIn(String name) {
        return BasicTypes.getInstance().getType(m_names.get(XS, name));
    }

    /**
     * Test types live in their own urn:test namespace, so their names cannot clash with a built-in
     * type.
     */
    private SimpleType type(String name) {
        return new SimpleType(m_names.get("urn:test", name));
    }

    /**
     * Derives a simple type by restriction of a built-in; each facet, made from its schema text,
     * is merged into the restriction, then the type is resolved.
     */
    private void restrict(SimpleType type, String base, ValidationFacet[] facets) throws Exception {
        Restriction restriction = new Restriction(BasicTypes.getInstance(), m_names.get(XS, base), true);
        for (int i = 0; i < facets.length; i++) {
            // Facets are merged in the order given; rangeFacetsCompareByValue shows that swapping
            // two range facets still gives the same checks.
            restriction.merge(m_context, facets[i], true);
        }
        type.setBase(restriction);
        // Resolving comes after setBase, so the type sees the restriction and its merged facets.
        type.resolve(m_context);
    }

    private String check(SchemaComponent type, String value) throws Exception {
        type.validateSemantics(m_context, new CharString(value), new TypeAnnotation());
        // take returns and clears the messages from this check only.
        return m_parserContext.take();
    }

    private CharString text(String value) {
        return new CharString(value);
    }

    @Test
    void derivedTypesCheckTheirFacets() throws Exception {
        // The range covers 10 to 19: 19 passes, 9 is below the minimum, and 20 is excluded by the
        // exclusive maximum.
        SimpleType range = type("range");
        restrict(range, "integer", new ValidationFacet[] {
            new MinInclusive(m_context, range, text("10"), null),
            new MaxExclusive(m_context, range, text("20"), null)});
        assertEquals("", check(range, "19"));
        assertTrue(check(range, "9").contains("9"));
        assertTrue(check(range, "20").contains("20"));

        // Exactly 3 characters, all capital letters: ABCD fails the length and AbC fails the
        // pattern.
        SimpleType code = type("code");
        restrict(code, "string", new ValidationFacet[] {
            new LengthFacet(m_context, code, text("3"), null),
            new PatternFacet(m_context, code, text("[A-Z]+"))});
        assertEquals("", check(code, "ABC"));
        assertTrue(check(code, "ABCD").contains("ABCD"));
        assertTrue(check(code, "AbC").contains("AbC"));
        // a bound beyond the int range is a valid nonNegativeInteger that no value reaches
        SimpleType longText = type("longText");
        // 4294967297 is 2^32 + 1, which is out of int range, so the bound must be kept without
        // overflowing into a small or negative length.
        restrict(longText, "string", new ValidationFacet[] {new MaxLength(m_context, longText, text("4294967297"), null)});
        assertEquals("", check(longText, "abc"));

        // replace turns the tab in "a\t b" into a space, giving "a  b" with 4 characters.
        SimpleType spaced = type("spaced");
        restrict(spaced, "string", new ValidationFacet[] {new LengthFacet(m_context, spaced, text("4"), null),
            new WhiteSpaceFacet(m_context, spaced, text("replace"), null)});
        assertEquals("", check(spaced, "a\t b"));
        // a character beyond U+FFFF counts once
        assertEquals("", check(spaced, "\uD83D\uDE00 \uD83D\uDE00b"));
        assertTrue(check(spaced, "\uD83D\uDE00\uD83D\uDE00").contains("has length 2"));

        SimpleType colour = type("colour");
        // A token type collapses whitespace, so "  green " is compared as "green".
        restrict(colour, "token", new ValidationFacet[] {
            new Enumeration(colour, text("red|green"), '|')});
        assertEquals("", check(colour, "green"));
        assertEquals("", check(colour, "  green "));
        assertTrue(check(colour, "blue").contains("blue"));

        // 12.34 has 4 digits in total and passes; 123.45 has 5 and fails.
        SimpleType amount = type("amount");
        restrict(amount, "decimal", new ValidationFacet[] {
            new TotalDigits(m_context, amount, text("4"), null)});
        assertEquals("", check(amount, "12.34"));
        assertTrue(check(amount, "123.45").contains("123.45"));

        // Each item of the list is checked with the facet of byte, so 300 fails because it is
        // above 127.
        SimpleType bytes = type("bytes");
        ListFacet list = new ListFacet(bytes);
        list.setValidationFacet(m_context, builtIn("byte").getValidationFacet());
        bytes.setValidationFacet(list);
        bytes.resolve(m_context);
        assertEquals("", check(bytes, "1 -2 127"));
        assertTrue(check(bytes, "1 300").contains("300"));

        // A value passes if any member accepts it: 42 is an integer, the date is a valid leap day,
        // and soon fits neither.
        Union members = new Union();
        members.add(builtIn("integer"));
        members.add(builtIn("date"));
        SimpleType numberOrDate = type("numberOrDate");
        numberOrDate.setBase(members);
        numberOrDate.resolve(m_context);
        assertEquals("", check(numberOrDate, "42"));
        assertEquals("", check(numberOrDate, "2024-02-29"));
        assertTrue(check(numberOrDate, "soon").contains("soon"));
        // a union member that is itself a union fails with its own chain of causes
        Union nested = new Union();
        nested.add(numberOrDate);
        nested.add(builtIn("boolean"));
        SimpleType numberDateOrFlag = type("numberDateOrFlag");
        numberDateOrFlag.setBase(nested);
        numberDateOrFlag.resolve(m_context);
        assertEquals("", check(numberDateOrFlag, "true"));
        assertTrue(check(numberDateOrFlag, "soon").contains("soon"));
    }

    /**
     * A restriction that gives totalDigits and fractionDigits together is checked against both of
     * them, not against the base's fractionDigits.
     */
    @Test
    void digitsRestrictedTogether() throws Exception {
        // wide allows up to 10 digits in total, with up to 8 after the point.
        SimpleType wide = type("wide");
        restrict(wide, "decimal", new ValidationFacet[] {
            new TotalDigits(m_context, wide, text("10"), null),
            new FractionDigits(m_context, wide, text("8"), null)});
        SimpleType narrow = type("narrow");
        // The restriction is named by the QName of wide and also given the wide object itself as
        // its base.
        Restriction restriction = new Restriction(BasicTypes.getInstance(), m_names.get("urn:test", "wide"), true);
        restriction.setBase(wide);
        restriction.merge(m_context, new TotalDigits(m_context, narrow, text("5"), null), true);
        restriction.merge(m_context, new FractionDigits(m_context, narrow, text("2"), null), true);
        narrow.setBase(restriction);
        narrow.resolve(m_context);
        assertEquals("", check(narrow, "123.45"));
        // 1.234 passes the 5-digit total and the 8 fraction digits of wide, but has 3 fraction
        // digits, more than the 2 that narrow allows.
        assertTrue(check(narrow, "1.234").contains("more than 2 fraction digits"));
    }

    /**
     * Range facets compare by value: both bounds hold on a base that has a range, -0.0 is zero,
     * .5 is 0.5, and a dateTime in another zone is compared in UTC.
     */
    @Test
    void rangeFacetsCompareByValue() throws Exception {
        SimpleType small = type("small");
        restrict(small, "int", new ValidationFacet[] {
            new MinInclusive(m_context, small, text("1"), null),
            new MaxExclusive(m_context, small, text("500"), null)});
        // 1000 is an int, so the base range passes, but it is above the exclusive maximum of 500.
        assertTrue(check(small, "1000").contains("not less than the maximum 500"));
        // The same facets in the opposite order must still check the minimum.
        SimpleType swapped = type("swapped");
        restrict(swapped, "int", new ValidationFacet[] {
            new MaxExclusive(m_context, swapped, text("500"), null),
            new MinInclusive(m_context, swapped, text("1"), null)});
        assertTrue(check(swapped, "0").contains("less than the minimum 1"));

        SimpleType positive = type("positive");
        restrict(positive, "decimal", new ValidationFacet[] {new MinInclusive(m_context, positive, text("0"), null)});
        // -0.0 equals 0, so it meets a minimum of 0.
        assertEquals("", check(positive, "-0.0"));
        SimpleType half = type("half");
        restrict(half, "decimal", new ValidationFacet[] {new MinInclusive(m_context, half, text("0.5"), null)});
        // .5 is read as 0.5 and meets a minimum of 0.5.
        assertEquals("", check(half, ".5"));

        SimpleType until = type("until");
        restrict(until, "dateTime", new ValidationFacet[] {
            new MaxInclusive(m_context, until, text("2004-01-02T03:00:00Z"), null)});
        // 23:00 at -05:00 is 04:00 UTC on 2 January, one hour after the maximum of 03:00 UTC.
        assertTrue(check(until, "2004-01-01T23:00:00-05:00").contains("greater than the maximum"));

        // NaN has no order, so it fails a maximum as it fails a minimum
        SimpleType ten = type("ten");
        // A float maximum of 10 must still reject NaN, because NaN is neither less than nor equal
        // to 10.
        restrict(ten, "float", new ValidationFacet[] {new MaxInclusive(m_context, ten, text("10"), null)});
        assertTrue(check(ten, "NaN").contains("NaN"));
    }

    /** A fixed value checks a typed value given alone, and throws when the two differ. */
    @Test
    void fixedValueChecksATypedValueGivenAlone() throws Exception {
        // The fixed value is read as an integer, so values are compared as numbers.
        FixedValueFacet fixed = new FixedValueFacet(builtIn("integer"), new CharString("5"));
        // 05 has the value 5, so this call returns without throwing.
        fixed.validate(new XSInteger(new CharString("05")));
        ValidationException error = assertThrows(ValidationException.class,
            () -> fixed.validate(new XSInteger(new CharString("6"))));
        assertTrue(error.getMessage().contains("differs from its fixed value 5"), error.getMessage());
    }
}
