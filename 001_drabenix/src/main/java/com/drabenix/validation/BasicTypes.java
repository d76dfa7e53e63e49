/*
 * Builds the fixed set of built-in XML Schema and XQuery simple types once, when the class loads,
 * and exposes them as a read-only map from QName to component. Each type is a BasicSimpleType with
 * a numeric type id, a base type and a validation facet. The static initializer creates each type
 * after its base, then attaches its facet, and creates the single instance last. The instance
 * field initializer collects the static fields into m_basicTypes, and the constructor registers
 * their names in a QNameTable. Name lookups find the name in that table and turn its unique id
 * into an array index, while numeric lookups map a type id to a keyword name first. The
 * ValidationDocument lookups for elements, attributes, groups and notations report nothing, and
 * every Map mutator throws UnsupportedOperationException.
 */
package com.drabenix.validation;

import com.drabenix.util.ArrayIterator;
import com.drabenix.util.ArraySet;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.compiler.schema.SchemaContext;
import com.drabenix.validation.facets.simple.XDTAnyAtomicType;
import com.drabenix.validation.facets.simple.XDTDayTimeDuration;
import com.drabenix.validation.facets.simple.XDTUntypedAtomic;
import com.drabenix.validation.facets.simple.XDTYearMonthDuration;
import com.drabenix.validation.facets.simple.XSDAnySimpleType;
import com.drabenix.validation.facets.simple.XSDAnyType;
import com.drabenix.validation.facets.simple.XSDAnyURI;
import com.drabenix.validation.facets.simple.XSDBase64Binary;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.facets.simple.XSDByte;
import com.drabenix.validation.facets.simple.XSDDate;
import com.drabenix.validation.facets.simple.XSDDateTime;
import com.drabenix.validation.facets.simple.XSDDecimal;
import com.drabenix.validation.facets.simple.XSDDouble;
import com.drabenix.validation.facets.simple.XSDDuration;
import com.drabenix.validation.facets.simple.XSDEntities;
import com.drabenix.validation.facets.simple.XSDEntity;
import com.drabenix.validation.facets.simple.XSDFloat;
import com.drabenix.validation.facets.simple.XSDGDay;
import com.drabenix.validation.facets.simple.XSDGMonth;
import com.drabenix.validation.facets.simple.XSDGMonthDay;
import com.drabenix.validation.facets.simple.XSDGYear;
import com.drabenix.validation.facets.simple.XSDGYearMonth;
import com.drabenix.validation.facets.simple.XSDHexBinary;
import com.drabenix.validation.facets.simple.XSDId;
import com.drabenix.validation.facets.simple.XSDIdRef;
import com.drabenix.validation.facets.simple.XSDIdRefs;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.validation.facets.simple.XSDInteger;
import com.drabenix.validation.facets.simple.XSDLanguage;
import com.drabenix.validation.facets.simple.XSDLong;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.validation.facets.simple.XSDName;
import com.drabenix.validation.facets.simple.XSDNegativeInteger;
import com.drabenix.validation.facets.simple.XSDNmToken;
import com.drabenix.validation.facets.simple.XSDNmTokens;
import com.drabenix.validation.facets.simple.XSDNonNegativeInteger;
import com.drabenix.validation.facets.simple.XSDNonPositiveInteger;
import com.drabenix.validation.facets.simple.XSDNormalizedString;
import com.drabenix.validation.facets.simple.XSDNotation;
import com.drabenix.validation.facets.simple.XSDPositiveInteger;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.validation.facets.simple.XSDRestrictedXPath;
import com.drabenix.validation.facets.simple.XSDShort;
import com.drabenix.validation.facets.simple.XSDString;
import com.drabenix.validation.facets.simple.XSDTime;
import com.drabenix.validation.facets.simple.XSDToken;
import com.drabenix.validation.facets.simple.XSDUnsignedByte;
import com.drabenix.validation.facets.simple.XSDUnsignedInt;
import com.drabenix.validation.facets.simple.XSDUnsignedLong;
import com.drabenix.validation.facets.simple.XSDUnsignedShort;
import com.drabenix.validation.facets.simple.XSDXPath;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Singleton representing all the basic types.
 * <p>
 * <code>Basic Types</code> are not a part of a user schema. They are defined
 * programmatically and can not be modified.
 */
public final class BasicTypes implements ValidationDocument, Map {

    /**
     * Schema context.
     */
    public static final SchemaContext CONTEXT = new SchemaContext();

    /**
     * The simple type <code>anyType</code>.
     */
    public static final SchemaComponent XS_ANY_TYPE;

    /**
     * The simple type <code>untyped</code>.
     */
    public static final SchemaComponent XDT_UNTYPED;

    /**
     * The simple type <code>anySimpleType</code>.
     */
    public static final SchemaComponent XS_ANY_SIMPLE_TYPE;

    /**
     * The simple type <code>anyURI</code>.
     */
    public static final SchemaComponent XS_ANY_URI;

    /**
     * The simple type <code>base64Binary</code>.
     */
    public static final SchemaComponent XS_BASE64_BINARY;

    /**
     * The simple type <code>boolean</code>.
     */
    public static final SchemaComponent XS_BOOLEAN;

    /**
     * The simple type <code>byte</code>.
     */
    public static final SchemaComponent XS_BYTE;

    /**
     * The simple type <code>date</code>.
     */
    public static final SchemaComponent XS_DATE;

    /**
     * The simple type <code>dateTime</code>.
     */
    public static final SchemaComponent XS_DATE_TIME;

