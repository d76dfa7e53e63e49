/*
 * Runs one identity constraint's selector and field paths as a state machine over element names
 * and routes matched values to a verifier. A state is an int: bits 0–5 hold the step position,
 * bits 6–11 the selector or field index, bit 12 marks a selector state and bits 13–15 the
 * selection id. KeyPattern.ATTRIBUTE_MASK adds an attribute flag. element() returns new MatchState
 * nodes for a child element; once a selector path completes, it yields one state per field.
 * attribute() and elementValue() feed values to the verifier, markKey() verifies and closes the
 * innermost open selection, and above one open selection the verifier is wrapped so it can track
 * several.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.types.TypedValue;

public class KeyPatternState {
   /**
    * Slot in the matcher's active array, and this state's bit in the matcher's redundancy sets.
    */
   protected final int m_index;
   protected final IdentityConstraint m_identityConstraint;
   protected final KeyPattern m_keyPattern;
   private ComponentVerifier m_verifier;
   protected final KeyGroup m_keyGroup;
   /**
    * Open selected elements; the matcher bumps it after element() and markKey lowers it, so its
    * value before a bump is the next selection id.
    */
   private int m_matchCount;
   /**
    * Names of the open selected elements, innermost on top, named by the messages of markKey.
    */
   private final Stack m_selected = new Stack();
   /**
    * Fields already keyed in the current value event, reset when keyCounter changes.
    */
   private final BitVector m_redundant;
   private int m_keyCounter;
   /**
    * Example: a selector state for selector 2 after 3 matched steps is 4096 | 2 << 6 | 3 = 4227,
    * and the selection id field holds 0 to 7.
    */
   private static final int SELECTOR_MASK = 4096;
   private static final int POSITION_MASK = 63;
   private static final int INDEX_MASK = 4032;
   private static final int SELECTION_MASK = 57344;
   private static final int SELECTION_SHIFT = 13;
   private static final int INDEX_SHIFT = 6;

   protected KeyPatternState(int index, IdentityConstraint identityConstraint, KeyPattern keyPattern, ComponentVerifier verifier, KeyGroup keyGroup) {
      assert identityConstraint != null : "KeyPatternState(): identityConstraint is null.";

      assert keyPattern != null : "KeyPatternState(): keyPattern is null.";

      assert verifier != null : "KeyPatternState(): verifier is null.";

      assert keyGroup != null : "KeyPatternState(): keyGroup is null.";

      this.m_index = index;
      this.m_identityConstraint = identityConstraint;
      this.m_keyPattern = keyPattern;
      this.m_verifier = verifier;
      this.m_keyGroup = keyGroup;
      this.m_redundant = new BitVector();
   }

   public final int getIndex() {
      return this.m_index;
   }

   /**
    * The matcher calls this once per element when this state's results include a selection;
    * markKey pops the pushed name when that element closes.
    */
   public final void bumpMatchCount(QName name) {
      ++this.m_matchCount;
      this.m_selected.push(name);
   }

   public final KeyGroup getKeyGroup() {
      return this.m_keyGroup;
   }

   /**
    * Puts one selector state at position 0 per selector in front of matchState; with two selectors
    * the list runs 4160, 4096, then the old list.
    */
   public final MatchState start(MatchState matchState) {
      matchState = new MatchState(this, SELECTOR_MASK, matchState);

      // one selector state per alternative selector path
      for(int i = 1; i < this.m_keyPattern.m_selectorCount; ++i) {
         // << binds tighter than |, so this is 4096 | (i << 6) with position zero.
         matchState = new MatchState(this, SELECTOR_MASK | i << INDEX_SHIFT | 0, matchState);
      }

      return matchState;
   }

   /**
    * Returns the states this pattern reaches at a child element from state current, or null; the
    * list may hold a kept descendant state besides the advanced one.
    */
   public final MatchState element(ValidationContext validationContext, int current, QName name, TypeAnnotation type, int depth) throws ValidationException {
      assert validationContext != null : "KeyPatternState::element(): validationContext is null.";

      assert name != null : "KeyPatternState::element(): name is null.";

      assert type != null : "KeyPatternState::element(): type is null.";

      MatchState result = null;
      int position;
      // Selector branch: position is the step to test, one past the steps already matched.
      if ((current & SELECTOR_MASK) == SELECTOR_MASK) {
         position = (current & POSITION_MASK) + 1;
         int selection = (current & INDEX_MASK) >> INDEX_SHIFT;

         assert selection >= 0 && selection < this.m_keyPattern.m_selector.length : "KeyPatternState::element(): selection out of range.";

         // Entry 0 of a path is its step count, and entries from 1 on are step symbols; reaching
         // position == entry 0 means the path is complete.
         int[] selector = this.m_keyPattern.m_selector[selection];

         assert selector != null : "KeyPatternState::element(): selector is null.";

         assert position < selector.length : "KeyPatternState::element(): position too far!";

         int symbol = selector[position];
         boolean match = false;
         // 0 accepts any name. A symbol with FILTER_MASK set tests only the namespace at its
         // masked index in m_namespaces, and any other symbol must equal the name's unique id.
         if (symbol == 0) {
            match = true;
         } else if (symbol != Integer.MAX_VALUE) {
            if ((symbol & KeyPattern.FILTER_MASK) != 0) {
               match = this.m_keyPattern.m_namespaces[symbol & KeyPattern.UNMASK_ALL].equals(name.getNamespaceURI());
            } else {
               match = name.getUniqueId() == symbol;
            }
         } else {
            assert position < selector[0] : "KeyPatternState::element(): can't have a leading .// without another symbol.";

            // descendant step: keep the current state alive and try the following symbol too
            result = new MatchState(this, current, result);
            // Example: selector {3, a, MAX, b} at position 1 sees element b; the kept state stays
            // at 1, b matches the next symbol, and current rises twice to 3, completing the
            // selector. Element c yields only the kept state.
            int nextSymbol = selector[position + 1];
            if (nextSymbol != 0 && nextSymbol != name.getUniqueId()) {
               if ((nextSymbol & KeyPattern.FILTER_MASK) != 0 && this.m_keyPattern.m_namespaces[nextSymbol & KeyPattern.UNMASK_ALL].equals(name.getNamespaceURI())) {
                  ++position;
                  ++current;
                  match = true;
               }
            } else {
               ++position;
               ++current;
               match = true;
            }
         }

         if (match) {
            ++current;
            // Selector complete: one state per field is built at position 0 for this selection.
            if (position == selector[0]) {
               boolean isSelected = true;

               for(int i = 0; i < this.m_keyPattern.m_fieldCount; ++i) {
                  boolean isKey = false;
                  int[] field = this.m_keyPattern.m_fields[i];
                  // A field with no steps selects the selected element itself, so it becomes a key
                  // state now if the schema-type class checks pass; otherwise keyFieldNotSimple is
                  // reported and the state is built as a non-key.
                  if (field[0] == 0) {
                     SchemaComponent schemaComponent = type.getSchemaType();
                     SchemaComponent base = schemaComponent.getBase();
                     int classId = schemaComponent.getClassId();
                     int baseClassId = base != null ? base.getClassId() : -1;
                     if ((classId != 3 || baseClassId == 4) && baseClassId != 3) {
                        isKey = true;
                     } else {
                        validationContext.error(ValidationConstraint.keyFieldNotSimple(this.m_identityConstraint.getField(i).toString(), this.m_identityConstraint.getName().toString(), type.getSchemaType().toString()));
                     }
                  }

                  // The selection id is m_matchCount before the matcher bumps it, e.g. 0 for the
                  // outermost selection and 1 for one nested inside it; field[1]'s attribute flag
                  // is copied into the state.
                  int mask = i << INDEX_SHIFT | field[1] & KeyPattern.ATTRIBUTE_MASK | this.m_matchCount << SELECTION_SHIFT;
                  result = new MatchState(this, isSelected, isKey, mask, result);
                  // Only the first field state carries the selection flag, so closeElements marks
                  // each completed selection once.
                  isSelected = false;
               }

               return result;
            }

            // Selector still incomplete: the advanced state goes into the child's frame.
            result = new MatchState(this, current, result);
         }
      } else {
         // Field branch: the index bits name the field path, and the selection id bits ride along
         // unchanged.
         position = (current & POSITION_MASK) + 1;
         int selection = (current & INDEX_MASK) >> INDEX_SHIFT;
         int[] field = this.m_keyPattern.m_fields[selection];
         int symbol = field[position];
         boolean match = false;
         if (symbol == 0) {
            match = true;
         } else if (symbol != Integer.MAX_VALUE) {
            if ((symbol & KeyPattern.FILTER_MASK) != 0) {
               match = this.m_keyPattern.m_namespaces[symbol & KeyPattern.UNMASK_ALL].equals(name.getNamespaceURI());
            } else {
               match = name.getUniqueId() == symbol;
            }
         } else {
            assert position < field[0] : "KeyPatternState::element(): can't have a leading .// without another symbol.";

            result = new MatchState(this, current, result);
            int nextSymbol = field[position + 1];
            if (nextSymbol != 0 && nextSymbol != name.getUniqueId()) {
               // Unlike the selector branch, a descendant step jumps ahead to a namespace test
               // only when that next symbol carries no attribute flag.
               if ((nextSymbol & (KeyPattern.ATTRIBUTE_MASK | KeyPattern.FILTER_MASK)) == KeyPattern.FILTER_MASK && this.m_keyPattern.m_namespaces[nextSymbol & KeyPattern.UNMASK_ALL].equals(name.getNamespaceURI())) {
                  ++position;
                  ++current;
                  match = true;
               }
            } else {
               ++position;
               ++current;
               match = true;
            }
         }

         if (match) {
            ++current;
            // Field path finished at an element: a key state is returned only when the type checks
            // pass, and it keeps the selection id from current.
            if (position == field[0]) {
               SchemaComponent schemaComponent = type.getSchemaType();
               SchemaComponent base = schemaComponent.getBase();
               int classId = schemaComponent.getClassId();
               int baseClassId = base != null ? base.getClassId() : -1;
               if ((classId != 3 || ((ComplexType)schemaComponent).isSimpleContent()) && (baseClassId != 3 || ((ComplexType)schemaComponent.getBase()).isSimpleContent())) {
                  int mask = selection << INDEX_SHIFT | field[1] & KeyPattern.ATTRIBUTE_MASK | current & SELECTION_MASK;
                  result = new MatchState(this, false, true, mask, result);
                  return result;
               }

               validationContext.error(ValidationConstraint.keyFieldNotSimple(this.m_identityConstraint.getField(selection).toString(), this.m_identityConstraint.getName().toString(), type.getSchemaType().toString()));
            }

            // Carries the state forward with the next symbol's attribute flag copied in, which
            // makes the matcher offer this state to attribute().
            result = new MatchState(this, current | field[position + 1] & KeyPattern.ATTRIBUTE_MASK, result);
         }
      }

      return result;
   }

   /**
    * The position is not advanced here, because an attribute-flagged state already stands just
    * before the attribute symbol at field[position + 1].
    */
   public final void attribute(ValidationContext validationContext, int keyCounter, int current, QName name, TypedValue value) throws ValidationException {
      assert validationContext != null : "KeyPatternState::attribute(): validationContext is null.";

      assert name != null : "KeyPatternState::attribute(): name is null.";

      assert value != null : "KeyPatternState::attribute(): value is null.";

      assert (current & SELECTOR_MASK) == 0 : "KeyPatternState::attribute(): attributes not allowed in selectors.";

      assert (current & KeyPattern.ATTRIBUTE_MASK) == KeyPattern.ATTRIBUTE_MASK : "KeyPatternState::attribute(): not even an attribute test!";

      // The first call in a new value event resets the per-event set.
      if (this.m_keyCounter != keyCounter) {
         this.m_keyCounter = keyCounter;
         this.m_redundant.clear();
      }

      int position = current & POSITION_MASK;
      int selection = (current & INDEX_MASK) >> INDEX_SHIFT;
      int selectionId = (current & SELECTION_MASK) >> SELECTION_SHIFT;
      int[] field = this.m_keyPattern.m_fields[selection];
      // The attribute flag is cleared so that the symbol compares as a plain name or namespace
      // test.
      int symbol = field[position + 1] & ~KeyPattern.ATTRIBUTE_MASK;
      boolean match;
      if (symbol == 0) {
         match = true;
      } else if ((symbol & KeyPattern.FILTER_MASK) != 0) {
         match = this.m_keyPattern.m_namespaces[symbol & KeyPattern.UNMASK_ALL].equals(name.getNamespaceURI());
      } else {
         match = name.getUniqueId() == symbol;
      }

      if (match) {
         assert this.m_matchCount > 0 : "KeyPatternState::attribute(): can't key without a selection match.";

         int keyIndex = this.m_keyPattern.getKeyIndex(selection);
         // With nested selections open, the key goes to the owning selection by its id; with one,
         // the plain verifier takes it.
         if (this.m_matchCount > 1) {
            this.checkVerifyRecursive().key(validationContext, selectionId, keyIndex, value);
         } else {
            this.m_verifier.key(validationContext, keyIndex, value);
         }
      }

   }

   public final void elementValue(ValidationContext validationContext, int keyCounter, int current, TypedValue value) throws ValidationException {
      assert validationContext != null : "KeyPatternState::elementValue(): validationContext is null.";

      assert value != null : "KeyPatternState::elementValue(): value is null.";

      if (this.m_keyCounter != keyCounter) {
         this.m_keyCounter = keyCounter;
         this.m_redundant.clear();
      }

      // The index bits hold the field number, mapped through getKeyIndex to the verifier's key
      // slot.
      int original = (current & INDEX_MASK) >> INDEX_SHIFT;
      int field = this.m_keyPattern.getKeyIndex(original);
      int selectionId = (current & SELECTION_MASK) >> SELECTION_SHIFT;

      assert this.m_matchCount > 0 : "KeyPatternState::elementValue(): can't key without a selection.";

      if (this.m_matchCount > 1) {
         this.checkVerifyRecursive().key(validationContext, selectionId, field, value);
      } else if (!this.m_redundant.test(field)) {
         this.m_redundant.set(field);
         this.m_verifier.key(validationContext, field, value);
      }

   }

   public final void markKey(ValidationContext validationContext) throws ValidationException {
      // Pops the innermost selected name so that verifier messages name that element; each markKey
      // needs an earlier bumpMatchCount.
      validationContext.setElementName(this.m_selected.pop().toString());
      if (this.m_matchCount > 1) {
         // m_matchCount - 1 is the id given to the innermost selection, e.g. with two open it
         // verifies selection 1.
         this.checkVerifyRecursive().verify(validationContext, this.m_matchCount - 1, this.m_keyGroup);
      } else {
         this.m_verifier.verify(validationContext, this.m_keyGroup);
         // Clearing readies the single verifier for the next selected element.
         this.m_verifier.clear();
      }

      validationContext.setElementName(null);
      // Closing the selection lets the next selection opened at this level reuse its id.
      --this.m_matchCount;
   }

   public final void verify(ValidationContext validationContext) throws ValidationException {
      // A key reference shares the key group of its key, which verifies it once.
      if (this.m_identityConstraint.isKeyConstraint()) {
         this.m_keyGroup.verify(validationContext);
      }
   }

   public final int getMatchCount() {
      return this.m_matchCount;
   }

   // nested selections need a verifier that can track several pending keys at once
   private RecursiveComponentVerifier checkVerifyRecursive() {
      // Once replaced, the wrapper holds the old verifier, and the cast assumes the current
      // verifier implements RecursiveComponentVerifier.
      if (!this.m_verifier.isRecursiveCapable()) {
         this.m_verifier = new AggregateVerifier(this.m_identityConstraint, this.m_verifier);
      }

      return (RecursiveComponentVerifier)this.m_verifier;
   }

}
