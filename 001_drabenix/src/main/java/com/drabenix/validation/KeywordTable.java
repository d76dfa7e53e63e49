package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;

/**
 * The names of the built-in types. The XML Schema types are in the XML Schema namespace, and the
 * XQuery types (anyAtomicType, untyped, untypedAtomic and the two duration subtypes) in the XQuery
 * datatypes namespace.
 */
public final class KeywordTable {

    /**
     * The XML Schema namespace.
     */
    public static final CharArrayReference SCHEMA_URI = ValidationDocument.XS_URI;

    /**
     * The XQuery datatypes namespace.
     */
    public static final CharArrayReference XQUERY_URI = new CharString("http://www.w3.org/2005/xpath-datatypes");

    /** xs:anyType. */
    public static final QName ANY_TYPE = xs("anyType");
    /** xs:anySimpleType. */
    public static final QName ANY_SIMPLE_TYPE = xs("anySimpleType");
    /** xdt:anyAtomicType. */
    public static final QName ANY_ATOMIC_TYPE = xdt("anyAtomicType");
    /** xdt:untyped. */
    public static final QName UNTYPED = xdt("untyped");
    /** xdt:untypedAtomic. */
    public static final QName UNTYPED_ATOMIC = xdt("untypedAtomic");
    /** xdt:dayTimeDuration. */
    public static final QName DAY_TIME_DURATION = xdt("dayTimeDuration");
    /** xdt:yearMonthDuration. */
    public static final QName YEAR_MONTH_DURATION = xdt("yearMonthDuration");
    /** xs:anyURI. */
    public static final QName ANY_URI = xs("anyURI");
    /** xs:base64Binary. */
    public static final QName BASE64_BINARY = xs("base64Binary");
    /** xs:boolean. */
    public static final QName BOOLEAN = xs("boolean");
    /** xs:byte. */
    public static final QName BYTE = xs("byte");
    /** xs:date. */
    public static final QName DATE = xs("date");
    /** xs:dateTime. */
    public static final QName DATETIME = xs("dateTime");
    /** xs:decimal. */
    public static final QName DECIMAL = xs("decimal");
    /** xs:double. */
    public static final QName DOUBLE = xs("double");
    /** xs:duration. */
    public static final QName DURATION = xs("duration");
    /** xs:ENTITIES. */
    public static final QName ENTITIES = xs("ENTITIES");
    /** xs:ENTITY. */
    public static final QName ENTITY = xs("ENTITY");
    /** xs:float. */
    public static final QName FLOAT = xs("float");
    /** xs:gDay. */
    public static final QName GDAY = xs("gDay");
    /** xs:gMonth. */
    public static final QName GMONTH = xs("gMonth");
    /** xs:gMonthDay. */
    public static final QName GMONTHDAY = xs("gMonthDay");
    /** xs:gYear. */
    public static final QName GYEAR = xs("gYear");
    /** xs:gYearMonth. */
    public static final QName GYEARMONTH = xs("gYearMonth");
    /** xs:hexBinary. */
    public static final QName HEXBINARY = xs("hexBinary");
    /** xs:ID. */
    public static final QName ID = xs("ID");
    /** xs:IDREF. */
    public static final QName IDREF = xs("IDREF");
    /** xs:IDREFS. */
    public static final QName IDREFS = xs("IDREFS");
    /** xs:int. */
    public static final QName INT = xs("int");
    /** xs:integer. */
    public static final QName INTEGER = xs("integer");
    /** xs:language. */
    public static final QName LANGUAGE = xs("language");
    /** xs:long. */
    public static final QName LONG = xs("long");
    /** xs:Name. */
    public static final QName NAME = xs("Name");
    /** xs:NCName. */
    public static final QName NCNAME = xs("NCName");
    /** xs:negativeInteger. */
    public static final QName NEGATIVE_INTEGER = xs("negativeInteger");
    /** xs:NMTOKEN. */
    public static final QName NMTOKEN = xs("NMTOKEN");
    /** xs:NMTOKENS. */
    public static final QName NMTOKENS = xs("NMTOKENS");
    /** xs:nonNegativeInteger. */
    public static final QName NON_NEGATIVE_INTEGER = xs("nonNegativeInteger");
    /** xs:nonPositiveInteger. */
    public static final QName NON_POSITIVE_INTEGER = xs("nonPositiveInteger");
    /** xs:normalizedString. */
    public static final QName NORMALIZED_STRING = xs("normalizedString");
    /** xs:NOTATION. */
    public static final QName NOTATION = xs("NOTATION");
    /** xs:positiveInteger. */
    public static final QName POSITIVE_INTEGER = xs("positiveInteger");
    /** xs:QName. */
    public static final QName QNAME = xs("QName");
    /** The restricted XPath of identity constraint selectors and fields. */
    public static final QName RESTRICTED_XPATH = xs("restricted-xpath");
    /** xs:short. */
    public static final QName SHORT = xs("short");
    /** xs:string. */
    public static final QName STRING = xs("string");
    /** xs:time. */
    public static final QName TIME = xs("time");
    /** xs:token. */
    public static final QName TOKEN = xs("token");
    /** xs:unsignedByte. */
    public static final QName UNSIGNED_BYTE = xs("unsignedByte");
    /** xs:unsignedInt. */
    public static final QName UNSIGNED_INT = xs("unsignedInt");
    /** xs:unsignedLong. */
    public static final QName UNSIGNED_LONG = xs("unsignedLong");
    /** xs:unsignedShort. */
    public static final QName UNSIGNED_SHORT = xs("unsignedShort");
    /** An XPath expression. */
    public static final QName XPATH = xs("xpath");

    private KeywordTable() {
    }

    private static QName xs(String localName) {
        return new QName(SCHEMA_URI, new CharString(localName));
    }

    private static QName xdt(String localName) {
        return new QName(XQUERY_URI, new CharString(localName));
    }
}
