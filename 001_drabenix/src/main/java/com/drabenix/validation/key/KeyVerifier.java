/*
 * Base for key verifiers of one identity constraint, keeping the isEmptyAllowed flag for
 * subclasses. isRecursiveCapable() returns false, so KeyPatternState wraps it in an
 * AggregateVerifier once nested selections open.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.ValidationContext;

abstract class KeyVerifier implements ComponentVerifier {
   protected final IdentityConstraint m_keyConstraint;
   protected final boolean m_isEmptyAllowed;

   public KeyVerifier(IdentityConstraint keyConstraint, boolean isEmptyAllowed) {
      assert keyConstraint != null : "KeyVerifier(): keyConstraint is null.";

      this.m_keyConstraint = keyConstraint;
      this.m_isEmptyAllowed = isEmptyAllowed;
   }

   public final boolean isRecursiveCapable() {
      return false;
   }

   public abstract boolean checkEmpty(ValidationContext validationContext) throws ValidationException;

}