    /**
     * The simple type <code>decimal</code>.
     */
    public static final SchemaComponent XS_DECIMAL;

    /**
     * The simple type <code>double</code>.
     */
    public static final SchemaComponent XS_DOUBLE;

    /**
     * The simple type <code>duration</code>.
     */
    public static final SchemaComponent XS_DURATION;

    /**
     * The simple type <code>ENTITIES</code>.
     */
    public static final SchemaComponent XS_ENTITIES;

    /**
     * The simple type <code>ENTITY</code>.
     */
    public static final SchemaComponent XS_ENTITY;

    /**
     * The simple type <code>float</code>.
     */
    public static final SchemaComponent XS_FLOAT;

    /**
     * The simple type <code>gDay</code>.
     */
    public static final SchemaComponent XS_GDAY;

    /**
     * The simple type <code>gMonth</code>.
     */
    public static final SchemaComponent XS_GMONTH;

    /**
     * The simple type <code>gMonthDay</code>.
     */
    public static final SchemaComponent XS_GMONTHDAY;

    /**
     * The simple type <code>gYear</code>.
     */
    public static final SchemaComponent XS_GYEAR;

    /**
     * The simple type <code>gYearMonth</code>.
     */
    public static final SchemaComponent XS_GYEARMONTH;

    /**
     * The simple type <code>hexBinary</code>.
     */
    public static final SchemaComponent XS_HEX_BINARY;

    /**
     * The simple type <code>ID</code>.
     */
    public static final SchemaComponent XS_ID;

    /**
     * The simple type <code>IDREF</code>.
     */
    public static final SchemaComponent XS_IDREF;

    /**
     * The simple type <code>IDREFS</code>.
     */
    public static final SchemaComponent XS_IDREFS;

    /**
     * The simple type <code>int</code>.
     */
    public static final SchemaComponent XS_INT;

    /**
     * The simple type <code>integer</code>.
     */
    public static final SchemaComponent XS_INTEGER;

    /**
     * The simple type <code>language</code>.
     */
    public static final SchemaComponent XS_LANGUAGE;

    /**
     * The simple type <code>long</code>.
     */
    public static final SchemaComponent XS_LONG;

    /**
     * The simple type <code>Name</code>.
     */
    public static final SchemaComponent XS_NAME;

    /**
     * The simple type <code>NCName</code>.
     */
    public static final SchemaComponent XS_NCNAME;

    /**
     * The simple type <code>negativeInteger</code>.
     */
    public static final SchemaComponent XS_NEGATIVE_INTEGER;

    /**
     * The simple type <code>NMTOKEN</code>.
     */
    public static final SchemaComponent XS_NMTOKEN;

    /**
     * The simple type <code>NMTOKENS</code>.
     */
    public static final SchemaComponent XS_NMTOKENS;

    /**
     * The simple type <code>nonNegativeInteger</code>.
     */
    public static final SchemaComponent XS_NON_NEGATIVE_INTEGER;

    /**
     * The simple type <code>nonPositiveInteger</code>.
     */
    public static final SchemaComponent XS_NON_POSITIVE_INTEGER;

    /**
     * The simple type <code>normalizedString</code>.
     */
    public static final SchemaComponent XS_NORMALIZED_STRING;

    /**
     * The simple type <code>NOTATION</code>.
     */
    public static final SchemaComponent XS_NOTATION;

    /**
     * The simple type <code>positiveInteger</code>.
     */
    public static final SchemaComponent XS_POSITIVE_INTEGER;

    /**
     * The simple type <code>QName</code>.
     */
    public static final SchemaComponent XS_QNAME;

    /**
     * The simple type <code>restricted-xpath</code>.
     */
    public static final SchemaComponent XS_RESTRICTED_XPATH;

    /**
     * The simple type <code>short</code>.
     */
    public static final SchemaComponent XS_SHORT;

    /**
     * The simple type <code>string</code>.
     */
    public static final SchemaComponent XS_STRING;

    /**
     * The simple type <code>time</code>.
     */
    public static final SchemaComponent XS_TIME;

    /**
     * The simple type <code>token</code>.
     */
    public static final SchemaComponent XS_TOKEN;

    /**
     * The simple type <code>unsignedByte</code>.
     */
    public static final SchemaComponent XS_UNSIGNED_BYTE;

    /**
     * The simple type <code>unsignedInt</code>.
     */
    public static final SchemaComponent XS_UNSIGNED_INT;

    /**
     * The simple type <code>unsignedShort</code>.
     */
    public static final SchemaComponent XS_UNSIGNED_SHORT;

    /**
     * The simple type <code>unsignedLong</code>.
     */
    public static final SchemaComponent XS_UNSIGNED_LONG;

    /**
     * The simple type <code>xpath</code>.
     */
    public static final SchemaComponent XS_XPATH;

    /**
     * The XQuery datatype <code>xdt:dayTimeDuration</code>.
     */
    public static final SchemaComponent XDT_DAY_TIME_DURATION;

    /**
     * The XQuery datatype <code>xdt:yearMonthDuration</code>.
     */
    public static final SchemaComponent XDT_YEAR_MONTH_DURATION;

    /**
     * The XQuery datatype <code>xdt:anyAtomicType</code>.
     */
    public static final SchemaComponent XDT_ANY_ATOMIC_TYPE;

    /**
     * The XQuery datatype <code>xdt:untypedAtomic</code>.
     */
    public static final SchemaComponent XDT_UNTYPED_ATOMIC;

