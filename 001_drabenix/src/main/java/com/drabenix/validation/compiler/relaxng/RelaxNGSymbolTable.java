package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SymbolTable;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.NamedParticleResolver;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A RelaxNGSymbolTable manages the associations and resolution of symbol tables.
 */
public class RelaxNGSymbolTable extends SymbolTable implements Relaxed, NamedParticleResolver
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
	/**
	 * A model group given at the start, such as a choice of elements: each element in it becomes
	 * a global element, as an element given there alone does.
	 * @param validationContext: the validation context
	 * @param particle: the model group
	 */
	public final void associate(ValidationContext validationContext, Particle particle)
	{
		if(particle instanceof ContainerParticle)
		{
			final ContainerParticle container = (ContainerParticle)particle;
			for(int index = 0; index < container.getCount(); ++index)
			{
				final Element element = container.getParticles()[index].getElement();
				if(element != null)
				{
					associate(validationContext, element);
				}
			}
		}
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
		// Every element is compiled with the table. Those of the definitions, and those nested in
		// other elements, are filed under themselves, so that only the start elements are global.
		final Iterator globals = getAllComponents(1).values().iterator();
		while(globals.hasNext())
		{
			link((Element)globals.next(), false);
		}
		final Iterator definitions = m_definitions.values().iterator();
		while(definitions.hasNext())
		{
			link((Element)definitions.next(), true);
		}
		super.compile(validationContext);
		if(m_start != null)
		{
			// The start names a definition, whose element super.compile has compiled.
			final Element start = getDefinition(m_start.getName());
			if(start == null)
			{
				validationContext.error(ValidationRule.elementAbsent(m_start.getName().toString()));
			}
			else
			{
				add(start, null);
			}
		}
	}
	/**
	 * Files an element and the elements nested in it. Its content model resolves its references
	 * through this table; an element without patterns for its content gets an empty sequence.
	 * An element that no pattern lets hold text is element-only.
	 */
	private void link(Element element, boolean isLocal)
	{
		if(isLocal)
		{
			add(element, element);
		}
		if(!element.isMixed())
		{
			element.markElementOnly();
		}
		final ParticleModel particleModel = element.getParticleModel();
		final Particle root = particleModel != null ? particleModel.getRoot(): new SequenceParticle();
		element.setParticleModel(new ParticleModel(this, null, root));
		link(root);
	}
	private void link(Particle particle)
	{
		if(particle instanceof AtomicParticle && ((AtomicParticle)particle).getElement() != null)
		{
			link(((AtomicParticle)particle).getElement(), true);
		}
		else if(particle instanceof ContainerParticle)
		{
			final ContainerParticle container = (ContainerParticle)particle;
			for(int index = 0; index < container.getCount(); ++index)
			{
				link(container.getParticles()[index]);
			}
		}
	}
	/**
	 * A reference names a definition: its particle is the definition's element, or null when
	 * there is none, which the reference reports.
	 * @param name: the name of the definition
	 * @param annotationSource: the reference
	 * @return the particle, or null
	 */
	public final Particle resolveAtomic(QName name, SchemaComponent annotationSource)
	{
		final Element element = getDefinition(name);
		return element != null ? new AtomicParticle(element.getName(), element): null;
	}
	/**
	 * @return null: a grammar has no named model groups
	 */
	public final Particle resolveGroup(QName name)
	{
		return null;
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
