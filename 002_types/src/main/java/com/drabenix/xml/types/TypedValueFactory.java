/*
 * Maps an integer type id to a new TypedValue of the matching class. Both methods switch over the
 * same id table: one returns an empty value, and the other passes a lexical reference to the
 * class's constructor. A type added to one switch therefore needs the same case in the other. The
 * ids agree with what each class's initialize assigns; for example, XDTUntyped sets 5 and XSAnyURI
 * sets 10. Ids with no case fall to the default, which fails an assertion when assertions are on
 * and otherwise yields null.
 */
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * TypedValueFactory provides <code>TypedValue</code> instances
 * based on a given type id.
 *
 */

public class TypedValueFactory {

    /**
     * Return a new <code>TypedValue</code> object whose
     * type matches the type ID provided as input argument.
     *
     * @pre typeId contains a valid type id.
     */
    public static TypedValue typedValueFor (int typeId) {
        // Each case builds a fresh object, so two calls with the same id never return the same
        // instance.
        switch (typeId) {
          case 1:
            return new XSAnyType();
          case 2:
            return new XSAnySimpleType();
		  case 3:
			return new XSAnyAtomicType();
		  case 4:
			return new XSUntypedAtomic();
		  // XDTUntyped's constructors are protected; the factory can call them only because it
		  // sits in the same package.
		  case 5:
			return new XDTUntyped();
          // Ids 6 through 9 have no case, so after 5 the table resumes at 10 and any id in that
          // gap reaches the default.
          case 10:
            return new XSAnyURI();
          case 11:
            return new XSBase64Binary();
          case 12:
            return new XSBoolean();
          case 13:
            return new XSByte();
          case 14:
            return new XSDate();
          case 15:
            return new XSDateTime();
          case 16:
            return new XSDayTimeDuration();
          case 17:
            return new XSDecimal();
          case 18:
            return new XSDouble();
          case 19:
            return new XSDuration();
          case 20:
            return new XSEntities();
          case 21:
            return new XSEntity();
          case 22:
            return new XSFloat();
          case 23:
            return new XSGDay();
          case 24:
            return new XSGMonth();
          case 25:
            return new XSGMonthDay();
          case 26:
            return new XSGYear();
          case 27:
            return new XSGYearMonth();
          case 28:
            return new XSHexBinary();
          case 29:
            return new XSId();
          case 30:
            return new XSIdRef();
          case 31:
            return new XSIdRefs();
          case 32:
            return new XSInt();
          case 33:
            return new XSInteger();
          case 34:
            return new XSLanguage();
          case 35:
            return new XSLong();
          case 36:
            return new XSName();
          case 37:
            return new XSNCName();
          case 38:
            return new XSNegativeInteger();
          case 39:
            return new XSNMToken();
          case 40:
            return new XSNMTokens();
          case 41:
            return new XSNonNegativeInteger();
          case 42:
            return new XSNonPositiveInteger();
          case 43:
            return new XSNormalizedString();
          case 44:
            return new XSNotation();
          case 45:
            return new XSPositiveInteger();
          case 46:
            return new XSQName();
          case 47:
            return new XSShort();
          case 48:
            return new XSString();
          case 49:
            return new XSTime();
          case 50:
            return new XSToken();
          case 51:
            return new XSUnsignedByte();
          case 52:
            return new XSUnsignedInt();
          case 53:
            return new XSUnsignedLong();
          case 54:
            return new XSUnsignedShort();
          case 55:
            return new XSYearMonthDuration();
          // Id 56 has no case, so the table skips from 55 to 57 and 56 ends in the default like
          // any other unknown id.
          case 57:
            return new XSRestrictedXPath();
          case 58:
            return new XSXPath();
          // The assert only runs when assertions are enabled; otherwise control leaves the switch
          // and the method returns null, so a caller that breaks the precondition gets no
          // exception for a bad id.
          default:
			assert false : "Invalid type id (" + typeId + ").";
        }

		// Reached only from the default, since every case returns; with assertions off, for
		// example, typedValueFor(56) returns null.
		return null;
    }

