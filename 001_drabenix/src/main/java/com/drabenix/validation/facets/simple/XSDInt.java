/*
 * Validates xs:int values as a narrowed long facet. setLimits merges a zero fractionDigits facet
 * and inclusive bounds taken from the Integer limits. The static parseInt reads a digit range
 * straight into an int.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.MaxInclusive;
import com.drabenix.validation.facets.constraining.MinInclusive;

public class XSDInt extends XSDLong {
  public static final int CLASS = 33;



  public XSDInt(SchemaComponent schemaType) {
    super(schemaType);
  }

  protected XSDInt(SchemaComponent schemaType, XSDInt copy) {
    super(schemaType, copy);
  }

  /*
   * @see XSDLong#getClassId()
   */
  public int getClassId() {
    return CLASS;
  }

  public ValidationFacet copy(SchemaComponent schemaType) {
    return new XSDInt(schemaType, this);
  }

  /*
   * @see ValidationFacet#getDataType()
   */
  public int getDataType() {
    return 32;
  }

  /**
   * @throws ValidationException
   */
  protected void setLimits(ValidationContext context) throws ValidationException {
    SchemaComponent schemaType = getSchemaComponent();
    merge(context, new FractionDigits(schemaType, 0), false);
    // The bounds are given as the decimal text of the Integer limits, "2147483647" and
    // "-2147483648", so values are held to exactly the int range.
    merge(context, new MaxInclusive(context, schemaType,
        new CharString(Integer.toString(Integer.MAX_VALUE)), null, 32),
        false);
    merge(context, new MinInclusive(context, schemaType, new CharString(Integer
        .toString(Integer.MIN_VALUE)), null, 32), false);
  }

  /**
   * Fast parsing assuming the input string is whitespace-trimmed
   * and non-empty
   */
  public static final int parseInt(CharSequence source) {
    return parseInt(source, 0, source.length());
  }

  /**
   * Parses source[offset, offset+length) as an optional '-' followed by decimal digits. A '+'
   * sign, a space or any other non-digit throws NumberFormatException carrying only that
   * character, while an empty range or a lone '-' throws with the whole source text.
   */
  public static final int parseInt(CharSequence source, int offset, int length) {
    assert (source != null) : "XSDInt::parseInt(): charSequence is null.";

    long accumulated = 0;

    int end = offset + length;

    long factor = 1;

    char next;

    if (length == 0) {
      throw new NumberFormatException(source.toString());
    }

    boolean isNegative = source.charAt(offset) == '-';

    int first = isNegative ? offset + 1 : offset;

    if (first == end) {
      throw new NumberFormatException(source.toString());
    }

    // Digits are read from right to left, each scaled by the current power of ten, so "123" adds
    // 3, then 20, then 100.
    for (int i = end - 1; i >= first; i--) {
      next = source.charAt(i);
      if (!CharacterClasses.isDigit(next)) {
        throw new NumberFormatException(String.valueOf(next));
      }

      accumulated += (next - '0') * factor;
      // factor stops growing once it passes Integer.MAX_VALUE, at 10^10, so the long cannot
      // overflow, and any nonzero digit at that position already pushes the sum past the int
      // range.
      if (factor <= Integer.MAX_VALUE) {
        factor *= 10;
      }
      // A sum above Integer.MAX_VALUE is clamped. "-2147483648" exceeds it on its last digit and
      // returns Integer.MIN_VALUE, which is the exact value.
      if (accumulated > Integer.MAX_VALUE) {
        // overflow: clamp to the int range
        return isNegative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
      }
    }

    // This line is reached only when the magnitude fits an int, so negating and casting keep the
    // exact value.
    return (int) (isNegative ? -accumulated : accumulated);
  }
}
