package com.drabenix.xml.types;

import com.drabenix.error.TLException;

/**
 * The base for types which have a unique identity.  Can be used to return a typed value or a unique ID.
 */
public interface Item {
  /**
   * Both accessors may fail with TLException rather than return a value.
   */
  public TypedValue getTypedValue() throws TLException;

  public UniqueId getUniqueId() throws TLException;
}
