package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.particle.Particle;

import java.util.Collection;

/**
 * The content model of a particle tree with no all group and few enough
 * positions, compiled into a deterministic automaton.
 */
public class RegularModel extends AbstractContentModel {

    /**
     * The automaton built from the particle tree.
     */
    private final DFA m_dfa;

    /**
     * Compiles a particle tree into an automaton. Element declarations
     * consistent and unique particle attribution are checked first, and their
     * violations reported through the context.
     *
     * @param context a validation context
     * @param root the top level particle of the model (must not be
     *            <code>null</code>)
     * @param qNameTable the QName table holding the element names
     * @exception ValidationException thrown in case of an error
     */
    public RegularModel(ValidationContext context, Particle root, QNameTable qNameTable)
    throws ValidationException {

        assert (root != null) :
            "RegularModel(): root is null.";

        root.testConsistency(context);
        ParticleCompiler particleCompiler = new ParticleCompiler(root);
        particleCompiler.testAmbiguity(context, qNameTable);

        m_dfa = particleCompiler.compile();
    }

    /**
     * Steps the automaton on a child element. A child with no transition puts
     * the state in error and is reported, as is every child after it.
     */
    public void accept(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state,
        QName name)
    throws ValidationException {

        DFA.State dfaState = (DFA.State) state;

        m_dfa.accepts(dfaState, name);

        if (dfaState.getState() == DFA.ERROR)
            context.error(
                ValidationConstraint.illegalContentModel(
                    host.getName().toString(),
                    name.toString()));
    }

    /**
     * Reports content that ends outside an accepting state. A state already
     * in error was reported by accept and is not reported again.
     */
    public void complete(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state)
    throws ValidationException {

        DFA.State dfaState = (DFA.State) state;

        if ((dfaState.getState() != DFA.ERROR) && !m_dfa.isAcceptingState(dfaState))
            context.error(
                ValidationConstraint.incompleteContentModel(
                    host.toString()));
    }

    /**
     * Each element gets its own state, at the start state of the automaton.
     */
    public ContentModelState newContext() {
        return new DFA.State(DFA.START);
    }

    /**
     * Collects the element declarations of the automaton that match.
     */
    public boolean find(
        Collection result,
        QName name,
        SchemaComponent type) {

        assert (result != null) :
            "RegularModel::find(): result is null.";

        return m_dfa.find(result, name, type);
    }
}
