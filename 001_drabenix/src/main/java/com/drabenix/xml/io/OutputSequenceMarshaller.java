package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Marshaller that writes the encoded results into an output stream.<br>
 * If the results are to be dropped, every store operation only makes sure
 * that the protocol header has been written.
 *
 */
public class OutputSequenceMarshaller  extends AbstractMarshaller {
	
	/**
	 * Stream where the encoded results will be written.
	 */
	private OutputStream m_outputStream;
	
	/**
	 * Bit vector with the Ids of the QNames that have been sent. 
	 */
	private BitVector m_sentNames;
	
	/**
	 * <code>true</code> if the query return results are dropped without being 
	 * stored; only the protocol header is written in that case.
	 */
	private boolean m_doNotWriteResults;	

	// ---------------  PROTOCOL LAYER CONSTANTS ------------------
	
	/**
	 * The maximum string length addressable by a signed short (32767).
	 */
	protected static final int MAX_ADDRESSABLE_SIZE = 0x7fff;

	/**
	 * Constructor.
	 *
	 * @param outputStream stream where the encoded results will be written.
	 * @param queryOptionNoResultsSet <code>true</code> if the query return results 
	 * are dropped without being stored.
	 */
	public OutputSequenceMarshaller(OutputStream outputStream, 
			                        boolean queryOptionNoResultsSet) {
		m_outputStream = outputStream;
		// The set starts empty, so every marshaller sends its own name definitions from scratch.
		m_sentNames = new BitVector();
		m_doNotWriteResults = queryOptionNoResultsSet;
	}

	// ---------------- PROTOCOL LAYER IMPLEMENTATION -----------------
	
	/**
	 * Writes a mark (short).
	 *
	 * @throws IOException if the event can not be stored.
	 */
	protected final void doMark() throws IOException {
		// -1 goes out as 0xFF 0xFF.
		writeShort(-1);
	}
	
	/**
	 * Writes the definition of the given name (id, namespace URI and local
	 * name) unless it has already been sent.
	 *
	 * @param name the name to be written, ignored if <code>null</code>.
	 * @throws IOException if the write to the output stream fails.
	 */
	protected void writeName(QName name) throws IOException {
		if (name != null) {
			int id = name.getUniqueId();
			// Each name is defined at most once per marshaller. Later references rely on the
			// reader having kept the definition.
			if (!m_sentNames.test(id)) {
				// 32765 tags a name definition. It is followed by the id, the namespace URI and
				// the local name, all as strings or shorts.
				writeShort(32765);
				writeShort(id);
				writeString(name.getNamespaceURI());
				writeString(name.getLocalName());
				// The id is marked only after every part has been written. If a write throws, the
				// name is not recorded and will be sent again on the next call.
				m_sentNames.set(id);
			}
		}
	}
	
	//	------------- IMPLEMENTATION LAYER ------------------


