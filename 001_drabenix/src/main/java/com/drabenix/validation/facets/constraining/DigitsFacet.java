/*
 * Holds the totalDigits and fractionDigits limits of a numeric type, each with a fixed flag, and
 * checks numeric values against them. Both limits start unset at INFINITY. The parse methods fill
 * them from schema attribute text and report missing or malformed values through the context.
 * merge accepts a digits facet and applies each limit it sets through mergeTotalDigits and then
 * mergeFractionDigits. These refuse changes to a fixed limit, any widening of a limit, and a
 * fraction limit above the total. validate takes the digit counts from the typed value in the
 * annotation, not from the element text.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.facets.simple.XSDPositiveInteger;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;

public abstract class DigitsFacet
	extends RestrictionFacet
{
	public static final int		CLASS				= 197;
	// INFINITY means the facet is not set.
	private int					m_totalDigits;
	private int					m_fractionDigits;
	/**
	 * Set from a fixed attribute or taken from a replacement during a merge. Once true, every
	 * later merge that tries to change the matching limit is refused.
	 */
	private boolean				m_isTotalDigitsFixed;
	private boolean				m_isFractionDigitsFixed;
	/**
	 * Equals Integer.MAX_VALUE, so a digit count never exceeds an unset limit in validate.
	 */
	protected static final int	INFINITY			= 2147483647;
	/**
	 * Facet names used in the fixed-value and fixed-modification error messages.
	 */
	protected static final CharArrayReference	TOTAL_DIGITS	= new CharString(
			"totalDigits");
	protected static final CharArrayReference	FRACTION_DIGITS	= new CharString(
			"fractionDigits");

	public DigitsFacet(SchemaComponent schemaComponent)
	{
		super(schemaComponent);
		m_totalDigits = INFINITY;
		m_fractionDigits = INFINITY;
		m_isTotalDigitsFixed = false;
		m_isFractionDigitsFixed = false;
	}

	/**
	 * Sets both limits and both flags as given; INFINITY as a limit leaves that limit unset.
	 */
	public DigitsFacet(SchemaComponent schemaComponent, int totalDigits,
			int fractionDigits, boolean isTotalDigitsFixed,
			boolean isFractionDigitsFixed)
	{
		super(schemaComponent);
		m_totalDigits = totalDigits;
		m_fractionDigits = fractionDigits;
		m_isTotalDigitsFixed = isTotalDigitsFixed;
		m_isFractionDigitsFixed = isFractionDigitsFixed;
	}

	public DigitsFacet(SchemaComponent schemaComponent, DigitsFacet digitsFacet)
	{
		// Copies the limits and flags from digitsFacet; the schema component comes from the
		// argument instead.
		super(schemaComponent);

		m_totalDigits = digitsFacet.m_totalDigits;
		m_fractionDigits = digitsFacet.m_fractionDigits;
		m_isTotalDigitsFixed = digitsFacet.m_isTotalDigitsFixed;
		m_isFractionDigitsFixed = digitsFacet.m_isFractionDigitsFixed;
	}

	public void validate(ValidationContext vc, CharArrayReference element,
			TypeAnnotation typeAnnotation) throws ValidationException
	{
		assert typeAnnotation != null : "DigitsFacet::validate(): typeAnnotation is null.";
		// The annotation must carry an XSNumeric typed value. The asserts check this only when
		// assertions are enabled; otherwise a wrong type fails at the cast.
		TypedValue typedValue = typeAnnotation.getTypedValue();

		assert typedValue instanceof XSNumeric : "DigitsFacet::validate(): typedValue non-numeric.";

		XSNumeric numericValue = (XSNumeric) typedValue;

		// The checks run only for a non-null element and are independent, so one value can report
		// both errors. For example, 123.45 has 3 integer and 2 fraction digits, which exceeds
		// totalDigits 4 (5 > 4) and fractionDigits 1 (2 > 1).
		if (element != null)
		{
			if (numericValue.getIntegerLength()
					+ numericValue.getFractionalLength() > m_totalDigits)
			{
				vc.error(ValidationConstraint.totalDigitsExceeded(this
						.getSchemaComponent().toString(), typedValue
						.toString(), m_totalDigits));
			}

			if (numericValue.getFractionalLength() > m_fractionDigits)
			{
				vc.error(ValidationConstraint.fractionDigitsExceeded(this
						.getSchemaComponent().toString(), typedValue
						.toString(), m_fractionDigits));
			}
		}
	}

	/** {@inheritDoc} */
	public int getClassId()
	{
		return CLASS;
	}

	public boolean merge(ValidationContext vc, ValidationFacet replacement,
			boolean restriction) throws ValidationException
	{
		// Each limit the replacement carries is merged, whatever its id: a facet that has taken
		// in the other digits facet holds both. All three cases cast the replacement to DigitsFacet.
		switch (replacement.getClassId())
		{
			case TotalDigits.CLASS:
			case FractionDigits.CLASS:
			case DigitsFacet.CLASS:
			{
				DigitsFacet digits = (DigitsFacet) replacement;

				// only the digits facets set on the replacement are merged;
				// changing one should not change the other.
				if (digits.m_totalDigits != INFINITY)
				{
					mergeTotalDigits(vc, digits);
				}

				if (digits.m_fractionDigits != INFINITY)
				{
					mergeFractionDigits(vc, digits);
				}
				break;
			}
			default:
				return false;
		}
		return true;
	}

	//	totalDigits = totalDigitsMissingValue |
	//	invalidTotalDigitsValue |
	//	nonFixed TotalDigits
	//	fractionDigits = fractionDigitsMissingValue |
	//	invalidFractionDigitsValue |
	//	nonFixedFractionDigits

	protected void parseTotalDigitsValue(ValidationContext vc,
			CharArrayReference value) throws ValidationException
	{
		if (value == null)
		{
			vc.error(SchemaRepresentationConstraint.totalDigitsMissingValue());
		}
		else
		{
			// A null from XSDPositiveInteger.parse marks text that cannot be parsed; the error is
			// reported and the current limit stays unchanged.
			Integer temp = XSDPositiveInteger.parse(value);

			if (temp != null)
			{
				m_totalDigits = temp;
			}
			else
			{
				vc.error(SchemaRepresentationConstraint
						.totalDigitsInvalidValue(value.toString()));
			}
		}
	}

	protected void parseFractionDigitsValue(ValidationContext vc,
			CharArrayReference value) throws ValidationException
	{
		if (value == null)
		{
			vc.error(SchemaRepresentationConstraint
					.fractionDigitsMissingValue(this.getSchemaComponent().toString()));
		}
		else
		{
			Integer temp = XSDPositiveInteger.parse(value);

			if (temp != null)
			{
				m_fractionDigits = temp;
			}
			else
			{
				vc.error(SchemaRepresentationConstraint.fractionDigitsInvalidValue(
						this.getSchemaComponent().toString(), value.toString()));
			}
		}
	}

	protected void parseTotalDigitsFixed(ValidationContext vc,
			CharArrayReference value) throws ValidationException
	{
		// A null result marks a value that cannot be read as a boolean; the error is reported and
		// the flag stays as it was.
		Boolean temp = XSDBoolean.parse(value, false);

		if (temp != null)
		{
			m_isTotalDigitsFixed = temp.booleanValue();
		}
		else
		{
			vc.error(SchemaRepresentationConstraint.fixedValueInvalid(this
					.getSchemaComponent().toString(), TOTAL_DIGITS.toString(),
					value.toString()));
		}
	}

	protected void parseFractionDigitsFixed(ValidationContext vc,
			CharArrayReference value) throws ValidationException
	{
		Boolean temp = XSDBoolean.parse(value, false);

		if (temp != null)
		{
			m_isFractionDigitsFixed = temp.booleanValue();
		}
		else
		{
			vc.error(SchemaRepresentationConstraint.fixedValueInvalid(this
					.getSchemaComponent().toString(), FRACTION_DIGITS
					.toString(), value.toString()));
		}
	}

	protected void mergeTotalDigits(ValidationContext vc,
			DigitsFacet replacement) throws ValidationException
	{
		// A fixed totalDigits refuses every replacement, even one equal to the current limit.
		if (m_isTotalDigitsFixed)
		{
			vc.error(SchemaComponentConstraint.fixedFacetModification(
					this.getSchemaComponent().toString(), TOTAL_DIGITS
							.toString()));
		}
		else
		{

			// totalDigits is a positive integer.
			int m = replacement.m_totalDigits;
			// A fractionDigits carried by the same replacement is checked instead of the old one.
			int f = replacement.m_fractionDigits != INFINITY ? replacement.m_fractionDigits
					: m_fractionDigits;

			// we don't extend the scale..
			if (m_totalDigits < m)
			{
				vc.error(SchemaComponentConstraint.totalDigitsValidRestriction(
						this.getSchemaComponent().toString(), m, m_totalDigits));
			}
			else if (f != INFINITY && f > m)
			{
				vc.error(SchemaComponentConstraint
						.fractionExceedsTotalDigits(this.getSchemaComponent()
								.toString(), f, m));
			}
			else
			{
				m_totalDigits = m;
				// This is reached only while the limit is not fixed, so the replacement's flag
				// either leaves it open or locks it against later merges.
				m_isTotalDigitsFixed = replacement.m_isTotalDigitsFixed;
			}
		}
	}

	protected void mergeFractionDigits(ValidationContext vc,
			DigitsFacet replacement) throws ValidationException
	{
		if (m_isFractionDigitsFixed)
		{
			vc.error(SchemaComponentConstraint.fixedFacetModification(this
					.getSchemaComponent().toString(), FRACTION_DIGITS
					.toString()));
		}
		else
		{

			// fractionDigits is a positive integer.
			int n = replacement.m_fractionDigits;

			// we don't extend the scale..
			if (m_fractionDigits < n)
			{
				vc.error(SchemaComponentConstraint
						.fractionDigitsValidRestriction(this
								.getSchemaComponent().toString(), n,
								m_fractionDigits));
			}
			else if (n > m_totalDigits)
			{
				vc.error(SchemaComponentConstraint.fractionExceedsTotalDigits(
						this.getSchemaComponent().toString(), n, m_totalDigits));
			}
			else
			{
				m_fractionDigits = n;
				// As with totalDigits, this either leaves the fraction limit open or locks it
				// against later merges.
				m_isFractionDigitsFixed = replacement.m_isFractionDigitsFixed;
			}
		}

	}
}
