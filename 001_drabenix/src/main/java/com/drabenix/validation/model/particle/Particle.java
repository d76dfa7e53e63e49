/*
 * Defines the abstract base for content-model particles. Each particle carries occurrence bounds,
 * set directly or parsed from schema attribute text, plus a nullability flag and first/last
 * position sets that compile fills while a finite state automaton is built. Subclasses supply
 * matching, profiling, lookup and restriction checks. This class supplies bound parsing, the bound
 * checks in verify and the same-name consistency check in testConsistency. compile must run before
 * isNullable, getFirstPosition or getLastPosition give results, since until then they report false
 * or null.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.Collection;
import java.util.Iterator;

public abstract class Particle
  implements Cloneable {

  /**
   * The three accepted values of an optionality attribute, compared against the input in
   * setOptionality.
   */
  public static final CharString OPTIONAL = new CharString("optional");
  public static final CharString PROHIBITED= new CharString("prohibited");
  public static final CharString REQUIRED = new CharString("required");

  protected int m_minimum;
  /**
   * Integer.MAX_VALUE stands for "unbounded": setMaximum stores it for that word, and
   * getMaximumAsString prints it back as the word.
   */
  protected int m_maximum;
  /**
   * Written only by compile, from calculateNullability, so it reads false on any particle that has
   * not been compiled.
   */
  private boolean m_isNullable;
  /**
   * Both position sets stay null until compile sizes them to the compiler's state count.
   */
  protected BitVector m_firstPosition;
  protected BitVector m_lastPosition;
  protected boolean m_isResolved;

  protected Particle() {
    m_minimum = 1;
    m_maximum = 1;
    m_isNullable = false;

    m_firstPosition = null;
    m_lastPosition = null;

  }

  /**
   * Copies the bounds and nullability but not the position sets, so a copy must be compiled again
   * before its positions are used.
   */
  protected Particle(Particle particle) {
    assert particle != null : "Particle(): particle is null.";
    m_minimum = particle.m_minimum;
    m_maximum = particle.m_maximum;
    m_isNullable = particle.m_isNullable;

    m_firstPosition = null;
    m_lastPosition = null;

  }

  /**
   * A maximum of zero, as set by a "prohibited" optionality, means the particle can never occur.
   */
  public final boolean isIgnorable() {
    return (m_maximum == 0);
  }

  /**
   * Two particles are consistent when their bounds match and their getClassId values are equal,
   * whatever their contents.
   */
  public boolean isConsistentWith(Particle particle) {
    assert particle != null : "Particle::isConsistentWith(): particle is null.";
    return ((m_minimum == particle.m_minimum) && (m_maximum == particle.m_maximum) && (getClassId() == particle.getClassId()));
  }

  public boolean isEmpty() {
    return false;
  }

  public boolean startsWith(Element element) {
    return false;
  }

  public boolean containsAllParticle() {
    return false;
  }

  /** Return class identifier. */
  public abstract int getClassId();

  /** Set effective minimum. */
  public final void setMinimum(int minimum) {
    m_minimum = minimum;
  }

  /** Set effective maximum. */
  public final void setMaximum(int maximum) {
    m_maximum = maximum;
  }

  /** Set effective minimum. */
  public final boolean setMinimum(CharSequence minimum) {
    if (minimum != null) {
      minimum = trim(minimum);
      try {
        m_minimum = XSDInt.parseInt(minimum);
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return (m_minimum >= 0);
  }

  /* allow unbounded */
  public final boolean setMaximum(CharSequence maximum) {
    if (maximum != null) {
      maximum = this.trim(maximum);
      if (maximum.equals(Particle.UNBOUNDED)) {
        m_maximum = Integer.MAX_VALUE;
      } else {
        try {
          m_maximum =XSDInt.parseInt(maximum);
        } catch (NumberFormatException e) {
          return false;
        }
      }
    }
    return (m_maximum >= 0);
  }

  /** Returns effective minimum. */
  public final int getMinimum() {
    return m_minimum;
  }

  /** Returns effective maximum. */
  public final int getMaximum() {
    return m_maximum;
  }

  /**
   * null or "optional" gives 0..1, "prohibited" gives 0..0 and "required" gives 1..1. Any other
   * value leaves both bounds unchanged.
   */
  public void setOptionality(CharArrayReference optionality) {
    // test for optionality.
    if (optionality == null || OPTIONAL.equals(optionality)) {
      m_minimum = 0;
      m_maximum = 1;
    } else if (PROHIBITED.equals(optionality)) {
      m_minimum = 0;
      m_maximum = 0;
    } else if (REQUIRED.equals(optionality)) {
      m_minimum = 1;
      m_maximum = 1;
    }

  }

  /**
   * The base particle needs no resolution and returns itself. Callers use the returned particle,
   * which a subclass may replace.
   */
  public Particle resolve(ValidationContext contex, NamedParticleResolver namedResolver, SubstitutionGroup substitutionResolver, BitVector visited) throws ValidationException {
    return this;
  }

  /** Return is nullable. */
  public final boolean isNullable() {
    return m_isNullable;
  }

  /** for numbering the leaves
     * @return int
     */
  public int getStateCount() {
    return 0;
  }

  /** compile the particle for constructing a finite state automata
   * @param pc
   */
  public void compile(ParticleCompiler pc) {
    // Nullability is computed before the position sets are sized, using the compiler's current
    // state count for both vectors.
    m_isNullable = calculateNullability();

    int stateCount = pc.getStateCount();

    m_firstPosition = new BitVector(stateCount);
    m_lastPosition = new BitVector(stateCount);
  }

  /** returns true if subclass is nullable.
   * @return boolean
   */
  public abstract boolean calculateNullability();

  /** for building the followPosition table
     * @return BitVector
     */
  public final BitVector getFirstPosition() {
    return m_firstPosition;
  }

  /** for building the followPosition table
     * @return BitVector
     */
  public final BitVector getLastPosition() {
    return m_lastPosition;
  }

  public abstract Particle copy();

  public void verify(ValidationContext contex) throws ValidationException {
    // A particle with both bounds zero is prohibited and skips both checks. Otherwise a minimum of
    // 3 with a maximum of 2 reports the min-greater-than-max error, and the second check runs only
    // when min <= max.
    if (m_minimum != 0 || m_maximum != 0) {
      if (m_minimum > m_maximum) {
        contex.error(SchemaComponentConstraint.particleMinGreaterThanMax(toString(), getMinimumAsString(), getMaximumAsString()));
      } else if (m_maximum < 1) {
        contex.error(SchemaComponentConstraint.particleInvalidMax(toString(), getMaximumAsString()));
      }
    }
  }

  public abstract void validateRestriction(ValidationContext contex, Particle base, SchemaComponent baseType) throws ValidationException;

  public abstract int getEffectiveTotalMinimum();

  public abstract int getEffectiveTotalMaximum();

  public abstract Particle[] getParticles();

  public abstract Iterator iterator();

  public int getProcessingModel() {
    return 0;
  }

  public Element getElement() {
    return null;
  }

  public abstract boolean matches(QName qName, ParticleState state);

  public boolean isComplete(ParticleState state) {
    // Compares the state's occurrence count for the current scope with this particle's minimum.
    // With minimum 2, one occurrence is incomplete and two is complete.
    return (state.m_occurrences >= m_minimum);
  }

  public final void testConsistency(ValidationContext contex) throws ValidationException {
    Element elem1, elem2;
    QName key;
    BitVector vec1 = new BitVector();
    BitVector vec2 = new BitVector();
    // profile fills vec1, the clash list, with name-table indexes. vec2 is only working space for
    // the subclass.
    profile(vec1, vec2);
    QNameTable nameTable = contex.getNameTable();
    BitVector.Iterator itr = vec1.iterator();
    // the iterator yields a negative index once exhausted
    for (int index = itr.next(); index >= 0; index = itr.next()) {
      key = nameTable.get(index);
      // Finds the first element with the name, then the one after it. Two elements with the same
      // name whose getBase results differ are reported as inconsistent.
      elem1 = find(key, null);
      elem2 = find(key, elem1);
      assert (elem1 == null || elem1.isResolved()) && (elem2 == null || elem2.isResolved()) : "Particle::testConsistency(): particles are not fully resolved.";
      if (elem2 != null && elem1.getBase() != elem2.getBase()) {
        contex.error(SchemaComponentConstraint.elementsInconsistent(key.toString(), elem1.getBase().toString(), elem2.getBase().toString()));
      }
    }
  }

  public abstract boolean find(Collection vecQName, QName qName, SchemaComponent simpleType);

  protected abstract void profile(BitVector vecClash, BitVector vecTemp);

  protected abstract Element find(QName key, Element element);

  //static error reporting helpers

  private final String getMinimumAsString() {
    return String.valueOf(m_minimum);
  }

  private final String getMaximumAsString() {
    // Prints Integer.MAX_VALUE as "unbounded" so error messages show the schema spelling.
    return ((m_maximum != Integer.MAX_VALUE) ? String.valueOf(m_maximum) : Particle.UNBOUNDED);
  }

  /**
   * Strips leading and trailing whitespace as CharacterClasses defines it. The original object is
   * returned when nothing was removed.
   */
  private CharSequence trim(CharSequence value) {
    assert value != null : "Particle::trim(): charSequence is null.";
    int i = 0, j = value.length();
    while (i < j && CharacterClasses.isWhitespace(value.charAt(i))) {
      i++;
    }
    while (j > i && CharacterClasses.isWhitespace(value.charAt(j - 1))) {
      j--;
    }
    // An all-whitespace value gives i == j and thus an empty subsequence.
    return (i > 0 || j < value.length()) ? value.subSequence(i, j) : value;
  }

  protected static final int INFINITY = Integer.MAX_VALUE;

  public static final String UNBOUNDED = "unbounded";

  protected static final int INF_THRESHOLD = 4096;
}
