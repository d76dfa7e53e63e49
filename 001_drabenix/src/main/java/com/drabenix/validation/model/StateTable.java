package com.drabenix.validation.model;

import com.drabenix.util.BitVector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state table of the subset construction: each set of positions is given
 * one automaton state, numbered from 0 in creation order, so the first set
 * added becomes the start state.
 */
final class StateTable {

    /**
     * An automaton state and the set of positions it stands for.
     */
    static final class State {

        private final int m_uniqueId;
        private final BitVector m_vector;

        /**
         * The next state whose positions have the same hash.
         */
        private final State m_next;

        private State(int uniqueId, BitVector vector, State next) {
            m_uniqueId = uniqueId;
            m_vector = vector;
            m_next = next;
        }

        /**
         * @return the state number.
         */
        final int getUniqueId() {
            return m_uniqueId;
        }

        /**
         * @return the set of positions of the state.
         */
        final BitVector getVector() {
            return m_vector;
        }
    }

    /**
     * Chains of states by the hash of their positions.
     */
    private final HashMap m_byHash = new HashMap();

    /**
     * The states in creation order; the index is the state number.
     */
    private final ArrayList m_states = new ArrayList();

    /**
     * The states before this index have been returned by getNextUnmarked.
     */
    private int m_nextUnmarked = 0;

    StateTable() {
    }

    /**
     * Finds the state for a set of positions, creating an unmarked one when the
     * set is new.
     *
     * @param positions the set of positions (must not be <code>null</code>).
     * @return the state for the set.
     */
    State get(BitVector positions) {
        assert (positions != null) :
            "StateTable::get(): positions is null.";

        Integer hash = Integer.valueOf(hash(positions));
        State first = (State) m_byHash.get(hash);
        for (State state = first; state != null; state = state.m_next) {
            if (isSameSet(state.m_vector, positions))
                return state;
        }

        State state = new State(m_states.size(), positions.copy(), first);
        m_byHash.put(hash, state);
        m_states.add(state);
        return state;
    }

    /**
     * Returns the oldest state not yet returned, marking it.
     *
     * @return the next unmarked state, or <code>null</code> when none is left.
     */
    State getNextUnmarked() {
        return (m_nextUnmarked < m_states.size()) ?
            (State) m_states.get(m_nextUnmarked++) : null;
    }

    private static int hash(BitVector positions) {
        int hash = 0;
        BitVector.Iterator it = positions.iterator();
        for (int position = it.next(); position >= 0; position = it.next())
            hash = 31 * hash + position;
        return hash;
    }

    /**
     * Compares the set bits only, whatever the sizes of the vectors.
     */
    private static boolean isSameSet(BitVector first, BitVector second) {
        BitVector.Iterator firstIt = first.iterator();
        BitVector.Iterator secondIt = second.iterator();
        int position;
        do {
            position = firstIt.next();
            if (position != secondIt.next())
                return false;
        } while (position >= 0);
        return true;
    }
}
