/*
 * Models a sequence content particle: it builds the position automaton for an ordered group of
 * child particles, matches element names against it at run time, and checks whether another
 * particle is a valid restriction of it. compile chains the children's first and last positions
 * into the compiler's follow table through compileSequence. When the sequence repeats, compile
 * recompiles every child once per extra occurrence and links the copies together. compile also
 * sets m_last, which matches and isComplete read, so compile must run before either is used.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sequence of particles
 */
public class SequenceParticle extends ContainerParticle {

	/**
	 * Class id returned by getClassId; validateRestriction and flatten compare against it to
	 * recognize sequences.
	 */
	public static final int CLASS = 4;

	/**
	 * Count of leading children that must be passed before the sequence can end, since every child
	 * after them is nullable; for children (a, b?, c?) it is 1.
	 */
	private int m_last;

	public final int getClassId() {
		return CLASS;
	}

	public void compile(ParticleCompiler compiler) {
		super.compile(compiler);

		// The follow table is indexed by position; each entry holds the positions that may come
		// directly after that position.
		BitVector[] follow = compiler.getFollow();

		if (m_maximum == 1) {
			compileSequence(follow, m_firstPosition, m_lastPosition);
		} else if (m_minimum == 0 && m_maximum > 64 * 64) {
			compileSequence(follow, m_firstPosition, m_lastPosition);

			// Every last position may be followed by another occurrence of the sequence.
			BitVector.Iterator it = m_lastPosition.iterator();
			// The iterator's walk stops at the first value that is not above 0, so position 0 is
			// never visited here.
			for (int state = it.next(); state > 0; state = it.next()) {
				follow[state].unionLocal(m_firstPosition);
			}
		} else {
			// Bounded or required repetition is unrolled; these scratch vectors, sized to the
			// compiler's state count, carry the first and last positions of the copy just built.
			int stateCount = compiler.getStateCount();
			BitVector firstPosition = new BitVector(stateCount);
			BitVector lastPosition = new BitVector(stateCount);

			compileSequence(follow, firstPosition, lastPosition);

			// The first copy's first positions stay as this particle's first positions;
			// lastPosition keeps the previous copy's last positions for linking.
			m_firstPosition.assume(firstPosition);
			m_lastPosition.assume(lastPosition);

			// Each further required copy recompiles all children, links the previous copy's last
			// positions to its first positions, and becomes the previous copy. With a minimum of
			// 3, copies 1, 2 and 3 are chained and only copy 3 can end the sequence.
			int occurrence = 1;
			for (; occurrence < m_minimum; ++occurrence) {
				firstPosition.clear();
				m_lastPosition.clear();

				for (int i = 0; i < m_count; ++i) {
					Particle next = m_particles[i];

					next.getFirstPosition().clear();
					next.getLastPosition().clear();
					next.compile(compiler);
				}

				compileSequence(follow, firstPosition, m_lastPosition);

				BitVector.Iterator it = lastPosition.iterator();
				for (int state = it.next(); state > 0; state = it.next()) {
					follow[state].unionLocal(firstPosition);
				}

				lastPosition.assume(m_lastPosition);
			}

			if (m_maximum <= 64 * 64) {
				// Any optional occurrence may end the sequence, so the last positions of the final
				// required copy and of every optional copy are gathered here; with min 1 and max
				// 3, the sequence can end after copy 1, 2 or 3.
				BitVector optionalLastPosition = m_lastPosition.shadow();

				optionalLastPosition.assume(lastPosition);

				for (; occurrence < m_maximum; ++occurrence) {
					firstPosition.clear();
					m_lastPosition.clear();

					for (int i = 0; i < m_count; ++i) {
						Particle next = m_particles[i];

						next.getFirstPosition().clear();
						next.getLastPosition().clear();
						next.compile(compiler);
					}

					compileSequence(follow, firstPosition, m_lastPosition);

					BitVector.Iterator it = lastPosition.iterator();
					for (int state = it.next(); state > 0; state = it.next()) {
						follow[state].unionLocal(firstPosition);
					}

					lastPosition.assume(m_lastPosition);

					optionalLastPosition.unionLocal(lastPosition);
				}

				m_lastPosition.assume(optionalLastPosition);
			} else {
				// With a large maximum, one more copy stands for all further occurrences: it
				// follows the last required copy and also loops from its own last positions back
				// to its first.
				for (int i = 0; i < m_count; ++i) {
					Particle next = m_particles[i];

					next.getFirstPosition().clear();
					next.getLastPosition().clear();
					next.compile(compiler);
				}

				compileSequence(follow, firstPosition, m_lastPosition);

				BitVector.Iterator it = lastPosition.iterator();
				for (int state = it.next(); state > 0; state = it.next()) {
					follow[state].unionLocal(firstPosition);
				}

				it = m_lastPosition.iterator();
				for (int state = it.next(); state > 0; state = it.next()) {
					follow[state].unionLocal(firstPosition);
				}

				// The sequence may end either after the last required copy or after any run of the
				// repeating copy.
				m_lastPosition.unionLocal(lastPosition);
			}
		}

		// Scan back from the end over nullable children to find m_last.
		m_last = m_count;
		while (m_last > 0 && m_particles[m_last - 1].isNullable()) {
			--m_last;
		}
	}

