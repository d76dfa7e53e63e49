package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.MinExclusive;

/**
* Implementation for the schema built-in simple type "xs:positiveInteger".
*/
public class XSDPositiveInteger extends XSDNonNegativeInteger {
	/**
	 * Class id returned by getClassId.
	 */
	public static final int CLASS = 46;

	/**
	 * Creates new XSDPositiveInteger
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	public XSDPositiveInteger(SchemaComponent sc) {
		super(sc);
	}

	/**
	 * Create a derived instance of this {@code ValidationFacet}. For correct locator
	 * information, some validation facets must be attached to the schema component.
	 *
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	protected XSDPositiveInteger(SchemaComponent sc, XSDPositiveInteger original) {
		super(sc, original);
	}
	
	/**
	 * Obtain a reference to the unique identifier for the particular implementation of {@code ValidationFacet}. This identifier may be used
	 * where it would be more advantageous than using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getClassId() {
		return CLASS;
	}

	/**
	 * Create a facet for the new schema component that this facet will be restricted to. At this point the receiver
	 * decides if the facet actually needs to be added to the derived type and creates the application appropriate instance
	 * of the facet.
	 *
	 * @param sc The {@code SchemaComponent} to assign to the facet.
	 */
	public ValidationFacet copy(SchemaComponent sc) {
		return new XSDPositiveInteger(sc, this);
	}
	
	/**
	 * Obtain a reference to the unique identifier for the particular instance of {@code SimpleType}. This
	 * identifier may be used where it would be more advantageous than
	 * using traditional {@code instanceof} code.
	 *
	 * @return An {@code int} referecne to the unique identifier for the implementation class.
	 */
	public int getDataType() {
		return 45;
	}	
	
	/**
	 * Apply inherited limitation to this type upon object construction.
	 *
	 * @param context The active {@code ValidationContext}.
	 * @throws ValidationException If limits cannot be applied.
	 */
	protected void setLimits(ValidationContext context) throws ValidationException {
		// Both limit facets are attached to this type's own schema component.
		SchemaComponent parent = getSchemaComponent(); // A hint for all merge operations during building
		// FractionDigits 0 forbids a fractional part. MinExclusive "0" requires values greater
		// than zero. The last argument, 45, is the same value getDataType returns.
		merge(context, new FractionDigits(parent, 0), false);
		merge(context, new MinExclusive(context, parent, new CharString("0"), null, 45), false);
	}
	
	/**
	 * Validate a given char sequence against the facet. Being a value parser, the passed in char sequence
	 * include leading and trailing XML whitespace tokens in the form of 0x9, 0x20, 0xA, 0xD. Here we have
	 * no locator information (as there was no calling validation listener role) to pass to any thrown
	 * {@code ValidationException}. 
	 *
	 * @param charArrayReference A character sequence to be validated.
	 * @return {@code true} if the trimmed character sequence consists of digits only, otherwise {@code false}.
	 */
	public static boolean validate(CharSequence charArrayReference) {
		// Precondition: the argument is never null.
		assert charArrayReference != null : "XSDPositiveInteger::parse(): charArrayReference is null."; //$NON-NLS-1$
		char codePoint;
		int length = charArrayReference.length();

		int indexFirstTokenCharacter = 0;
		int indexLastTokenCharacter = length;

		// Trim leading and trailing whitespace from character sequence
		while (indexFirstTokenCharacter < indexLastTokenCharacter && CharacterClasses.isWhitespace(charArrayReference.charAt(indexFirstTokenCharacter))) {
			indexFirstTokenCharacter++;
		}		
		while (indexFirstTokenCharacter < indexLastTokenCharacter && CharacterClasses.isWhitespace(charArrayReference.charAt(indexLastTokenCharacter - 1))) {
			indexLastTokenCharacter--;
		}	
		
		// Only digits pass, so a sign is rejected. Zero passes here; the lower bound comes from
		// the MinExclusive facet set in setLimits.
		for (int i=indexLastTokenCharacter-1; i>=indexFirstTokenCharacter; i--) {
			codePoint = charArrayReference.charAt(i);
			if (!CharacterClasses.isDigit(codePoint)) {
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Parse a character sequence for a built-in type. Being a value parser, the passed in char sequence
	 * include leading and trailing XML whitespace tokens in the form of 0x9, 0x20, 0xA, 0xD. The meaning
	 * of this method is analogous to that of the {code validate(CharSequence)} method, the only difference
	 * being that here we have no locator information (as there was no calling validation listener role) to
	 * pass to any thrown {@code ValidationException}. In the event of a parse error, {@code null} is
	 * returned.
	 *
	 * @param charArrayReference A character sequence to be parsed.
	 * @return An {@code Integer} that represents this character sequence, or if the character sequence
	 * 		   is still not valid, and {@code null} value is returned.
	 */
	public static Integer parse(CharSequence charArrayReference) {
		assert charArrayReference != null : "XSDPositiveInteger::parse(): charArrayReference is null."; //$NON-NLS-1$
		char codePoint;
		int length = charArrayReference.length();

		int indexFirstTokenCharacter = 0;
		int indexLastTokenCharacter = length;

		// Trim leading and trailing whitespace from character sequence
		while (indexFirstTokenCharacter < indexLastTokenCharacter && CharacterClasses.isWhitespace(charArrayReference.charAt(indexFirstTokenCharacter))) {
			indexFirstTokenCharacter++;
		}		
		while (indexFirstTokenCharacter < indexLastTokenCharacter && CharacterClasses.isWhitespace(charArrayReference.charAt(indexLastTokenCharacter - 1))) {
			indexLastTokenCharacter--;
		}	
		
		// Construct cannonical integer value int value
		long multiplicand = 1;
		long product = 0;
		for (int i=indexLastTokenCharacter-1; i>=indexFirstTokenCharacter; i-- ) {
			codePoint = charArrayReference.charAt(i);
			if (CharacterClasses.isDigit(codePoint)) {
				// Subtracting 48, the code of '0', gives the digit's value.
				product += (codePoint - 48) * multiplicand;
				if (product > Integer.MAX_VALUE) {
					product = Integer.MAX_VALUE;
				}
				// (m << 3) + (m << 1) is 8m + 2m = 10m. For "305": product becomes 5, then 5, then
				// 305, while m goes 1, 10, 100, 1000.
				if (multiplicand <= Integer.MAX_VALUE) {
					multiplicand = (multiplicand << 3) + (multiplicand << 1);
				}
			} else {
				return null;
			}
		}
		// An empty argument yields null rather than 0.
		return (indexLastTokenCharacter != indexFirstTokenCharacter) ? new Integer((int) product) : null;	
	}
}
