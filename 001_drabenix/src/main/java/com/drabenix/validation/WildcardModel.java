/*
 * Holds a schema wildcard's namespace constraint and process-contents setting, parsed from
 * attribute text, and answers matching, overlap, subset and merge questions about it. The public
 * constructor turns the namespace keyword list into a set of namespace references; a null set
 * stands for any namespace, and the exclusion flag turns the set into the namespaces that do not
 * match. An empty set flagged as an exclusion matches nothing, and merging two inclusions with no
 * common namespace produces that state. Copies and merge results are built through the private
 * constructor, which gives the new model its own set.
 */
package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.xml.types.XSAnyURI;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WildcardModel {

  /**
   * Holds the code chosen by parseProcessingModel; merge keeps the larger of two codes, so lax
   * wins over skip and skip over strict.
   */
  private final int m_processingModel;
  /**
   * Not final because parseNamespaceURIs sets it to true for ##other after the public constructor
   * has set it to false.
   */
  private boolean m_isExclusion;
  /**
   * Elements are CharArrayReference values, with LOCAL standing for the absent namespace; null
   * means any namespace.
   */
  private final Set m_namespaces;

  private static final String LAX = "lax";
  private static final String SKIP = "skip";
  private static final String STRICT = "strict";

  private static final String ANY = "##any";
  private static final String OTHER = "##other";
  private static final String TARGET = "##targetNamespace";

  // this private constructor is for the purpose of copying and merging models
  private WildcardModel (
    final boolean isExclusion,
    final int processingModel,
    final Set namespaces) {
    m_isExclusion = isExclusion;
    m_processingModel = processingModel;
    // The new model gets its own HashSet, so the temporary sets that merge builds and edits are
    // not shared with the result; the elements themselves are not duplicated.
    m_namespaces = (namespaces != null) ? new HashSet(namespaces) : null;
  }

  /**
   * Constructs a WildcardModel from the given attribute strings.
   *
   * @param validationContext
   * @param processingModel an XSS Process Contents Keyword or <code>null</code> if its missing
   * @param namespaces an XSS Namespace Keyword or <code>null</code> if its missing
   * @param targetNamespace this is an attribute of the schema whose
   *   value is replacement within the model for the XSS Namespace Keyword <code>##targetNamespace</code>
   */
  public WildcardModel (
    final ValidationContext validationContext,
    final CharArrayReference processingModel,
    final CharArrayReference namespaces,
    final CharArrayReference targetNamespace)
  throws
    ValidationException {

    // Starts as an inclusion; parseNamespaceURIs may switch it to an exclusion.
    m_isExclusion = false;

    if (namespaces == null) { // absent
      m_namespaces = null;
    }
    else if (namespaces.equals(ANY)) {
      m_namespaces = null;
    }
    else {
      // The set must exist before parseNamespaceURIs runs, because that method adds to it.
      m_namespaces = new HashSet();
      parseNamespaceURIs(validationContext, namespaces, targetNamespace);
    }

    // A missing or unrecognised keyword leaves the default code 0 (strict); an unrecognised one is
    // also reported.
    m_processingModel = parseProcessingModel(validationContext, processingModel);
  }

  /**
   * Returns a string representation of this Wildcard Model.
   *
   * @return a String
   */
  public String toString () {
    StringBuffer stringBuffer = new StringBuffer();

    // An empty exclusion, which matches nothing, prints as "*", and an empty inclusion (any
    // namespace) prints as "{*}*".
    if (isEmpty()) {
      if (m_isExclusion) {
        stringBuffer.append('*');
      }
      else {
        stringBuffer.append('{');
        stringBuffer.append('*');
        stringBuffer.append('}');
        stringBuffer.append('*');
      }
    }
    else {
      if (m_isExclusion) {
        stringBuffer.append('~');
      }

      // count runs down so the " | " separator follows every entry but the last: {a, b} prints as
      // "({a}* | {b}*)" in set iteration order, {a} as "{a}*", and an exclusion of a as "~{a}*".
      int count = m_namespaces.size();
      boolean moreThanOne = (count > 1);

      if (moreThanOne) {
        stringBuffer.append('(');
      }

      Iterator iterator = m_namespaces.iterator();
      CharArrayReference next;

      while (iterator.hasNext()) {
        next = (CharArrayReference) iterator.next();

        stringBuffer.append('{');

        if (next != null) {
          stringBuffer.append(next.getArray(), next.getOffset(), next.getLength());
        }
        else {
          stringBuffer.append(LOCAL);
        }

        stringBuffer.append('}');
        stringBuffer.append('*');

        if (moreThanOne && (count != 1)) {
          stringBuffer.append(' ');
          stringBuffer.append('|');
          stringBuffer.append(' ');
        }

        count--;
      }

      if (moreThanOne) {
        stringBuffer.append(')');
      }
    }

    return stringBuffer.toString();
  }

  public final boolean intersectsWith (final WildcardModel wildcardModel) {
    if (isEmpty() || wildcardModel.isEmpty()) {
      // An empty set means any namespace, or none in an exclusion, so it overlaps every model
      // that allows a namespace unless it is such an empty exclusion itself.
      return !(isEmpty() && m_isExclusion) && !(wildcardModel.isEmpty() && wildcardModel.m_isExclusion);
    }
    else if (m_isExclusion ^ wildcardModel.m_isExclusion) {
      // An exclusion and an inclusion overlap only when the inclusion names something the
      // exclusion does not remove: ~{a} and {a, b} overlap through b, while ~{a, b} and {a} do
      // not.
      return m_isExclusion
        ? !m_namespaces.containsAll(wildcardModel.m_namespaces)
        : !wildcardModel.m_namespaces.containsAll(m_namespaces);
    }
    else { // either both are inclusions or both are exclusions
      // When both models are inclusions or both are exclusions, they count as overlapping only if
      // the two sets share an entry.
      return intersects(m_namespaces, wildcardModel.m_namespaces);
    }
  }

  public final boolean isEmpty () {
    return ((m_namespaces == null) || (m_namespaces.isEmpty()));
  }

  public final int getProcessingModel () {
    return m_processingModel;
  }

  public boolean containsURI (CharSequence namespaceURI) {
    if (!isEmpty()) {
      // A null URI is looked up as LOCAL, matching how ##local and a missing target namespace are
      // stored.
      boolean contained = m_namespaces.contains((namespaceURI != null) ? namespaceURI : LOCAL);
      return m_isExclusion ? !contained : contained;
    }
    else {
      // A null set means any namespace and matches, while an empty exclusion matches nothing.
      return !m_isExclusion;
    }
  }

  /**
   * Intersects the two namespace constraints and takes the larger processing code; reports an
   * error when two exclusions differ.
   */
  public WildcardModel merge (final ValidationContext selectionContext, final WildcardModel wildcardModel)
  throws
    ValidationException {

    WildcardModel newWildcardModel;

    if (wildcardModel == null) {
      // Returns this model itself, not a copy.
      newWildcardModel = this;
    }
    else if (isEmpty()) {
      // An empty exclusion matches nothing, so it stays the result; an empty inclusion matches
      // anything, so the other model decides. The copied model keeps its own processing code.
      newWildcardModel = m_isExclusion ? copy() : wildcardModel.copy();
    }
    else if (wildcardModel.isEmpty()) {
      newWildcardModel = wildcardModel.m_isExclusion ? wildcardModel.copy() : copy();
    }
    else if (m_isExclusion && !wildcardModel.m_isExclusion) {
      if (wildcardModel.isEmpty()) {
        newWildcardModel = wildcardModel.copy();
      }
      else {
        // The result is the inclusion minus the excluded namespaces: ~{a} merged with {a, b} gives
        // {b}.
        Set namespaces = new HashSet(wildcardModel.m_namespaces);
        final int processingModel =
          (m_processingModel < wildcardModel.m_processingModel)
            ? wildcardModel.m_processingModel : m_processingModel;

        namespaces.removeAll(m_namespaces);

        newWildcardModel =
          new WildcardModel (
            false,
            processingModel,
            namespaces);
      }
    }
    else if (!m_isExclusion && wildcardModel.m_isExclusion) {
      if (isEmpty()) {
        newWildcardModel = copy();
      }
      else {
        Set namespaces = new HashSet(m_namespaces);
        final int processingModel =
          (m_processingModel < wildcardModel.m_processingModel)
            ? wildcardModel.m_processingModel : m_processingModel;

        namespaces.removeAll(wildcardModel.m_namespaces);

        newWildcardModel =
          new WildcardModel (
            false,
            processingModel,
            namespaces);
      }
    }
    else if (m_isExclusion && wildcardModel.m_isExclusion) {
      // Two exclusions of the same namespaces give that exclusion; other pairs are reported as an
      // error, and this model's copy is kept as the result.
      if (m_namespaces.equals(wildcardModel.m_namespaces)) {
        newWildcardModel =
          new WildcardModel (
            true,
            (m_processingModel < wildcardModel.m_processingModel)
              ? wildcardModel.m_processingModel : m_processingModel,
            m_namespaces);
      }
      else {
        selectionContext.error(
          SchemaComponentConstraint.wildcardIntersection(
            this.toString(),
            wildcardModel.toString()));
        newWildcardModel = copy();
      }
    }
    else { // (!m_isExclusion && !wildcardModel.m_isExclusion)
      // Keeps the namespaces the two inclusions share; {a} with {b} leaves an empty set, which is
      // flagged as an exclusion so that it matches nothing.
      Set namespaces = new HashSet(m_namespaces);
      namespaces.retainAll(wildcardModel.m_namespaces);
      // Strict is 0 and lax is 2, so merging strict with lax gives lax.
      final int processingModel =
        (m_processingModel < wildcardModel.m_processingModel)
          ? wildcardModel.m_processingModel : m_processingModel;

      newWildcardModel =
        new WildcardModel (
          namespaces.isEmpty(),
          processingModel,
          namespaces);
    }

    return newWildcardModel;
  }

  /**
   * An empty model always counts as a subset, whatever its flag. Two single-namespace exclusions
   * of the same namespace also count. Otherwise the argument must be non-empty, and either both
   * models have the same kind with this set containing all of the argument's, or this is a single
   * exclusion whose namespace and LOCAL are both absent from the argument, as with ~{a} against
   * {b}.
   */
  public boolean isSubset (final WildcardModel wildcardModel) {
    boolean subset = false;

    if (this.isEmpty()) {
      subset = true;
    }
    else if (
         wildcardModel.m_isExclusion
      && this.m_isExclusion
      && (this.m_namespaces.containsAll(wildcardModel.m_namespaces))
      && (this.m_namespaces.size() == 1)
      && (wildcardModel.m_namespaces.size() == 1)) {
      subset = true;
    }
    else if (!wildcardModel.isEmpty()) {
      subset = // trivial (simple) case
           ((this.m_isExclusion == wildcardModel.m_isExclusion)
         && (this.m_namespaces.containsAll(wildcardModel.m_namespaces)))

        || ( // single exclusion not covered by the other model

           (this.m_isExclusion)
          && (this.m_namespaces.size() == 1)
          && !(wildcardModel.m_namespaces.containsAll(this.m_namespaces))
          && !(wildcardModel.m_namespaces.contains(LOCAL)));
    }

    return subset;
  }

  private WildcardModel copy () {
    return new WildcardModel(m_isExclusion, m_processingModel, m_namespaces);
  }

  private void parseNamespaceURIs (
    final ValidationContext validationContext,
    final CharArrayReference namespaces,
    final CharArrayReference targetNamespace)
  throws
    ValidationException {
    // ##other excludes the target namespace, or LOCAL when there is none, so every other namespace
    // matches.
    if (namespaces.equals(OTHER)) {
      m_namespaces.add((targetNamespace != null) ? targetNamespace : LOCAL);
      m_isExclusion = true;
    }
    else {
      final int length = namespaces.length();
      int start, end;
      char next;

      // Tokens are split on whitespace; after a token start is set to its end, and the loop
      // increment then moves past the delimiter.
      for (start = 0; start < length; start++) {

        if (!CharacterClasses.isWhitespace(next = namespaces.charAt(start))) {

          for (end = start + 1;
               (end < length) && !CharacterClasses.isWhitespace(namespaces.charAt(end));
               end++);

          // ##targetNamespace is stored as the target namespace, or as LOCAL when the schema has
          // none.
          if (Strings.equalsSubsequence(namespaces, start, end, TARGET)) {
            m_namespaces.add((targetNamespace != null) ? targetNamespace : LOCAL);
          }
          else if (Strings.equalsSubsequence(namespaces, start, end, LOCAL)) {
            m_namespaces.add(LOCAL);
          }
          else if ((end - start) > 0) {
            // The token is referenced in the input's own character array, shifted by the input's
            // offset.
            CharArrayReference namespace =
              new CharString(namespaces.getArray(), namespaces.getOffset() + start, end - start);
            // An invalid URI is reported and left out of the set, and the remaining tokens are
            // still parsed.
            if (!XSAnyURI.validate(namespace)) {
              validationContext.error(
                SchemaComponentConstraint.wildcardNamespaceInvalid(namespace.toString()));
            }
            else {
              m_namespaces.add(namespace);
            }
          }

          start = end;
        }
      }
    }
  }

  // 0 = strict, 1 = skip, 2 = lax
  private int parseProcessingModel (
    final ValidationContext validationContext,
    final CharArrayReference processingModel)
  throws
    ValidationException {

    // Stays 0 (strict) when the attribute is missing or its value is not recognised.
    int result = 0;

    if (processingModel != null) {
      if (processingModel.equals(LAX)) {
        result = 2;
      }
      else if (processingModel.equals(SKIP)) {
        result = 1;
      }
      else if (!processingModel.equals(STRICT)) {
        validationContext.error(
          SchemaComponentConstraint.illegalProcessContents(processingModel.toString()));
      }
    }

    return result;
  }

  /**
   * Stops at the first element of left that right also contains.
   */
  private static boolean intersects (final Set left, final Set right) {
    boolean result = false;
    Iterator iterator = left.iterator();

    while (!result && iterator.hasNext()) {
      result = right.contains(iterator.next());
    }

    return result;
  }

  /**
   * Stands for both ##local and an absent namespace; it is a static field, so it is set before any
   * instance method uses it.
   */
  private static final CharString LOCAL = new CharString("##local");
}
