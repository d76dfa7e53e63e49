/*
 * Tracks identity-constraint pattern matching across a stream of element, attribute and value
 * events. Each open element owns one frame on m_stateStack: a linked list of MatchState nodes that
 * element() builds from the frame below and closeElements() removes, so the two calls must pair
 * up. enterConstraint() places a constraint in a slot of m_active, and each constraint from its
 * getReferences() in a slot of its own. It joins their start states to the top frame and marks the
 * slots in the caller's bit vector. exitConstraint() later takes that vector to verify and free
 * the same slots. attribute() and elementValue() hand values to the matching states of the top
 * frame.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

public class KeyPatternMatcher {
   protected ValidationContext m_validationContext;
   /**
    * Slots indexed by pattern-state index; a slot is null after exitConstraint frees it and until
    * addConstraint reuses it.
    */
   protected KeyPatternState[] m_active;
   /**
    * Number of occupied slots; isActive() is true while it is above zero.
    */
   protected int m_activeCount;
   protected final Stack m_stateStack;
   /**
    * Indices of freed slots, which addConstraint hands out before appending a new slot at the end.
    */
   protected final BitVector m_available;
   /**
    * Scratch set of pattern-state indices, cleared at the start of element() and closeElements(),
    * so that one pattern state is not bumped or marked twice for the same element.
    */
   protected final BitVector m_redundant;
   /**
    * Incremented on each attribute and element value, so every value event carries its own number
    * and a KeyPatternState can tell a new event from the one it saw last.
    */
   private int m_keyCounter;
   private static final int DEFAULT_INITIAL_SIZE = 8;

   public KeyPatternMatcher(ValidationContext validationContext) {
      assert validationContext != null : "KeyPatternMatcher(): validationContext is null.";

      this.m_validationContext = validationContext;
      this.m_active = new KeyPatternState[8];
      this.m_activeCount = 0;
      this.m_stateStack = new Stack();
      this.m_available = new BitVector();
      this.m_redundant = new BitVector();
   }

   public final boolean isActive() {
      return this.m_activeCount > 0;
   }

   public final void enterConstraint(IdentityConstraint identityConstraint, BitVector activityVector) {
      assert identityConstraint != null : "KeyPatternMatcher::enterConstraint(): identityConstraint is null.";

      assert activityVector != null : "KeyPatternMatcher::enterConstraint(): activityVector is null.";

      // An element already has a frame while the matcher is active (pushed by element() or by the
      // constraint entered before), and the start states join it.
      MatchState previous = this.m_activeCount > 0 ? (MatchState)this.m_stateStack.pop() : null;
      KeyPatternState basis = this.addConstraint(identityConstraint, activityVector, (KeyPatternState)null);
      MatchState matchState = basis.start(previous);
      Iterator iterator = identityConstraint.getReferences();

      // referencing constraints share the basis state of the constraint they refer to
      while(iterator.hasNext()) {
         KeyPatternState reference = this.addConstraint((IdentityConstraint)iterator.next(), activityVector, basis);
         // start() puts its new selector states in front of the list passed in, so the merged list
         // grows from the front.
         matchState = reference.start(matchState);
      }

      // The merged list replaces the popped frame, or becomes the first frame when the matcher was
      // idle.
      this.m_stateStack.push(matchState);
   }

   public final void exitConstraint(BitVector constraints) throws ValidationException {
      assert constraints != null : "KeyPatternMatcher::exitConstraint(): constraints is null.";

      int count = 0;
      BitVector.Iterator iterator = constraints.iterator();

      // Visits each slot bit set in constraints; the iterator yields a negative value when none
      // are left.
      for(int next = iterator.next(); next >= 0; next = iterator.next()) {
         // Verification runs before the slot is cleared; if it throws, this slot stays occupied
         // and the count is not lowered.
         this.m_active[next].verify(this.m_validationContext);
         this.m_active[next] = null;
         this.m_available.set(next);
         ++count;
      }

      assert this.m_activeCount >= count : "KeyPatternMatcher::exitConstraint(): less active states than were disabled.";

      this.m_activeCount -= count;
   }

   public final void element(QName name, TypeAnnotation type, int depth) throws ValidationException {
      this.m_redundant.clear();
      MatchState newMatches = null;
      // Advances every state of the parent element's frame; those nodes stay as they are and the
      // child gets new ones.
      MatchState matchState = (MatchState)this.m_stateStack.peek();

      while(matchState != null) {
         int nextState = matchState.getState();
         KeyPatternState keyPatternState = matchState.getKeyPatternState();
         MatchState currentMatch = keyPatternState.element(this.m_validationContext, nextState, name, type, depth);
         if (currentMatch != null) {
            // count a selection match only once per pattern state for this element
            if (currentMatch.isAnySelection() && !this.m_redundant.test(keyPatternState.getIndex())) {
               keyPatternState.bumpMatchCount(name);
               this.m_redundant.set(keyPatternState.getIndex());
            }

            // The selection check above runs before chaining, so isAnySelection sees only this
            // state's own results; chaining then puts the newest results first, followed by those
            // gathered earlier.
            currentMatch.chain(newMatches);
            newMatches = currentMatch;
         }

         matchState = matchState.next();
      }

      // A null frame is pushed too when nothing matched, so closeElements() still has a frame to
      // pop, and element() on a child then advances nothing.
      this.m_stateStack.push(newMatches);
   }

   public final void attribute(QName name, TypedValue value) throws ValidationException {
      ++this.m_keyCounter;
      MatchState matchState = (MatchState)this.m_stateStack.peek();

      while(matchState != null) {
         // Only states whose encoded step carries the attribute flag take attribute values.
         if (matchState.isAttributeMatch()) {
            KeyPatternState keyPatternState = matchState.getKeyPatternState();
            keyPatternState.attribute(this.m_validationContext, this.m_keyCounter, matchState.getState(), name, value);
         }

         matchState = matchState.next();
      }

   }

   public final void elementValue(TypedValue value) throws ValidationException {
      ++this.m_keyCounter;
      MatchState matchState = (MatchState)this.m_stateStack.peek();

      while(matchState != null) {
         // Only key states, made where a field path ends, receive the element's text value.
         if (matchState.isKeySelection()) {
            KeyPatternState keyPatternState = matchState.getKeyPatternState();
            keyPatternState.elementValue(this.m_validationContext, this.m_keyCounter, matchState.getState(), value);
         }

         matchState = matchState.next();
      }

   }

   public final void closeElements() throws ValidationException {
      if (!this.m_stateStack.isEmpty()) {
         this.m_redundant.clear();
         MatchState matchState = (MatchState)this.m_stateStack.pop();

         while(matchState != null) {
            // Only the first field state of a completed selection carries the selection flag, and
            // m_redundant lets a pattern state mark its key once even when several of its
            // selectors completed on this element.
            if (matchState.isSelection()) {
               KeyPatternState keyPatternState = matchState.getKeyPatternState();
               int index = keyPatternState.getIndex();
               if (!this.m_redundant.test(index)) {
                  this.m_redundant.set(index);
                  keyPatternState.markKey(this.m_validationContext);
               }
            }

            matchState = matchState.next();
         }
      }

   }

   /**
    * Grows by eight entries only when every slot up to m_activeCount is filled, e.g. 8 to 16. It
    * is called only on the append path, where the next slot is m_activeCount.
    */
   protected void ensureCapacity() {
      if (this.m_activeCount == this.m_active.length) {
         KeyPatternState[] active = new KeyPatternState[this.m_activeCount + 8];
         System.arraycopy(this.m_active, 0, active, 0, this.m_activeCount);
         this.m_active = active;
      }

   }

   /**
    * Places a new pattern state in a slot and records that slot in activityVector so the caller
    * can pass it back to exitConstraint. basis is null for the constraint entered directly and the
    * referred-to state for its references.
    */
   protected KeyPatternState addConstraint(IdentityConstraint identityConstraint, BitVector activityVector, KeyPatternState basis) {
      assert identityConstraint != null : "KeyPatternMatcher::addConstraint(): identityConstraint is null.";

      assert activityVector != null : "KeyPatternMatcher::addConstraint(): activityVector is null.";

      KeyPatternState basisState;
      if (!this.m_available.isEmpty()) {
         // reuse a slot freed by exitConstraint
         BitVector.Iterator iterator = this.m_available.iterator();
         // Takes the first index the iterator yields.
         int available = iterator.next();
         this.m_available.unset(available);
         basisState = identityConstraint.newMatcher(available, basis);
         this.m_active[available] = basisState;
         activityVector.set(available);
         ++this.m_activeCount;
      } else {
         assert this.m_activeCount >= 0 : "KeyPatternMatcher::addConstraint(): m_activeCount less than zero.";

         this.ensureCapacity();
         basisState = identityConstraint.newMatcher(this.m_activeCount, basis);
         this.m_active[this.m_activeCount] = basisState;
         activityVector.set(this.m_activeCount);
         ++this.m_activeCount;
      }

      return basisState;
   }

}