	/**
	 * Writes the given integer into the stream as the two lower bytes of 
	 * that integer (short).
	 *
	 * @param value the integer to be encoded.
	 * @throws IOException if the write to the output stream fails.
	 */
	protected final void writeShort(int value) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so this emits the low 16 bits big-endian:
		// 0x1234 becomes 0x12 0x34, and -1 becomes 0xFF 0xFF.
		m_outputStream.write((value & 0xffff) >> 8);
		m_outputStream.write(value & 0xff);
	}

	/**
	 * Writes the given string into the output stream (preceded by the lenght
	 * of it encoded as a <code>writeShort()</code>).
	 *
	 * @param string the string to be encoded, <code>null</code> is written as
	 * a length of 0xffff.
	 * @throws IOException if the write to the output stream fails.
	 */
	protected final void writeString(CharArrayReference string) throws IOException {
		if (string != null) {
			writeString(string.getArray(),
				        string.getOffset(),
				        string.getLength());
		} else {
			// This writes the same two bytes as writeShort(-1). Because real lengths stay at or
			// below 0x7fff, 0xFFFF can only mean null.
			m_outputStream.write(255);
			m_outputStream.write(255);
		}
	}

	/**
	 * Writes the given string into the output stream (preceded by the lenght
	 * of it encoded as a <code>writeShort()</code>).
	 *
	 * @param array array with the string characters to be encoded.
	 * @param offset index of the first char in the array to be encoded.
	 * @param length amount of characters to be encoded.
	 * @throws IOException if the write to the output stream fails.
	 */
	protected final void writeString(char[] array, int offset, int length) throws IOException {
		// Ensures the string length is addressable
		assert length <= MAX_ADDRESSABLE_SIZE : 
			                "OutputSequenceMarshaller::writeString(): length too large.";
		// The prefix counts chars, not bytes, so a reader must decode char by char rather than
		// skip a byte count.
		writeShort(length);
		for (int i = 0; i < length; i++) {
			char c = array[offset+i];
			// Each char is written on its own in one to three bytes. Chars below 0x80 (including
			// 0) take one byte, chars below 0x800 take two, and all others take three. For
			// example, 0xE9 becomes 0xC3 0xA9. A surrogate pair becomes two separate three-byte
			// groups.
			if ((c & 0xff80) == 0) {
				m_outputStream.write(c);
			} else if ((c & 0xf800) == 0) {
				m_outputStream.write(0xc0 | (c >> 6));
				m_outputStream.write(0x80 | (c & 0x3f));
			} else {
				m_outputStream.write(0xe0 | (c >> 12));
				m_outputStream.write(0x80 | ((c >> 6) & 0x3f));
				m_outputStream.write(0x80 | (c & 0x3f));
			}
		}
	}
	
	/**
	 * Writes the common protocol information header into the output.
	 * 
	 * @param encoding the result character encoding.
	 * @throws IOException if this header can not be written.
	 */
	protected void writeHeader(CharArrayReference encoding) throws IOException {
		// The order is fixed: protocol header bytes, major version, minor version, then the
		// encoding. A null encoding is written as the 0xFFFF null length.
		m_outputStream.write(Marshalling.PROTOCOL_HEADER);
		// Writes the major version
		writeShort(1);
		// Writes the minor version
		writeShort(0);
		writeString(encoding);
		return;
	}

	/**
	 * Writes a sequence of bytes into the output stream.
	 *
	 * @param bytes array with the bytes to be written.
	 * @param offset index of the first byte in the array to be written.
	 * @param length amount of bytes to be written.
	 * @throws IOException if the write to the output stream fails.
	 */
	protected final void writeBinary(byte[] bytes, int offset, int length) throws IOException {
		// Exactly length bytes are written with no length prefix, so the caller must write any
		// framing first.
		m_outputStream.write(bytes, offset, length);
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void setComplete() throws TLException {
		// When results are dropped, each store call only makes sure the header exists. The stream
		// still begins with a valid protocol header even though no items follow.
		if (!m_doNotWriteResults) {
			super.setComplete();
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeAttribute(
		int nodeId,
		CharArrayReference prefix,
		QName name,
		CharArrayReference value,
		int depth,
		TypeAnnotation annotation,
		AttributeMarkup markup,
		boolean isComplete)
		throws TLException {
		// As in setComplete, in drop mode the event is discarded and only the header is ensured.
		if (!m_doNotWriteResults) {
			super.storeAttribute(
				nodeId,
				prefix,
				name,
				value,
				depth,
				annotation,
				markup,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeBinary(
		int nodeId,
		CharArrayReference contentType,
		byte[] data,
		int offset,
		int length,
		int depth,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeBinary(
				nodeId,
				contentType,
				data,
				offset,
				length,
				depth,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeCData(
		int nodeId,
		CharArrayReference data,
		int depth,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeCData(nodeId, data, depth, isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeComment(
		int nodeId,
		CharArrayReference data,
		int depth,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeComment(
				nodeId,
				data,
				depth,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeDocTypeDeclaration(
		int nodeId,
		CharArrayReference name,
		CharArrayReference externalId,
		CharArrayReference declarations,
		DocTypeMarkup markup,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeDocTypeDeclaration(
				nodeId,
				name,
				externalId,
				declarations,
				markup,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeDocument(CharArrayReference documentURI)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeDocument(documentURI);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeElement(
		int nodeId,
		CharArrayReference prefix,
		QName name,
		int depth,
		ElementAnnotation annotation,
		boolean isNil)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeElement(
				nodeId,
				prefix,
				name,
				depth,
				annotation,
				isNil);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeNamespace(
		int nodeId,
		CharArrayReference prefix,
		CharArrayReference namespaceURI,
		int depth,
		AttributeMarkup attributeMarkup,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeNamespace(
				nodeId,
				prefix,
				namespaceURI,
				depth,
				attributeMarkup,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storePI(
		int nodeId,
		CharArrayReference target,
		CharArrayReference data,
		int depth,
		CharArrayReference whiteSpace,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storePI(
				nodeId,
				target,
				data,
				depth,
				whiteSpace,
				isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeText(
		int nodeId,
		CharArrayReference data,
		int depth,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeText(nodeId, data, depth, isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeTypedValue(TypedValue typedValue)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeTypedValue(typedValue);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeWhiteSpace(
		int nodeId,
		CharArrayReference data,
		int depth,
		boolean isComplete)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeWhiteSpace(nodeId, data, depth, isComplete);
		} else {
			checkAndWriteHeader();
			return;
		}
	}
	
	/**
	 * @throws TLException if the event can not be stored.
	 */
	public void storeXMLDeclaration(
		int nodeId,
		CharArrayReference version,
		CharArrayReference encoding,
		CharArrayReference standalone,
		CharArrayReference original)
		throws TLException {
		if (!m_doNotWriteResults) {
			super.storeXMLDeclaration(
				nodeId,
				version,
				encoding,
				standalone,
				original);
		} else {
			checkAndWriteHeader();
			return;
		}
	}

}
