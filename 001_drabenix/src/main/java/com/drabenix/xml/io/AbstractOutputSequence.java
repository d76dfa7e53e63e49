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
 * A sink that ignores every event; subclasses override the events they want.
 */
public abstract class AbstractOutputSequence implements OutputSequence {

    /**
     * Constructor.
     */
    protected AbstractOutputSequence() {
    }

    /** Ignores the message. */
    public void notify(Priority priority, TLException exception) throws TLException {
    }

    /** @return null: this sink has no name table of its own. */
    public QNameTable getNameTable() {
        return null;
    }

    /** Ignores the identity. */
    public void identify(CharArrayReference objectURN) throws TLException {
    }

    /** Ignores the event. */
    public void storeDocument(CharArrayReference documentURI) throws TLException {
    }

    /** Ignores the event. */
    public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference original) throws TLException {
    }

    /** Ignores the event. */
    public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference externalId,
                                        CharArrayReference declarations, DocTypeMarkup markup,
                                        boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeElement(int id, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
                               AttributeMarkup markup, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation type, AttributeMarkup markup, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeText(int id, CharArrayReference text, int depth, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeWhiteSpace(int id, CharArrayReference whiteSpace, int depth, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeCData(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeComment(int id, CharArrayReference data, int depth, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storePI(int id, CharArrayReference target, CharArrayReference instruction, int depth,
                        CharArrayReference markup, boolean isComplete) throws TLException {
    }

    /** Ignores the event. */
    public void storeBinary(int id, CharArrayReference mimeType, byte[] chunk, int offset, int chunkLength,
                            int depth, boolean isComplete) throws TLException {
    }

    /** Ignores the value. */
    public void storeTypedValue(TypedValue typedValue) throws TLException {
    }

    /** Ignores the end. */
    public void setComplete() throws TLException {
    }
}
