/*
 * Turns a particle tree into a DFA by working over numbered positions. The constructor wraps the
 * root in a sequence followed by a terminal particle and compiles that sequence with this object.
 * Through getNextState, associate, associateWildcard, add and associateElement, positions are
 * numbered, each position's symbol or wildcard index and particle id are recorded, and the follow
 * vectors are filled. testAmbiguity checks the unique particle attribution rule over the root's
 * first positions and each follow set. compile runs a subset construction in which each DFA state
 * is a set of positions; both read the tables the constructor fills.
 */
package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.WildcardModel;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class to compile particles.
 */
public final class ParticleCompiler {

    /**
     * Highest position number; compile treats any position set that contains it as accepting.
     */
    private int m_stateCount;
    private int m_currentState;
    /**
     * For each position, the positions that may follow it.
     */
    private final BitVector[] m_follow;
    /**
     * One row per position: [0] is the symbol id, or the wildcard index for wildcard positions,
     * and [1] is the id of the particle that owns the position.
     */
    private final int[][] m_qNameTable;
    /**
     * First positions of the wrapped root, which form the start set of the construction.
     */
    private final BitVector m_root;

    private ArrayList m_wildcards;
    private ArrayList m_elements;

    /**
     * Marks the positions whose [0] entry is a wildcard index rather than a symbol id.
     */
    private final BitVector m_isWildcard = new BitVector();

    private boolean m_isRootNullable;

    private static final int DEFAULT_INITIAL_SIZE = 4;

    /**
     * Constructor.
     */
    ParticleCompiler(Particle root) {

        SequenceParticle compiler = new SequenceParticle();
        // Any ValidationException from these adds is discarded, so construction goes on with the
        // sequence as built so far.
        try {
            compiler.add(null, root);
            compiler.add(null, AtomicParticle.TERMINAL);
        } catch (ValidationException exception) {
            // ignored
        }

        m_stateCount = compiler.getStateCount();
        m_currentState = 0;
        // Sized one past the state count because getNextState pre-increments, so positions run
        // from 1 and slot 0 stays unused.
        m_follow = new BitVector[m_stateCount+1];
        m_qNameTable = new int[m_stateCount+1][2];
        for (int state = 0; state < m_follow.length; state++)
            m_follow[state] = new BitVector(m_stateCount);
        m_wildcards = new ArrayList();
        m_elements = new ArrayList();

        compiler.compile(this);
        // Re-read after the sequence's compile so that the count matches the positions it
        // numbered.
        m_stateCount = compiler.getStateCount();

        // A nullable root means empty content is valid, which compile expresses by making START
        // accepting.
        m_isRootNullable = root.isNullable();
        m_root = compiler.getFirstPosition();

    }

    public final int getNextState() {
        // Pre-increment: the first call returns 1.
        return ++m_currentState;
    }

    public final int getStateCount() { return m_stateCount; }

    public final BitVector[] getFollow() { return m_follow; }

    public void testAmbiguity(ValidationContext context, QNameTable qNameTable) throws ValidationException {
        BitVector trace = new BitVector();

        // The first set and each follow set are checked separately, and trace is cleared between
        // them because a repeated symbol matters only within one set.
        checkAmbiguity(context, m_root, qNameTable, trace);

        trace.clear();
        for (int stateNumber = 0; stateNumber < m_follow.length; stateNumber++) {
            checkAmbiguity(context, m_follow[stateNumber], qNameTable, trace);
            trace.clear();
        }

    }

    public DFA compile() {

        int wildcardCount = m_wildcards.size();
        WildcardModel[] wildcard = new WildcardModel[wildcardCount];
        for (int index = 0; index < wildcardCount; index++)
            wildcard[index] = (WildcardModel) m_wildcards.get(index);

        int highest = 0;
        int lowest = Integer.MAX_VALUE;
        // Scans every row, including wildcard rows and the unused row 0, and skips zeros when
        // taking the lowest: symbols 0, 4 and 6 give highest 6, alphabet size 7 and lowest 4.
        for (int index = 0; index < m_qNameTable.length; index++) {
            int temp = m_qNameTable[index][0];
            if (temp > highest)
                highest = temp;
            if ((temp > 0) && (temp < lowest))
                lowest = temp;
        }

        DFA dfa = new DFA(
            DEFAULT_INITIAL_SIZE,
            highest+1,
            (lowest == Integer.MAX_VALUE) ? 0 : lowest,
            wildcard);

        Iterator it = m_elements.iterator();
        while (it.hasNext())
            dfa.addElementMapping((Element) it.next());

        if (m_isRootNullable)
            dfa.addAccepting(DFA.START);

        StateTable stateTable = new StateTable();
        // The start set is registered first, so the loop below begins with it and continues until
        // getNextUnmarked returns null.
        stateTable.get(m_root);
        StateTable.State state = stateTable.getNextUnmarked();
        while (state != null) {
            int stateNumber = state.getUniqueId();
            // Symbol 0 is skipped; ids run from 1 to highest.
            for (int symbol = 1; symbol < highest+1; symbol++) {
                BitVector result = new BitVector(m_stateCount);
                BitVector.Iterator positions = state.getVector().iterator();
                // The loop ends when next returns 0 or less, so position 0 is never visited.
                for (int position = positions.next(); position > 0; position = positions.next()) {
                    // Only element positions count here; wildcard positions reuse the same numbers
                    // as wildcard indices and are handled in the next loop.
                    if ((m_qNameTable[position][0] == symbol) && !m_isWildcard.test(position))
                        result.unionLocal(m_follow[position]);
                }
                // The target is the union of the follow sets of all matching positions: positions
                // 2 and 5, both on symbol 4, give follow(2) joined with follow(5).
                if (!result.isEmpty()) {
                    StateTable.State newState =
                        stateTable.get(result);
                    dfa.add(stateNumber, symbol, newState.getUniqueId());
                    // A target that contains position m_stateCount is accepting.
                    if (result.test(m_stateCount))
                        dfa.addAccepting(newState.getUniqueId());

                } else
                    dfa.add(stateNumber, symbol, DFA.ERROR);
            }
            // Wildcard pass: here symbol is a wildcard index, stored through addWildcard in that
            // column.
            for (int symbol = 0; symbol < wildcardCount; symbol++) {
                BitVector result = new BitVector(m_stateCount);
                BitVector.Iterator positions = state.getVector().iterator();
                for (int position = positions.next(); position > 0; position = positions.next()) {
                    if ((m_qNameTable[position][0] == symbol) && m_isWildcard.test(position))
                        result.unionLocal(m_follow[position]);
                }
                if (!result.isEmpty()) {
                    StateTable.State newState =
                        stateTable.get(result);
                    dfa.addWildcard(stateNumber, symbol, newState.getUniqueId());
                    if (result.test(m_stateCount))
                        dfa.addAccepting(newState.getUniqueId());

                } else
                    dfa.addWildcard(stateNumber, symbol, DFA.ERROR);
            }
            state = stateTable.getNextUnmarked();
        }

        return dfa;

    }

