/*
 * Passes every OutputSequence call straight through to a target sequence, and also collects the
 * internal subset text given to storeDocTypeDeclaration. When that method is called with
 * xsiUpdateable true and some subset text has been collected, the text is compiled by DTDCompiler.
 * The target is then replaced by a ValidatingOutputSequence that wraps the previous target. From
 * then on, each forwarded call, including name table lookups, nodes, typed values and
 * notifications, goes through the validator first. The parser context given at construction is
 * kept only to hand to the compiler.
 */
package com.drabenix.validation.implicit;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

public class InternalDTDCompiler
    implements OutputSequence {

    private final ParserContext m_parserContext;
    /**
     * Current target of all forwarded calls. It is not final because storeDocTypeDeclaration
     * replaces it with a validating wrapper around the old value.
     */
    private OutputSequence m_outputSequence;
    /**
     * Internal subset text collected so far. It stays null until a doctype call brings non-null
     * internal markup, so null here means there is nothing to compile.
     */
    private UnsyncStringBuffer m_internalMarkup;

    public InternalDTDCompiler(ParserContext parserContext,
                               OutputSequence outputSequence)
    {
        assert parserContext != null
                  : "InternalDTDCompiler(): parserContext is null.";

        assert outputSequence != null
                  : "InternalDTDCompiler(): outputSequence is null.";

        m_parserContext = parserContext;
        m_outputSequence = outputSequence;
    }

    /**
     * Asks the current target, so once the validator is installed the name table comes from the
     * ValidatingOutputSequence rather than the first target.
     */
    public final QNameTable getNameTable() {
        return m_outputSequence.getNameTable();
    }

    public void identify(CharArrayReference documentURI)
        throws TLException
    {
        // Like every other store method here, this forwards unchanged; only
        // storeDocTypeDeclaration does more than delegate.
        m_outputSequence.identify(documentURI);
    }

    public void storeDocument(CharArrayReference documentURI)
        throws TLException
    {
        m_outputSequence.storeDocument(documentURI);
    }

    public void storeNamespace(int parentId, CharArrayReference prefix,
                               CharArrayReference namespaceURI, int precedence,
                               AttributeMarkup markup,
                               boolean xsiNamespace)
        throws TLException
    {
        m_outputSequence.storeNamespace(parentId, prefix, namespaceURI,
                                        precedence, markup, xsiNamespace);
    }

    public void storeAttribute(int parentId, CharArrayReference prefix,
                               QName name, CharArrayReference value,
                               int precedence, TypeAnnotation typePointer,
                               AttributeMarkup markup,
                               boolean xsiAttribute)
        throws TLException
    {
        m_outputSequence.storeAttribute(parentId, prefix, name, value,
                                        precedence, typePointer, markup,
                                        xsiAttribute);
    }

    public void storeBinary(int parentId, CharArrayReference contentType,
                            byte[] value, int offset, int length,
                            int precedence, boolean xsiBinary)
        throws TLException
    {
        m_outputSequence.storeBinary(parentId, contentType, value, offset,
                                     length, precedence, xsiBinary);
    }

    public void storeCData(int parentId, CharArrayReference text,
                           int precedence, boolean xsiUpdateable)
        throws TLException
    {
        m_outputSequence.storeCData(parentId, text, precedence, xsiUpdateable);
    }

    public void storeComment(int parentId, CharArrayReference comment,
                             int precedence, boolean xsiUpdateable)
        throws TLException
    {
        m_outputSequence.storeComment(parentId, comment, precedence,
                                      xsiUpdateable);
    }

    public void storeElement(int parentId, CharArrayReference prefix,
                             QName name, int precedence,
                             ElementAnnotation typePointer,
                             boolean xsiElement)
        throws TLException
    {
        m_outputSequence.storeElement(parentId, prefix, name, precedence,
                                      typePointer, xsiElement);
    }

    public void storePI(int parentId, CharArrayReference target,
                        CharArrayReference data,  int precedence,
                        CharArrayReference dataWhiteSpace,
                        boolean xsiUpdateable)
        throws TLException
    {
        m_outputSequence.storePI(parentId, target, data, precedence,
                                 dataWhiteSpace, xsiUpdateable);
    }

    public void storeText(int parentId, CharArrayReference text,
                          int precedence, boolean xsiUpdateable)
        throws TLException
    {
        m_outputSequence.storeText(parentId, text, precedence, xsiUpdateable);
    }

    public void storeWhiteSpace(int parentId, CharArrayReference text,
                                int precedence, boolean xsiUpdateable)
        throws TLException
    {
        m_outputSequence.storeWhiteSpace(parentId, text, precedence, xsiUpdateable);
    }

    public void storeXMLDeclaration(int parentId,
                                    CharArrayReference xmlVersion,
                                    CharArrayReference xmlEncoding,
                                    CharArrayReference xmlStandalone,
                                    CharArrayReference xmlDeclaration)
        throws TLException
    {
        m_outputSequence.storeXMLDeclaration(parentId, xmlVersion, xmlEncoding,
                                             xmlStandalone, xmlDeclaration);
    }

    public void storeDocTypeDeclaration(int parentId,
                                        CharArrayReference root,
                                        CharArrayReference publicDTDId,
                                        CharArrayReference internalMarkup,
                                        DocTypeMarkup markup,
                                        boolean xsiUpdateable)
        throws TLException
    {
        // The declaration is forwarded to the target as it is, before any replacement below, so
        // the call that triggers compilation is not itself seen by the new validator.
        m_outputSequence.storeDocTypeDeclaration(parentId, root, publicDTDId,
                                                 internalMarkup, markup,
                                                 xsiUpdateable);

        if (m_internalMarkup == null && publicDTDId != null) {
        }

        // Subset text from successive calls is appended in order to one buffer, so a subset split
        // across two calls is compiled as a single text.
        if (internalMarkup != null) {
            // The buffer is created on first use. A call with null markup leaves any earlier text
            // in place, so a later updateable call can still compile it.
            if (m_internalMarkup == null) {
                m_internalMarkup = new UnsyncStringBuffer();
            }
            m_internalMarkup.append(internalMarkup);
        }

        // Once the declaration is complete, compile the collected internal
        // subset and validate the rest of the document against it.
        if (xsiUpdateable && m_internalMarkup != null) {
            // The reader covers only the used range of the buffer's backing array, from its offset
            // for its length, not any spare capacity beyond it.
            Reader reader
                = new CharArrayReader(m_internalMarkup.getArray(),
                                      m_internalMarkup.getOffset(),
                                      m_internalMarkup.getLength());

            try {
                DTDCompiler compiler
                    = new DTDCompiler(reader, m_parserContext);

                // The previous target becomes the inner sequence of the validator, so nodes still
                // reach it, after validation, through the same field.
                m_outputSequence
                    = new ValidatingOutputSequence(compiler.compile(),
                                                   m_outputSequence);
            } catch (IOException ex1) {
                // This method may only throw TLException, so a read failure of the in-memory
                // reader is rethrown unchecked.
                throw new IllegalStateException(ex1);
            } catch (Exception ex2) {
                // A TLException from the compiler is passed up as it is; any other failure is
                // wrapped in an unchecked IllegalStateException.
                if (ex2 instanceof TLException) {
                    throw (TLException) ex2;
                }
                throw new IllegalStateException(ex2);
            }
        }
    }

    /**
     * Typed values, completion and notifications below go to whatever the current target is, which
     * may be the validator installed above.
     */
    public void storeTypedValue(TypedValue typedValue)
        throws TLException
    {
        m_outputSequence.storeTypedValue(typedValue);
    }

    public void setComplete()
        throws TLException
    {
        m_outputSequence.setComplete();
    }

    public void notify(Priority priority, TLException exception)
        throws TLException
    {
        m_outputSequence.notify(priority, exception);
    }

}