    /**
     * QName table for <code>BasicTypes</code>.
     */
    private QNameTable m_qNameTable;

    /**
     * An array of all the basic types.
     */
    private SchemaComponent[] m_basicTypes = {BasicTypes.XS_ANY_TYPE,
            BasicTypes.XDT_UNTYPED, BasicTypes.XS_ANY_SIMPLE_TYPE,
            BasicTypes.XS_ANY_URI, BasicTypes.XS_BASE64_BINARY,
            BasicTypes.XS_BOOLEAN, BasicTypes.XS_BYTE, BasicTypes.XS_DATE,
            BasicTypes.XS_DATE_TIME, BasicTypes.XS_DECIMAL,
            BasicTypes.XS_DOUBLE, BasicTypes.XS_DURATION,
            BasicTypes.XS_ENTITIES, BasicTypes.XS_ENTITY, BasicTypes.XS_FLOAT,
            BasicTypes.XS_GDAY, BasicTypes.XS_GMONTH, BasicTypes.XS_GMONTHDAY,
            BasicTypes.XS_GYEAR, BasicTypes.XS_GYEARMONTH,
            BasicTypes.XS_HEX_BINARY, BasicTypes.XS_ID, BasicTypes.XS_IDREF,
            BasicTypes.XS_IDREFS, BasicTypes.XS_INT, BasicTypes.XS_INTEGER,
            BasicTypes.XS_LANGUAGE, BasicTypes.XS_LONG, BasicTypes.XS_NAME,
            BasicTypes.XS_NCNAME, BasicTypes.XS_NEGATIVE_INTEGER,
            BasicTypes.XS_NMTOKEN, BasicTypes.XS_NMTOKENS,
            BasicTypes.XS_NON_NEGATIVE_INTEGER,
            BasicTypes.XS_NON_POSITIVE_INTEGER,
            BasicTypes.XS_NORMALIZED_STRING, BasicTypes.XS_NOTATION,
            BasicTypes.XS_POSITIVE_INTEGER, BasicTypes.XS_QNAME,
            BasicTypes.XS_RESTRICTED_XPATH, BasicTypes.XS_SHORT,
            BasicTypes.XS_STRING, BasicTypes.XS_TIME, BasicTypes.XS_TOKEN,
            BasicTypes.XS_UNSIGNED_BYTE, BasicTypes.XS_UNSIGNED_INT,
            BasicTypes.XS_UNSIGNED_LONG, BasicTypes.XS_UNSIGNED_SHORT,
            BasicTypes.XS_XPATH, BasicTypes.XDT_ANY_ATOMIC_TYPE,
            BasicTypes.XDT_DAY_TIME_DURATION,
            BasicTypes.XDT_YEAR_MONTH_DURATION, BasicTypes.XDT_UNTYPED_ATOMIC,};

    /**
     * Singleton instance of <code>BasicTypes</code>
     */
    private static final BasicTypes INSTANCE;

