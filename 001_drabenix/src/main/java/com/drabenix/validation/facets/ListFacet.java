package com.drabenix.validation.facets;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationConstraint;

/**
 * Validation facet used to determine if the value is a valid list. Based on and
 * enforces the derivation by list rules.
 */
public class ListFacet extends AbstractAtomicFacet {
  /**
   * Constant identifying <code>list</code> constraint.
   */
  public final static int CLASS = 5;

  /**
   * Facet used to validate member of list facet.
   */
  protected AbstractAtomicFacet m_validationFacet;

  /**
   * Used to generate the list type facet name.
   */
  private final static CharArrayReference LIST_OF =
    new CharString("list of ");

  /**
   * Constructor to help support the copy method.
   * 
   * @param schemaComponent Parent schema component.
   * @param listFacet List facet to copy.
   */
  protected ListFacet(
    SchemaComponent schemaComponent,
    ListFacet listFacet) {
    super(schemaComponent, listFacet);

    // A null item facet stays null in the copy. Otherwise the item facet is copied and bound to
    // the new component.
    if (listFacet.m_validationFacet != null) {
      m_validationFacet =
        (AbstractAtomicFacet) listFacet.m_validationFacet.copy(schemaComponent);
    }
  }

  /**
   * Constructor.
   * 
   * @param schemaComponent Schema component this facet belongs to.
   */
  public ListFacet(SchemaComponent schemaComponent) {
    super(schemaComponent);
  }

  /**
   * Get class identifier.
   * 
   * @return Class identifier.
   */
  public int getClassId() {
    return CLASS;
  }

  /**
   * Validate the value according to the list derivation properties.
   */
  protected boolean validateType(
    ValidationContext validationContext,
    CharArrayReference value,
    TypeAnnotation typeAnnotation,
    boolean requireWellFormed)
    throws ValidationException {
    // The item facet must be set through setValidationFacet before any value is validated.
    assert m_validationFacet != null : "ListFacet::validate(): "
      + "m_validationFacet is null.";
    assert value != null : "ListFacet::validate(): " + "value is null.";

    if (typeAnnotation != null) {
      typeAnnotation.makeListType();
    }

    // One child annotation is shared by all items and is never handed back to the caller.
    TypeAnnotation childAnnotation = new TypeAnnotation();

    // Validate each whitespace separated item with the item facet.
    int valueLength = value.length();
    int startIndex = -1;
    int listCount = 0;

    // The loop splits the value on whitespace. For " a  bc " the items are [1,2) "a" and [4,6)
    // "bc", so listCount is 2.
    for (int currIndex = 0; currIndex < valueLength; currIndex++) {
      char ch = value.charAt(currIndex);

      if (!CharacterClasses.isWhitespace(ch)) {
        startIndex = currIndex;

        // The inner loop stops on the whitespace character, and the outer increment then moves
        // past it.
        for (++currIndex; currIndex < valueLength; currIndex++) {
          ch = value.charAt(currIndex);

          if (CharacterClasses.isWhitespace(ch)) {
            m_validationFacet.validate(
              validationContext,
              value.getSubSequence(startIndex, currIndex),
              childAnnotation);
            listCount++;
            startIndex = -1;
            break;
          }
        }
      }
    }

    // This handles a last item with no whitespace after it.
    if (startIndex >= 0) {
      m_validationFacet.validate(
        validationContext,
        value.getSubSequence(startIndex, valueLength),
        childAnnotation);
      listCount++;
    }

    // A value that is empty or only whitespace has zero items. It is reported only when
    // requireWellFormed is set, and false is returned either way. Items that fail their own
    // validation still count toward listCount.
    if (listCount == 0) {
      if (requireWellFormed) {
        validationContext.error(
          ValidationConstraint.simpleTypeValidation(
            getSchemaComponent().toString(),
            value.toString(),
            DataTypes.NAMES[getDataType()].toString()));
      }

      return false;
    } else {
      if (typeAnnotation != null) {
        typeAnnotation.setListCount(listCount);
      }

      return true;
    }
  }

  /**
   * Merge a facet according to the list derivation rules. Enumeration and
   * pattern facets go to the item facet, length facets to the list itself,
   * and a few other facets are reported as invalid for a list.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationFacet Constraining value to be copied.
   * @param restriction True for restriction, false otherwise.
   * 
   * @return Result of the merge, false if the facet does not apply.
   * 
   * @exception ValidationException If there is a fatal error validating the
   *            derivation.
   */
  public boolean merge(
    ValidationContext validationContext,
    ValidationFacet validationFacet,
    boolean restriction)
    throws ValidationException {
    // Ids not listed below return false without reporting an error.
    boolean isCompatible = false;

    switch (validationFacet.getClassId()) {
      case 61 :
        // fall through
      case 70 :
        {
          // Class ids 61 and 70 are applied to each item rather than to the list.
          isCompatible =
            m_validationFacet.merge(
              validationContext,
              validationFacet,
              restriction);

          break;
        }
      case 63 :
        // fall through
      case 66 :
        // fall through
      case 69 :
        {
          // Class ids 63, 66 and 69 constrain the list itself through the inherited merge.
          isCompatible =
            super.merge(validationContext, validationFacet, restriction);

          break;
        }
      case 64 :
        // fall through
      case 65 :
        // fall through
      case 67 :
        // fall through
      case 68 :
        // fall through
      case 293 :
        {
          // These ids are not allowed on a list and are reported as an error.
          validationContext.error(
            SchemaComponentConstraint.listDerivationInvalid(
              validationFacet.getName().toString(),
              getSchemaComponent().toString()));

          isCompatible = false;

          break;
        }
    }

    return isCompatible;
  }

  /**
   * Generate a copy of this object geared towards the specified schema
   * component.
   * 
   * @param schemaComponent Parent schema component.
   * 
   * @return A copy of this object.
   */
  public ValidationFacet copy(SchemaComponent schemaComponent) {
    return new ListFacet(schemaComponent, this);
  }

  /**
   * Return the data type count identifier based on primitive element type.
   */
  protected int getDataType() {
    // A list reports its item's data type, so the typed value set up in validate uses the item
    // type.
    return m_validationFacet.getDataType();
  }

  /**
   * Generate the name for a list. Format is "list of X".
   */
  public CharArrayReference getName() {
    // A new buffer is built on each call, so callers may keep the result.
    return new UnsyncStringBuffer().append(LIST_OF).append(
      m_validationFacet.getName());
  }

  /**
   * Return the white space property used for lists.
   * 
   * @param dtdBased Is currently not used.
   */
  protected int getWhiteSpace(boolean dtdBased) {
    return 1;
  }

  /**
   * Set the validation facet used to validate the individual content of the
   * list.
   * 
   * @param validationContext Interface used to communicate with the validator.
   * @param validationFacet Validation used to validate list item.
   */
  public final void setValidationFacet(
    ValidationContext validationContext,
    ValidationFacet validationFacet)
    throws ValidationException {
    // Only atomic item facets are allowed, and anything else is reported through the context.
    if (!(validationFacet instanceof AbstractAtomicFacet)) {
      validationContext.error(
        SchemaComponentConstraint.listOfAtomic(
          getSchemaComponent().toString(),
          validationFacet.toString()));
    }

    m_validationFacet = (AbstractAtomicFacet) validationFacet;
  }
}
