package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.parser.nodes.BinaryMetaNode;
import com.drabenix.parser.nodes.CDataMetaNode;
import com.drabenix.parser.nodes.CommentMetaNode;
import com.drabenix.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.parser.nodes.ElementMetaNode;
import com.drabenix.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.parser.nodes.TextMetaNode;
import com.drabenix.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.TypedValue;

/**
 * The sink of a document's events where each node comes as a node object
 * rather than as arguments; the order and the meaning are those of
 * <CODE>OutputSequence</CODE>.
 */
public interface NodeOutputSequence {

    /**
     * Reports a message to the sink.
     */
    public void notify(Priority priority, TLException exception) throws TLException;

    /**
     * @return the sink's name table, or null if it has none.
     */
    public QNameTable getNameTable();

    /**
     * Starts a document.
     */
    public void storeDocument(CharArrayReference documentURI) throws TLException;

    /** Stores the XML declaration. */
    public void storeXMLDeclaration(XMLDeclarationMetaNode node) throws TLException;

    /** Stores the document type declaration. */
    public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node) throws TLException;

    /** Stores an element's start. */
    public void storeElement(ElementMetaNode node) throws TLException;

    /** Stores a namespace declaration of the element just stored. */
    public void storeNamespace(AttributeMetaNode node) throws TLException;

    /** Stores an attribute of the element just stored. */
    public void storeAttribute(AttributeMetaNode node) throws TLException;

    /** Stores character data. */
    public void storeText(TextMetaNode node) throws TLException;

    /** Stores white space that is not content. */
    public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException;

    /** Stores a CDATA section. */
    public void storeCData(CDataMetaNode node) throws TLException;

    /** Stores a comment. */
    public void storeComment(CommentMetaNode node) throws TLException;

    /** Stores a processing instruction. */
    public void storePI(ProcessingInstructionMetaNode node) throws TLException;

    /** Stores a chunk of binary content. */
    public void storeBinary(BinaryMetaNode node) throws TLException;

    /** Stores the typed value of the text or attribute just stored. */
    public void storeTypedValue(TypedValue typedValue) throws TLException;

    /** Ends the document. */
    public void setComplete() throws TLException;
}
