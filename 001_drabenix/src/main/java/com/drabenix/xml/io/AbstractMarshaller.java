/*
 * Serializes parse events into a binary record stream, with one public store method per event kind
 * and the actual byte output left to abstract primitives (writeShort, writeString, writeName,
 * writeBinary, doMark, writeHeader) that a subclass supplies. Every store method first calls
 * checkAndWriteHeader, so the header goes out before the first record, whichever event arrives
 * first. Each record carries a 16-bit code, and in most of them the high bit (32768) flags an
 * incomplete or continued piece. Values longer than MAX_ADDRESSABLE_SIZE are split into several
 * records. Three flags shared by all methods track whether the header is written, whether a
 * top-level mark is pending, and whether the last mark was definite.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;

/**
 * An output sequence writer that marshals parse events into a binary stream.
 * 
 */
public abstract class AbstractMarshaller extends AbstractOutputSequence {

    /**
     * The maximum addressable size.
     */
    protected static final int MAX_ADDRESSABLE_SIZE = 32767;

    /**
     * A state that indicates whether the header has been written.
     */
    private boolean m_isHeaderWritten;

    /**
     * A state that indicates whether a mark was set.
     */
    private boolean m_isMarkSet;

    /**
     * A state that indicates whether the mark is definite.
     */
    private boolean m_isDefiniteMark;

    /**
     * Ignores notifications.
     */
    public void notify(Priority priority, TLException exception)
        throws TLException {
    }

    /**
     * Returns no name table.
     */
    public final QNameTable getNameTable() {
        // Callers always get null here, so they cannot resolve names through this sequence; names
        // are emitted through writeName instead.
        return null;
    }

