package com.drabenix.validation;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.DataTypes;

/**
 * Comparability table for built-in data types, built once when the class loads. Two types are
 * comparable when either one derives from the other.
 */
public final class TypeProperties {

  /**
   * Matrix that holds whether to compare two built-in type.
   */
  private static BitVector[] COMPARABLE;

  static {
    BasicTypes basicTypes = BasicTypes.getInstance();

    int dataTypeLength = DataTypes.NAMES.length;
    // Indexed by data type id. Row 0 and the rows of ids without a name stay null.
    COMPARABLE = new BitVector[dataTypeLength];

    int left;
    int right;

    SchemaComponent leftComponent;
    SchemaComponent rightComponent;

    for (left = 1; left < dataTypeLength; left++) {

      // skip data type ids that have no name.

      if (DataTypes.NAMES[left] != null)
        COMPARABLE[left] = new BitVector(dataTypeLength);
      else
        continue;

      for (right = 1; right < dataTypeLength; right++) {
        if (DataTypes.NAMES[right] == null)
          continue;

        leftComponent  = basicTypes.getBasicType(left);
        rightComponent = basicTypes.getBasicType(right);

        if ((leftComponent == null) || (rightComponent == null))
          continue;

        // The test runs both ways, so each named pair gets the same answer either way round.
        if (leftComponent.isDerivedFrom(rightComponent) ||
            rightComponent.isDerivedFrom(leftComponent)) {
          COMPARABLE[left].set(right);
        }
      }

    } // finish initializing COMPARABLE.

  }

  /**
   * left must be a named id of at least 1. Otherwise its row is null and this throws
   * NullPointerException.
   */
  public static final boolean areComparable(int left, int right) {
    return COMPARABLE[left].test(right);
  }

  /**
   * For two given types, find their lowest common ancestor, starting the
   * search at the base of left.
   * 
   * @param left  A valid SchemaComponent.
   * @param right A valid SchemaComponent.
   * @return a SchemaComponent representation of the lowest common ancestor of
   *         left and right, or null if there is none.
   */
  public static final SchemaComponent lowestCommonAncestor(
      SchemaComponent left, SchemaComponent right) {
    assert (left != null) : "TypeProperties::lowestCommonAncestor(): " +
    "left is null.";
    assert (right != null) : "TypeProperties::lowestCommonAncestor(): " +
    "right is null.";

    // walk up the bases of left until right derives from one of them.

    SchemaComponent ancestor = left.getBase();

    // The search starts at left's base, so left itself is never returned, even when right derives
    // from left. The result is null once the base chain runs out.
    while ((ancestor != null) && !right.isDerivedFrom(ancestor)) {
      ancestor = ancestor.getBase();
    }

    return ancestor;
  }

}
