/*
 * Tracks a walk through a particle tree while element names are matched. Particles in scope sit on
 * one stack, and a parallel int stack saves two counts per frame: occurrences, then sequence
 * count. scope enters a child and saves the parent's counts, and unscope restores them. matches
 * leaves finished scopes until one accepts the name, and isComplete unwinds every remaining scope,
 * checking each minimum.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.util.BitVector;
import com.drabenix.util.IntStack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;

import java.util.Stack;

public class ParticleState implements ContentModelState {

  public ParticleState(Particle particle) {
    assert particle != null : "ParticleState(): root is null.";

    m_stack = new Stack();
    m_count = new IntStack();

    m_all = new BitVector();

    m_root = particle;
    // The root frame has its two counts too, so that unscope and isComplete pop a pair for it.
    m_count.push(0);
    m_count.push(0);
    m_stack.push(m_root);
  }

  public final int getProcessingModel() {
    return (m_stack.isEmpty()) ? 0 : ((Particle) m_stack.peek()).getProcessingModel();
  }

  public final Element getCurrentScope() {
    return (m_stack.isEmpty() || m_isRejected) ? null : ((Particle) m_stack.peek()).getElement();
  }

  /**
   * When flag is true, the entry counts as one more occurrence of the current scope before its
   * counts are saved. The sequence count is incremented as it is saved, and the new scope starts
   * at zero with m_all cleared.
   */
  public final boolean scope(Particle particle, boolean flag) {
    if (flag) {
      ++m_occurrences;
    }
    m_count.push(m_occurrences);
    m_count.push(++m_sequenceCount);
    m_stack.push(particle);
    m_all.clear();
    m_occurrences = 0;
    m_sequenceCount = 0;
    return true;
  }

  /**
   * Must pair with an earlier scope, since it pops one particle and two counts in reverse push
   * order. A true flag takes back the occurrence that scope added.
   */
  public final void unscope(boolean flag) {
    m_stack.pop();
    m_sequenceCount = m_count.pop();
    m_occurrences = m_count.pop();
    if (flag) {
      --m_occurrences;
    }
  }

  public boolean matches(QName qName) {
    assert qName != null : "ParticleState::matches(): name is null.";
    // A stack emptied by an earlier rejected name accepts nothing more.
    if (m_stack.isEmpty()) {
      m_isRejected = true;
      return false;
    }
    Particle particle = (Particle) m_stack.peek();
    boolean flag;
    // Each refusal from the top particle leaves that scope, but only if its minimum is met.
    // Example: top minimum 2 with one occurrence rejects the name at once instead of trying outer
    // scopes.
    for (flag = particle.matches(qName, this); !flag; flag = particle.matches(qName, this)) {
      if (m_occurrences < particle.getMinimum()) {
        m_isRejected = true;
        return false;
      }
      this.unscope(false);
      if (!m_stack.isEmpty()) {
        particle = (Particle) m_stack.peek();
      } else {
        break;
      }
    }
    // The flag is false here only when the stack was emptied without a match.
    m_isRejected = !flag;
    return flag;
  }

  public final boolean isComplete() {
    boolean flag = true;
    while (!m_stack.isEmpty()) {
      Particle particle = (Particle) m_stack.pop();
      // Each particle is checked against the counts of its own frame before the parent's counts
      // are restored. On the first failure both stacks are cleared, so the state accepts nothing
      // afterwards.
      if (!particle.isComplete(this)) {
        flag = false;
        m_stack.clear();
        m_count.clear();
        break;
      }
      m_sequenceCount = m_count.pop();
      m_occurrences = m_count.pop();
    }
    return flag;
  }

  private final Stack m_stack;

  private final IntStack m_count;

  protected int m_occurrences;

  protected int m_sequenceCount;

  private final Particle m_root;

  protected final BitVector m_all;

  /**
   * Set when the last name was rejected, so that no declaration is in scope for it.
   */
  private boolean m_isRejected;

}