    /**
     * Stores a document.
     */
    public void storeDocument(CharArrayReference uniqueIdentifer) throws TLException {
        // A document record always sets a definite mark. Until some later call marks
        // non-definitely, that makes storeElement, storeBinary, storeComment and storePI skip
        // their own top-level mark. Code 9 never carries the incomplete bit, since this method has
        // no isComplete parameter.
        try {
            checkAndWriteHeader();
            mark(true);
            writeShort(9);
            writeString(uniqueIdentifer);
        } catch (IOException ioException) {
            // The IOException is kept as the cause, so its stack trace survives inside the
            // ApplicationException; every store method wraps I/O failures the same way.
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores a namespace declaration.
     */
    public void storeNamespace(final int index, final CharArrayReference prefix,
            final CharArrayReference uri, final int depth,
            final AttributeMarkup markup, final boolean isComplete) 
            throws TLException {
        
        try {
            checkAndWriteHeader();
            // Only top-level (depth 0) events open a mark, and only when no incomplete event has
            // left one pending. Storing !isComplete keeps the flag raised after an incomplete
            // piece, so the calls that continue it do not mark again.
            if (depth == 0 && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            // The incomplete bit is added only for partial declarations: a complete one writes 13
            // (0xd), an incomplete one 32781.
            writeShort(0xd | (isComplete ? 0 : 32768));
            writeInt(index);
            writeString(prefix);
            writeString(uri);
            writeShort(depth);
            writeShort(0); 
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores an attribute.
     */
    public void storeAttribute(final int index, final CharArrayReference prefix,
            final QName name, final CharArrayReference value, 
            final int depth, final TypeAnnotation typeAnnotation,
            final AttributeMarkup markup, final boolean isComplete)
            throws TLException {

        // A valid QName must be provided.
        assert (name != null) 
            : "OutputSequenceMarshaller::storeAttribute(): name is null.";
            
        // A valid value must be provided.
        assert (value != null) 
            : "OutputSequenceMarshaller::storeAttribute(): value is null.";

        try {
            checkAndWriteHeader();
            // Same top-level mark rule as namespaces; it ignores whether the last mark was
            // definite.
            if (depth == 0 && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            
            final char buffer[] = value.getArray();
            int offset = value.getOffset();
            int length = value.getLength();
            
            // If the value is too long, then send more than one attribute with
            // the same value.
            while (length > MAX_ADDRESSABLE_SIZE) {
                writeName(name);
                // 32770 is 2 | 32768, the attribute code with the incomplete bit forced on,
                // because more of the value always follows a full chunk.
                writeShort(32770);
                writeInt(index);
                writeString(prefix);
                // A null name writes id 0 in place of a unique id.
                writeShort(name != null ? name.getUniqueId() : 0);
                writeString(buffer, offset, MAX_ADDRESSABLE_SIZE);
                writeShort(depth);
                writeShort(typeAnnotation != null 
                    ? typeAnnotation.getSchemaType().getUniqueId() : 0);
                writeShort(0);
                offset += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
        
            // The last piece of the attribute value.
            writeName(name);
            // Only the last piece carries the caller's completion flag. A value of exactly 32767
            // chars skips the loop and goes out here whole.
            writeShort(2 | (isComplete ? 0 : 32768));
            writeInt(index);
            writeString(prefix);
            writeShort(name != null ? name.getUniqueId() : 0);
            writeString(buffer, offset, length);
            writeShort(depth);
            writeShort(0); 
            writeShort(0); 
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores the event marshalling of a binary content.
     */
    public void storeBinary(int encoding, CharArrayReference contentEncoding, 
            final byte buffer[], int offset, int length, int depth,
            boolean isComplete) throws TLException {

        // A valid buffer must be provided.
        assert (buffer != null) 
            : "OutputSequenceMarshaller::storeBinary(): data is null.";

        // TBD: throw exception?
        assert (offset >= 0 && length >= 0 && offset + length <= buffer.length)
            : "OutputSequenceMarshaller::storeBinary(): " + 
                "offset and length invalid.";
        
        try {
            checkAndWriteHeader();
            // Unlike attributes and text, binary content also skips marking when the last mark was
            // definite.
            if (depth == 0 && !m_isDefiniteMark && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            
            int segmentLength;
            while (length > MAX_ADDRESSABLE_SIZE) {
                segmentLength = MAX_ADDRESSABLE_SIZE;
                // 32786 is 0x12 | 32768, the binary code with the incomplete bit set.
                writeShort(32786);
                writeInt(encoding);
                writeString(contentEncoding);
                writeShort(depth);
                // Unlike the string records, binary records write an explicit byte count before
                // the data; a full chunk always writes 32767.
                writeShort(MAX_ADDRESSABLE_SIZE);
                writeBinary(buffer, offset, segmentLength);
                offset += segmentLength;
                length -= segmentLength;
            }

            writeShort(0x12 | (isComplete ? 0 : 32768));
            writeInt(encoding);
            writeString(contentEncoding);
            writeShort(depth);
            // The remaining count is between 0 and 32767, so an empty buffer still produces one
            // record with length 0.
            writeShort(length);
            writeBinary(buffer, offset, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores character data.
     */
    public void storeCData(int offset, CharArrayReference data, int depth,
            boolean isComplete) throws TLException {

        // A valid character buffer must be provided.
        assert (data != null) 
            : "OutputSequenceMarshaller::storeCData(): data is null.";
          
        try {
            checkAndWriteHeader();
            // Character data follows the text mark rule and does not check for a definite mark.
            if (depth == 0 && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            final char buffer[] = data.getArray();
            int position = data.getOffset();
            int length = data.getLength();
            
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 32772 is 4 | 32768. The offset argument is written unchanged in every chunk,
                // while position moves through the buffer.
                writeShort(32772);
                writeInt(offset);
                writeShort(depth);
                writeString(buffer, position, MAX_ADDRESSABLE_SIZE);
                position += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            writeShort(4 | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeShort(depth);
            writeString(buffer, position, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores a comment.
     */
    public void storeComment(int offset, CharArrayReference data, 
            int depth, boolean isComplete) throws TLException {

        try {
            checkAndWriteHeader();
            // Comments, like binary content and PIs, skip marking at depth 0 when the last mark
            // was definite.
            if (depth == 0 && !m_isDefiniteMark && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            final char buffer[] = data.getArray();
            int position = data.getOffset();
            int length = data.getLength();
            
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 32776 is 8 | 32768, the comment code with the incomplete bit set.
                writeShort(32776);
                writeInt(offset);
                writeShort(depth);
                writeString(buffer, position, MAX_ADDRESSABLE_SIZE);
                position += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            writeShort(8 | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeShort(depth);
            writeString(buffer, position, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores an element.
     */
    public void storeElement(final int index, final CharArrayReference prefix,
            final QName name, final int depth, 
            final ElementAnnotation typeAnnotation, final boolean isNilled)
            throws TLException {

        try {
            checkAndWriteHeader();
            // Elements mark at depth 0 unless the last mark was definite. They neither read nor
            // change m_isMarkSet, because an element record has no incomplete or continuation
            // form.
            if (depth == 0 && !m_isDefiniteMark) {
                mark(false);
            }
            // As with attributes, the name goes out before the record code.
            writeName(name);
            // Here the high bit signals a nilled element rather than an incomplete one: a plain
            // element writes 1, a nilled one 32769.
            writeShort(1 | (isNilled ? 32768 : 0));
            writeInt(index);
            writeShort(depth);
            writeShort(name != null ? name.getUniqueId() : 0);
            // Without a type annotation the type id is written as 0.
            writeShort(typeAnnotation != null
               ? typeAnnotation.getSchemaType().getUniqueId() : 0);
            writeString(prefix);
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores a processing instruction.
     */
    public void storePI(int offset, CharArrayReference target, CharArrayReference data, 
            int depth, CharArrayReference whiteSpace, boolean isComplete)
            throws TLException {

        // A valid target must be provided.
        assert (target != null) 
            : "OutputSequenceMarshaller::storePI(): target is null.";
            
        // A valid buffer must be provided.
        assert (data != null) 
            : "OutputSequenceMarshaller::storePI(): data is null.";

        try {
            checkAndWriteHeader();
            // Processing instructions use the same guarded mark rule as comments and binary
            // content.
            if (depth == 0 && !m_isDefiniteMark && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
            
            final char buffer[] = data.getArray();
            int position = data.getOffset();
            int length = data.getLength();
            
            // Every chunk repeats target and whitespace. A 40000-char PI body therefore writes the
            // target twice: once with 32767 chars of data and once with the remaining 7233.
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 32775 is 7 | 32768, the processing-instruction code with the incomplete bit set.
                writeShort(32775);
                writeInt(offset);
                writeShort(depth);
                writeString(target);
                writeString(whiteSpace);
                writeString(buffer, position, MAX_ADDRESSABLE_SIZE);
                position += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            
            writeShort(7 | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeShort(depth);
            writeString(target);
            writeString(whiteSpace);
            writeString(buffer, position, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores a character marshalling of a text content.
     */
    public void storeText(int offset, CharArrayReference data, 
            int depth, boolean isComplete) throws TLException {

        try {
            checkAndWriteHeader();
            // Text ignores the definite-mark flag, as attributes and character data do.
            if (depth == 0 && !m_isMarkSet) {
                mark(false);
                m_isMarkSet = !isComplete;
            }
             
            final char buffer[] = data.getArray();
            int position = data.getOffset();
            int length = data.getLength();
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 32771 is 3 | 32768, the text code with the incomplete bit set.
                writeShort(32771);
                writeInt(offset);
                writeShort(depth);
                writeString(buffer, position, MAX_ADDRESSABLE_SIZE);
                position += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            writeShort(3 | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeShort(depth);
            writeString(buffer, position, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores whitespace.
     */
    public void storeWhiteSpace(int offset, CharArrayReference data, int depth,
            boolean isComplete) throws TLException {

        try {
            // Whitespace never sets a mark or touches the mark flags, at any depth.
            checkAndWriteHeader();
            final char buffer[] = data.getArray();
            int position = data.getOffset();
            int length = data.getLength();
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 65532 is 0x7ffc | 0x8000 (0xfffc), the whitespace code with the incomplete bit
                // set.
                writeShort(65532);
                writeInt(offset);
                writeShort(depth);
                writeString(buffer, position, MAX_ADDRESSABLE_SIZE);
                position += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            // A complete final piece writes 32764 (0x7ffc); an incomplete one writes 65532, the
            // same code the chunk records use.
            writeShort(0x7ffc | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeShort(depth);
            writeString(buffer, position, length);
          } catch (IOException ioException) {
              throw new ApplicationException(ioException.getMessage(), ioException);
          }
    }

    /**
     * Stores an xml declaration.
     */
    public void storeXMLDeclaration(final int offset, 
            final CharArrayReference version, final CharArrayReference encoding, 
            final CharArrayReference standalone, final CharArrayReference data) 
            throws TLException {

        try {
            // The XML declaration sets no mark and writes code 0 with no completion bit. Its
            // strings go out whole, without the chunking the other methods apply.
            checkAndWriteHeader();
            writeShort(0);
            writeInt(offset);
            writeString(version);
            writeString(encoding);
            writeString(standalone);
            writeString(data);
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores a document type declaration.
     */
    public void storeDocTypeDeclaration(final int offset, 
            final CharArrayReference rootElementName, final CharArrayReference externalId,
            final CharArrayReference data, final DocTypeMarkup markup,
            final boolean isComplete) throws TLException {

        try {
            // The document type declaration also sets no mark and is not chunked; its code is 10,
            // or 32778 when incomplete.
            checkAndWriteHeader();
            writeShort(0xa | (isComplete ? 0 : 32768));
            writeInt(offset);
            writeString(rootElementName);
            writeString(externalId);
            writeString(data);
            writeShort(0); 
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
        }
    }

    /**
     * Stores a typed value.
     */
    public void storeTypedValue(final TypedValue typedValue) throws TLException {
        try {
            checkAndWriteHeader();
            // A typed value always sets a non-definite mark, whatever the depth or pending flag,
            // and has no completion parameter, so the final record code is plain 16.
            mark(false);
            final char buffer[] = typedValue.getArray();
            int offset = typedValue.getOffset();
            int length = typedValue.getLength();
            while (length > MAX_ADDRESSABLE_SIZE) {
                // 32784 is 16 | 32768; each chunk repeats the type id so the pieces can be joined.
                writeShort(32784);
                writeShort(typedValue.getTypeId());
                writeString(buffer, offset, MAX_ADDRESSABLE_SIZE);
                offset += MAX_ADDRESSABLE_SIZE;
                length -= MAX_ADDRESSABLE_SIZE;
            }
            writeShort(16);
            writeShort(typedValue.getTypeId());
            writeString(buffer, offset, length);
        } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
       }
    }

    /**
     * Marks the sequence as complete; writes the header if it has not been
     * written yet.
     */
    public void setComplete() throws TLException {
        // Only the header is guaranteed here, so a sequence with no events still produces a
        // header.
        checkAndWriteHeader();
    }

    /**
     * Checks if the header has been written, if not, writes the file header.
     * 
     * @exception ApplicationException
     *                thrown if there is an error while writing the header
     *                information.
     */
    protected void checkAndWriteHeader() throws ApplicationException {
        // The flag is set only after writeHeader returns. If it throws, the next call tries the
        // header again instead of writing records without it. The version passed is always null.
        if (!m_isHeaderWritten) {
         try {
            writeHeader(null);
            m_isHeaderWritten = true;
         } catch (IOException ioException) {
            throw new ApplicationException(ioException.getMessage(), ioException);
         }
        }
    }

    /**
     * Writes the marshalled file header.
     */
    protected abstract void writeHeader(CharArrayReference version) throws IOException;

    /**
     * Records whether the mark is definite and sets a mark in the stream.
     */
    protected final void mark(boolean isDefinite) throws IOException {
        // The flag is recorded before doMark, so it already reflects this request even if doMark
        // throws.
        m_isDefiniteMark = isDefinite;
        doMark();
    }

    /**
     * Sets a mark in the stream.
     */
    protected abstract void doMark() throws IOException;

    /**
     * Writes a short integer to the output stream.
     */
    protected abstract void writeShort(int s) throws IOException;

    /**
     * Writes an int as two shorts, high half first.
     */
    protected void writeInt(int i) throws IOException {
        // High half first: 0x00012345 is written as 0x0001 and then 0x2345. The >> operator is
        // arithmetic, so for a negative int the high half is sign-extended before it reaches
        // writeShort, while the & 0xFFFF mask keeps the low half non-negative.
        writeShort(i >> 16);
        writeShort(i & 0xFFFF);
    }

    /**
     * Writes a string to the output stream.
     */
    protected abstract void writeString( CharArrayReference car) throws IOException;

    /**
     * Writes a char array into the output stream
     */
    protected abstract void writeString(char[] buffer, int offset, int length)
            throws IOException;

    /**
     * Writes a QName to the output stream.
     */
    protected abstract void writeName(QName name) throws IOException;

    /**
     * Writes binary data to the output stream.
     * 
     * @param buffer
     *            the buffer holding the binary data.
     * @param offset
     *            the beginning position in the buffer.
     * @param length
     *            the length of the binary data.
     * @exception IOException
     *                thrown if there is an I/O error.
     */
    protected abstract void writeBinary(byte buffer[], int offset, int length)
            throws IOException;
}