	public final Particle copy() {
		SequenceParticle copy = new SequenceParticle();

		copy.assume(this);

		return copy;
	}

	/**
	 * Sums the children's effective minimums and multiplies by this minimum; for (a{2}, b) with a
	 * minimum of 3 this is (2 + 1) * 3 = 9, and it is 0 whenever the minimum is 0.
	 */
	public int getEffectiveTotalMinimum() {
		int minimum = 0;

		if (m_minimum != 0) {
			for (int j = 0; j < m_count; ++j) {
				minimum += m_particles[j].getEffectiveTotalMinimum();
			}

			minimum *= m_minimum;
		}

		return minimum;
	}

	/**
	 * Returns the effective total maximum, or Integer.MAX_VALUE if a child particle is unbounded while this sequence is bounded.
	 * 
	 * @return The maximum value of occurrences for this particle.
	 */
	public final int getEffectiveTotalMaximum() {
		// A maximum of 64 * 64 or more is returned unchanged. For a smaller maximum the children's
		// maximums are summed and multiplied, so (a, b{2}) with a maximum of 2 gives (1 + 2) * 2 =
		// 6.
		int maximum = m_maximum;

		if (m_maximum < 64 * 64) {
			maximum = 0;

			for (int j = 0; j < m_count; ++j) {
				int childEffectiveTotalMaximum = m_particles[j].getEffectiveTotalMaximum();

				// Child particle has an unbounded sum, but this sequence particle doesn't.
				if (childEffectiveTotalMaximum > 64 * 64) {
					return Integer.MAX_VALUE;
				}

				maximum += childEffectiveTotalMaximum;
			}

			maximum *= m_maximum;
		}

		return maximum;
	}

