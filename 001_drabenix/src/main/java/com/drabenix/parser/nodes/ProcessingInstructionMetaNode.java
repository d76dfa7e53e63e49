package com.drabenix.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A processing instruction, as a node object.
 */
public class ProcessingInstructionMetaNode extends BaseMetaNode {

    /**
     * Constructor.
     */
    public ProcessingInstructionMetaNode() {
    }

    /** @return the target. */
    public CharArrayReference getTarget() {
        return m_target;
    }

    /** @param target the target. */
    public void setTarget(CharArrayReference target) {
        m_target = target;
    }

    /** @return the instruction. */
    public CharArrayReference getInstruction() {
        return m_instruction;
    }

    /** @param instruction the instruction. */
    public void setInstruction(CharArrayReference instruction) {
        m_instruction = instruction;
    }

    /** @return the white space between the target and the instruction, or null. */
    public CharArrayReference getMarkup() {
        return m_markup;
    }

    /** @param markup the white space between the target and the instruction, or null. */
    public void setMarkup(CharArrayReference markup) {
        m_markup = markup;
    }

    private CharArrayReference m_target;
    private CharArrayReference m_instruction;
    private CharArrayReference m_markup;
}