    /**
     * Return a new <code>TypedValue</code> object whose
     * type matches the type ID provided as input argument.
     * The TypedValue object returned is already set to its
     * lexicalized value.
     *
     * @pre typeId contains a valid type id.
     */
    public static TypedValue typedValueFor (int typeId,
                                            CharArrayReference lexicalized) {
        // Same id table as the single-argument method; each case hands lexicalized to the
        // one-argument constructor of the chosen class.
        switch (typeId) {
          // For the XSAnyType constructor, a null reference leaves the value empty, and a non-null
          // one attaches its array, offset and length.
          case 1:
            return new XSAnyType(lexicalized);
          case 2:
            return new XSAnySimpleType(lexicalized);
		  // XSAnyAtomicType's CharArrayReference constructor just delegates up to XSAnyType, so it
		  // follows the same null rule.
		  case 3:
			return new XSAnyAtomicType(lexicalized);
		  case 4:
			return new XSUntypedAtomic(lexicalized);
		  case 5:
			return new XDTUntyped(lexicalized);
          case 10:
            return new XSAnyURI(lexicalized);
          case 11:
            return new XSBase64Binary(lexicalized);
          case 12:
            return new XSBoolean(lexicalized);
          case 13:
            return new XSByte(lexicalized);
          case 14:
            return new XSDate(lexicalized);
          case 15:
            return new XSDateTime(lexicalized);
          case 16:
            return new XSDayTimeDuration(lexicalized);
          case 17:
            return new XSDecimal(lexicalized);
          case 18:
            return new XSDouble(lexicalized);
          case 19:
            return new XSDuration(lexicalized);
          case 20:
            return new XSEntities(lexicalized);
          case 21:
            return new XSEntity(lexicalized);
          case 22:
            return new XSFloat(lexicalized);
          case 23:
            return new XSGDay(lexicalized);
          case 24:
            return new XSGMonth(lexicalized);
          case 25:
            return new XSGMonthDay(lexicalized);
          case 26:
            return new XSGYear(lexicalized);
          case 27:
            return new XSGYearMonth(lexicalized);
          case 28:
            return new XSHexBinary(lexicalized);
          case 29:
            return new XSId(lexicalized);
          case 30:
            return new XSIdRef(lexicalized);
          case 31:
            return new XSIdRefs(lexicalized);
          case 32:
            return new XSInt(lexicalized);
          case 33:
            return new XSInteger(lexicalized);
          case 34:
            return new XSLanguage(lexicalized);
          case 35:
            return new XSLong(lexicalized);
          case 36:
            return new XSName(lexicalized);
          case 37:
            return new XSNCName(lexicalized);
          case 38:
            return new XSNegativeInteger(lexicalized);
          case 39:
            return new XSNMToken(lexicalized);
          case 40:
            return new XSNMTokens(lexicalized);
          case 41:
            return new XSNonNegativeInteger(lexicalized);
          case 42:
            return new XSNonPositiveInteger(lexicalized);
          case 43:
            return new XSNormalizedString(lexicalized);
          case 44:
            return new XSNotation(lexicalized);
          case 45:
            return new XSPositiveInteger(lexicalized);
          case 46:
            return new XSQName(lexicalized);
          case 47:
            return new XSShort(lexicalized);
          case 48:
            return new XSString(lexicalized);
          case 49:
            return new XSTime(lexicalized);
          case 50:
            return new XSToken(lexicalized);
          case 51:
            return new XSUnsignedByte(lexicalized);
          case 52:
            return new XSUnsignedInt(lexicalized);
          case 53:
            return new XSUnsignedLong(lexicalized);
          case 54:
            return new XSUnsignedShort(lexicalized);
          case 55:
            return new XSYearMonthDuration(lexicalized);
          // As in the first method, id 56 is absent here as well, so both switches keep the same
          // gaps.
          case 57:
		    return new XSRestrictedXPath(lexicalized);
          case 58:
            return new XSXPath(lexicalized);
          // An unknown id trips the assertion when enabled; otherwise the lexical argument is
          // ignored and the method falls through to return null.
          default:
			assert false : "Invalid type id (" + typeId + ").";
        }

		// Returns null for every id without a case, whether or not lexicalized is null.
		return null;
    }

}
