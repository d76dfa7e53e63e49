/*
 * Holds the deterministic automaton that ParticleCompiler builds for a content model, and runs it
 * over child names. Each row of m_transitions is a state. Its first m_offset columns hold targets
 * for wildcards, by wildcard index, and the rest hold targets for symbol ids at column id minus
 * m_lowest plus m_offset. accepts moves a State along one name, falling back to the wildcard
 * columns when no symbol transition applies, and sets the in-scope declaration from m_elements.
 * ensureCapacity adds rows on demand as add and addWildcard name higher states.
 */
package com.drabenix.validation.model;

import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.WildcardModel;

import java.util.Collection;

/**
 * A class to hold optimized DFAs.
 */
public class DFA {

    /**
     * Mutable run position: the current state number, or ERROR once no transition fits, plus the
     * processing model and declaration chosen by the last step.
     */
    static final class State
    implements ContentModelState {

        private int m_state;
        private int m_processingModel;
        private Element m_inScopeElement;

        State(int state) {
            m_state = state;
            m_processingModel = 0;
        }

        public final int getProcessingModel() {
            return m_processingModel;
        }

        public final Element getCurrentScope() {
            return m_inScopeElement;
        }

        public final int getState() {
            return m_state;
        }

    }

    /** The start state constant. */
    public static final int START = 0;
    /** The error state constant. */
    public static final int ERROR = -1;

    private int[][] m_transitions;

    /**
     * Indexed by state number; isAcceptingState consults it.
     */
    private final BitVector m_accepting;

    private final int m_alphabetSize;
    /**
     * Number of wildcard columns that sit before the symbol columns in each row.
     */
    private final int m_offset;

    private int m_lowest;

    private final WildcardModel[] m_wildcard;

    private Element[] m_elements;

    /**
     * Constructor.
     *
     * @param	alphabetSize	one more than the highest symbol id in the
     *							alphabet.
     *
     */
    public DFA(int estimatedStates, int alphabetSize, int lowestSymbolID, WildcardModel[] wildcard) {

        m_alphabetSize = alphabetSize;
        m_wildcard = wildcard;

        m_lowest = lowestSymbolID;

        m_offset = (m_wildcard == null) ? 0 : m_wildcard.length;

        m_accepting = new BitVector(estimatedStates);

        // One slot for each id from m_lowest up to alphabetSize-1.
        m_elements = new Element[alphabetSize-m_lowest];

        // Column layout example: lowest 3, alphabet size 8 and two wildcards give 7 columns, with
        // 0 and 1 for the wildcards and 2 to 6 for ids 3 to 7. Every cell starts as ERROR, so
        // unset transitions reject.
        m_transitions = new int[estimatedStates][alphabetSize-m_lowest+m_offset];
        for (int state = 0; state < estimatedStates; state++)
            for (int transition = 0; transition < m_transitions[state].length; transition++)
                m_transitions[state][transition] = ERROR;

    }

    public final boolean find(Collection matchingElements, QName elementName, SchemaComponent tagModel) {
        assert (matchingElements != null) :
            "DFA::find(): result is null.";
        boolean found = false;
        for (int index = 0; index < m_elements.length; index++) {
            Element element = m_elements[index];
            // symbol ids in the range need not all map to an element
            if (element != null && element.matches(elementName, tagModel)) {
                matchingElements.add(element);
                found = true;
            }
        }
        return found;
    }

    /**
     * Add a transition to the state machine.
     *
     * @param	from	the source state.
     * @param	symbol	the symbol id.
     * @param	to		the target state.
     */
    public void add(int from, int symbol, int to) {
        // An ERROR target for an id below m_lowest is dropped, because its column would fall into
        // the wildcard area or below zero, and the cell is already ERROR anyway.
        if ((to == ERROR) && (symbol < m_lowest))
            ;
        else {
            // Makes sure the row for the larger state exists; when to is ERROR (-1), that state is
            // from.
            ensureCapacity((from <= to) ? to : from);
            m_transitions[from][symbol-m_lowest+m_offset] = to;
        }
    }

    public void addWildcard(int from, int symbol, int to) {
            ensureCapacity((from <= to) ? to : from);
            // Here symbol is a wildcard index and is used directly as the column.
            m_transitions[from][symbol] = to;
    }

    public void addAccepting(int state) {
        m_accepting.set(state);
    }

