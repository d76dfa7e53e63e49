/*
 * Holds a parameter entity whose replacement text is given literally, and returns that text on
 * request, expanding any nested %name; references. The constructor runs resolve, which only
 * records whether the text contains a '%'. Expansion is deferred until the first getValue call.
 * For such values, getValue hands off to resolveDynamic, which splices the referenced entities'
 * values into a new buffer and replaces m_value with it. The iterator form of getValue takes one
 * full snapshot of the value and walks it, optionally with a space before and after.
 * resolveGeneral and resolveCharacterReference turn &name; and &#...; references into text.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.ParserException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.io.CharacterIterator;

/**
 * A parameter entity whose value is given literally in the DTD. References
 * to other parameter entities inside the value are resolved on demand.
 */
public class InternalParameterEntity extends ParameterEntity {

   /**
    * Replacement text. resolveDynamic overwrites it with the expanded buffer, so later calls see
    * the expanded form.
    */
   private CharArrayReference m_value;
   /**
    * True while the value may still hold %name; references that need expanding. It is cleared once
    * every reference has been replaced.
    */
   private boolean m_isComplex;

   protected final static char HEX_MARK = 'x';
   protected final static int STREAM_WINDOW_SIZE = 4096;

   public InternalParameterEntity(ParserContext context,
         com.drabenix.parser.entity.EntityProvider entityProvider, CharArrayReference name,
         boolean isStandalone, int lineNumber, int lineOffset,
         CharArrayReference value) throws TLException {

      super(entityProvider, name, isStandalone, lineNumber, lineOffset);

      assert (value != null) : "InternalParameterEntity(): value is null.";

      // detect whether the value references other parameter entities
      m_value = resolve(entityProvider, context, value);
   }

   public final boolean isExternal() { return false; }

   public CharArrayReference getValue(ErrorListener listener,
         ParserContext context, int offset,
         int length, boolean surroundWithWhitespace) throws TLException {

      assert (m_value != null) :
         "InternalParameterEntity::getValue(): m_value is null.";

      assert (offset >= 0) :
         "InternalParameterEntity::getValue(): offset is negative.";

      assert (length >= 0) :
         "InternalParameterEntity::getValue(): length is negative.";

      // Complex values are expanded on each call until no unresolved reference remains. After
      // that, m_isComplex is false and the simple branch serves the stored text.
      if (m_isComplex) {
         return resolveDynamic(listener, context, offset, length,
                               surroundWithWhitespace);
      }
      else {
         // simple entity
         int extent = m_value.length() - offset;
         // Clamps the window to the end of the value. For example, a value of 10 chars with offset
         // 4 and length 100 gives extent 6, so limit is 6 and chars [4,10) are returned.
         int limit = length < extent ? length : extent;
         CharArrayReference value = m_value.getSubSequence(offset, offset + limit);
         return surroundWithWhitespace ? pad(value) : value;
      }
   }

   public final CharacterIterator getValue (final ParserContext context,
      final boolean surroundWithWhitespace) throws TLException {

      return new CharacterIterator() {
         int               m_offset = 0;
         // The full value is fetched once, when the iterator is created, so later changes to
         // m_value do not affect this iterator.
         final CharArrayReference     m_value =
            getValue(null, context, 0, Integer.MAX_VALUE, false);
         final int         m_length = m_value.length();
         boolean           m_wsAtStart = surroundWithWhitespace;
         boolean           m_wsAtEnd = surroundWithWhitespace;
         // Remembers whether padding was requested at all, because backup must know whether a
         // virtual leading or trailing space exists.
         boolean           m_hasWhitespace = surroundWithWhitespace;

         public boolean hasNext() {

            // The virtual spaces count as pending characters, so a padded empty value still yields
            // two spaces.
            return (m_offset < m_length || m_wsAtStart || m_wsAtEnd);
         }


         public char next() {

            if (m_wsAtStart) {
               m_wsAtStart = false;
               return ' ';
            }

            if (m_offset < m_length) {
               char next = m_value.charAt(m_offset);
               ++m_offset;
               return next;
            }

            if (m_wsAtEnd) {
               m_wsAtEnd = false;
               return ' ';
            }

            // Returned once every character and any pending space has been consumed.
            return '\uffff';
         }


         public int peek(int count) {

            // While the leading space is pending, index 0 is that space and index k maps to value
            // char k-1. The position just past the value maps to the trailing space if it is still
            // pending.
            if (m_wsAtStart) {
               if (count == 0)
                  return ' ';
               if (count <= m_length)
                  return m_value.charAt(count - 1);
               return count == m_length + 1 && m_wsAtEnd ? ' ' : -1;
            }

            count += m_offset;

            if (count < m_length)
               return  m_value.charAt(count);

            if (count == m_length && m_wsAtEnd)
               return ' ';

            return -1;
         }


         public void backup() {

            //
            //  Assume hasNext test before backup.
            //

            if (m_hasWhitespace) {
               // Undoes the last next(): at offset 0 that was the leading space. At the end, with
               // the trailing space already taken, that was the trailing space. Otherwise it was a
               // value char.
               if (m_offset == 0)
                  m_wsAtStart = true;
               else if (m_offset == m_length && !m_wsAtEnd)
                  m_wsAtEnd = true;
               else
                  --m_offset;
            }
            else
               --m_offset;
         }


      };
   }

