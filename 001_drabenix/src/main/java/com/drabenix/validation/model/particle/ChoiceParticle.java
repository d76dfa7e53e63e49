/*
 * Models a choice model group, where each occurrence matches one of the child particles, repeated
 * between m_minimum and m_maximum times. resolve resolves the children through ContainerParticle
 * and then runs the unique-attribution checks. Those checks record names in m_included, queue
 * repeated names on m_ambiguityStack and gather wildcard children in m_any, so checkAmbiguity must
 * visit every child before verifyAmbiguities and checkWildcardAmbiguity run. compile builds the
 * first, last and follow position sets for the content automaton. validateRestriction checks
 * whether an atomic, sequence or choice particle is a valid restriction of this choice and reports
 * violations to the ValidationContext.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.WildcardModel;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChoiceParticle extends ContainerParticle {
	/**
	 * Contains all elements (qnames) found in all children.
	 */
	private final BitVector m_included = new BitVector();

	/**
	 * An <code>ArrayList</code> storing all child any particles.
	 */
	private ArrayList m_any;

	/**
	 * Set by the first resolve; every later call returns this at once, skipping resolution and all
	 * ambiguity checks.
	 */
	private boolean m_isResolved;

	/**
	 * Elements whose names appeared on more than one atomic child; pushAmbiguity creates it on
	 * first use and verifyAmbiguities drains it.
	 */
	private Stack m_ambiguityStack;

	/**
	 * Class id returned by getClassId; the switches in validateRestriction and checkAmbiguity use
	 * it to recognise choice particles.
	 */
	public static final int CLASS = 5;

	public final int getClassId() {
		return CLASS;
	}

	public void compile(ParticleCompiler compiler) {
		super.compile(compiler);

		final BitVector[] follow = compiler.getFollow();

		// A single occurrence: the first and last positions are the unions of the children's sets,
		// and no follow links are added.
		if (m_maximum == 1) {
			for (int i = 0; i < m_count; i++) {
				m_firstPosition.unionLocal(m_particles[i].getFirstPosition());
				m_lastPosition.unionLocal(m_particles[i].getLastPosition());
			}
		} else if (m_minimum == 0 && m_maximum > 4096) {
			for (int i = 0; i < m_count; i++) {
				m_firstPosition.unionLocal(m_particles[i].getFirstPosition());
				m_lastPosition.unionLocal(m_particles[i].getLastPosition());
			}

			// Optional with a maximum above 4096: each last position is followed by every first
			// position, so any child may start again after any child ends.
			BitVector.Iterator iterator = m_lastPosition.iterator();
			for (int position = iterator.next(); position > 0; position = iterator.next())
				follow[position].unionLocal(m_firstPosition);
		} else {
			// Otherwise each occurrence gets its own copy of the children, made by clearing and
			// compiling them again. Example: minimum 2, maximum 3 over children A and B gives
			// three copies. Copy one supplies m_firstPosition, copy two's firsts follow copy one's
			// lasts, copy three's firsts follow copy two's lasts, and m_lastPosition ends as the
			// lasts of copies two and three.
			final int nstates = compiler.getStateCount();
			final BitVector past = new BitVector(nstates);
			final BitVector previous = new BitVector(nstates);

			int i;

			for (i = 0; i < m_count; i++) {
				Particle particle = m_particles[i];
				past.unionLocal(particle.getFirstPosition());
				previous.unionLocal(particle.getLastPosition());
			}

			// past holds the first copy's first positions, the only ways into this choice;
			// previous holds that copy's last positions.
			m_firstPosition.assume(past);

			// Copies two through m_minimum are mandatory: each copy links previous to its own
			// firsts in follow and then becomes previous, so no earlier copy may end the choice.
			for (i = 1; i < m_minimum; i++) {
				past.clear();
				m_lastPosition.clear();

				for (int j = 0; j < m_count; j++) {
					Particle particle = m_particles[j];
					particle.getFirstPosition().clear();
					particle.getLastPosition().clear();
					particle.compile(compiler);
					past.unionLocal(particle.getFirstPosition());
					m_lastPosition.unionLocal(particle.getLastPosition());
				}

				BitVector.Iterator iterator = previous.iterator();
				for (int position = iterator.next(); position > 0; position = iterator.next())
					follow[position].unionLocal(past);

				previous.assume(m_lastPosition);
			}

			if (m_maximum <= 4096) {
				// current collects the last positions of every copy from the last mandatory one
				// on, since the choice may stop after any of them; with minimum 0 or 1 it starts
				// from the first copy.
				BitVector current = m_lastPosition.shadow();
				current.assume(previous);

				for (; i < m_maximum; i++) {
					past.clear();
					m_lastPosition.clear();

					for (int j = 0; j < m_count; j++) {
						Particle particle = m_particles[j];
						particle.getFirstPosition().clear();
						particle.getLastPosition().clear();
						particle.compile(compiler);
						past.unionLocal(particle.getFirstPosition());
						m_lastPosition.unionLocal(particle.getLastPosition());
					}

					BitVector.Iterator iterator = previous.iterator();
					for (int position = iterator.next(); position > 0; position = iterator.next())
						follow[position].unionLocal(past);

					previous.assume(m_lastPosition);
					current.unionLocal(previous);
				}

				m_lastPosition.assume(current);
			} else {
				// Maximum above 4096 after the mandatory copies: one more copy follows previous
				// and loops back onto its own firsts, and both it and previous may end the choice.
				// Example: minimum 2, maximum 5000 compiles three copies in all.
				past.clear();
				for (int j = 0; j < m_count; j++) {
					Particle particle = m_particles[j];
					particle.getFirstPosition().clear();
					particle.getLastPosition().clear();
					particle.compile(compiler);
					past.unionLocal(particle.getFirstPosition());
					m_lastPosition.unionLocal(particle.getLastPosition());
				}

				BitVector.Iterator iterator = previous.iterator();
				for (int position = iterator.next(); position > 0; position = iterator.next())
					follow[position].unionLocal(past);

				iterator = m_lastPosition.iterator();
				for (int position = iterator.next(); position > 0; position = iterator.next())
					follow[position].unionLocal(past);

				m_lastPosition.unionLocal(previous);
			}
		}
	}

	public final Particle copy() {
		ChoiceParticle particle = new ChoiceParticle();
		particle.assume(this);
		return particle;
	}

	/**
	 * The least content count is m_minimum times the cheapest child. Example: minimum 2 with child
	 * minima 1 and 3 gives 2 * 1 = 2; minimum 0 returns 0 without consulting the children.
	 */
	public int getEffectiveTotalMinimum() {
		if (m_minimum == 0)
			return 0;

		int total = Integer.MAX_VALUE;
		int count;

		for (int i = 0; i < m_count; i++) {
			count = m_particles[i].getEffectiveTotalMinimum();
			if (count < total)
				total = count;
		}

		return m_minimum * total;
	}

	/**
	 * The bounded case multiplies m_maximum by the largest child maximum, e.g. maximum 3 with
	 * child maxima 2 and 5 gives 15. Any child above 4096 yields Integer.MAX_VALUE, and a maximum
	 * above 4096 is returned as is.
	 */
	public final int getEffectiveTotalMaximum() {
		if (m_maximum <= 4096) {
			int total = 0;
			int count;

			for (int i = 0; i < m_count; i++) {
				count = m_particles[i].getEffectiveTotalMaximum();
				if (count > 4096)
					return Integer.MAX_VALUE;
				if (count > total)
					total = count;
			}

			return m_maximum * total;
		}

		return m_maximum;
	}

	/**
	 * Determines whether or not this <code>Particle</code> may validate
	 * successfully against an empty sequence.
	 * 
	 * @return true if this <code>Particle</code> might validate an empty
	 *         sequence; false otherwise.
	 */
	public boolean calculateNullability() {
		// Minimum 0 makes the choice nullable outright; otherwise it is nullable as soon as one
		// child is, because one occurrence of that child can match nothing.
		boolean nullable = false;

		if (getMinimum() != 0) {
			nullable = false;

			for (int i = 0; !nullable && i < m_count; i++)
				nullable = m_particles[i].isNullable();
		} else
			nullable = true;

		return nullable;
	}

	/**
	 * Checks the restriction relationship between this choice and the given
	 * particle, reporting constraint violations to the context.
	 */
	public void validateRestriction(ValidationContext context,
	    Particle particle, SchemaComponent enclosingModelGroup)
	    throws ValidationException {
		// particle is the candidate restriction and this choice is the base: particle's occurrence
		// range must lie within this range, and its content must map onto these children.
		switch (particle.getClassId()) {
		case 2: {
			final AtomicParticle atomic = (AtomicParticle) particle;

			if (m_minimum > atomic.m_minimum || m_maximum < atomic.m_maximum) {
				final ValidationException e1 = SchemaComponentConstraint.recurseLaxOccurrenceSubset(
				    m_minimum, m_maximum, atomic.m_minimum, atomic.m_maximum);

				final ValidationException e2 = SchemaComponentConstraint.recurseAsIfGroup(
				    e1, atomic.getName().toString());

				context.error(e2);
			}

			// Children are tried in order with exceptions forced, so a child's violation arrives
			// here as a ValidationException. forceExceptions returns the earlier setting, which
			// finally restores. The first accepting child ends the search, and an emptiable child
			// that rejects is passed over. A rejecting child that needs content stops the search,
			// and its exception is kept for the report.
			boolean consume = false;
			boolean forcing = false;
			ValidationException storedException = null;

			for (int i = 0; i < m_count; i++) {
				try {
					forcing = context.forceExceptions(true);
					m_particles[i].validateRestriction(context, particle,
					    enclosingModelGroup);
					consume = true;
					break;
				} catch (ValidationException e) {
					if (m_particles[i].getEffectiveTotalMinimum() > 0) {
						consume = false;
						storedException = e;
						break;
					}
				} finally {
					context.forceExceptions(forcing);
				}
			}

			if (!consume) {
				context.error(SchemaComponentConstraint.recurseAsIfGroup(
				    storedException, toString()));
			}

			break;
		}
		case 4: {
			final SequenceParticle sequence = (SequenceParticle) particle;

			// The sequence's total range is its own bounds times its child count, with a maximum
			// above 4096 mapped to Integer.MAX_VALUE. Example: minimum 1, maximum 2 over 3
			// children gives 3..6.
			final int minimum = sequence.m_minimum * sequence.m_count;
			final int maximum = sequence.m_maximum <= 4096
			    ? sequence.m_maximum * sequence.m_count : Integer.MAX_VALUE;

			if (m_minimum > minimum || m_maximum < maximum) {
				context.error(SchemaComponentConstraint.mapAndSumOccurrenceRange(
				    m_minimum, m_maximum, minimum, maximum));
			}

			Particle thisParticle = null;
			Particle thatParticle = null;
			boolean consume = false;
			boolean forcing = false;

			BitVector thisPresent = new BitVector();
			BitVector thatPresent = new BitVector();

			// Every child of this choice is tried against every sequence child not yet mapped. A
			// mapped sequence child is marked in thatPresent and never retried, while one choice
			// child may take several sequence children.
			for (int i = 0; i < m_count; i++) {
				thisParticle = m_particles[i];
				for (int j = 0; j < sequence.m_count; j++) {
					if (!thatPresent.test(j)) {
						forcing = context.forceExceptions(true);

						try {
							thatParticle = sequence.m_particles[j];
							thisParticle.validateRestriction(context, thatParticle,
							    enclosingModelGroup);
							consume = true;
						} catch (ValidationException e) {
							consume = false;
						} finally {
							context.forceExceptions(forcing);
						}

						if (consume) {
							thisPresent.set(i);
							thatPresent.set(j);
						}
					}
				}
			}

			// Each sequence child left unmapped is reported separately.
			for (int i = 0; i < sequence.m_count; i++) {
				if (!thatPresent.test(i)) {
					context.error(SchemaComponentConstraint.mapAndSumMapping(
					    sequence.m_particles[i].toString(), sequence.toString(),
					    enclosingModelGroup.toString(), this.toString()));
				}
			}

			break;
		}
		case ChoiceParticle.CLASS: {
			final ChoiceParticle choice = (ChoiceParticle) particle;

			if (m_minimum > choice.m_minimum || m_maximum < choice.m_maximum) {
				context.error(SchemaComponentConstraint.recurseLaxOccurrenceSubset(
				    m_minimum, m_maximum, choice.m_minimum, choice.m_maximum));
			}

			Particle thisParticle;
			Particle thatParticle;
			boolean forcing = false;

			// Order-preserving walk: ai indexes this choice's children and aj the other choice's,
			// both advancing on a match, and bj records the last matched aj.
			int aj = 0;
			int bj = -1;
			int skip = 0;

			List vetoList = new ArrayList();

			for (int ai = 0; ai < m_count && aj < choice.m_count; ai++, aj++) {
				forcing = false;

				try {
					forcing = context.forceExceptions(true);
					thisParticle = m_particles[ai];
					thatParticle = choice.m_particles[aj];
					thisParticle.validateRestriction(context, thatParticle,
					    enclosingModelGroup);
					bj = aj;
				} catch (ValidationException e) {
					// A failing own child that can be empty does not end the walk. Its error is
					// deferred in vetoList, ai is held back so only aj advances, and skip counts
					// these steps. Once the counters reach the ends of both lists, the deferred
					// errors are reported and aj restarts just after bj.
					if (m_particles[ai].getEffectiveTotalMinimum() == 0) {
						vetoList.add(e);

						ai--;
						skip++;

						if (ai + skip + 1 == m_count && aj + 1 == choice.m_count) {
							for (Iterator i = vetoList.iterator(); i.hasNext();) {
								context.error((ValidationException) i.next());
							}

							vetoList.clear();
							aj = bj + 1;
							skip = 0;
						}

						continue;
					}

					// The caller's exception mode is restored before reporting, so both errors are
					// reported under that mode rather than the forced one.
					context.forceExceptions(forcing);
					context.error(e);
					context.error(SchemaComponentConstraint.recurseLaxMapping(e,
					    m_particles[ai].toString(), particle.toString(), toString()));
					break;
				} finally {
					context.forceExceptions(forcing);
				}
			}

			// Children of the other choice that the walk never reached have no counterpart here
			// and are each reported as extras.
			if (aj < choice.m_count) {
				for (int i = aj; i < choice.m_count; i++) {
					context.error(SchemaComponentConstraint.recurseLaxDerivedExtra(
					    choice.toString(), toString(), choice.m_particles[i].toString()));
				}
			}

			break;
		}
		// Any other particle kind is reported as a forbidden derivation.
		default: {
			context.error(SchemaComponentConstraint.forbiddenDerivation(
			    particle.toString(), toString()));
			break;
		}
		}
	}

	public Particle resolve(ValidationContext context,
	    NamedParticleResolver resolver, SubstitutionGroup enclosingSG,
	    BitVector substitutables) throws ValidationException {
		// m_included is cleared first so only this pass's names count. Each child is recorded
		// before the queued duplicates and then the wildcards are verified.
		if (!m_isResolved) {
			final Particle particle = super.resolve(context, resolver, enclosingSG,
			    substitutables);

			m_isResolved = true;
			m_included.clear();

			for (int i = 0; i < m_count; i++) {
				checkAmbiguity(context, m_particles[i]);
			}

			verifyAmbiguities(context);
			checkWildcardAmbiguity(context);

			return particle;
		}

		return this;
	}

	/**
	 * A new occurrence is possible only below m_maximum. Children are tried in order inside a
	 * scope on state; the first match keeps its scope. Each child that does not match, including
	 * one whose scope call returned false, is unscoped before the next is tried.
	 */
	public final boolean matches(QName qname, ParticleState state) {
		assert state != null : "ChoiceParticle::matches(): particleState is null.";
		boolean matches = false;

		if (state.m_occurrences < m_maximum) {
			Particle particle;
			for (int i = 0; i < m_count; i++) {
				particle = m_particles[i];
				if (state.scope(particle, true) && particle.matches(qname, state)) {
					matches = true;
					break;
				}
				state.unscope(true);
			}
		}

		return matches;
	}

	/**
	 * Children are joined by '|' inside parentheses, e.g. children a and b give (a|b) and no
	 * children give ().
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append('(');

		for (int i = 0; i < m_count; i++) {
			buffer.append(m_particles[i]);
			if (i + 1 < m_count)
				buffer.append('|');
		}

		buffer.append(')');

		return buffer.toString();
	}

	/**
	 * True when any child can start with element; verifyAmbiguities relies on this per child to
	 * count competing children.
	 */
	public boolean startsWith(Element element) {
		boolean starts = false;
		for (int i = 0; !starts && i < m_count; i++)
			starts = m_particles[i].startsWith(element);
		return starts;
	}

	/**
	 * Records the names each child can begin with. A repeated atomic name is only queued, because
	 * verifyAmbiguities later decides whether several children really start with it. A sequence
	 * contributes just its first child, and a name already present that arrives from a nested
	 * choice is reported at once.
	 */
	private void checkAmbiguity(ValidationContext context, Particle particle)
	    throws ValidationException {
		assert particle != null : "ChoiceParticle::checkAmbiguity(): particle is null.";
		QName qname;
		int unique;

		switch (particle.getClassId()) {
		case 2:
			qname = ((AtomicParticle) particle).getName();
			unique = qname.getUniqueId();

			if (m_included.test(unique))
				pushAmbiguity(particle.getElement());

			m_included.set(unique);

			break;

		case 4:
			checkAmbiguity(context, ((SequenceParticle) particle).m_particles[0]);
			break;

		case ChoiceParticle.CLASS:
			BitVector.Iterator iterator = ((ChoiceParticle) particle).m_included.iterator();
			for (int i = iterator.next(); i >= 0; i = iterator.next()) {
				if (m_included.test(i))
					context.error(SchemaComponentConstraint.uniqueParticleAttribution(context.getNameTable()
					    .get(i).toString()));
				m_included.set(i);
			}

			break;

		case 7:
			// wildcard (any) particles are checked later in checkWildcardAmbiguity
			if (m_any == null)
				m_any = new ArrayList();
			m_any.add(particle);
			break;
		}
	}

	/**
	 * Wildcards are folded into one merged model, and a later wildcard that is a subset or
	 * superset of the merge so far is reported. Then any recorded element name whose namespace the
	 * merged wildcard accepts is reported. Each stage stops at its first error, and a wildcard
	 * error skips the name check.
	 */
	private void checkWildcardAmbiguity(ValidationContext context)
	    throws ValidationException {
		if (m_any == null)
			return;

		WildcardModel wildcard = ((AnyParticle) m_any.get(0)).getWildcardModel();
		final int n = m_any.size();

		if (n > 1) {
			WildcardModel model;
			for (int i = 1; i < n; i++) {
				model = ((AnyParticle) m_any.get(i)).getWildcardModel();
				if (wildcard.isSubset(model) || model.isSubset(wildcard)) {
					context.error(SchemaComponentConstraint.uniqueParticleAttribution(model.toString()));
					return;
				}

				wildcard = wildcard.merge(context, model);
			}
		}

		QNameTable table = context.getNameTable();
		BitVector.Iterator iterator = m_included.iterator();

		QName name;

		for (int i = iterator.next(); i >= 0; i = iterator.next()) {
			name = table.get(i);
			if (wildcard.containsURI(name.getNamespaceURI())) {
				context.error(SchemaComponentConstraint.uniqueParticleAttribution(name.toString()));
				return;
			}
		}
	}

	private void pushAmbiguity(Element element) {
		assert element != null : "ChoiceParticle::pushAmbiguity(): element is null.";
		if (m_ambiguityStack == null)
			m_ambiguityStack = new Stack();
		m_ambiguityStack.push(element);
	}

	/**
	 * Drains the stack; a queued element is an error only when more than one child starts with it,
	 * e.g. two atomic children with the same name give a count of 2. A name repeated on three
	 * children is queued twice and so reported twice.
	 */
	private void verifyAmbiguities(ValidationContext context)
	    throws ValidationException {
		if (m_ambiguityStack == null)
			return;

		int count;
		String message;
		Element element;

		while (!m_ambiguityStack.isEmpty()) {
			element = (Element) m_ambiguityStack.pop();

			count = 0;
			for (int i = 0; i < m_count; i++) {
				if (m_particles[i].startsWith(element))
					count++;
			}

			if (count > 1) {
				message = element == null ? "<null>" : element.getName().toString();
				context.error(SchemaComponentConstraint.uniqueParticleAttribution(message));
			}
		}
	}
}