    public void accepts(
        State currentState,
        QName name) {

        // Once in error, a state never recovers.
        if (currentState.getState() == ERROR)
            return;

        int referenceID = name.getUniqueId();
        // Ids beyond the alphabet have no column and can only match a wildcard.
        if (referenceID < m_alphabetSize) {
            int index = referenceID-m_lowest+m_offset;
            int[] values = m_transitions[currentState.m_state];
            // An id below m_lowest gives an index inside the wildcard columns, so it is treated as
            // having no symbol transition.
            final int to = ((index < m_offset) || (index >= values.length)) ?
                ERROR :
                m_transitions[currentState.m_state][index];
            if (to == ERROR)
                wildcard(currentState, name);
            else {
                currentState.m_state = to;
                // May be null when no element mapping was added for this id.
                currentState.m_inScopeElement = m_elements[referenceID-m_lowest];
                // A matched declaration uses processing model 0, which replaces any model left by
                // an earlier wildcard step.
                currentState.m_processingModel = 0;
            }
        } else
            wildcard(currentState, name);

    }

    public final boolean isAcceptingState(State state) {

        // ERROR is checked first because it is negative and not a state number.
        return (state.getState() == ERROR) ?
            false : m_accepting.test(state.getState());

    }

    public void addElementMapping(Element element) {

        assert (element != null) :
            "DFA::addElementMapping(): element is null.";
        assert (element.getName() != null) :
            "DFA::addElementMapping(): name is null.";

        // The slot is id minus m_lowest, the same offset accepts uses to pick the in-scope
        // declaration.
        int index = element.getName().getUniqueId()-m_lowest;
        assert (index >= 0) && (index < m_elements.length) :
            "DFA::addElementMapping(): name not unique.";
        m_elements[index] = element;
    }

    protected final boolean isLegalTransition(int from, int on, int to) {
        // on is a symbol id, shifted the same way add stores it.
        return m_transitions[from][on-m_lowest+m_offset] == to;
    }

    private void wildcard(State current, QName encountered) {
        if (current.getState() == ERROR)
            return;

        int[] transitionTable = m_transitions[current.getState()];
        CharSequence nameSpaceURI =
            encountered.getNamespaceURI();

        // The state is set to ERROR first, so that when no wildcard matches the state stays in
        // error, with no declaration in scope for the rejected element.
        current.m_state = ERROR;
        current.m_inScopeElement = null;
        // Wildcard columns are scanned in index order; a column still at ERROR is skipped even
        // when its namespace would match.
        for (int loop = 0; loop < m_offset; loop++) {
            if ((transitionTable[loop] != ERROR) &&
                m_wildcard[loop].containsURI(nameSpaceURI)) {
                // the first matching wildcard wins
                current.m_state = transitionTable[loop];
                current.m_processingModel = m_wildcard[loop].getProcessingModel();
                current.m_inScopeElement = null;
                break;
            }
        }

    }

    private void ensureCapacity(int minimumCapacity) {

        // Rows already exist for every state below the current length.
        if (minimumCapacity < m_transitions.length)
            return;

        int newTransitionLength = m_alphabetSize-m_lowest+m_offset;
        // Grows to exactly minimumCapacity+1 rows: 4 rows and state 6 give 7 rows, with rows 4 to
        // 6 filled with ERROR. The arraycopy moves row references, so the existing rows are kept
        // as they are.
        int[][] newTransitions = new int[minimumCapacity+1][];
        System.arraycopy(m_transitions, 0, newTransitions, 0, m_transitions.length);
        for (int loop = m_transitions.length; loop < newTransitions.length; loop++) {
            int[] newTransition = new int[newTransitionLength];
            for (int loop_i = 0; loop_i < newTransition.length; loop_i++)
                newTransition[loop_i] = ERROR;
            newTransitions[loop] = newTransition;
        }
        m_transitions = newTransitions;

    }

    private CharArrayReference profileMissing(QNameTable qNameTable, State state) {
        assert (qNameTable != null) :
            "DFA::profileMissing(): nameTable is null.";
        assert (state != null) :
            "DFA::profileMissing(): state is null.";
        // The row lookup needs a real state number, so ERROR is excluded.
        assert (state.m_state != ERROR) :
            "DFA::profileMissing(): state in error.";

        final int[] transition = m_transitions[state.m_state];
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        // Starts at m_offset so that wildcard columns are left out of the list.
        for (int index = m_offset; index < transition.length; index++) {
            if (transition[index] != ERROR) {
                sb.append(qNameTable.get(index-m_lowest).getClarkForm());
                if (index+1 == transition.length)
                    sb.append('|');
            }
        }
        return sb;

    }

}
