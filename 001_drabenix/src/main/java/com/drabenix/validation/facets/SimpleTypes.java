/*
 * Maps an integer data type index to a newly constructed simple-type validation facet bound to the
 * given schema component. The method holds no state of its own, and every call that matches a case
 * builds a fresh facet object, so results are never shared between callers. The handled indexes
 * form a sparse set: 1, 2, 5, 10 to 15 and 17 to 54. Any other index reaches the default branch.
 * That branch trips an assertion when assertions are enabled; otherwise the method returns null,
 * so callers must be ready for a null facet.
 */
package com.drabenix.validation.facets;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.simple.XDTUntyped;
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
import com.drabenix.validation.facets.simple.XSDShort;
import com.drabenix.validation.facets.simple.XSDString;
import com.drabenix.validation.facets.simple.XSDTime;
import com.drabenix.validation.facets.simple.XSDToken;
import com.drabenix.validation.facets.simple.XSDUnsignedByte;
import com.drabenix.validation.facets.simple.XSDUnsignedInt;
import com.drabenix.validation.facets.simple.XSDUnsignedLong;
import com.drabenix.validation.facets.simple.XSDUnsignedShort;

/**
 * Factory class used to generate primitive or derived simple types.
 */
public final class SimpleTypes {
  /**
   * Generate a primitive or derived simple type.
   * 
   * @param dataTypeIndex Simple type identifier.
   * @param schemaComponent Parent schema component.
   * 
   * @return Simple type.
   */
  public static ValidationFacet getSimpleType(
    int dataTypeIndex, SchemaComponent schemaComponent) {
    // Starts as null and stays null unless a case assigns it, which is what the caller receives
    // for an unhandled index when assertions are off.
    ValidationFacet validationFacet = null;

    // The switch matches by value, so the order of the cases has no effect on which one runs. For
    // example, index 5 is listed last but still selects its own case.
    switch (dataTypeIndex) {
      // Each case constructs a new facet with the schemaComponent argument. Two calls with the
      // same index therefore return two distinct objects, each tied to the component it was given.
      case 1 : {
        validationFacet = new XSDAnyType(schemaComponent);
        break;
      }
      case 2 : {
        validationFacet = new XSDAnySimpleType(schemaComponent);
        break;
      }
      // Indexes 3, 4 and 6 to 9 have no case. The numbered run jumps from 2 straight to 10, with 5
      // handled separately at the end.
      case 10 : {
        validationFacet = new XSDAnyURI(schemaComponent);
        break;
      }
      case 11 : {
        validationFacet = new XSDBase64Binary(schemaComponent);
        break;
      }
      case 12 : {
        validationFacet = new XSDBoolean(schemaComponent);
        break;
      }
      case 13 : {
        validationFacet = new XSDByte(schemaComponent);
        break;
      }
      case 14 : {
        validationFacet = new XSDDate(schemaComponent);
        break;
      }
      case 15 : {
        validationFacet = new XSDDateTime(schemaComponent);
        break;
      }
      // There is no case for 16, because index 15 is followed directly by 17. Passing 16 therefore
      // goes to the default branch and yields null when assertions are disabled.
      case 17 : {
        validationFacet = new XSDDecimal(schemaComponent);
        break;
      }
      case 18 : {
        validationFacet = new XSDDouble(schemaComponent);
        break;
      }
      case 19 : {
        validationFacet = new XSDDuration(schemaComponent);
        break;
      }
      case 20 : {
        validationFacet = new XSDEntities(schemaComponent);
        break;
      }
      case 21 : {
        validationFacet = new XSDEntity(schemaComponent);
        break;
      }
      case 22 : {
        validationFacet = new XSDFloat(schemaComponent);
        break;
      }
      case 23 : {
        validationFacet = new XSDGDay(schemaComponent);
        break;
      }
      case 24 : {
        validationFacet = new XSDGMonth(schemaComponent);
        break;
      }
      case 25 : {
        validationFacet = new XSDGMonthDay(schemaComponent);
        break;
      }
      case 26 : {
        validationFacet = new XSDGYear(schemaComponent);
        break;
      }
      case 27 : {
        validationFacet = new XSDGYearMonth(schemaComponent);
        break;
      }
      case 28 : {
        validationFacet = new XSDHexBinary(schemaComponent);
        break;
      }
      case 29 : {
        validationFacet = new XSDId(schemaComponent);
        break;
      }
      case 30 : {
        validationFacet = new XSDIdRef(schemaComponent);
        break;
      }
      case 31 : {
        validationFacet = new XSDIdRefs(schemaComponent);
        break;
      }
      case 32 : {
        validationFacet = new XSDInt(schemaComponent);
        break;
      }
      case 33 : {
        validationFacet = new XSDInteger(schemaComponent);
        break;
      }
      case 34 : {
        validationFacet = new XSDLanguage(schemaComponent);
        break;
      }
      case 35 : {
        validationFacet = new XSDLong(schemaComponent);
        break;
      }
      case 36 : {
        validationFacet = new XSDName(schemaComponent);
        break;
      }
      case 37 : {
        validationFacet = new XSDNCName(schemaComponent);
        break;
      }
      case 38 : {
        validationFacet = new XSDNegativeInteger(schemaComponent);
        break;
      }
      case 39 : {
        validationFacet = new XSDNmToken(schemaComponent);
        break;
      }
      case 40 : {
        validationFacet = new XSDNmTokens(schemaComponent);
        break;
      }
      case 41 : {
        validationFacet = new XSDNonNegativeInteger(schemaComponent);
        break;
      }
      case 42 : {
        validationFacet = new XSDNonPositiveInteger(schemaComponent);
        break;
      }
      case 43 : {
        validationFacet = new XSDNormalizedString(schemaComponent);
        break;
      }
      case 44 : {
        validationFacet = new XSDNotation(schemaComponent);
        break;
      }
      case 45 : {
        validationFacet = new XSDPositiveInteger(schemaComponent);
        break;
      }
      case 46 : {
        validationFacet = new XSDQName(schemaComponent);
        break;
      }
      case 47 : {
        validationFacet = new XSDShort(schemaComponent);
        break;
      }
      case 48 : {
        validationFacet = new XSDString(schemaComponent);
        break;
      }
      case 49 : {
        validationFacet = new XSDTime(schemaComponent);
        break;
      }
      case 50 : {
        validationFacet = new XSDToken(schemaComponent);
        break;
      }
      case 51 : {
        validationFacet = new XSDUnsignedByte(schemaComponent);
        break;
      }
      case 52 : {
        validationFacet = new XSDUnsignedInt(schemaComponent);
        break;
      }
      case 53 : {
        validationFacet = new XSDUnsignedLong(schemaComponent);
        break;
      }
      // 54 is the highest index handled, so any larger value, like any negative one or 0, falls to
      // the default branch.
      case 54 : {
        validationFacet = new XSDUnsignedShort(schemaComponent);
        break;
      }
      // This case creates the only facet here whose class name does not begin with XSD. It sits
      // after the contiguous run, but matching is unaffected because the switch selects by value.
      case 5 : {
        validationFacet = new XDTUntyped(schemaComponent);
        break;
      }
      // The assertion fires only when the JVM runs with assertions enabled. Without them this
      // branch does nothing, control leaves the switch, and validationFacet is still null.
      default : {
        assert false : "SimpleTypes::getSimpleType(): "
            + "invalid data type.";
      }
    }

    // For a handled index this returns the newly built facet. For an unhandled index with
    // assertions disabled it returns null, which the caller has to check before using the result.
    return validationFacet;
  }
}
