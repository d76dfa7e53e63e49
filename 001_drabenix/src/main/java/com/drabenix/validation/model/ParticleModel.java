package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.NamedParticleResolver;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.ParticleState;
import com.drabenix.validation.model.particle.SequenceParticle;

import java.util.Collection;

/**
 * This class implements a generic content model for XML Schema complex types.
 * Most of the work is deferred to the particle tree rooted at the m_root
 * instance variable.
 *
 * @see	ContentModel
 * @see	AbstractContentModel
 */
public class ParticleModel
	extends
		AbstractContentModel
{

	/**
	 * Creates and initializes a new content model from a particle tree.
	 *
	 * @param	root			the root node in the particle tree: that is,
	 *							the top level particle defining this model
	 */
	public ParticleModel(Particle root)
	{
		// No resolver and no substitution groups, so only particles that need neither can be
		// resolved.
		this(null, null, root);
	}

	/**
	 * Creates and initializes a new content model from a particle tree.
	 *
	 * @param	resolver		a particle resolver against which to resolve
	 *							any particle references (maybe
	 *							<code>null</code>)
	 * @param	substitutionGroup the substitution groups available, if any
	 *							(maybe <code>null</code>)
	 * @param	root			the root node in the particle tree: that is,
	 *							the top level particle defining this model
	 */
	public ParticleModel(NamedParticleResolver resolver, 
						 SubstitutionGroup substitutionGroup,
						 Particle root)
	{
		// Resolution is deferred: ensureResolved runs it once, on the first compile or derivation
		// check.
		m_resolver = resolver;
		m_root = root;
		m_substitutionGroup = substitutionGroup;
		m_isResolved = false;
	}

	/**
	 * Processes an element in the element information item stream being fed
	 * through a content model. At the level of this class, this simply consists
	 * of testing the particle tree for acceptance of the element.
	 *
	 * @param	context			a validation context
	 * @param	client			the pending validation client
	 * @param	state			the state to accept the element
	 * @param	qName			a qualified name to validate (must not be
	 *							<code>null</code>)
	 * @exception ValidationException thrown in case of an error
	 */
	public final void accept(
		ValidationContext context,
		SchemaComponent client,
		ContentModelState state,
		QName qName)
			throws ValidationException
	{
		// The state must come from newContext of a particle model; any other ContentModelState
		// type fails this cast with a ClassCastException.
		ParticleState pState = (ParticleState)state;

		if(!pState.matches(qName))
			context.error(ValidationConstraint.illegalContentModel(
					client.getName().toString(),
					qName.toString()));
	}

	/**
	 * Ascertains whether completion of a content model sequence is legal. At
	 * the level of this class, simply tests the particle model for completion.
	 *
	 * @param	context			a validation context
	 * @param	client			the pending validation client
	 * @param	state			the state to complete with
	 * @exception ValidationException thrown in case of an error
	 */
	public final void complete(
		ValidationContext context,
		SchemaComponent client,
		ContentModelState state)
			throws ValidationException
	{
		ParticleState pState = (ParticleState)state;

		if(!pState.isComplete())
			context.error(ValidationConstraint.incompleteContentModel(
					client.toString()));
	}

	/**
	 * Creates a particular content model state suitable for validation.
	 *
	 * @return	the new content model state
	 */
	public final ContentModelState newContext()
	{
		// Each call starts a fresh state at the root, so separate validations never share
		// progress. It is built on m_root as it stands, and ensureResolved is not called here.
		return new ParticleState(m_root);
	}

	/**
	 * Compiles a content model. This means that if at all feasible, a
	 * deterministic finite state automaton is created to enhance processing
	 * speed for predetermined sequences.
	 *
	 * @param	context			a validation context
	 * @param	qNameTable		a QName table to which to add the automata
	 *							alphabet (must not be <code>null</code>)
	 * @return	a compiled content model (maybe this model unchanged)
	 * @exception ValidationException thrown in case of non-conformance
	 */
	public ContentModel compile(ValidationContext context, QNameTable qNameTable)
		throws ValidationException
	{
		// A missing root, or one that can derive no element at all, needs no resolution; the
		// shared empty model is returned at once.
		if(m_root == null || m_root.getEffectiveTotalMaximum() <= 0)
			return EmptyContentModel.getInstance();

		// Resolution may replace m_root, which is why the same test is repeated after it.
		ensureResolved(context);

	//	Check again, as resolution may have replaced the top-level particle.

		if(m_root == null || m_root.getEffectiveTotalMaximum() <= 0)
			return EmptyContentModel.getInstance();

		// The class id selects the model: all groups, oversized or all-containing trees, and
		// everything else each get a different model.
		int particleType = m_root.getClassId();

	//	If the top-level particle is an &lt;xsd:all&gt; group...

		if(particleType == AllParticle.CLASS)
		{
		//	A top-level &lt;xsd:all&gt; group must have a maximum occurrence
		//	count of one.

			if(m_root.getMaximum() != 1)
				context.error(SchemaComponentConstraint.allGroupMinMax(
						m_root.toString()));

			// The all model is built even when the occurrence check above reported an error.
			return new AllModel((AllParticle)m_root);
		}

	//	Too many states or a nested all group: no automaton is built, the
	//	particle tree is tested and used directly.

		if(m_root.getStateCount() > 4096
		|| m_root.containsAllParticle())
		{
			// This model is kept as it is, so consistency and ambiguity are checked here at
			// compile time rather than during validation.
			m_root.testConsistency(context);
			ParticleCompiler particleCompiler = new ParticleCompiler(m_root);
			particleCompiler.testAmbiguity(context, qNameTable);

			return this;
		}

		// Only trees under the state limit with no all group anywhere reach this point.
		return new RegularModel(context, m_root, qNameTable);
	}

	/**
	 * Extends one content model body by another.
	 *
	 * @param	context			a validation context
	 * @param	extendee		the superclass content model
	 * @param	client			the pending validation client, if any (maybe
	 *							<code>null</code>)
	 * @exception ValidationException thrown on error
	 */
	public final void extend(
		ValidationContext context,
		ParticleModel extendee,
		SchemaComponent client)
			throws ValidationException
	{
	//	Check top-level model groups for violation of the requirement
	//	that any top-level &lt;xsd:all&gt; group component must appear in
	//	isolation...

		validateExtension(context, extendee, client);

	//	Weave together...

		Particle root = extendee.m_root;
		// The result is the base content followed by the derived content. Both roots were resolved
		// by validateExtension, so m_isResolved stays accurate for the new sequence.
		SequenceParticle sequenceParticle = new SequenceParticle();
		// The extendee root is passed to add as it is, with no copy() call here.
		sequenceParticle.add(null, root);
		sequenceParticle.add(null, m_root);
		m_root = sequenceParticle;
	}

	/**
	 * Validates whether the current content model constitutes a legal 
	 * &lt;xsd:restriction&gt; derivation of the supplied content model, 
	 * throwing an exception if not.
	 *
	 * @param	context			a validation context
	 * @param	superclass		the superclass content model
	 * @param	client			the pending validation client, if any (maybe
	 *							<code>null</code>)
	 * @exception ValidationException thrown on error
	 */
	public final void validateRestriction(
		ValidationContext context,
		ParticleModel superclass,
		SchemaComponent client)
			throws ValidationException
	{	
		// Both sides are resolved first, because resolution may replace either root before the
		// comparison.
		ensureResolved(context);
		
		superclass.ensureResolved(context);
		
		m_root.validateRestriction(context, superclass.m_root, client);
	}

	/**
	 * Validates whether the current content model constitutes a legal 
	 * &lt;xsd:extension&gt; derivation of the supplied content model, 
	 * throwing an exception if not.
	 *
	 * @param	context			a validation context
	 * @param	extendee		the superclass content model
	 * @param	client			the pending validation client, if any (maybe
	 *							<code>null</code>)
	 * @exception ValidationException thrown on error
	 */
	public final void validateExtension(
		ValidationContext context,
		ParticleModel extendee,
		SchemaComponent client)
			throws ValidationException
	{
		ensureResolved(context);
		extendee.ensureResolved(context);

		Particle allError = null;

		// An atomic all group, empty or holding a single element, is exempt. Only a wider all
		// group at the top level is reported.
		if(m_root.getClassId() == AllParticle.CLASS
		&& !((AllParticle)m_root).isAtomic())
			allError = m_root;

		Particle extendeeAll = extendee.m_root;

		if(extendeeAll.getClassId() == AllParticle.CLASS
		&& !((AllParticle)extendeeAll).isAtomic())
			allError = allError == null? extendeeAll: null;

		if(allError != null)
			context.error(SchemaComponentConstraint.allTopLevel(
					allError.toString()));
	}

	/**
	 * Ascertains whether this content model can be derived from an empty
	 * element information item context.
	 *
	 * @return	<code>true</code> if so
	 */
	public final boolean isEmptiable()
	{
		// This needs a non-null root, so it must not be called on a model built without one.
		return m_root.getEffectiveTotalMinimum() == 0;
	}

	/**
	 * Returns the root node supporting this content model.
	 *
	 * @return	the top level particle for this content model
	 */
	public final Particle getRoot()
	{
		return m_root;
	}

	/**
	 * Searches this content model for the supplied term.
	 *
	 * @param	result			a collection in which to store results (must
	 *							not be <code>null</code>)
	 * @param	name			a qualified name to test for (must not be
	 *							<code>null</code>)
	 * @param	passback		a schema component to be passed back upstream
	 *							(must not be <code>null</code>)
	 * @return 	<code>true</code> if the resulting set of schema component is
	 *			nonempty
	 */
	public final boolean find(
		Collection result, 
		QName name,
		SchemaComponent passback)
	{
		assert result != null :
				"ParticleModel::find(): result is null.";

		return m_root.find(result, name, passback);
	}

	/**
	 * Corrects this content model's root navigation link.
	 *
	 * @param	particle		a new top-node (must not be <code>null</code>)
	 */
	public final void setRoot(Particle particle)
	{
		assert particle != null :
				"ParticleModel::setRoot(): particle is null.";

		// m_isResolved is not reset, so the new root is treated as already resolved if resolution
		// has run.
		m_root = particle;
	}

	/**
	 * Resolves any outstanding particle references in this particle tree.
	 *
	 * @param	context			a validation context
	 */
	protected void ensureResolved(ValidationContext context)
		throws ValidationException
	{
		if(!m_isResolved)
		{
			// A fresh bit vector is used for each resolution. The flag is set only after resolve
			// returns, so a thrown exception leaves the model unresolved and a later call tries
			// again.
			m_root = m_root.resolve(context, m_resolver, m_substitutionGroup,
								new BitVector());
			m_isResolved = true;
		}
	}

	/**
	 * The root node in the particle tree.
	 */
	private Particle m_root;

	/**
	 * The particle resolver for this content model, if any.
	 */
	private final NamedParticleResolver m_resolver;

	/**
	 * The substitution groups used for particle resolution, if any.
	 */
	private final SubstitutionGroup m_substitutionGroup;

	/**
	 * Indicates whether particle reference resolution has been carried out in
	 * this content model.
	 */
	private boolean m_isResolved;

	/**
	 * Vertex threshold value essential to regulate exponential growth in
	 * DFA deterministic particle accepter construction.
	 */
	private static final int NFA_THRESHOLD = 4096;
}
