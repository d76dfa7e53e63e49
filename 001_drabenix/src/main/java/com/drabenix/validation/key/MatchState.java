/*
 * Linked-list node pairing a KeyPatternState with its encoded step state and two flags. The
 * selection flag marks the first state of a completed selection, and the key flag marks a state
 * that receives values. The matcher's stack frames are lists of these nodes, built by prepending
 * through the constructors that take next and joined with chain().
 */
package com.drabenix.validation.key;

class MatchState {
   private final KeyPatternState m_keyPatternState;
   private final boolean m_isSelection;
   private final boolean m_isKey;
   private int m_state;
   private MatchState m_next;

   MatchState(KeyPatternState keyPatternState, int state) {
      this(keyPatternState, false, false, state);
   }

   MatchState(KeyPatternState keyPatternState, int state, MatchState next) {
      this(keyPatternState, false, false, state);
      this.m_next = next;
   }

   MatchState(KeyPatternState keyPatternState, boolean isSelection, boolean isKey, int state) {
      this.m_keyPatternState = keyPatternState;
      this.m_isSelection = isSelection;
      this.m_isKey = isKey;
      this.m_state = state;
   }

   MatchState(KeyPatternState keyPatternState, boolean isSelection, boolean isKey, int state, MatchState next) {
      this.m_keyPatternState = keyPatternState;
      this.m_isSelection = isSelection;
      this.m_isKey = isKey;
      this.m_state = state;
      this.m_next = next;
   }

   private MatchState(MatchState matchState) {
      this.m_keyPatternState = matchState.m_keyPatternState;
      this.m_isSelection = matchState.m_isSelection;
      this.m_isKey = matchState.m_isKey;
      this.m_state = matchState.m_state;
   }

   private MatchState(MatchState matchState, MatchState nextState) {
      this.m_keyPatternState = matchState.m_keyPatternState;
      this.m_isSelection = matchState.m_isSelection;
      this.m_isKey = matchState.m_isKey;
      this.m_state = matchState.m_state;
      this.m_next = nextState;
   }

   public final KeyPatternState getKeyPatternState() {
      return this.m_keyPatternState;
   }

   public final boolean isSelection() {
      return this.m_isSelection;
   }

   /**
    * Scans this node and every node after it, stopping at the first selection flag.
    */
   public final boolean isAnySelection() {
      boolean result = this.m_isSelection;

      for(MatchState next = this.m_next; !result && next != null; next = next.m_next) {
         result = next.m_isSelection;
      }

      return result;
   }

   public final boolean isKeySelection() {
      return this.m_isKey;
   }

   public final boolean isAttributeMatch() {
      // Tests bit 30 of the state (1073741824 = 1 << 30).
      return (this.m_state & 1073741824) != 0;
   }

   int getState() {
      return this.m_state;
   }

   MatchState next() {
      return this.m_next;
   }

   void setNext(MatchState next) {
      this.m_next = next;
   }

   // appends the given list to the end of this one
   void chain(MatchState matchState) {
      if (matchState != null) {
         MatchState last;
         // Walks to the tail, so the cost grows with this list's length.
         for(last = this; last.m_next != null; last = last.next()) {
         }

         last.setNext(matchState);
      }

   }

   /**
    * The copy constructors take no next link from the source: copy() gives a lone node and
    * copy(next) attaches the given list.
    */
   MatchState copy() {
      return new MatchState(this);
   }

   MatchState copy(MatchState next) {
      return new MatchState(this, next);
   }

   public String toString() {
      return "";
   }
}