	public void validateRestriction(ValidationContext context, Particle source, SchemaComponent container) throws ValidationException {
		switch (source.getClassId()) {
			case 2: {
				// A single element restricts this sequence only if the range (1, 1) fits inside
				// this sequence's range and the element maps to one child.
				AtomicParticle atomic = (AtomicParticle) source;

				if (m_minimum > 1 || m_maximum < 1) {
					// 1, recursive rules down to Mapping step: Particles
					// the range (1, 1) must lie within (m', n')
					ValidationException exception = SchemaComponentConstraint.recurseOccurrenceRange(atomic.toString(), 1, 1, toString(),
							m_minimum, m_maximum);
					context.error(SchemaComponentConstraint.recurseAsIfGroup(exception, atomic.getName().toString()));
				}

				if (m_count == 1) {
					try {
						m_particles[0].validateRestriction(context, atomic, container);
					} catch (ValidationException exception) {
						context.error(SchemaComponentConstraint.recurseAsIfGroup(exception, atomic.getName().toString()));
					}
				} else {
					// Forcing exceptions makes child checks throw instead of reporting, so
					// failures can steer the search; the caller's setting is restored afterwards.
					// A child that matches keeps its mapping only if every child after it is
					// emptiable. In (a?, b, c?), a match on b holds. In (a, b?, c), a match on a
					// is voided when the skip reaches c.
					boolean exceptions = context.forceExceptions(true);
					int index = -1;
					int i = 0;

					while (i < m_count) {
						Particle particle = m_particles[i];
						boolean optional = particle.getEffectiveTotalMinimum() == 0;

						try {
							particle.validateRestriction(context, source, container);

							index = i;
						} catch (ValidationException exception) {
							// A failing required child ends the search, because the element cannot
							// skip past it.
							if (!optional) {
								break;
							}
						}

						if (index == i) {
							// Skip the optional particles following the match; a required one voids it.
							do {
								++i;
							} while (i < m_count && m_particles[i].getEffectiveTotalMinimum() == 0);

							if (i < m_count) {
								index = -1;
							}
						} else {
							++i;
						}
					}

					context.forceExceptions(exceptions);

					if (index < 0) {
						// 2, recursive rules down to Mapping step: Particles
						// {<a>} has no matching element particle in (m', n')
						ValidationException exception = SchemaComponentConstraint.recurseNoMapping(atomic.toString());
						context.error(SchemaComponentConstraint.recurseAsIfGroup(exception, atomic.getName().toString()));
					}
				}
				break;
			}
			case CLASS: {
				// Both sides are walked in order. A base child keeps absorbing consecutive derived
				// children while they restrict it, and t counts the current run of successful
				// matches.
				boolean exceptions = context.forceExceptions(true);
				// Pointless 1..1 inner sequences drop out on both sides (Particle Valid (Restriction) 2.2).
				Particle[] bases = flatten(this);
				Particle[] particles = flatten((SequenceParticle) source);
				int length = particles.length;
				boolean previousMatch = false;
				boolean match = false;
				int j = 0; // index into this sequence's particles
				int i = 0; // index into the derived sequence's particles
				int t = 0; // number of consecutive successful matches

				while (i < length) {
					Particle particle = particles[i]; // particle'

					match = false;

					while (!match && j < bases.length) {
						Particle next = bases[j]; // particle

						try {
							// particle' is a valid restriction of particle
							next.validateRestriction(context, particle, container);

							match = true;
							++t;
						} catch (ValidationException exception) {
							t = 0;
						}

						if (match) {
							previousMatch = true;
						} else {
							// particle must be emptiable unless it already matched an earlier particle'
							if (!previousMatch && next.getEffectiveTotalMinimum() > 0) {
								// The caller's exception mode is restored just for this report,
								// then exceptions are forced again for the remaining trial checks.
								context.forceExceptions(exceptions);

								// 2, recursive rules down to Mapping step: Particles
								// {particle} has no matching element particle in
								// the corresponding (m', n') particle
								context.error(SchemaComponentConstraint.recurseNoMapping(next.toString()));

								context.forceExceptions(true);
							}

							++j;
							previousMatch = false;
						}
					}

					// Running out of base children leaves i on the unmatched derived child, which
					// the final loop reports.
					if (j == bases.length) {
						break;
					}

					++i;
				}

				context.forceExceptions(exceptions);

				// If the walk ended on a match, the base child at j already has a mapping and is
				// skipped.
				if (match) {
					++j;
				}

				while (j < bases.length) {
					Particle particle = bases[j]; // particle

					match = false;

					// Each remaining base child is retried against a derived child from the final
					// run of matches, starting at index i - t + 1; each failure lowers t, which
					// moves that index one place on.
					if (t > 1) {
						for (int t2 = 1; t2 < t; ++t2) {
							int k = i - t + 1;

							// Make a second attempt to match the particle.
							boolean handledExceptions = context.forceExceptions(true);

							try {
								particle.validateRestriction(context, particles[k], container);

								match = true;

								break;
							} catch (ValidationException exception) {
								--t;
							} finally {
								context.forceExceptions(handledExceptions);
							}
						}
					}

					// particle is emptiable
					if (!match && particle.getEffectiveTotalMinimum() > 0) {
						context.error(SchemaComponentConstraint.recurseNoMapping(particle.toString()));
					}

					++j;
				}

				// Derived children left without a base child violate rule 3.
				while (i < length) {
					// 3, no unmapped particles allowed
					context.error(SchemaComponentConstraint.recurseNoMapping(particles[i].toString()));

					++i;
				}

				// The derived occurrence range must lie within this sequence's range.
				if (source.getMinimum() < m_minimum || source.getMaximum() > m_maximum) {
					context.error(SchemaComponentConstraint.recurseOccurrenceRange(source.toString(), source.getEffectiveTotalMinimum(), source
							.getEffectiveTotalMaximum(), toString(), m_minimum, m_maximum));
				}
				break;
			}
			default: {
				// Any other particle kind cannot restrict a sequence.
				context.error(SchemaComponentConstraint.forbiddenDerivation(source.toString(), toString()));
			}
		}
	}

	/**
	 * Returns the particles of a sequence with each 1..1 inner sequence replaced by its own particles.
	 */
	private static Particle[] flatten(SequenceParticle sequence) {
		// The method recurses, so nested 1..1 sequences at any depth are spliced in: (a, (b, (c)),
		// d) yields a, b, c, d. Sequences with any other range stay whole.
		ArrayList particles = new ArrayList();

		for (int i = 0; i < sequence.m_count; ++i) {
			Particle particle = sequence.m_particles[i];

			if (particle.getClassId() == CLASS && particle.getMinimum() == 1 && particle.getMaximum() == 1) {
				particles.addAll(Arrays.asList(flatten((SequenceParticle) particle)));
			} else {
				particles.add(particle);
			}
		}

		return (Particle[]) particles.toArray(new Particle[particles.size()]);
	}

