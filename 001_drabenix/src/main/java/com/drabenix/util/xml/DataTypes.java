/*
 * Maps each built-in data type id to its type name through the single static array NAMES, which a
 * caller indexes directly with the id. Because the index is the id itself, the array has 59 slots
 * for ids 0 to 58. A caller must check a slot for null before using it, since ids 0 and 6 to 9
 * hold no name. An id below 0 or above 58 lies outside the array, so Java throws
 * ArrayIndexOutOfBoundsException. From id 10 to 55 the XML Schema names run in alphabetical order,
 * ignoring case, so an entry inserted among them would change the name of every later id.
 */
package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The names of the built-in data types, by data type id.
 */
public final class DataTypes {

    /**
     * The type name for each data type id: the XML Schema local name, or
     * the toolkit's own name for 56 (void), 57 (restricted-xpath) and
     * 58 (xpath). Ids with no type (0 and 6 to 9) hold null.
     */
    public static final CharArrayReference[] NAMES = {
        null, // 0
        new CharString("anyType"), // 1
        new CharString("anySimpleType"), // 2
        new CharString("anyAtomicType"), // 3
        new CharString("untypedAtomic"), // 4
        new CharString("untyped"), // 5
        null, // 6
        null, // 7
        null, // 8
        null, // 9
        new CharString("anyURI"), // 10
        new CharString("base64Binary"), // 11
        new CharString("boolean"), // 12
        new CharString("byte"), // 13
        new CharString("date"), // 14
        new CharString("dateTime"), // 15
        new CharString("dayTimeDuration"), // 16
        new CharString("decimal"), // 17
        new CharString("double"), // 18
        new CharString("duration"), // 19
        new CharString("ENTITIES"), // 20
        new CharString("ENTITY"), // 21
        new CharString("float"), // 22
        new CharString("gDay"), // 23
        new CharString("gMonth"), // 24
        new CharString("gMonthDay"), // 25
        new CharString("gYear"), // 26
        new CharString("gYearMonth"), // 27
        new CharString("hexBinary"), // 28
        new CharString("ID"), // 29
        new CharString("IDREF"), // 30
        new CharString("IDREFS"), // 31
        new CharString("int"), // 32
        new CharString("integer"), // 33
        new CharString("language"), // 34
        new CharString("long"), // 35
        new CharString("Name"), // 36
        new CharString("NCName"), // 37
        new CharString("negativeInteger"), // 38
        new CharString("NMTOKEN"), // 39
        new CharString("NMTOKENS"), // 40
        new CharString("nonNegativeInteger"), // 41
        new CharString("nonPositiveInteger"), // 42
        new CharString("normalizedString"), // 43
        new CharString("NOTATION"), // 44
        new CharString("positiveInteger"), // 45
        new CharString("QName"), // 46
        new CharString("short"), // 47
        new CharString("string"), // 48
        new CharString("time"), // 49
        new CharString("token"), // 50
        new CharString("unsignedByte"), // 51
        new CharString("unsignedInt"), // 52
        new CharString("unsignedLong"), // 53
        new CharString("unsignedShort"), // 54
        new CharString("yearMonthDuration"), // 55
        new CharString("void"), // 56
        new CharString("restricted-xpath"), // 57
        new CharString("xpath"), // 58
    };

    /**
     * The class holds only the static table, so this private constructor keeps code outside the
     * class from making an instance. The table is read as DataTypes.NAMES[id]; for example,
     * DataTypes.NAMES[12] gives "boolean".
     */
    private DataTypes() {
    }
}