   protected CharArrayReference resolve(ErrorListener listener, ParserContext context,
         CharArrayReference value) throws TLException {

      assert (context != null) :
         "InternalParameterEntity::resolve(): parserContext is null.";

      assert (value != null) :
         "InternalParameterEntity::resolve(): value is null.";

      // Only records whether a '%' occurs anywhere. The text is returned unchanged, and getValue
      // expands it lazily.
      m_isComplex = value.indexOf('%') >= 0;

      return value;
   }

   protected  void resolveGeneral(ErrorListener listener, ParserContext parserContext,
         UnsyncStringBuffer stringbuf, CharArrayReference ref, int begin, int end)
         throws TLException {

      assert (parserContext != null) :
         "InternalParameterEntity::resolveGeneral(): parserContext is null.";

      assert (stringbuf != null) :
         "InternalParameterEntity::resolveGeneral(): unsyncStringBuffer is null.";

      assert (ref != null) :
         "InternalParameterEntity::resolveGeneral(): charArrayReference is null.";

      assert (begin >= 0) :
         "InternalParameterEntity::resolveGeneral(): start is negative.";

      assert (end >= begin) :
         "InternalParameterEntity::resolveGeneral(): end less than start.";

      // ref[begin,end) is the reference body. An empty body is reported as an error.
      int refLen = end - begin;

      if (refLen > 0) {
         // A body starting with '#' is a character reference. Otherwise it is the name of a
         // general entity.
         if (ref.charAt(begin) == '#')
            // &#x...; or &#...;
            resolveCharacterReference(listener, parserContext, stringbuf, ref,
                                      begin, end);
         else { // &XXX;

            CharArrayReference name = ref.getSubSequence(begin, end);
            // Looks up a general entity (false flag). If a standalone entity refers to an
            // undeclared name, that is an error. If it is not standalone, an undeclared name is
            // silently skipped.
            Entity def = m_entityProvider.retrieve(name, false);

            if (m_isStandalone && def == null)
               listener.error(WellFormedException.entityDeclaredOriginator(
                  name.toString(), m_name.toString()));
            else if (def != null)
               stringbuf.append(def.getValue (listener, parserContext,
                  0, Integer.MAX_VALUE, false));
         }
      }
      else
         // Have &;
         listener.error(ParserException.peReferenceError(m_lineNumber, m_lineNumber + begin - 1));
   }

   protected void resolveCharacterReference(
         ErrorListener listener, ParserContext parserContext,
         UnsyncStringBuffer unsyncStringBuffer, CharArrayReference charArrayReference,
         int start, int end) throws TLException {

      assert (parserContext != null) :
         "InternalParameterEntity::resolveCharacterReference(): parserContext is null.";

      assert (unsyncStringBuffer != null) :
         "InternalParameterEntity::resolveCharacterReference(): unsyncStringBuffer is null.";

      assert (charArrayReference != null) :
         "InternalParameterEntity::resolveCharacterReference(): charArrayReference is null.";

      assert (start >= 0) :
         "InternalParameterEntity::resolveCharacterReference(): start is negative.";

      assert (end >= start) :
         "InternalParameterEntity::resolveCharacterReference(): end less than start.";

      int length = end - start;
      char first = charArrayReference.charAt(start);
      char second = length > 1 ? charArrayReference.charAt(start + 1) : '\0';

      if (first == '#') {
         int result = 0;

         // Hex digits are read right to left, each shifted 4 bits further. For "#x41": '1' adds 1,
         // then '4' adds 4<<4 = 64, so the result is 65. A bad digit is reported but still shifts
         // the exponent.
         if (second == HEX_MARK) {
            int exponent = 0;

            // digits follow the 'x' mark
            for (int i = end - 1; i > start + 1; --i) {
               char character = charArrayReference.charAt(i);

               if (character >= '0' && character <= '9')
                  result += (character - '0') << exponent;
               else if (character >= 'A' && character <= 'F')
                  result += (10 + character - 'A') << exponent;
               else if (character >= 'a' && character <= 'f')
                  result += (10 + character - 'a') << exponent;
               else // This is an error
                  listener.error(ParserException.invalidCharRefDigit(
                        m_lineNumber,m_lineNumber + start - 1));

               exponent += 4;              // Multiply by 16 (0x10)
            }
         }
         else { // decimal reference
            int multiplier = 1;

            // Decimal digits are read right to left, down to the char after '#'. For "#65": 5*1 +
            // 6*10 = 65. The multiplier grows by 10 each step as 8m + 2m. A non-digit is thrown if
            // the context does not accept the message.
            for (int i = end - 1; i > start; --i) {
               char character = charArrayReference.charAt(i);

               if (CharacterClasses.isDigit(character)) {
                  result += multiplier * (character - '0');
               }
               else {
                  ParserException error =
                     ParserException.invalidCharRefDigit(
                        m_lineNumber, m_lineNumber + start - 1);

                  if (!parserContext.addMessage(2, error))
                     throw error;
               }

               // Multiply by 10
               multiplier = (multiplier << 3) + (multiplier << 1);
            }
         }

         // Append the character with the computed code.
         unsyncStringBuffer.append((char) result);
      }
   }