    //
    // Static initializer
    //
    static {
        /*
         * Sets the target namespace of the schema context, creates all the
         * basic types with their validation facets and creates the
         * BasicTypes instance.
         */

        CONTEXT.setTargetNamespace(ValidationDocument.XS_URI);

        // anyType is the root of the hierarchy and gets a null base. Every later creation reads
        // its base through a qualified BasicTypes.X name, which the compiler does not check for
        // definite assignment. Creating a type here before its base would therefore pass null
        // silently instead of failing to compile.
        XS_ANY_TYPE = new BasicSimpleType(KeywordTable.ANY_TYPE,
                1, null);
        // The facet is constructed with the type it validates, so it can only be attached after
        // the type exists; from then on the type and its facet refer to each other, and the same
        // two-step pattern repeats for every type below.
        XS_ANY_TYPE.setValidationFacet(new XSDAnyType(XS_ANY_TYPE));

        // untyped derives from anyType and reuses the XSDAnyType facet class, with a separate
        // instance bound to XDT_UNTYPED rather than shared with anyType.
        XDT_UNTYPED = new BasicSimpleType(KeywordTable.UNTYPED,
                5,
                BasicTypes.XS_ANY_TYPE);
        XDT_UNTYPED.setValidationFacet(new XSDAnyType(XDT_UNTYPED));

        // anySimpleType derives from anyType, and anyAtomicType below derives from it; both must
        // exist before the primitive types, most of which take anyAtomicType as their base.
        XS_ANY_SIMPLE_TYPE = new BasicSimpleType(
                KeywordTable.ANY_SIMPLE_TYPE,
                2,
                BasicTypes.XS_ANY_TYPE);

        XS_ANY_SIMPLE_TYPE.setValidationFacet(new XSDAnySimpleType(
                XS_ANY_SIMPLE_TYPE));

        // anyAtomicType is created here, ahead of the primitives, because anyURI and the types
        // after it read BasicTypes.XDT_ANY_ATOMIC_TYPE as their base.
        XDT_ANY_ATOMIC_TYPE = new BasicSimpleType(
                KeywordTable.ANY_ATOMIC_TYPE,
                3,
                BasicTypes.XS_ANY_SIMPLE_TYPE);

        XDT_ANY_ATOMIC_TYPE.setValidationFacet(new XDTAnyAtomicType(
                XDT_ANY_ATOMIC_TYPE));

        // The id passed here and the matching case in getBasicType(int) must agree: case 10
        // resolves KeywordTable.ANY_URI through getType, so a numeric lookup reaches this same
        // object only while both use the same keyword.
        XS_ANY_URI = new BasicSimpleType(KeywordTable.ANY_URI,
                10,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_ANY_URI.setValidationFacet(new XSDAnyURI(XS_ANY_URI));

        XS_BASE64_BINARY = new BasicSimpleType(KeywordTable.BASE64_BINARY,
                11,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_BASE64_BINARY.setValidationFacet(new XSDBase64Binary(
                XS_BASE64_BINARY));

        XS_BOOLEAN = new BasicSimpleType(KeywordTable.BOOLEAN,
                12,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_BOOLEAN.setValidationFacet(new XSDBoolean(XS_BOOLEAN));

        // decimal starts the chain decimal, integer, long, int, short, byte, in which each type is
        // built right after its base; nonNegativeInteger later branches off integer into the
        // unsigned types.
        XS_DECIMAL = new BasicSimpleType(KeywordTable.DECIMAL,
                17,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_DECIMAL.setValidationFacet(new XSDDecimal(XS_DECIMAL));

        XS_INTEGER = new BasicSimpleType(KeywordTable.INTEGER,
                33,
                BasicTypes.XS_DECIMAL);
        XS_INTEGER.setValidationFacet(new XSDInteger(XS_INTEGER));

        XS_LONG = new BasicSimpleType(KeywordTable.LONG,
                35,
                BasicTypes.XS_INTEGER);
        XS_LONG.setValidationFacet(new XSDLong(XS_LONG));

        // A type id is not a position in m_basicTypes. int has id 32 but sits at index 24 of the
        // array, so code must never index the array with a type id.
        XS_INT = new BasicSimpleType(KeywordTable.INT,
                32, BasicTypes.XS_LONG);
        XS_INT.setValidationFacet(new XSDInt(XS_INT));

        XS_SHORT = new BasicSimpleType(KeywordTable.SHORT,
                47,
                BasicTypes.XS_INT);
        XS_SHORT.setValidationFacet(new XSDShort(XS_SHORT));

        // byte, id 13, is the last link of the signed integer chain and is built only after short,
        // its base.
        XS_BYTE = new BasicSimpleType(KeywordTable.BYTE,
                13,
                BasicTypes.XS_SHORT);
        XS_BYTE.setValidationFacet(new XSDByte(XS_BYTE));

        XS_DATE = new BasicSimpleType(KeywordTable.DATE,
                14,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_DATE.setValidationFacet(new XSDDate(XS_DATE));

        XS_DATE_TIME = new BasicSimpleType(KeywordTable.DATETIME,
                15,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_DATE_TIME.setValidationFacet(new XSDDateTime(XS_DATE_TIME));

        XS_DOUBLE = new BasicSimpleType(KeywordTable.DOUBLE,
                18,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_DOUBLE.setValidationFacet(new XSDDouble(XS_DOUBLE));

        XS_DURATION = new BasicSimpleType(KeywordTable.DURATION,
                19,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_DURATION.setValidationFacet(new XSDDuration(XS_DURATION));

        // ENTITIES gets a null base, like anyType; IDREFS and NMTOKENS below are built the same
        // way.
        XS_ENTITIES = new BasicSimpleType(KeywordTable.ENTITIES,
                20, null);
        XS_ENTITIES.setValidationFacet(new XSDEntities(XS_ENTITIES));

        // string heads the chain normalizedString, token, Name, NCName, which ENTITY, ID and IDREF
        // then extend. It therefore has to be created before all of them.
        XS_STRING = new BasicSimpleType(KeywordTable.STRING,
                48,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_STRING.setValidationFacet(new XSDString(XS_STRING));

        XS_NORMALIZED_STRING = new BasicSimpleType(
                KeywordTable.NORMALIZED_STRING,
                43,
                BasicTypes.XS_STRING);
        XS_NORMALIZED_STRING.setValidationFacet(new XSDNormalizedString(
                XS_NORMALIZED_STRING));

        XS_TOKEN = new BasicSimpleType(KeywordTable.TOKEN,
                50,
                BasicTypes.XS_NORMALIZED_STRING);
        XS_TOKEN.setValidationFacet(new XSDToken(XS_TOKEN));

        XS_NAME = new BasicSimpleType(KeywordTable.NAME,
                36,
                BasicTypes.XS_TOKEN);
        XS_NAME.setValidationFacet(new XSDName(XS_NAME));

        XS_NCNAME = new BasicSimpleType(KeywordTable.NCNAME,
                37,
                BasicTypes.XS_NAME);
        XS_NCNAME.setValidationFacet(new XSDNCName(XS_NCNAME));

        // ENTITY derives from NCName, so it can only be created after the whole string chain above
        // it exists.
        XS_ENTITY = new BasicSimpleType(KeywordTable.ENTITY,
                21,
                BasicTypes.XS_NCNAME);
        XS_ENTITY.setValidationFacet(new XSDEntity(XS_ENTITY));

        // xpath derives directly from string, and restricted-xpath derives from xpath in the next
        // step.
        XS_XPATH = new BasicSimpleType(KeywordTable.XPATH,
                58,
                BasicTypes.XS_STRING);
        XS_XPATH.setValidationFacet(new XSDXPath(XS_XPATH));

        XS_RESTRICTED_XPATH = new BasicSimpleType(
                KeywordTable.RESTRICTED_XPATH,
                57,
                BasicTypes.XS_XPATH);
        XS_RESTRICTED_XPATH.setValidationFacet(new XSDRestrictedXPath(
                XS_RESTRICTED_XPATH));

        XS_FLOAT = new BasicSimpleType(KeywordTable.FLOAT,
                22,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_FLOAT.setValidationFacet(new XSDFloat(XS_FLOAT));

        XS_GDAY = new BasicSimpleType(KeywordTable.GDAY,
                23,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_GDAY.setValidationFacet(new XSDGDay(XS_GDAY));

        XS_GMONTH = new BasicSimpleType(KeywordTable.GMONTH,
                24,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_GMONTH.setValidationFacet(new XSDGMonth(XS_GMONTH));

        XS_GMONTHDAY = new BasicSimpleType(KeywordTable.GMONTHDAY,
                25,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_GMONTHDAY.setValidationFacet(new XSDGMonthDay(XS_GMONTHDAY));

        // gYearMonth and gYear are created in the reverse of their ids (27, then 26); this is
        // harmless because both take anyAtomicType as their base.
        XS_GYEARMONTH = new BasicSimpleType(KeywordTable.GYEARMONTH,
                27,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_GYEARMONTH.setValidationFacet(new XSDGYearMonth(XS_GYEARMONTH));

        XS_GYEAR = new BasicSimpleType(KeywordTable.GYEAR,
                26,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_GYEAR.setValidationFacet(new XSDGYear(XS_GYEAR));

        XS_HEX_BINARY = new BasicSimpleType(KeywordTable.HEXBINARY,
                28,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_HEX_BINARY.setValidationFacet(new XSDHexBinary(XS_HEX_BINARY));

        // ID and IDREF both derive from NCName, which is already assigned at this point.
        XS_ID = new BasicSimpleType(KeywordTable.ID, 
                29,
                BasicTypes.XS_NCNAME);
        XS_ID.setValidationFacet(new XSDId(XS_ID));

        XS_IDREF = new BasicSimpleType(KeywordTable.IDREF,
                30,
                BasicTypes.XS_NCNAME);
        XS_IDREF.setValidationFacet(new XSDIdRef(XS_IDREF));

        XS_IDREFS = new BasicSimpleType(KeywordTable.IDREFS,
                31, null);
        XS_IDREFS.setValidationFacet(new XSDIdRefs(XS_IDREFS));

        XS_LANGUAGE = new BasicSimpleType(KeywordTable.LANGUAGE,
                34,
                BasicTypes.XS_TOKEN);
        XS_LANGUAGE.setValidationFacet(new XSDLanguage(XS_LANGUAGE));        

        // nonPositiveInteger is built before negativeInteger because the latter reads it as its
        // base; both ultimately hang off integer.
        XS_NON_POSITIVE_INTEGER = new BasicSimpleType(
                KeywordTable.NON_POSITIVE_INTEGER,
                42,
                BasicTypes.XS_INTEGER);
        XS_NON_POSITIVE_INTEGER.setValidationFacet(new XSDNonPositiveInteger(
                XS_NON_POSITIVE_INTEGER));

        XS_NEGATIVE_INTEGER = new BasicSimpleType(
                KeywordTable.NEGATIVE_INTEGER,
                38,
                BasicTypes.XS_NON_POSITIVE_INTEGER);
        XS_NEGATIVE_INTEGER.setValidationFacet(new XSDNegativeInteger(
                XS_NEGATIVE_INTEGER));        

        XS_NMTOKEN = new BasicSimpleType(KeywordTable.NMTOKEN,
                39,
                BasicTypes.XS_TOKEN);
        XS_NMTOKEN.setValidationFacet(new XSDNmToken(XS_NMTOKEN));

        XS_NMTOKENS = new BasicSimpleType(KeywordTable.NMTOKENS,
                40, null);
        XS_NMTOKENS.setValidationFacet(new XSDNmTokens(XS_NMTOKENS));
        
        // nonNegativeInteger must precede positiveInteger and unsignedLong, which both take it as
        // their base.
        XS_NON_NEGATIVE_INTEGER = new BasicSimpleType(
                KeywordTable.NON_NEGATIVE_INTEGER,
                41,
                BasicTypes.XS_INTEGER);
        XS_NON_NEGATIVE_INTEGER.setValidationFacet(new XSDNonNegativeInteger(
                XS_NON_NEGATIVE_INTEGER));

        XS_NOTATION = new BasicSimpleType(KeywordTable.NOTATION,
                44,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_NOTATION.setValidationFacet(new XSDNotation(XS_NOTATION));

        XS_POSITIVE_INTEGER = new BasicSimpleType(
                KeywordTable.POSITIVE_INTEGER,
                45,
                BasicTypes.XS_NON_NEGATIVE_INTEGER);
        XS_POSITIVE_INTEGER.setValidationFacet(new XSDPositiveInteger(
                XS_POSITIVE_INTEGER));
        
        XS_QNAME = new BasicSimpleType(KeywordTable.QNAME,
                46,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_QNAME.setValidationFacet(new XSDQName(XS_QNAME));
        
        XS_TIME = new BasicSimpleType(KeywordTable.TIME,
                49,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XS_TIME.setValidationFacet(new XSDTime(XS_TIME));

        // The unsigned chain unsignedLong, unsignedInt, unsignedShort, unsignedByte is built in
        // that order, each after its base.
        XS_UNSIGNED_LONG = new BasicSimpleType(KeywordTable.UNSIGNED_LONG,
                53,
                BasicTypes.XS_NON_NEGATIVE_INTEGER);
        XS_UNSIGNED_LONG.setValidationFacet(new XSDUnsignedLong(
                XS_UNSIGNED_LONG));

        XS_UNSIGNED_INT = new BasicSimpleType(KeywordTable.UNSIGNED_INT,
                52,
                BasicTypes.XS_UNSIGNED_LONG);
        XS_UNSIGNED_INT
                .setValidationFacet(new XSDUnsignedInt(XS_UNSIGNED_INT));

        XS_UNSIGNED_SHORT = new BasicSimpleType(
                KeywordTable.UNSIGNED_SHORT,
                54,
                BasicTypes.XS_UNSIGNED_INT);
        XS_UNSIGNED_SHORT.setValidationFacet(new XSDUnsignedShort(
                XS_UNSIGNED_SHORT));

        XS_UNSIGNED_BYTE = new BasicSimpleType(KeywordTable.UNSIGNED_BYTE,
                51,
                BasicTypes.XS_UNSIGNED_SHORT);
        XS_UNSIGNED_BYTE.setValidationFacet(new XSDUnsignedByte(
                XS_UNSIGNED_BYTE));

        // dayTimeDuration and yearMonthDuration both derive from duration, which was created
        // earlier with id 19.
        XDT_DAY_TIME_DURATION = new BasicSimpleType(
                KeywordTable.DAY_TIME_DURATION,
                16,
                BasicTypes.XS_DURATION);
        XDT_DAY_TIME_DURATION.setValidationFacet(new XDTDayTimeDuration(
                XDT_DAY_TIME_DURATION));

        XDT_YEAR_MONTH_DURATION = new BasicSimpleType(
                KeywordTable.YEAR_MONTH_DURATION,
                55,
                BasicTypes.XS_DURATION);
        XDT_YEAR_MONTH_DURATION.setValidationFacet(new XDTYearMonthDuration(
                XDT_YEAR_MONTH_DURATION));

        // untypedAtomic gets id 4, which case 4 in getBasicType(int) maps back to
        // KeywordTable.UNTYPED_ATOMIC.
        XDT_UNTYPED_ATOMIC = new BasicSimpleType(
                KeywordTable.UNTYPED_ATOMIC,
                4,
                BasicTypes.XDT_ANY_ATOMIC_TYPE);
        XDT_UNTYPED_ATOMIC.setValidationFacet(new XDTUntypedAtomic(
                XDT_UNTYPED_ATOMIC));

        // mark anyAtomicType and untypedAtomic as reserved types.
        XDT_ANY_ATOMIC_TYPE.setIsReserved(true);
        XDT_UNTYPED_ATOMIC.setIsReserved(true);

        // The instance is created last because m_basicTypes is an instance field whose initializer
        // reads the static fields when the constructor runs. Creating it earlier would fill the
        // array with nulls, and the constructor's getName calls would throw NullPointerException.
        INSTANCE = new BasicTypes();
    }

    /**
     * Returns an instance of <code>BasicTypes</code>.
     * 
     * @return An instance of <code>BasicTypes</code>.
     */
    public static BasicTypes getInstance() {
        // Returns the object made at the end of the static initializer, which exists once class
        // loading finishes, so all callers share one instance.
        return INSTANCE;
    }

    /**
     * Private constructor.
     */
    private BasicTypes() {

        //
        // Creates and populates the QName table.
        //
        m_qNameTable = new QNameTable();

        // Names are added in array order. getType later reads m_basicTypes[uniqueId - 1], which
        // returns the matching type only when the id the table gives a name equals its array
        // position plus one; for example, anyType at index 0 needs id 1.
        for (int i = 0; i < m_basicTypes.length; i++) {
            // Every array element must be non-null here, which the order of the static initializer
            // guarantees.
            m_qNameTable.add(m_basicTypes[i].getName());
        }
    }

    /**
     * Returns <code>null</code>.
     * 
     * @see ValidationDocument#getElement(QName,
     *      com.drabenix.validation.SchemaComponent)
     */
    public final Element getElement(QName elementName, SchemaComponent type) {
        // Basic types declare no elements, so every element lookup misses whatever name or type is
        // passed.
        return null;
    }

    /**
     * Returns this map for component type <code>4</code> (types),
     * <code>null</code> otherwise.
     */
    public final Map getAllComponents(int componentType) {
        // 4 selects types. The map itself is returned, so callers get the read-only view whose
        // mutators throw.
        if (componentType == 4)
            return this;

        // No other component kind exists among the basic types.
        return null;
    }

    /**
     * Returns <code>null</code>.
     * 
     * @see ValidationDocument#getAttribute(QName,
     *      com.drabenix.validation.SchemaComponent)
     */
    public final Attribute getAttribute(QName attributeName, SchemaComponent type) {
        // Basic types declare no attributes, so this lookup always misses.
        return null;
    }

    /**
     * See <code>ValidationDocument.getType()</code>.
     */
    public final SchemaComponent getType(QName typeName) {
        // This is checked only when assertions are enabled; otherwise a null name throws
        // NullPointerException at the next line.
        assert typeName != null: "BasicTypes::getType(): name is null.";

        CharArrayReference namespaceURI = typeName.getNamespaceURI();
        CharArrayReference localName = typeName.getLocalName();

        // id holds the table entry found for the name, not a type id; its unique id is used as an
        // array index below.
        QName id = null;
        //
        // If namespace URI component of qName is null,
        // BasicTypes table is searched using the schema URI
        // first and then the XQuery URI.
        //
        if (namespaceURI == null) {
            // An unqualified name is tried under the schema namespace first, so a local name
            // registered under both URIs resolves to the schema type.
            id = m_qNameTable.find(KeywordTable.SCHEMA_URI, localName);

            if (id == null) {
                // This is reached only when the schema namespace has no entry for the local name.
                id = m_qNameTable.find(KeywordTable.XQUERY_URI, localName);
            }

            // One is subtracted from the found entry's unique id to index m_basicTypes. An id of 1
            // reads index 0, which holds anyType, while a miss in both namespaces returns null.
            return id != null ? m_basicTypes[id.getUniqueId() - 1] : null;
        } else {
            // A qualified name is looked up only under its own namespace, with no fallback to the
            // other URI.
            id = m_qNameTable.find(namespaceURI, localName);

            // A name not in the table yields null rather than an exception.
            return id != null ? m_basicTypes[id.getUniqueId() - 1] : null;
        }
    }

    /**
     * Returns <code>null</code>.
     * 
     * @see ValidationDocument#getAttributeGroup(QName)
     */
    public final AttributeGroup getAttributeGroup(QName attributeGroupName) {
        // Basic types define no attribute groups.
        return null;
    }

    /**
     * Returns the QName table for basic types.
     * 
     * @return QNameTable
     */
    public final QNameTable getQNameTable() {
        // Returns the same table object that keySet exposes, so both views stay identical.
        return m_qNameTable;
    }

    /**
     * Does nothing.
     * 
     * @see ValidationDocument#initContext(com.drabenix.validation.ValidationContext)
     */
    public final void initContext(ValidationContext context) {
    }

    /**
     * Returns <code>false</code>.
     * 
     * @see ValidationDocument#containsErrors()
     */
    public final boolean containsErrors() {
        // The basic types are built in code by the static initializer, so there are no errors to
        // report.
        return false;
    }

    /**
     * Returns <code>null</code>.
     * 
     * @see ValidationDocument#getNotation(QName)
     */
    public final Notation getNotation(QName notationName) {
        // Basic types define no notations.
        return null;
    }

    /**
     * Returns an iterator over the basic types for component type
     * <code>4</code> (types), an empty iterator otherwise.
     */
    public final Iterator getComponents(int componentType, boolean globalsOnly) {
        // The globalsOnly flag is ignored; for the types kind, every basic type is returned.
        if (componentType == 4) {
            // Iterates m_basicTypes in array order, which differs from type-id order (anyType,
            // then untyped with id 5, then anySimpleType with id 2).
            return new ArrayIterator(m_basicTypes);
        } else {
            // Any other component kind yields the shared empty iterator.
            return NullIterator.getInstance();
        }
    }

    /**
     * Returns the basic type with the given type id.
     */
    public final SchemaComponent get(int typeId) {
        // Delegates to getBasicType(int), so an unknown id follows that switch's default branch.
        return getBasicType(typeId);
    }

    /**
     * See <code>ValidationDocument.getComponentCount()</code>
     */
    public final int getComponentCount() {
        // Doubles size() with a left shift; for example, a table holding 53 names reports 106.
        return size() << 1;
    }

    /**
     * Returns an empty iterator.
     * 
     * @param substitutionGroupName <code>QName</code> name of a substitution
     *            group
     * @return <code>Iterator</code> empty iterator
     */
    public Iterator getSubstitutions(QName substitutionGroupName) {
        // Basic types have no substitution groups, so the name is ignored.
        return NullIterator.getInstance();
    }

    //
    // Abstract methods from java.util.Map
    //
    public final int size() {
        // The map size is the number of names the constructor put into the QName table.
        return m_qNameTable.getSize();
    }

    public final boolean isEmpty() {
        // The table is filled in the constructor and the mutators all throw, so the map is never
        // empty.
        return false;
    }

    public final boolean containsKey(Object key) {
        // This is an assertion only. With assertions off, a non-QName key fails with
        // ClassCastException at the cast, and a null key fails with NullPointerException when its
        // namespace is read.
        assert key instanceof QName : "BasicTypes::containsKey(): key is not a QName.";

        QName qName = (QName) key;

        // Unlike getType, a key with a null namespace URI is passed to find as is, without the
        // schema-then-XQuery fallback.
        return m_qNameTable.find(qName.getNamespaceURI(), qName.getLocalName()) != null;
    }

    public boolean containsValue(Object value) {
        // This is an assertion only; with assertions off, a non-SchemaComponent value fails at the
        // cast instead.
        assert value instanceof SchemaComponent: 
            "BasicTypes::containsValue(): value is not a SchemaComponent.";

        SchemaComponent type = (SchemaComponent) value;

        // The value's own name is used as the lookup key, so only a value whose name is registered
        // can match.
        QName name = type.getName();

        // The comparison is by identity: the value counts only if it is the very object stored
        // under its name, so a distinct component with an equal name gives false.
        return getType(name) == type;
    }

    public final Object get(Object key) {
        // This is an assertion only; with assertions off, a wrong key type fails at the cast in
        // the next line.
        assert key instanceof QName : "BasicTypes::get(): key is not a QName.";

        // Goes through getType, so a key with a null namespace gets the schema-then-XQuery
        // fallback that containsKey does not apply.
        return getType((QName) key);
    }

    public final Object put(Object key, Object value) {
        // The shared singleton keeps fixed contents, so every attempt to add an entry throws.
        throw new UnsupportedOperationException(
                "BasicTypes cannot be modified.");
    }

    /**
     * Removal throws for the same reason, keeping all basic types registered.
     */
    public final Object remove(Object key) {
        throw new UnsupportedOperationException(
                "BasicTypes cannot be modified.");
    }

    /**
     * Bulk insertion is refused like put.
     */
    public final void putAll(Map t) {
        throw new UnsupportedOperationException(
                "BasicTypes cannot be modified.");
    }

    /**
     * Clearing is refused, which is why isEmpty can always answer false.
     */
    public final void clear() {
        throw new UnsupportedOperationException(
                "BasicTypes cannot be modified.");
    }

    public final Set keySet() {
        // Returns the QName table itself as the key set, the same object getQNameTable hands out.
        return m_qNameTable;
    }

    public final Collection values() {
        // values is unsupported; the components are reachable through getComponents or entrySet
        // instead.
        throw new UnsupportedOperationException("values()");
    }

    public final Set entrySet() {
        // The set is built over m_basicTypes and holds the SchemaComponent objects themselves
        // rather than key-value entries.
        return new ArraySet(m_basicTypes);
    }

    /**
     * Returns the basic type with the given name.
     */
    public final SchemaComponent getBasicType(QName typeName) {
        // This is a plain alias for getType and keeps its null-namespace fallback.
        return getType(typeName);
    }

    /**
     * Returns the basic type with the given type id.
     */
    public final SchemaComponent getBasicType(int typeId) {
        // Each case resolves its keyword name through getType instead of returning the static
        // field, so the result depends on the QName table. The ids are those passed to
        // BasicSimpleType in the static initializer; for example, 13 gives byte.
        switch (typeId) {
        case 1:
            return getType(KeywordTable.ANY_TYPE);

        case 2:
            return getType(KeywordTable.ANY_SIMPLE_TYPE);

        case 3:
            return getType(KeywordTable.ANY_ATOMIC_TYPE);

        case 10:
            return getType(KeywordTable.ANY_URI);

        case 11:
            return getType(KeywordTable.BASE64_BINARY);

        case 12:
            return getType(KeywordTable.BOOLEAN);

        case 13:
            return getType(KeywordTable.BYTE);

        case 14:
            return getType(KeywordTable.DATE);

        case 15:
            return getType(KeywordTable.DATETIME);

        case 16:
            return getType(KeywordTable.DAY_TIME_DURATION);

        case 17:
            return getType(KeywordTable.DECIMAL);

        case 18:
            return getType(KeywordTable.DOUBLE);

        case 19:
            return getType(KeywordTable.DURATION);

        case 20:
            return getType(KeywordTable.ENTITIES);

        case 21:
            return getType(KeywordTable.ENTITY);

        case 22:
            return getType(KeywordTable.FLOAT);

        case 23:
            return getType(KeywordTable.GDAY);

        case 24:
            return getType(KeywordTable.GMONTH);

        case 25:
            return getType(KeywordTable.GMONTHDAY);

        case 26:
            return getType(KeywordTable.GYEAR);

        case 27:
            return getType(KeywordTable.GYEARMONTH);

        case 28:
            return getType(KeywordTable.HEXBINARY);

        case 29:
            return getType(KeywordTable.ID);

        case 30:
            return getType(KeywordTable.IDREF);

        case 31:
            return getType(KeywordTable.IDREFS);

        case 32:
            return getType(KeywordTable.INT);

        case 33:
            return getType(KeywordTable.INTEGER);

        case 34:
            return getType(KeywordTable.LANGUAGE);

        case 35:
            return getType(KeywordTable.LONG);

        case 36:
            return getType(KeywordTable.NAME);

        case 37:
            return getType(KeywordTable.NCNAME);

        case 38:
            return getType(KeywordTable.NEGATIVE_INTEGER);

        case 39:
            return getType(KeywordTable.NMTOKEN);

        case 40:
            return getType(KeywordTable.NMTOKENS);

        case 41:
            return getType(KeywordTable.NON_NEGATIVE_INTEGER);

        case 42:
            return getType(KeywordTable.NON_POSITIVE_INTEGER);

        case 43:
            return getType(KeywordTable.NORMALIZED_STRING);

        case 44:
            return getType(KeywordTable.NOTATION);

        case 45:
            return getType(KeywordTable.POSITIVE_INTEGER);

        case 46:
            return getType(KeywordTable.QNAME);

        case 47:
            return getType(KeywordTable.SHORT);

        case 48:
            return getType(KeywordTable.STRING);

        case 49:
            return getType(KeywordTable.TIME);

        case 50:
            return getType(KeywordTable.TOKEN);

        case 51:
            return getType(KeywordTable.UNSIGNED_BYTE);

        case 52:
            return getType(KeywordTable.UNSIGNED_INT);

        case 53:
            return getType(KeywordTable.UNSIGNED_LONG);

        case 54:
            return getType(KeywordTable.UNSIGNED_SHORT);

        case 55:
            return getType(KeywordTable.YEAR_MONTH_DURATION);

        // 5 and 4 are listed out of numeric order; in a switch, the order of cases does not affect
        // which one matches.
        case 5:
            return getType(KeywordTable.UNTYPED);

        case 4:
            return getType(KeywordTable.UNTYPED_ATOMIC);
            
        // 57 and 58, restricted-xpath and xpath, are the highest ids that map to a type.
        case 57:
            return getType(KeywordTable.RESTRICTED_XPATH);
            
        case 58:
            return getType(KeywordTable.XPATH);

        // 56 (void) is a data type id with no basic type.
        case 56:
            return null;

        // Ids 6 to 9, ids below 1 and ids above 58 all land here.
        default:
            // This fires only with assertions enabled; otherwise an invalid id returns null, the
            // same result as id 56.
            assert false : "Invalid type id (" + typeId + ").";
            return null;
        }
    }
}
