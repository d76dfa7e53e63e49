/*
 * Identity constraint that names another constraint it refers to; it builds verifiers for its
 * values but creates no key group of its own.
 */
package com.drabenix.validation.key;

import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.KeyGroup;

public class KeyrefConstraint extends AbstractConstraint {
   public static final int CLASS = -409;
   public static final String NAME = "Keyref";
   protected final Stack m_keyVerifiers;
   protected final QName m_refers;
   protected KeyConstraint m_keyConstraint;

   public KeyrefConstraint(QName name, Element element, QName refers) {
      super(name, element);

      assert refers != null : "KeyrefConstraint(): refers is null.";

      this.m_refers = refers;
      this.m_keyVerifiers = new Stack();
   }

   public final boolean isKeyConstraint() {
      return false;
   }

   public String getType() {
      return "Keyref";
   }

   /**
    * Reuses a verifier from m_keyVerifiers when one is pooled; otherwise builds one by field
    * count, e.g. 2 fields give a MultiKeyrefVerifier and 1 a SingleKeyrefVerifier.
    */
   public final ComponentVerifier getVerifier() {
      if (this.m_keyVerifiers.isEmpty()) {
         return (ComponentVerifier)(this.m_fieldCount > 1 ? new MultiKeyrefVerifier(this, this.m_fieldCount) : new SingleKeyrefVerifier(this));
      } else {
         return (ComponentVerifier)this.m_keyVerifiers.pop();
      }
   }

   /**
    * Compares the unique ids of the two qualified names, not the objects.
    */
   public final boolean refersTo(IdentityConstraint identityConstraint) {
      return identityConstraint.getName().getUniqueId() == this.m_refers.getUniqueId();
   }

   protected final KeyGroup newKeyGroup() {
      // Always throws, so any path that asks a keyref for its own group fails.
      throw new UnsupportedOperationException("newKeyGroup");
   }

}
