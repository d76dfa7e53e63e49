package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.model.particle.Particle;

/**
 * A container that RELAX NG patterns attach their children or their names to: an element, a
 * model group or the symbol table.
 */
public interface Relaxed
{
	/**
	 * Attaches a component, an element (class id 1) or an element reference (class id 99).
	 * @param validationContext: receives the errors found
	 * @param schemaComponent: the component to attach
	 * @throws ValidationException
	 */
	public void associate(ValidationContext validationContext, SchemaComponent schemaComponent) throws ValidationException;

	/**
	 * Attaches a particle.
	 * @param validationContext: receives the errors found
	 * @param particle: the particle to attach
	 * @throws ValidationException
	 */
	public void associate(ValidationContext validationContext, Particle particle) throws ValidationException;

	/**
	 * Names the container, as a name pattern does.
	 * @param name: the resolved name
	 */
	public void name(QName name);
}
