/*
 * Holds at most one facet of each constraining kind for a schema component and applies them to
 * values. merge routes an incoming facet by its class id to a slot. The first facet of a kind is
 * stored as a copy, later ones are merged into the stored one, and an id with no slot is refused
 * with false. validate runs the length, min/max, enumeration, digits and pattern facets in that
 * order. The whiteSpace facet is not run there; it only picks the mode in normalize.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.TypedValue;

public class ConstrainingFacet
	implements ValidationFacet
{

	public static final int		CLASS				= 333;
	private SchemaComponent			m_schemaComponent;
	/**
	 * Each slot stays null until merge fills it, or setWhiteSpace for the whiteSpace slot;
	 * validate and the copy constructor skip null slots.
	 */
	private Enumeration		m_enumeration;
	private DigitsFacet			m_digitsFacet;
	private LengthFacet			m_lengthFacet;
	private MinMaxFacet			m_minMaxFacet;
	private PatternFacet		m_patternFacet;
	private WhiteSpaceFacet		m_whiteSpaceFacet;

	public ConstrainingFacet(SchemaComponent owner)
	{
		m_schemaComponent = owner;
	}

	protected ConstrainingFacet(SchemaComponent schemaComponent,
			ConstrainingFacet cf)
	{
		m_schemaComponent = schemaComponent;
		// Each present slot is rebuilt through that facet's own copy(schemaComponent), so the
		// copy's facets are tied to the new component.
		m_whiteSpaceFacet = cf.m_whiteSpaceFacet == null ? null
				: (WhiteSpaceFacet) cf.m_whiteSpaceFacet.copy(schemaComponent);
		m_lengthFacet = cf.m_lengthFacet == null ? null
				: (LengthFacet) cf.m_lengthFacet.copy(schemaComponent);
		m_minMaxFacet = cf.m_minMaxFacet == null ? null
				: (MinMaxFacet) cf.m_minMaxFacet.copy(schemaComponent);
		m_enumeration = cf.m_enumeration == null ? null
				: (Enumeration) cf.m_enumeration.copy(schemaComponent);
		m_digitsFacet = cf.m_digitsFacet == null ? null
				: (DigitsFacet) cf.m_digitsFacet.copy(schemaComponent);
		m_patternFacet = cf.m_patternFacet == null ? null
				: (PatternFacet) cf.m_patternFacet.copy(schemaComponent);
	}

	/**
	 * Validates the typed value against all the facets, without a validation
	 * context or type annotation.
	 * 
	 * @throws TLException
	 */
	public final void validate(TypedValue typedValue) throws TLException
	{
		this.validate(null, typedValue, null);
	}

	/** {@inheritDoc} */
	public final ConstrainingFacet getConstraining()
	{
		return null;
	}

	/** {@inheritDoc} */
	public int getClassId()
	{
		return CLASS;
	}

	/** {@inheritDoc} */
	public ValidationFacet copy(SchemaComponent schemaComponent)
	{
		return new ConstrainingFacet(schemaComponent, this);
	}

	public void validate(ValidationContext vc, CharArrayReference element,
			TypeAnnotation typeAnnotation) throws ValidationException
	{
		// Each present facet reports through vc. The whiteSpace slot is left out here because it
		// only chooses the normalization mode.
		if (m_lengthFacet != null)
		{
			m_lengthFacet.validate(vc, element, typeAnnotation);
		}

		if (m_minMaxFacet != null)
		{
			m_minMaxFacet.validate(vc, element, typeAnnotation);
		}

		if (m_enumeration != null)
		{
			m_enumeration.validate(vc, element, typeAnnotation);
		}

		if (m_digitsFacet != null)
		{
			m_digitsFacet.validate(vc, element, typeAnnotation);
		}

		if (m_patternFacet != null)
		{
			m_patternFacet.validate(vc, element, typeAnnotation);
		}

	}

	/** {@inheritDoc} */
	public boolean merge(ValidationContext vc, ValidationFacet mergeFacet,
			boolean restriction) throws ValidationException
	{
		assert mergeFacet != null : "ConstrainingFacet::merge(): facet is null.";

		// The first facet of a kind is stored as its copy(getSchemaComponent()) result, not as the
		// argument itself. Later facets of that kind go to the stored facet's merge, and its
		// result is returned.
		switch (mergeFacet.getClassId())
		{
			case 61: // enumeration
				if (m_enumeration != null)
				{
					return m_enumeration.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_enumeration = (Enumeration) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			// Ids 62 and 71 share the digits slot with DigitsFacet.CLASS, and the cast requires a
			// facet arriving under any of these ids to be a DigitsFacet.
			case 62:
			case 71:
			case DigitsFacet.CLASS:
				if (m_digitsFacet != null)
				{
					return m_digitsFacet.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_digitsFacet = (DigitsFacet) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			// These three ids share the length slot and the next four share the min/max slot; each
			// facet is cast to its slot's type.
			case 63:
			case 66:
			case 69:
				if (m_lengthFacet != null)
				{
					return m_lengthFacet.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_lengthFacet = (LengthFacet) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			case 64:
			case 65:
			case 67:
			case 68:
				if (m_minMaxFacet != null)
				{
					return m_minMaxFacet.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_minMaxFacet = (MinMaxFacet) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			case 70: // pattern
				if (m_patternFacet != null)
				{
					return m_patternFacet.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_patternFacet = (PatternFacet) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			case 293: // whiteSpace
				if (m_whiteSpaceFacet != null)
				{
					return m_whiteSpaceFacet
							.merge(vc, mergeFacet, restriction);
				}
				else
				{
					m_whiteSpaceFacet = (WhiteSpaceFacet) mergeFacet
							.copy(this.getSchemaComponent());
					return true;
				}
			// An unknown id leaves every slot unchanged and returns false without reporting an
			// error.
			default:
				return false;
		}
	}

	public ValidationFacet resolve(ValidationContext vc,
			ValidationDocument sd) throws ValidationException
	{
		return this; // There's no possible ambiguity here.
	}

	public final CharArrayReference getName()
	{
		return CharArrayReference.NULL_REFERENCE;
	}

	/**
	 * Performs whiteSpace normalization on the string, using this facet's
	 * whiteSpace setting if one is set and the given whiteSpace otherwise.
	 * 
	 * @param string
	 * @param whiteSpace
	 * @return whiteSpace-normalized value of string.
	 */
	public CharArrayReference normalize(CharArrayReference string,
			int whiteSpace)
	{
		if (m_whiteSpaceFacet != null)
		{
			whiteSpace = m_whiteSpaceFacet.getValue();
		}

		switch (whiteSpace)
		{
			case 0: // preserve
			{
				return string.copy(false);
			}
			case 1: // collapse
			{
				return Strings.normalize(string);
			}
			case 2: // replace
			{
				// Replace turns each tab, line feed and carriage return into one space, keeping
				// the length: a\tb\r\n becomes a, space, b, space, space.
				return new CharString(string.toString().replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
			}
			default:
				// Only 0, 1 and 2 are handled. Any other value fails the assertion when assertions
				// are enabled and otherwise returns null.
				assert false : "WhiteSpaceFacet::normalize(): unknown whiteSpace type.";
				return null;
		}
	}

	public final SchemaComponent getSchemaComponent()
	{
		return m_schemaComponent;
	}

	public final PatternFacet getPatternFacet()
	{
		return m_patternFacet;
	}

	public final Enumeration getEnumeration()
	{
		return m_enumeration;
	}

	public final MinMaxFacet getMinMaxFacet()
	{
		return m_minMaxFacet;
	}

	public final LengthFacet getLengthFacet()
	{
		return m_lengthFacet;
	}

	public final DigitsFacet getDigitsFacet()
	{
		return m_digitsFacet;
	}

	/**
	 * The whiteSpace facet, or null when none is set.
	 */
	public final WhiteSpaceFacet getWhiteSpaceFacet()
	{
		return m_whiteSpaceFacet;
	}

	public final void setWhiteSpace(int whiteSpace)
	{
		// The shared PRESERVE, COLLAPSE and REPLACE facets are stored directly, matching the modes
		// normalize uses for 0, 1 and 2. Any other value matches no case and leaves the current
		// whiteSpace facet as it was.
		switch (whiteSpace)
		{
			case 0:
			{
				m_whiteSpaceFacet = WhiteSpaceFacet.PRESERVE_FACET;
				break;
			}
			case 1:
			{
				m_whiteSpaceFacet = WhiteSpaceFacet.COLLAPSE_FACET;
				break;
			}
			case 2:
			{
				m_whiteSpaceFacet = WhiteSpaceFacet.REPLACE_FACET;
				break;
			}
		}
	}
}