   protected CharArrayReference resolveDynamic(ErrorListener listener, ParserContext context,
         int offset, int length, boolean surroundWithWhitespace) throws TLException {

      assert (listener != null) :
         "InternalParameterEntity::resolveDynamic(): errorListener is null.";

      assert (context != null) :
         "InternalParameterEntity::resolveDynamic(): parserContext is null.";

      assert (m_value != null) :
         "InternalParameterEntity::resolveDynamic(): m_value is null.";

      assert (offset >= 0) :
         "InternalParameterEntity::resolveDynamic(): offset is negative.";

      assert (length >= 0) :
         "InternalParameterEntity::resolveDynamic(): length is negative.";

      // resolve parameter entities
      int tokenPointer = 0;
      int offsetPointer = 0;
      int semicolonPointer = 0;
      boolean hasUnparsedChild = false;

      // the first percent is always the start of a parameter entity if
      // the internal subset is well-formed.
      tokenPointer = m_value.indexOf ('%', offset);

      if (tokenPointer >= offset) {
         UnsyncStringBuffer stringbuf = new UnsyncStringBuffer();

         offsetPointer = 0;

         while (tokenPointer >= 0) {
            // Copies the literal text between the previous reference (or the start) and this '%'.
            stringbuf.append(m_value, offsetPointer, tokenPointer - offsetPointer);
            semicolonPointer = m_value.indexOf (';', tokenPointer + 1);

            // A '%' with no later ';' is reported as unterminated. Scanning stops, and the rest of
            // the value is copied literally.
            if (semicolonPointer < 0) {
               ParserException error = ParserException.unterminatedEntity(
                     m_lineNumber, m_lineNumber + tokenPointer);

               if (!context.addMessage(2, error))
                  throw error;
               break;
            }

            CharArrayReference name = m_value.getSubSequence(tokenPointer + 1, semicolonPointer);
            // Looks up a parameter entity (true flag).
            Entity def = m_entityProvider.retrieve(name, true);

            if (def == null) {
               if (m_isStandalone) {
                  TLException error =
                     WellFormedException.entityDeclaredOriginator(
                        m_name.toString(), name.toString());

                  if (!context.addMessage(2, error))
                     throw error;
               }
               else {
                  // If the entity is not standalone, an undeclared reference is kept verbatim,
                  // including its ';'. The value then stays complex so a later call can retry once
                  // the entity is declared.
                  stringbuf.append(m_value, tokenPointer, semicolonPointer + 1 - tokenPointer);// ends w/semi
                  hasUnparsedChild = true;
               }
            }
            else {
               // append resolved entity in windows of STREAM_WINDOW_SIZE
               int position = 0;
               CharArrayReference value = def.getValue (listener, context, position, STREAM_WINDOW_SIZE, false);
               int size = value.length();

               // A chunk shorter than the window means the end was reached. For example, a
               // 9000-char value yields chunks of 4096, 4096 and 808. A value of exactly 8192
               // chars ends with an empty chunk.
               while (size == STREAM_WINDOW_SIZE) {
                  stringbuf.append(value, 0, size);
                  position += STREAM_WINDOW_SIZE;
                  value = def.getValue (listener, context, position, STREAM_WINDOW_SIZE, false);
                  size = value.length();
               }

               stringbuf.append(value, 0, size);
            }

            offsetPointer = semicolonPointer + 1;
            tokenPointer = m_value.indexOf('%', offsetPointer);
         }

         // Appends the text after the last reference.
         stringbuf.append(m_value, offsetPointer, m_value.length() - offsetPointer);

         m_value = stringbuf;
         m_isComplex = hasUnparsedChild;
      }

      int valueLen = m_value.length();
      int extent = valueLen - offset;
      int limit = length < extent ? length : extent;

      // When the whole value fits in the request from offset 0, a copy is returned instead of a
      // subsequence. An example is length Integer.MAX_VALUE.
      CharArrayReference result = (offset == 0 && valueLen < length) ? m_value.copy(false) :
              m_value.getSubSequence(offset, offset + limit);
      return surroundWithWhitespace ? pad(result) : result;
   }

   public final CharArrayReference pad(CharArrayReference value) {

      UnsyncStringBuffer padded =
         new UnsyncStringBuffer(value.length() + 2);

      padded.append(' ');
      padded.append(value);
      padded.append(' ');
      // The input is released after being copied, so callers must not use the passed reference
      // afterwards.
      value.release();
      return padded;
   }

   static Class internalParameterEntityClass;

   /**
    * Resolves a class by name. A missing class becomes a NoClassDefFoundError that keeps the
    * original cause.
    */
   static Class loadClass(String className) {
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError().initCause(e);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Throws any Throwable without declaring it. T is inferred as an unchecked type at the call
    * site, and the cast is erased at runtime.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
