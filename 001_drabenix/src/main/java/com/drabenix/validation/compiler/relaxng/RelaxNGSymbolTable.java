package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SymbolTable;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.model.particle.Particle;

import java.util.HashMap;
import java.util.Map;

/**
 * A RelaxNGSymbolTable manages the associations and resolution of symbol tables.
 */
public class RelaxNGSymbolTable extends SymbolTable implements Relaxed
{
	/**
	 * Added to the table only by compile, after it has been resolved.
	 */
	private SchemaComponent m_start;
	private final Map m_definitions;
	/**
	 * Name of the definition being read. While it is set, element components go to m_definitions
	 * instead of the table.
	 */
	private CharArrayReference m_inDefinition;

	public RelaxNGSymbolTable(QNameTable qNameTable)
	{
		super(qNameTable);

		m_definitions = new HashMap();
	}
	/**
	 * Associate a schema component with this symbol table.
	 * @param validationContext: the validation context
	 * @param schemaComponent: an element (class id 1) or start (class id 99) component
	 */
	public final void associate(ValidationContext validationContext, SchemaComponent schemaComponent)
	{
		assert schemaComponent != null: "RelaxNGSymbolTable::associate(): schemaComponent is null.";
		assert schemaComponent.getClassId() == 1 || schemaComponent.getClassId() == 99: "RelaxNGSymbolTable::associate(): schemaComponent is not of a recognized type.";
		final int classId = schemaComponent.getClassId();
		if(classId == 1)
		{
			if(m_inDefinition != null)
			{
				m_definitions.put(m_inDefinition, schemaComponent);
			}
			else
			{
				add(schemaComponent, null);
			}
		}
		else if(classId == 99)
		{
			// A later start component replaces an earlier one.
			m_start = schemaComponent;
		}
	}
	public final void associate(ValidationContext validationContext, Particle particle)
	{
	}
	public final void name(QName name)
	{
	}
	/**
	 * Resolve and link leaves. Note: leaves may be associated from other symbol tables so this
	 * method should not be called by the associate method.
	 * @param validationContext
	 * @throws ValidationException
	 */
	public final void compile(ValidationContext validationContext) throws ValidationException
	{
		super.compile(validationContext);
		if(m_start != null)
		{
			// Resolved after super.compile so that it links against the compiled components.
			m_start = m_start.resolve(validationContext);
			add(m_start, null);
		}
	}

	public final void enterDefinition(CharArrayReference name)
	{
		m_inDefinition = name;
	}
	public final void exitDefinition()
	{
		m_inDefinition = null;
	}
	public final Element getDefinition(QName name)
	{
		// Lookup uses the local name only and returns null when nothing was stored under it.
		return (Element)m_definitions.get(name.getLocalName());
	}
}
