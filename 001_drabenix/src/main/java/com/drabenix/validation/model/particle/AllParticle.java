package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;

/**
 * The <b><style font-family="monospace">all</style></b> particle within an XML
 * Schema content model.
 *
 * @see	ContainerParticle
 *
 */
public class AllParticle
	extends
		ContainerParticle
{

	/**
	 * This class's particle class identifier: <b><style font-family="monospace">1</style></b>.
	 */
	public static final int CLASS =
			1;

	/**
	 * Creates an all particle.
	 */
	public AllParticle()
	{
		m_included =
				new BitVector();
	}

	/**
	 * Copy-constructs an all particle.
	 *
	 * @param	that			another particle
	 */
	private AllParticle(AllParticle that)
	{
		super(that);
		// The bit vector is copied so that the two particles never share duplicate-detection bits.
		m_included = that.m_included != null? that.m_included.copy(): null;
	}

	/**
	 * Ascertains whether this particle contains an {@link AllParticle} object
	 * type instance. At the level of this class, always returns
	 * <code>true</code>.
	 *
	 * @return	<code>true</code> if so
	 */
	public final boolean containsAllParticle()
	{
		return true;
	}

	/**
	 * Accesses this particle's type.
	 *
	 * @return	one of the particle classes &ndash; that is, the subclass
	 *			identifier of this particle
	 */
	public final int getClassId()
	{
		return CLASS;
	}

	/**
	 * Duplicates this all particle in its entirety.
	 *
	 * @return	an exact duplicate as a new particle
	 */
	public final Particle copy()
	{
		return new AllParticle(this);
	}

	/**
	 * Accesses the minimum total number of elements possibly derivable from
	 * this particle: the sum over all subparticles, multiplied by the
	 * minimum occurrence count of this particle.
	 *
	 * @return	the lower bound on derivable elements
	 */
	public int getEffectiveTotalMinimum()
	{
		if(m_minimum != 0)
		{
			int accumulator = 0;

			// If m_minimum is 0, the children are never visited. For children with minimums 1, 0
			// and 1 and m_minimum 1, the result is 2.
			for(int run = 0; run < m_count; ++run)
				accumulator += m_particles[run].getEffectiveTotalMinimum();

			return accumulator * m_minimum;
		}
		return 0;
	}

	/**
	 * Accesses the maximum total number of elements possibly derivable from
	 * this particle: the sum over all subparticles, multiplied by the
	 * maximum occurrence count of this particle.
	 *
	 * @return	the upper bound on derivable elements
	 */
	public final int getEffectiveTotalMaximum()
	{
		// With both the group and the children capped at 4096, the product stays within int range.
		// Three children of 4096 with a maximum of 4096 give 50,331,648.
		if(m_maximum <= 4096)
		{
			int accumulator = 0;

			for(int run = 0; run < m_count; ++run)
			{
				int maximum = m_particles[run].getEffectiveTotalMaximum();

				// If any child can exceed the cap, the whole group is reported as unbounded.
				if(maximum > 4096)
					return Integer.MAX_VALUE;

				accumulator += maximum;
			}
			return accumulator * m_maximum;
		}
		// Above the cap, the group's own maximum is returned without summing the children.
		return m_maximum;
	}

	/**
     * Validates whether this particle constitutes a valid restriction of the
     * supplied particle, throwing an exception if not.
     *
     * @param   context         a validation context
     * @param   superclass      the superclass particle
     * @param   client          the pending validation client, if any (maybe
     *                          <code>null</code>)
     * @exception ValidationException thrown in case of an error
	 */
	public void validateRestriction(
		ValidationContext context,
		Particle superclass,
		SchemaComponent client)
			throws ValidationException
	{
		switch(superclass.getClassId())
		{
			case CLASS:
			{
				AllParticle all = (AllParticle)superclass;

				if(m_minimum > all.m_minimum
				|| m_maximum < all.m_maximum)
				{
					context.error(SchemaComponentConstraint.recurseOccurrenceRange(
							toString(),
							m_minimum,
							m_maximum,
							all.toString(),
							all.m_minimum,
							all.m_maximum));
				}

				int lower = 0;

				for(int upper = 0; lower < m_count && upper < all.m_count;)
				{
					Particle particleL = m_particles[lower];
					Particle particleU = all.m_particles[upper];

					// Exceptions are forced so that a failed child mapping can be caught. The
					// previous setting is restored on both paths.
					boolean pass = context.forceExceptions(true);

					try
					{
						particleL.validateRestriction(context, particleU, client);
						lower += 1; upper += 1;
					}
					catch(ValidationException exception)
					{
						// A child that cannot be mapped is skipped without complaint when it is
						// optional. A required child restores the previous setting and reports the
						// error.
						if(particleL.getEffectiveTotalMinimum() != 0)
						{
							context.forceExceptions(pass);
							context.error(exception);
							context.error(SchemaComponentConstraint.recurseValid(
									exception,
									superclass.toString(),
									toString(),
									particleL.toString()));
						}
						++lower;
					}
					context.forceExceptions(pass);
				}

				// Children left over after the superclass is exhausted must be optional.
				for(/* lower */; lower < m_count; ++lower)
				{
					Particle particleL = m_particles[lower];

					if(particleL.getEffectiveTotalMinimum() > 0)
						context.error(SchemaComponentConstraint.recurseNoMapping(particleL.toString()));
				}

	       		break;
			}
			// atomic particle
			case 2:
		{
			AtomicParticle atomic = (AtomicParticle)superclass;
			
			
			QName atomicName = atomic.getName();
			
			// An element restricted by an all group is treated as a group of one. Occurrences
			// above one are reported.
			if(atomic.getMinimum() > 1
			|| atomic.getMaximum() > 1) {
				context.error( 	SchemaComponentConstraint.recurseAsIfGroup(
							SchemaComponentConstraint.recurseOccurrenceRange(
									toString(),
									m_minimum,
									m_maximum,
									atomic.toString(),
									atomic.getMinimum(),
									atomic.getMaximum()),
							atomicName.toString()));
			}	
			
			
			// Exactly the child with the element's name is checked against it, and every other
			// child must be optional.
			boolean matchelement = false;
			// there must be an atomic in this particle with the same name
			for( int aindex = 0; aindex <  m_count; aindex++) {
				AtomicParticle childAtomic = (AtomicParticle)m_particles[aindex];
				if( atomicName.equals( childAtomic.getName()) ) {
					matchelement = true;
					childAtomic.validateRestriction(context,atomic, client);
				}
				else {
					// all other members must be optional
					if( childAtomic.getMinimum() > 0) {
						context.error( SchemaComponentConstraint.recurseAsIfGroup(
								SchemaComponentConstraint.recurseChildInvalid(),
								atomicName.toString()));
					}
				}
				
			}
			if ( matchelement == false ) {
				context.error(
						SchemaComponentConstraint.recurseAsIfGroup(
								SchemaComponentConstraint.recurseChildInvalid(),
								atomic.getName().toString()));
			}
			break;
		}
		// sequence particle
		case 4:
		{
			
			
			SequenceParticle sequence = (SequenceParticle)superclass;
			int pindex;
		
			//1. the occurrence range contains the occurrence range of this
			if(m_minimum > sequence.m_minimum
			|| m_maximum < sequence.m_maximum) {
					context.error(SchemaComponentConstraint.recurseUnorderedOccurrenceSubset(
							m_minimum,
							m_maximum,
							sequence.m_minimum,
							sequence.m_maximum));
				
			}
			
			// every particle in the sequence must be an element occurrence
			// matched by a particle of the same name in this all, of which
			// it is a valid restriction except for the order.
			// We keep track of the names seen to detect duplicates.
			
			BitVector  eleNamesInSequence = new BitVector();
			// Bits are indexed by the QName unique id. A name seen twice in the sequence, or a
			// member that may occur other than once, is reported.
			for ( pindex = 0; pindex < sequence.m_count; pindex++ ) {
				
				// atomic particle
				if ( sequence.m_particles[pindex].getClassId() == 2 ) {
					AtomicParticle sequenceMember = (AtomicParticle)sequence.m_particles[pindex];
					QName memberName = sequenceMember.getName(); 
					int memberId = memberName.getUniqueId(); 
					//dont allow duplicate elements
					if( eleNamesInSequence.test(memberId) || sequenceMember.getMaximum() != 1) {
						context.error(SchemaComponentConstraint.recurseUnorderedMultipleMappings(
								superclass.toString(),
								
								toString(),sequenceMember.toString()
								));
					}
					boolean matchfound = false;
					//must match a particle name in this all
					//else problem
					for(  int mindex = 0; mindex < m_count; mindex++ ) {
						AtomicParticle allmember = (AtomicParticle)m_particles[mindex];
						if(allmember.getName().equals(memberName)) {
							allmember.validateRestriction(context, sequenceMember, client);
							eleNamesInSequence.set(memberId);
							matchfound = true;
							break;
						}
						
					}
					
					if ( matchfound == false ) {
						context.error(SchemaComponentConstraint.recurseUnorderedValidDerivation(
								superclass.toString(), 
								toString(), sequenceMember.toString() ));
					}
					
				}
				else {
						//superclass sequence may only contain element decls
						context.error(SchemaComponentConstraint.recurseUnorderedValidDerivation(
								superclass.toString(), 
								toString(), sequence.m_particles[pindex].toString() ));
				}
			}
			// every member of this all not mapped by the sequence must be emptiable
			for( pindex = 0; pindex < m_count; pindex++ ) 
			{
				QName allMemberName = ((AtomicParticle)m_particles[pindex]).getName(); 
				if ( eleNamesInSequence.test( allMemberName.getUniqueId()) == false  ) {
					if( m_particles[pindex].getEffectiveTotalMinimum() != 0) {
						
							context.error(SchemaComponentConstraint.recurseUnorderedEmptiable(
									superclass.toString(), 
									toString(), m_particles[pindex].toString() ));
					}
				}
				
			}
	        break;
		}
		default:
			// Any other kind of superclass particle cannot be restricted by an all group.
			context.error(SchemaComponentConstraint.forbiddenDerivation(
									superclass.toString(), toString()));
		}
	}

	/**
      * Resolves any references within this particle tree.
      * @param   context         a validation context
      * @param   resolver        a scope for particle reference resolution
      * @param   substitution    if specified a substitution group
      * @param   elements        the bit vector passed on to the superclass
      *                          resolution
      * @return  the new head particle
      * @exception ValidationException thrown in case of an error
      */
	public Particle resolve(
		ValidationContext context,
		NamedParticleResolver resolver,
		SubstitutionGroup substitution,
		BitVector elements)
		throws ValidationException
	{
		Particle particle =
				super.resolve(context, resolver, substitution, elements);

		// Two atomic children with the same name break unique particle attribution.
		for(int run = 0; run < m_count; ++run)
		{
			Particle child =
					m_particles[run];

			// atomic particle
			if(child.getClassId() == 2)
			{
				QName qName =
						((AtomicParticle)child).getName();

				int id =
						qName.getUniqueId();

				if(m_included.test(id))
					context.error(SchemaComponentConstraint.uniqueParticleAttribution(
							qName.toString()));
				m_included.set(id);
			}
		}
		// The bits are cleared so that a later resolve or a copy starts empty.
		m_included.clear();
		return particle;
	}

	/**
	 * Test that the supplied qualified name matches a single subparticle in
	 * this compositor. If it matches, adds that child to the state.
	 *
	 * @param	qName			the qualified name to test
	 * @param	state			the arrived-upon state
	 * @return	<code>true</code> if the match was successful
	 */
	public final boolean matches(QName qName, ParticleState state)
	{
		// A match is recorded in m_all so that no child is accepted twice in one round.
		boolean result =
				m_count == 0;

		while(state.m_occurrences < m_maximum)
		{
			for(int run = 0; run < m_count; ++run)
			{
				Particle particle =
						m_particles[run];

				// This is recomputed for each child because scope needs to know whether any child
				// has matched yet in this round.
				boolean initial =
						state.m_all.isEmpty();

				if(!state.m_all.test(run)
				&& state.scope(particle, initial)
				&& particle.matches(qName, state))
				{
					result = true;
					state.m_all.set(run);
					break;
				}
				// This is reached only when the child did not match. A successful match leaves its
				// scope in place.
				state.unscope(initial);
			}

			// When no child matches but the current round is complete, the bits are cleared and
			// the children are tried again as a new occurrence.
			if(!result && !state.m_all.isEmpty() && isComplete(state))
				state.m_all.clear();
			else
				break;
		}
		return result;
	}

	/**
	 * Ascertains whether this all compositor is complete relative a
	 * supplied state.
	 *
	 * @return	<code>true</code> if the all particle is complete
	 */
	public boolean isComplete(ParticleState state)
	{
		boolean result = true;

		for(int run = 0; run < m_count; ++run)
		{
			assert m_particles[run] instanceof AtomicParticle :
					"AllParticle::isComplete(): child particle non-atomic.";

			// Optional children are ignored. Every child with a nonzero minimum must have matched
			// in the current round.
			if(m_particles[run].getEffectiveTotalMinimum() > 0
			&& !state.m_all.test(run))
			{
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Detects whether the supplied element can legally start to take on
	 * content of this model.
	 *
	 * @param	element			an element
	 * @return	<code>true</code> if the element name can legally start a
	 *			transversal of this content model
	 */
	public boolean startsWith(Element element)
	{
		boolean result = false;

		for(int run = 0; !result && run < m_count; ++run)
			result = m_particles[run].startsWith(element);

		return result;
	}

	/**
	 * Adds a particle to this compositor.
	 *
	 * @param	context			a validation context
	 * @param	particle		the new subparticle (must not be
	 *							<code>null</code>)
	 * @exception ValidationException thrown in case of an error
	 */
	public void add(ValidationContext context, Particle particle)
		throws ValidationException
	{
		boolean valid = true;
		int type = particle.getClassId();

		// only atomic (2) and void (3) particles are allowed
		if(type != 2 && type != 3)
		{
			context.error(SchemaComponentConstraint.allGroupLimited(
					particle.toString(), toString()));
			valid = false;
		}

		// The group itself must have minimum 0 or 1 and maximum 1. Otherwise an error is reported
		// and the child is not added, even if its type is allowed.
		if((m_minimum != 0 && m_minimum != 1)
		|| m_maximum != 1)
		{
			context.error(SchemaComponentConstraint.allGroupMinMaxLimited(
					particle.toString(), toString()));
		}
		else if(valid)
			super.add(context, particle);
	}

	/**
	 * Calculates whether this particle is nullable, that is empty in the sense
	 * of resulting in the formal language equivalent <i>epsilon</i>, and thus
	 * frequently empty in the sense of involving no element (token)
	 * occurrences at all. This condition is determined over the nullability
	 * of all particles in the "all" group.
	 */
	public boolean calculateNullability()
	{
		// A group with minimum 0 is nullable whatever its children are.
		if(getMinimum() != 0)
			for(int run = 0; run < m_count; ++run)
				if(!m_particles[run].isNullable())
					return false;

		return true;
	}

	/**
	 * Converts this all particle to an ASCII string by visiting all terms in
	 * the particle tree.
	 *
	 * @return	the string serialization of this all particle
	 */
	public String toString()
	{
		// The members are joined by '&': two elements a and b give "(a&b)".
		StringBuffer b = new StringBuffer();

		b.append('(');

		for(int run = 0; run < m_count; ++run)
		{
			b.append(m_particles[run]);

			if(run + 1 < m_count)
				b.append('&');
		}
		b.append(')');

		return b.toString();
	}

	/**
     * Ascertains whether this is an atomic all compositor, that is either
     * empty or containing none but a single atomic particle.
     *
     * @return  <code>true</code> if so
     */
    public final boolean isAtomic()
    {
    	// && binds tighter than ||, so this is true when the group is empty or holds a single
    	// atomic child.
    	return
    		m_count == 0
    	||
    		m_count == 1
    	&&	m_particles[0].getClassId() == 2;
    }

	/**
	 * Bit array mirroring the state of the child particles for detection of
	 * the occurrence of any element type more than once in the particle tree.
	 */
	private final BitVector m_included;
}
