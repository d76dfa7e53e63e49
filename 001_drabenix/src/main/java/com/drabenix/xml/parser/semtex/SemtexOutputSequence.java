/*
 * Receives the parser's output callbacks and keeps only one thing: attributes whose type
 * annotation marks them as defaulted. Those are added to an Attributes collection that the caller
 * hands in through setAttributes. Every other callback ignores its input, and no name table is
 * offered. setAttributes must come before any storeAttribute call, because the collection is the
 * only state and it is filled in place.
 */
package com.drabenix.xml.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.types.TypedValue;

public class SemtexOutputSequence implements OutputSequence {
  /**
   * The caller's collection, filled directly; it stays null until setAttributes is called.
   */
  private Attributes m_attributes;

  /**
   * Notifications are dropped, so no priority or exception passed here is rethrown or recorded.
   */
  public void notify(Priority a_priority, TLException a_exception) throws TLException {
  }

  public final QNameTable getNameTable() {
    // This sequence keeps no name table, so no strings are mapped to identifiers.
    return null;
  }

  /**
   * The identify and storeDocument calls leave no state, so the same instance can serve several
   * documents as long as the attributes collection is swapped between them.
   */
  public void identify(final CharArrayReference a_objectURN) throws TLException {
  }

  public final void storeDocument(final CharArrayReference a_documentId) {
  }

  public void storeNamespace(final int a_nodeId, final CharArrayReference a_namespacePrefix, final CharArrayReference a_namespaceURI, final int a_depth, final AttributeMarkup a_markup, final boolean a_isLastFragment) throws TLException {
  }

  /**
   * The node id, attribute markup and last-fragment flag are not consulted, so each call for a
   * defaulted attribute adds its own entry.
   */
  public void storeAttribute(final int a_nodeId, final CharArrayReference a_attributePrefix, final QName a_attributeName, final CharArrayReference a_attributeValue, final int a_depth, final TypeAnnotation a_attributeAnnotation, final AttributeMarkup a_attributeMarkup, boolean a_isLastFragment) throws TLException {
    assert m_attributes != null : "SemtexOutputSequence::storeAttribute(): m_attributes is null.";
    assert a_attributeAnnotation != null : "SemtexOutputSequence::storeAttribute(): annotation is null.";

    // Only attributes defaulted by validation are collected.
    if (a_attributeAnnotation.isDefaultAttribute())
      m_attributes.add(a_attributePrefix, a_attributeName, a_attributeValue, a_depth, a_attributeAnnotation, '"');
  }

  public void storeBinary(final int a_nodeId, final CharArrayReference a_contentType, final byte[] a_bytesRead, final int a_bytesReadOffset, final int a_bytesReadLen, final int a_depth, boolean a_isLastFragment) throws TLException {
  }

  public void storeCData(final int a_nodeId, final CharArrayReference a_cdata, final int a_depth, boolean a_isLastFragment) throws TLException {
  }

  public void storeComment(final int a_nodeId, final CharArrayReference a_comment, final int a_depth, boolean a_isLastFragment) throws TLException {
  }

  /**
   * Element events are ignored, so collected attributes are tied to their element only by the
   * depth stored with each one.
   */
  public void storeElement(final int a_nodeId, final CharArrayReference a_elementPrefix, final QName a_elementName, final int a_depth, final ElementAnnotation a_elementAnnotation, boolean a_isNil) throws TLException {
  }

  public void storePI(final int a_nodeId, final CharArrayReference a_piTarget, final CharArrayReference a_piData, final int a_depth, final CharArrayReference a_whiteSpace, boolean a_isLastFragment) throws TLException {
  }

  public void storeText(final int a_nodeId, final CharArrayReference a_text, final int a_depth, boolean a_isLastFragment) throws TLException {
  }

  public void storeWhiteSpace(final int a_nodeId, final CharArrayReference a_whiteSpace, final int a_depth, final boolean a_isLastFragment) throws TLException {
  }

  public void storeXMLDeclaration(final int a_nodeId, final CharArrayReference a_version, final CharArrayReference a_encoding, final CharArrayReference a_standalone, final CharArrayReference a_rawText) throws TLException {
  }

  public void storeDocTypeDeclaration(final int a_nodeId, final CharArrayReference a_name, final CharArrayReference a_externalId, final CharArrayReference a_declarations, final DocTypeMarkup a_docTypeMarkup, final boolean a_isCompleteNode) throws TLException {
  }

  public void storeTypedValue(TypedValue a_typedValue) throws TLException {
  }

  /**
   * Completion clears nothing; entries stay in the collection until the caller replaces it with
   * setAttributes.
   */
  public void setComplete() throws TLException {
  }

  /**
   * The given collection is kept by reference, so later storeAttribute calls add to the caller's
   * own object.
   */
  public void setAttributes(final Attributes a_attributes) {
    m_attributes = a_attributes;
  }
}
