/*
 * Validates a value against an ordered list of member facets and accepts it as soon as one member
 * accepts it. Members are appended by add, or by merge for any id it does not handle itself.
 * validateType tries them in insertion order while the context is forced to throw, and reports the
 * chained failures of every member when none accepts. The display name is built lazily from the
 * members and cleared whenever one is added.
 */
package com.drabenix.validation.facets;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;

public class UnionFacet
	extends AbstractAtomicFacet
{

	public static final int	CLASS	= 11;

	/**
	 * Growable member array; only the first m_count slots are used, and resize adds SIZE_INCREMENT
	 * slots when the array is full.
	 */
	private ValidationFacet[]	m_facets;
	private int					m_count;
	/**
	 * Cached result of getName; add resets it to null so the next call rebuilds it with the new
	 * member.
	 */
	private CharArrayReference	m_name;
	private static final int	SIZE_INCREMENT	= 10;

	public UnionFacet(SchemaComponent schemaComponent)
	{
		super(schemaComponent);
		m_facets = new ValidationFacet[SIZE_INCREMENT];
		m_count = 0;
		m_name = null;
	}

	public UnionFacet(SchemaComponent schemaComponent, UnionFacet unionFacet)
	{
		super(schemaComponent, unionFacet);
		// Keeps the source's capacity and copies each used member with copy(schemaComponent), so
		// the copy's members are tied to the new component.
		m_facets = new ValidationFacet[unionFacet.m_facets.length];
		m_count = unionFacet.m_count;
		m_name = unionFacet.m_name;

		for (int i = 0; i < m_count; i++)
		{
			m_facets[i] = unionFacet.m_facets[i].copy(schemaComponent);
		}
	}

	protected int getDataType()
	{
		return -2;
	}

	public int getClassId()
	{
		return CLASS;
	}

	public void validate(ValidationContext vc, CharArrayReference element,
			TypeAnnotation typeAnnotation) throws ValidationException
	{

		this.validateType(vc, element, typeAnnotation, true);
	}

	protected boolean validateType(ValidationContext vc,
			CharArrayReference element, TypeAnnotation typeAnnotation,
			boolean add) throws ValidationException
	{
		ValidationException parentTE = null;
		ValidationException currentTE = null;
		// Exceptions are forced on so that a failing member throws and the next member can be
		// tried; the earlier mode is kept in streaming and restored before both returns.
		boolean streaming = vc.forceExceptions(true);

		for (int i = 0; i < m_count; i++)
		{
			try
			{
				m_facets[i].validate(vc, element, typeAnnotation);
				vc.forceExceptions(streaming);
				return true; // Finally validated.
			}
			catch (ValidationException te)
			{
				// chain the failures of all member types
				if (parentTE == null)
				{
					// The first failure becomes the reported root, and each later one is hung from
					// the end of the chain. With failing members A, B and C, the result reads A,
					// then A's own causes, then B and its causes, then C.
					parentTE = te;
					currentTE = te;
				}
				else
				{
					// A failed member may carry its own chain, so append at the end of it.
					Throwable tail = currentTE;
					while (tail.getCause() != null)
					{
						tail = tail.getCause();
					}
					tail.initCause(te);
					currentTE = te;
				}
			}
		}

		// The caller's mode is restored before reporting, so vc.error runs under that mode and not
		// the forced one.
		vc.forceExceptions(streaming);
		vc.error(parentTE);
		return false;
	}

	public boolean merge(ValidationContext vc, ValidationFacet vf,
			boolean restriction) throws ValidationException
	{
		if (m_restrictions == null)
		{
			m_restrictions = new ConstrainingFacet(this.getSchemaComponent());
		}

		// Ids 61 and 70 go to the inherited merge, and the ids in the second group are refused as
		// union restrictions with an error. Any other facet becomes a new member.
		switch (vf.getClassId())
		{
			case 61:
			case 70:
				return super.merge(vc, vf, restriction);
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 293:
				vc.error(SchemaComponentConstraint.unionFacetRestriction(this
						.getSchemaComponent().toString(), vf.getName()
						.toString()));
				return false;
			default:
				add(vf);
				return true;
		}
	}

	public ValidationFacet copy(SchemaComponent schemaComponent)
	{
		return new UnionFacet(schemaComponent, this);
	}

	public final CharArrayReference getName()
	{
		// Two members named int and date give (int|date); with no members the name is ().
		if (m_name == null)
		{
			UnsyncStringBuffer name = new UnsyncStringBuffer();

			name.append('(');

			for (int i = 0; i < m_count; i++)
			{
				if (i != 0)
				{
					name.append('|');
				}

				name.append(m_facets[i].getName());
			}

			name.append(')');
			m_name = name;
		}

		return m_name;
	}

	public void add(ValidationFacet vf)
	{
		if (m_count == m_facets.length)
		{
			resize();
		}

		m_facets[m_count++] = vf;
		m_name = null;
	}

	private void resize()
	{
		// Grows by a fixed step, so an array of 10 slots becomes 20 on the 11th add.
		ValidationFacet[] temp = new ValidationFacet[m_facets.length
				+ SIZE_INCREMENT];

		System.arraycopy(m_facets, 0, temp, 0, m_facets.length);
		m_facets = temp;
	}
}