    public int add(WildcardModel wildcard) {
        m_wildcards.add(wildcard);
        // The returned index is what associateWildcard stores in [0] and what addWildcard uses as
        // the column.
        return m_wildcards.size()-1;
    }

    public final void associate(int currentState, int symbolID, int particleID) {
        m_qNameTable[currentState][0] = symbolID;
        m_qNameTable[currentState][1] = particleID;
    }

    public final void associateWildcard(int currentState, int symbolID, int particleID) {
        m_qNameTable[currentState][0] = symbolID;
        m_qNameTable[currentState][1] = particleID;
        // Flags the position so that its [0] entry is read as an index into m_wildcards.
        m_isWildcard.set(currentState);
    }

    public final void associateElement(Element element) {
        m_elements.add(element);
    }

    /**
     * Reports unique particle attribution errors within one position set.
     */
    private void checkAmbiguity(ValidationContext context, BitVector testState, QNameTable qNameTable, BitVector trace)
    throws ValidationException {

        BitVector.Iterator outerIt = testState.iterator();
        for (int outerPosition = outerIt.next(); outerPosition > 0; outerPosition = outerIt.next()) {
            int outerSymbol = m_qNameTable[outerPosition][0];
            // trace holds symbols from earlier element positions in this set, so the inner scan
            // runs only on a repeat. For example, take position 2 (symbol 5, particle 1) and then
            // position 4 (symbol 5, particle 3). At position 4 the scan finds particle 1, which
            // differs from 3, so an error is raised; positions that share a particle id pass.
            if ((outerSymbol != 0) && !m_isWildcard.test(outerPosition) && trace.test(outerSymbol)) {
                int outerParticleID = m_qNameTable[outerPosition][1];
                BitVector.Iterator innerIt = testState.iterator();
                for (int innerPosition = innerIt.next(); innerPosition > 0; innerPosition = innerIt.next()) {
                    if ((m_qNameTable[innerPosition][0] == outerSymbol) && !m_isWildcard.test(innerPosition)) {
                        if (m_qNameTable[innerPosition][1] != outerParticleID) {
                            context.error(
                                SchemaComponentConstraint.uniqueParticleAttribution(
                                    qNameTable.get(outerSymbol).getClarkForm().toString()
                                )
                            );
                            // One report per outer position; the break ends the inner scan.
                            break;
                        }
                    }
                }
            } else if (m_isWildcard.test(outerPosition)) {
                // A wildcard position is compared only with the other wildcard positions in the
                // set, through intersectsWith.
                WildcardModel wildcard = (WildcardModel) m_wildcards.get(outerSymbol);
                BitVector.Iterator innerIt = testState.iterator();
                for (int innerPosition = innerIt.next(); innerPosition > 0; innerPosition = innerIt.next()) {
                    if (innerPosition != outerPosition) {
                        int innerSymbol = m_qNameTable[innerPosition][0];
                        boolean violation = false;
                        String violator = null;
                        if (m_isWildcard.test(innerPosition)) {
                            WildcardModel otherWild = (WildcardModel) m_wildcards.get(innerSymbol);
                            violation = wildcard.intersectsWith(otherWild);
                            if (violation)
                                violator = otherWild.toString();
                        }
                        if (violation) {
                            context.error(
                                SchemaComponentConstraint.uniqueParticleAttribution(
                                    wildcard.toString() + ", " + violator
                                )
                            );
                            break;
                        }
                    }
                }
            }
            // Only element symbols enter trace, since wildcard indices share the same numbers.
            if (!m_isWildcard.test(outerPosition))
                trace.set(outerSymbol);
        }

    }

}