	public final boolean matches(QName name, ParticleState state) {
		assert state != null : "SequenceParticle::matches(): particleState is null.";

		boolean result = false;

		// state.m_sequenceCount is the index of the current child. Passing the end wraps it to 0
		// to start another occurrence, and an empty sequence stops at once, since there is no
		// child to try.
		while (state.m_occurrences < m_maximum) {
			if (state.m_sequenceCount >= m_count) {
				state.m_sequenceCount = 0;

				if (m_count == 0) {
					break;
				}
			}

			Particle next = m_particles[state.m_sequenceCount];
			// last marks the child at index m_last - 1, after which the sequence may end.
			boolean last = state.m_sequenceCount + 1 == m_last;

			if (state.scope(next, last) && next.matches(name, state)) {
				result = true;

				break;
			} else {
				state.unscope(last);

				// A failed child may be passed over only if it is nullable; a required child that
				// does not match means the name does not match.
				if (!next.isNullable()) {
					break;
				}
			}
		}

		return result;
	}

	public boolean isComplete(ParticleState state) {
		// With children (a, b?), m_last is 1, so the state is complete once its index reaches 1.
		return state.m_sequenceCount >= m_last;
	}

	public String toString() {
		// Produces the form (a,b,c) from the children's own strings, as used in the restriction
		// error messages above.
		StringBuffer buffer = new StringBuffer();

		buffer.append('(');

		for (int i = 0; i < m_count; ++i) {
			buffer.append(m_particles[i]);

			if (i + 1 < m_count) {
				buffer.append(',');
			}
		}

		buffer.append(')');

		return buffer.toString();
	}

	/**
	 * Concatenates the children: the first positions grow while the prefix stays nullable, and
	 * every position that can end the prefix so far gets the next child's first positions added to
	 * its follow set.
	 */
	private void compileSequence(BitVector[] follow, BitVector firstPosition, BitVector lastPosition) {
		BitVector startingFirstPosition = null;
		BitVector startingLastPosition = null;

		// Only a first particle that can occur provides the starting positions.
		if (m_particles[0] != null && m_particles[0].getMaximum() > 0) {
			startingFirstPosition = m_particles[0].getFirstPosition().copy();
			startingLastPosition = m_particles[0].getLastPosition().copy();
		} else {
			// When the first child is missing or has a maximum of 0, the work starts from empty
			// copies sized like the target vectors.
			startingFirstPosition = firstPosition.copy();
			startingFirstPosition.clear();
			startingLastPosition = lastPosition.copy();
			startingLastPosition.clear();
		}

		boolean all = true;

		for (int i = 1; i < m_count; ++i) {
			Particle left = m_particles[i - 1];
			Particle right = m_particles[i];

			assert left != null : "SequenceParticle::compileSequence(): left is null.";
			assert right != null : "SequenceParticle::compileSequence(): right is null.";

			BitVector rightFirst = right.getFirstPosition();

			assert rightFirst != null : "SequenceParticle::compileSequence(): rightFirst is null.";

			// Once a non-nullable child is seen, all stays false, so for (a?, b, c) the first
			// positions are first(a) and first(b) but not first(c).
			if (all && left.isNullable()) {
				startingFirstPosition.unionLocal(rightFirst);
			} else {
				all = false;
			}

			// For every last position from the left particle.
			BitVector.Iterator it = startingLastPosition.iterator();
			for (int state = it.next(); state > 0; state = it.next()) {
				follow[state].unionLocal(rightFirst);
			}

			// Take all last positions from the right particle.
			if (right.isNullable()) {
				startingLastPosition.unionLocal(right.getLastPosition());
			} else {
				startingLastPosition.assume(right.getLastPosition());
			}
		}

		if (startingFirstPosition != null) {
			firstPosition.assume(startingFirstPosition);
		}

		lastPosition.clear();

		// The last positions are rebuilt from the end through the last non-nullable child, so (a,
		// b, c?) gives last(b) and last(c).
		for (int i = m_count - 1; i >= 0; --i) {
			Particle next = m_particles[i];

			lastPosition.unionLocal(next.getLastPosition());

			if (!next.isNullable()) {
				break;
			}
		}
	}

	public boolean calculateNullability() {
		// The sequence is nullable when its minimum is 0 or every child is nullable; a sequence
		// with no children is nullable.
		if (getMinimum() != 0) {
			for (int i = 0; i < m_count; ++i) {
				if (!m_particles[i].isNullable()) {
					return false;
				}
			}
		}

		return true;
	}
}
