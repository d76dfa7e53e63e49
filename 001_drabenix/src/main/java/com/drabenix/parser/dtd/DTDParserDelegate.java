package com.drabenix.parser.dtd;

import com.drabenix.util.CharArrayReference;

/**
 * Receives what <CODE>DTDParser</CODE> reads, one call a declaration.
 */
public interface DTDParserDelegate {

    /** The DTD starts. */
    public void startDocument() throws Exception;

    /** The DTD ends. */
    public void endDocument() throws Exception;

    /** A text declaration. */
    public void xmlDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone)
        throws Exception;

    /** A comment. */
    public void comment(CharArrayReference comment) throws Exception;

    /** A processing instruction. */
    public void processingInstruction(CharArrayReference target, CharArrayReference data) throws Exception;

    /** An element declaration. */
    public void elementDeclaration(CharArrayReference name, ContentSpec contentSpec) throws Exception;

    /**
     * An attribute-list declaration. The spec is reused for the next one.
     */
    public void attributeList(CharArrayReference elementName, AttributeSpec attributeSpec) throws Exception;

    /** An internal general entity. */
    public void generalEntityDeclaration(CharArrayReference name, CharArrayReference value) throws Exception;

    /**
     * An external general entity.
     *
     * @param notation the notation of an unparsed entity, or null.
     */
    public void generalEntityDeclaration(CharArrayReference name, CharArrayReference publicId,
                                         CharArrayReference systemId, CharArrayReference notation) throws Exception;

    /** An internal parameter entity. */
    public void parameterEntityDeclaration(CharArrayReference name, CharArrayReference value) throws Exception;

    /** An external parameter entity. */
    public void parameterEntityDeclaration(CharArrayReference name, CharArrayReference publicId,
                                           CharArrayReference systemId) throws Exception;

    /** A notation declaration. */
    public void notationDeclaration(CharArrayReference name, boolean isPublic, CharArrayReference publicId,
                                    CharArrayReference systemId) throws Exception;
}
