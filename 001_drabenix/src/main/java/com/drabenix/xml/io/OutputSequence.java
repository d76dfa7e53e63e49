package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

/**
 * The sink of a document's events, in document order. Every node has an id;
 * a node may come in several calls with the same id, the last one with
 * <CODE>isComplete</CODE> true. Depths count from 0 for the document element.
 */
public interface OutputSequence {

    /**
     * Reports a message to the sink.
     *
     * @param priority the severity.
     * @param exception the message.
     */
    public void notify(Priority priority, TLException exception) throws TLException;

    /**
     * @return the sink's name table, or null if it has none.
     */
    public QNameTable getNameTable();

    /**
     * Gives the document's identity.
     *
     * @param objectURN the document's URN.
     */
    public void identify(CharArrayReference objectURN) throws TLException;

    /**
     * Starts a document.
     *
     * @param documentURI the document's URI, or null.
     */
    public void storeDocument(CharArrayReference documentURI) throws TLException;

    /**
     * Stores the XML declaration.
     *
     * @param original the declaration's source text.
     */
    public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference original) throws TLException;

    /**
     * Stores the document type declaration.
     *
     * @param name the root element's name.
     * @param externalId the system identifier, or null.
     * @param declarations the internal subset's text, or null.
     * @param markup the white space of the declaration, or null.
     */
    public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference externalId,
                                        CharArrayReference declarations, DocTypeMarkup markup,
                                        boolean isComplete) throws TLException;

    /**
     * Stores an element's start; its attributes and namespaces follow.
     *
     * @param prefix the name's prefix, or null.
     * @param isComplete true for an empty element.
     */
    public void storeElement(int id, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isComplete) throws TLException;

    /**
     * Stores a namespace declaration of the element just stored.
     *
     * @param prefix the prefix declared, null for the default namespace.
     * @param markup the white space and quote of the attribute, or null.
     */
    public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
                               AttributeMarkup markup, boolean isComplete) throws TLException;

    /**
     * Stores an attribute of the element just stored.
     *
     * @param markup the white space and quote of the attribute, or null.
     */
    public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation type, AttributeMarkup markup, boolean isComplete) throws TLException;

    /**
     * Stores character data.
     */
    public void storeText(int id, CharArrayReference text, int depth, boolean isComplete) throws TLException;

    /**
     * Stores white space that is not content.
     */
    public void storeWhiteSpace(int id, CharArrayReference whiteSpace, int depth, boolean isComplete) throws TLException;

    /**
     * Stores a CDATA section's content.
     */
    public void storeCData(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException;

    /**
     * Stores a comment's content.
     */
    public void storeComment(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException;

    /**
     * Stores a processing instruction.
     *
     * @param markup the white space between the target and the instruction, or null.
     */
    public void storePI(int id, CharArrayReference target, CharArrayReference instruction, int depth,
                        CharArrayReference markup, boolean isComplete) throws TLException;

    /**
     * Stores a chunk of binary content.
     */
    public void storeBinary(int id, CharArrayReference mimeType, byte[] chunk, int offset, int chunkLength,
                            int depth, boolean isComplete) throws TLException;

    /**
     * Stores the typed value of the text or attribute just stored.
     */
    public void storeTypedValue(TypedValue typedValue) throws TLException;

    /**
     * Ends the document.
     */
    public void setComplete() throws TLException;
}
