/*
 * Splits a whitespace-separated list into pairs of tokens, the first token of each pair as a
 * namespace and the second as a location. Each call to next() scans forward from where the
 * previous location ended and records start and end offsets, which getNamespace and getLocation
 * then turn into sub-sequences of the copy made in the constructor.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;

class SchemaLocationIterator {
   private final CharArrayReference m_schemaLocation;
   private int m_namespaceStart;
   private int m_namespaceEnd;
   private int m_locationStart;
   private int m_locationEnd;
   private final int m_length;

   SchemaLocationIterator(CharArrayReference schemaLocation) {
     assert schemaLocation != null : "SchemaLocationIterator(): schemaLocation is null.";
      m_schemaLocation = schemaLocation.copy(true);
      m_length = m_schemaLocation.length();
   }

   public final boolean next() {
      // The scan resumes at the end of the previous location; on the first call that end is still
      // zero, so scanning starts at the beginning.
      m_namespaceStart = m_locationEnd;

      while (m_namespaceStart < m_length) {
         if (!CharacterClasses.isWhitespace(m_schemaLocation.charAt(m_namespaceStart))) {
            break;
         }

         m_namespaceStart++;
      }

      m_namespaceEnd = m_namespaceStart;

      while (m_namespaceEnd < m_length) {
         if (CharacterClasses.isWhitespace(m_schemaLocation.charAt(m_namespaceEnd))) {
            break;
         }

         m_namespaceEnd++;
      }

      m_locationStart = m_namespaceEnd;

      while (m_locationStart < m_length) {
         if (!CharacterClasses.isWhitespace(m_schemaLocation.charAt(m_locationStart))) {
            break;
         }

         m_locationStart++;
      }

      m_locationEnd = m_locationStart;

      while (m_locationEnd < m_length) {
         if (CharacterClasses.isWhitespace(m_schemaLocation.charAt(m_locationEnd))) {
            break;
         }

         m_locationEnd++;
      }

      // Only the namespace decides the result: for "a b c" the first call yields namespace a and
      // location b, the second yields namespace c with no location (getLocation returns null) but
      // still returns true, and the third returns false.
      return m_namespaceStart < m_namespaceEnd;
   }

   public final CharArrayReference getNamespace() {
      return m_namespaceStart < m_namespaceEnd ? m_schemaLocation.getSubSequence(m_namespaceStart, m_namespaceEnd) : null;
   }

   public final CharArrayReference getLocation() {
      return m_locationStart < m_locationEnd ? m_schemaLocation.getSubSequence(m_locationStart, m_locationEnd) : null;
   }
}
