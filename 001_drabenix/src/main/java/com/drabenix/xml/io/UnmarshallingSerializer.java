/*
 * Turns a binary marshalled XML packet stream, read from another InputStream, into serialized XML
 * text that callers read as bytes. The constructor checks the protocol header and picks an
 * encoder. Each read drains the overflow buffer m_buffer first, then calls process, which decodes
 * packets one by one and dispatches on the packet id to a readXXX method that renders markup
 * through m_encoder. Open elements are tracked on m_elements, and m_needGT holds a start tag still
 * waiting for its closing '>' or '/>'. Strings and names are pulled from the window m_stream
 * through readShort, readString and ensureStream; views into that window are counted in
 * m_referenceCount so a refill does not overwrite them.
 */
package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.InputStream;

public class UnmarshallingSerializer extends InputStream {
    /**
    * Initializes the unmarshalling serializer.
    *
    * @param inputStream The input stream used to transport the marshalled data.
    * @throws IOException if an I/O error occurs
    */
    public UnmarshallingSerializer (InputStream inputStream) throws IOException {
       this (inputStream, null);
    }

    /**
    * Initializes the unmarshalling serializer.
    *
    * @param inputStream The input stream used to transport the marshalled data.
    * @param encoding    The output encoding, or <code>null</code> to use the encoding given in the stream
    * @throws IOException if an I/O error occurs
    */
    public UnmarshallingSerializer (InputStream inputStream, String encoding) throws IOException {
	assert inputStream != null : "UnmarshallingSerializer(): inputStream is null.";
	m_inputStream = inputStream;
	m_buffer = new UnsyncByteBuffer (1024);
	m_stringBuffer = new UnsyncByteBuffer();
	m_elements = new Stack();
	m_names = new byte [NAME_TABLE_SIZE][];
	m_bufferOffset = 0;
	m_done = false;
	m_stream = new byte [STREAM_BUFFER_SIZE];
	m_offset = 0;
	m_length = 0;
	// -1 means no element is open, so closeElements pops nothing until an element at depth 0 has
	// been pushed.
	m_depth = -1;
	m_streaming = false;
	m_encoding = encoding;
	// Must run last: it reads through m_stream, m_offset and m_length as set above, and it assigns
	// m_encoder, which every later render depends on.
	validateHeader();
    } // constructor(InputStream, String)

/**
* Reads the next byte of data from the input stream. The value byte is returned as an <code>int</code> in the range <code>0</code>
* to <code>255</code>. If no byte is available because the end of the stream has been reached, the value <code>-1</code> is returned. This method blocks until input data
* is available, the end of the stream is detected, or an exception is thrown.
* <p>
* A subclass must provide an implementation of this method.
*
* @return The next byte of data, or <code>-1</code> if the end of the stream is reached.
* @throws IOException if an I/O error occurs.
*/
public int read() throws IOException {
	assert m_buffer != null : "UnmarshallingSerializer::read(): m_buffer is null.";
   	// Bytes left over from an earlier process call are served first, so output order is kept.
   	if (m_bufferOffset < m_buffer.getLength()) {
   		return m_buffer.byteAt (m_bufferOffset ++) & 0xFF;
	}
	if (!m_done) {
		m_buffer.clear();
		m_bufferOffset = 0;
		// With a null buffer, process renders only into m_buffer and loops until m_buffer holds at
		// least one byte or the input ends.
		process (null, 0, 0);
	}
	// At end of input, the closing tags written by process may still have put bytes into m_buffer,
	// so -1 is returned only when those are used up too.
	if (m_done && m_bufferOffset >= m_buffer.getLength()) {
		return -1;
	}
	return m_buffer.byteAt (m_bufferOffset ++) & 0xFF;
} // read()

/**
* Reads up to <code>length</code> bytes of data from this input stream into an array of bytes. This method blocks until some input is available.
* <p>
* The <code>read</code> method of <code>InputStream</code> calls the <code>read</code> method of three arguments with the arguments <code>b</code>, <code>0</code>,
* and <code>b.length</code>.
*
* @param   buffer        The buffer into which the data is read.
* @param   offset        The start offset of the data
* @param   length        The maximum number of bytes to read
* @return                The number of bytes read, or <code>-1</code> if the end of the stream is reached.
* @throws  IOException   if an I/O error occurs.
*/
public int read (byte[] buffer, int offset, int length) throws IOException {
	assert buffer != null : "UnmarshallingSerializer::read(): buffer is null.";
	assert offset >= 0 && offset + length <= buffer.length : "UnmarshallingSerializer::read(): offset and length out of bounds.";
	assert m_buffer != null : "UnmarshallingSerializer::read(): m_buffer is null.";
	int processed = 0;
	// Leftover output in m_buffer goes to the caller before any new packet is decoded. For
	// example, with 10 bytes waiting and length 4, four are copied and six stay behind.
	int available = m_buffer.getLength() - m_bufferOffset;
	if (available > 0) {
		if (length < available) {
			System.arraycopy (m_buffer.getArray(), m_bufferOffset, buffer, offset, length);
			m_bufferOffset += length;
			processed = length;
		} else {
			System.arraycopy (m_buffer.getArray(), m_bufferOffset, buffer, offset, available);
			// The whole leftover fitted, so the buffer is reset and the next overflow starts again
			// at offset 0.
			m_bufferOffset = 0;
			m_buffer.clear();
			processed = available;
		}
	}
	if (processed != length) {
		// Decodes further packets straight into the caller's array; output that does not fit is
		// kept in m_buffer for the next read.
		processed += process (buffer, offset + processed, length - processed);
	}
	// End of stream is reported only when nothing was produced, nothing is pending and the input
	// is exhausted; a count of 0 is returned otherwise.
	if (processed == 0 && m_buffer.getLength() == 0 && m_done) {
		return -1;
	}
	return processed;
} // read(byte[], int, int)

	/**
	* Closes this input stream and releases any system resources associated with the stream.
	* <p>
	* The <code>close</code> method of <code>UnmarshallingSerializer</code> calls the <code>close</code> method of the input stream used to create it.
	*
	* @throws  IOException   if an I/O error occurs.
	*/
public void close() throws IOException {
	assert m_inputStream != null : "UnmarshallingSerializer::close(): m_inputStream is null.";
	m_inputStream.close();
	m_inputStream = null;
} // close()

/**
 * Refills the window from scratch and drops any unread bytes; m_length becomes -1 at end of input.
 */
protected void stream() throws IOException {
	m_offset = 0;
	m_length = m_inputStream.read (m_stream);
}

/**
 * Makes at least count unread bytes available from m_offset on, moving the unread tail to the
 * front of the window before reading more. It throws when the input ends first, or when the window
 * had already reached end of input (m_length negative).
 */
protected final void ensureStream (int count) throws IOException {
	if (m_length >= 0) {
		int difference = m_length - m_offset;
		if (difference < count) {
			// Views returned by readString still point into the current array, so the tail is
			// copied into a fresh array rather than shifted over their bytes.
			if (m_referenceCount > 0) {
				byte[] stream = new byte [STREAM_BUFFER_SIZE];
				System.arraycopy (m_stream, m_offset, stream, 0, difference);
				m_offset = 0;
				m_stream = stream;
				m_referenceCount = 0;
			} else {
				System.arraycopy (m_stream, m_offset, m_stream, 0, difference);
			}
			m_offset = 0;
			m_length = difference;
			// Keeps reading until count bytes are present or read returns -1.
			for (int read = 0; read >= 0 && m_length < count; m_length += read) {
				read = m_inputStream.read (m_stream, m_length, m_stream.length - m_length);
			}
		}
	}
	if (m_length < count) {
		throw new IOException("Truncated stream.");
	}
}

/**
* Processes packets until the buffer is full or the end of the input stream is reached.
*
* @param buffer the buffer to write data to, or <code>null</code> to write to the internal buffer only
* @param offset where in the buffer to write data
* @param length the space available in the buffer
* @return the number of bytes written to the buffer
*/
protected int process (byte[] buffer, int offset, int length) throws IOException {
	// The ByteBuffer wraps the caller's free region. With a null buffer it wraps an empty array,
	// so every rendered byte lands in m_buffer.
	ByteBuffer byteBuffer = new ByteBuffer();
	byteBuffer.attach (buffer != null ? buffer : NULL_BUFFER, offset, length);
	// With a null buffer the loop is always entered, even though the empty region counts as full.
	boolean proceed = !byteBuffer.isFull() || buffer == null;
	while (proceed) {
		// A new packet starts only when the window is used up. At end of input, the open elements
		// are closed with end tags and m_done stops later calls from reading.
		if (m_length <= m_offset) {
			stream();
			if (m_length < 0) {
				closeElements (byteBuffer, 0, null);
				m_done = true;
				break;
			}
		}
		// The top bit of the flags marks a continued packet (nil for elements). Example: bytes
		// 0x80 0x01 give flags -32767, and masking then casting to char yields id 1, an element
		// with the nil bit set. A mark 0xFFFF gives 32767.
		int flags = readShort();
		int packetId = (char) (flags & ~0x8000);
		// Document, atomic-value, name-table and mark packets carry no node id; all other ids skip
		// its two shorts here.
		if (packetId != 9 && packetId != 16 && packetId < 32765) { readShort(); readShort(); } // the node's int id, not written out

		switch (packetId) {
			case 0: // XML declaration
				readXMLDeclaration (byteBuffer, flags);
				break;
			case 10: // document type declaration
				readDocTypeDeclaration (byteBuffer, flags);
				break;
			case 1: // element
				readElement (byteBuffer, flags);
				break;
			case 13: // namespace
				readNamespace (byteBuffer, flags);
				break;
			case 2: // attribute
				readAttribute (byteBuffer, flags);
				break;
			case 3: // text
				readText (byteBuffer, flags);
				break;
			case 4: // CDATA section
				readCData (byteBuffer, flags);
				break;
			case 7: // processing instruction
				readProcessingInstruction (byteBuffer, flags);
				break;
			case 8: // comment
				readComment (byteBuffer, flags);
				break;
			case 9: // document
				readDocument();
				break;
			case 18: // binary data
				readBinary (byteBuffer, flags);
				break;
			case 16: // atomic value
				throw new UnsupportedOperationException ("atomic-value");
			case 32764: // white space
				readWhiteSpace (byteBuffer, flags);
				break;
			case 32765: // name table entry
				readName();
				break;
			case 32767: // mark (0xffff) between top-level items
				break;
			default:
				throw new UnsupportedOperationException ("unhandled packet: " + flags);
		}
		// A caller-supplied buffer is filled until full. Internal mode stops as soon as m_buffer
		// holds something.
		proceed = !byteBuffer.isFull() || buffer == null && m_buffer.getLength() == 0;
	}
	// Only the bytes written into the caller's region are counted; overflow left in m_buffer is
	// not.
	return length - byteBuffer.getLength();
} // process(byte[], int)

// **********************************************************************
// ********************** readXXX() Methods ******************************
// **********************************************************************
protected void readName() throws IOException {
	// Registers a name in the table under its id. Element and attribute packets later refer to it
	// only by that id.
	int uniqueId = readShort();
	if (uniqueId < 0) {
		throw new IOException ("invalid name index: " + uniqueId);
	}
	// The name's URI is read only to move past it and is released at once.
	ByteArrayReference uri = readString (false);	// gets released
	release (uri);
	int length = readShort();
	assert length >= 0 : "UnmarshallingSerializer::readName(): name is null.";
	if (m_offset >= m_length) {
		stream();
	}
	m_stringBuffer.clear();
	int offset = m_offset;
	int count = 0;
	while (count < length) {
		byte next = m_stream [m_offset];
		// The length counts characters, not bytes. A lead byte below 0x80 takes 1 byte, one with
		// its top three bits set takes 3, and any other takes 2. For example, 0xC3 0xA9 is one
		// 2-byte character.
		int size = (next & 0x80) == 0 ? 1 : (next & 0xE0) == 0xE0 ? 3 : 2;
		// A character cut by the window end is kept whole: the bytes gathered so far are saved,
		// and ensureStream moves the cut bytes to the front of the refilled window.
		if (m_offset + size > m_length) {
			// the character's bytes run past the buffer: they move to the front of the refill
			m_stringBuffer.append (m_stream, offset, m_offset - offset);
			ensureStream (size);
			offset = m_offset;
		}
		m_offset += size;
		count++;
		// Window used up mid-name: the bytes so far are saved before stream() replaces the window.
		if (m_offset >= m_length && count < length) {
			m_stringBuffer.append (m_stream, offset, m_offset - offset);
			stream();
			offset = m_offset;
		}
	}
	m_stringBuffer.append (m_stream, offset, m_offset - offset);
	// The name is pre-encoded once, so later writes of it skip the encoder's conversion.
	addName (uniqueId, length, m_stringBuffer.copy (true).getArray());
} // readName()

protected void readXMLDeclaration (ByteBuffer byteBuffer, int flags) throws IOException {
	// An output encoding is known, so the stream's own encoding value and original text are
	// skipped and the declaration is rebuilt to name m_encoding.
	if (m_encoding != null) {
		ByteArrayReference version = readString (true);
		ByteArrayReference empty = readString (false);
		release (empty);
		ByteArrayReference standalone = readString (true);
		empty = readString (false);
		release (empty);
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, XML_OPENER));
		if (version != null) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, VERSION));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, version));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ENCODING));
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		// The encoding name is written as UTF-8 bytes and passed through the encoder like any
		// other content.
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, m_encoding.getBytes ("UTF-8")));
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		if (standalone != null) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, STANDALONE));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, standalone));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, PI_CLOSER));
	} else {
		// With no output encoding set, the declaration text as marshalled is written as is when
		// present; otherwise it is rebuilt from whichever of version, encoding and standalone are
		// non-null.
		ByteArrayReference version = readString (true);
		ByteArrayReference encoding = readString (true);
		ByteArrayReference standalone = readString (true);
		ByteArrayReference original = readString (false);
		if (original != null) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, original));
		} else {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, XML_OPENER));
			if (version != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, VERSION));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, version));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
			}
			if (encoding != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ENCODING));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, encoding));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
			}
			if (standalone != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, STANDALONE));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, standalone));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
			}
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, PI_CLOSER));
		}
		release (original);
	}
} // readXMLDeclaration()

	protected void readDocTypeDeclaration (ByteBuffer byteBuffer, int flags) throws IOException {
		// The high flag bit set means more pieces of this declaration follow in later packets; a
		// clear bit marks the last piece.
		boolean end = (flags & 0x8000) == 0;
		ByteArrayReference name = readString (true);
		ByteArrayReference publicID = readString (true);
		ByteArrayReference systemID = readString (true);
		readShort(); // the short after the internal subset
		// Only the first piece writes the opening; continuation pieces add just their systemID
		// text.
		if (!m_streaming) {
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, DOCTYPE_OPENER));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, name));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, publicID));
		   if (systemID != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '['));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, systemID));
			}
		} else {
			 byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, systemID));
		}
	   if (end) {
	   	if (systemID != null) {
			   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ']'));
			}
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '>'));
		}
		// Tells the next packet whether it continues this one.
		m_streaming = !end;
	} // readDocTypeDeclaration(ByteBuffer, int)

	protected void readElement (ByteBuffer byteBuffer, int flags) throws IOException {
		// For elements, the high flag bit marks a nil element, which is closed with '/>' and gets
		// no end tag.
		boolean nil = (flags & 0x8000) != 0;
		int depth = readShort();
		// Writes the '>' or '/>' still owed by the previous start tag, ends every open element at
		// this depth or deeper, then records how the new start tag must close.
		closeElements (byteBuffer, depth, nil ? Boolean.FALSE : Boolean.TRUE);
		m_depth = depth;
		int name = readShort();
		int annotation = readShort();
		assert annotation == 0 : "OutputSequenceUnmarshaller::readElement(): annotation is not zero.";
		ByteArrayReference namespace = readString (true);
		// A nil element pushes two nulls to keep the name/prefix pairing, and closeElements writes
		// no end tag for it.
		if (nil) {
			m_elements.push (null);
			m_elements.push (null);
		} else {
			// The name is pushed before the prefix, so closeElements pops the prefix first.
			m_elements.push (nameAt (name));
			m_elements.push (namespace);
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '<'));
		if (namespace != null) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, namespace));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ':'));
		}
		// Names from the table are already encoded, so write is used instead of render.
		byteBuffer.advance (m_encoder.write (byteBuffer, m_buffer, nameAt (name)));
	} // readElement (ByteBuffer, int)

	protected void readNamespace (ByteBuffer byteBuffer, int flags) throws IOException {
		// A clear high bit marks the last piece of the namespace declaration; a set bit means the
		// URI continues in the next packet.
		boolean end = (flags & 0x8000) == 0;
		ByteArrayReference prefix = readString (true);
		ByteArrayReference namespaceURI = readString (false);
		// Only the first piece writes ' xmlns', the optional ':prefix' and '="'; continuation
		// pieces add only URI text.
		if (!m_streaming) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, XMLNS));
			if (prefix != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ':'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, prefix));
			}
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, namespaceURI));
		if (end) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		// The trailing depth and name shorts are read to move past the rest of the packet.
		int depth = readShort();
		int attributeName = readShort();
		release (namespaceURI);
		m_streaming = !end;
	}

	protected void readAttribute (ByteBuffer byteBuffer, int flags) throws IOException {
		// A set high bit means the value continues in the next packet, and the closing quote is
		// held back until the last piece.
		boolean end = (flags & 0x8000) == 0;
		ByteArrayReference namespace = readString (false);
		int name = readShort();
		if (!m_streaming) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ' '));
			if (namespace != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, namespace));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ':'));
			}
			byteBuffer.advance (m_encoder.write (byteBuffer, m_buffer, nameAt (name)));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '='));
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		// The value's bytes may be a view into m_stream, so they are rendered before the trailing
		// shorts are read and before release.
		ByteArrayReference value = readString (false);
		byte[] array = value.getArray();
		int length = value.getLength() + value.getOffset();
		int next = value.getOffset();
		for (int i = next; i < length; i ++) {
			// Characters that would break a double-quoted value are replaced by references, and
			// tab, LF and CR become character references so they survive attribute-value
			// normalization. Example: a"b is written as a&quot;b.
			byte[] reference = array [i] == '&' ? AMP : array [i] == '<' ? LT : array [i] == '"' ? QUOT : array [i] == '\t' ? TAB : array [i] == '\n' ? LF : array [i] == '\r' ? CR : null;
			if (reference != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, reference));
				next = i + 1;
			}
		}
		// The run after the last replaced character is written here; with no replacements this is
		// the whole value.
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, length - next));
		if (end) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '"'));
		}
		int depth = readShort();
		int attributeType = readShort();
		int localAnnotation = readShort();
		release (namespace);
		m_streaming = !end;
	} // readAttribute (ByteBuffer, int)

	protected void readText (ByteBuffer byteBuffer, int flags) throws IOException {
		int depth = readShort();
		// A text node first ends any deeper elements and completes the pending start tag.
		closeElements (byteBuffer, depth, null);
		ByteArrayReference text = readString (false);
		assert text != null : "UnmarshallingSerializer::readText(): text is null.";
		byte[] array = text.getArray();
		int offset = text.getOffset();
		int length = text.getLength() + offset;
		int next = offset;
		// Text escapes '<', '>', '&' and CR; tab and LF stay literal. Example: 1<2 is written as
		// 1&lt;2.
		for (int i = offset; i < length; i ++) {
			byte b = array [i];
			if (b == '<') {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, LT));
				next = i + 1;
			} else if (b == '>') {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, GT));
				next = i + 1;
			} else if (b == '&' || b == '\r') {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, b == '&' ? AMP : CR));
				next = i + 1;
			}
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, length - next));
		release (text);
	} // readText (ByteBuffer, int)

	protected int readWhiteSpace (ByteBuffer byteBuffer, int flags) throws IOException {
		int depth = readShort();
		closeElements (byteBuffer, depth, null);
		ByteArrayReference whiteSpace = readString (false);
		// Whitespace is written with no escaping.
		int advance = byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, whiteSpace));
		release (whiteSpace);
		return advance;
	}

	protected void readComment (ByteBuffer byteBuffer, int flags) throws IOException {
		boolean end = (flags & 0x8000) == 0;
		int depth = readShort();
		closeElements (byteBuffer, depth, null);
		if (!m_streaming) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, COMMENT_OPENER));
		}
		ByteArrayReference text = readString (false);
		assert text != null : "UnmarshallingSerializer::comment(): comment is null.";
		byte[] array = text.getArray();
		int offset = text.getOffset();
		int length = text.getLength() + offset;
		int next = offset;
		for (int i = offset; i < length; i ++) {
			byte b = array [i];
			// m_match counts consecutive dashes and is a field, so a run split across continued
			// comment packets is still seen. A third dash resets it to 0.
			if (b == '-') {
				if (m_match < 2) {
					m_match ++;
				} else {
					m_match = 0;
				}
			} else if (b == '>' && m_match == 2) {
			   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next - 2));
			   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ENC_COMMENT_TERM));
				next = i + 1;
			} else {
				m_match = 0;
			}
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, length - next));
		// The count is cleared at the comment's last piece so the next comment starts fresh.
		if (end) {
			m_match = 0;
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, COMMENT_CLOSER));
		}
		release (text);
		m_streaming = !end;
	}

	protected void readCData (ByteBuffer byteBuffer, int flags) throws IOException {
		boolean end = (flags & 0x8000) == 0;
		int depth = readShort();
		closeElements (byteBuffer, depth, null);
		if (!m_streaming) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, CDATA_OPENER));
		}
		ByteArrayReference text = readString (false);
		assert text != null : "UnmarshallingSerializer::readCData(): comment is null.";
		byte[] array = text.getArray();
		int offset = text.getOffset();
		int length = text.getLength() + offset;
		int next = offset;
		for (int i = offset; i < length; i ++) {
			byte b = array [i];
			// Counts a run of ']'; longer runs keep the count at 2, so ]]]> still matches on its
			// last two brackets.
			if (b == ']') {
				if (m_match < 2) {
					m_match ++;
				} else {
					m_match = 2;
				}
			} else if (b == '>' && m_match == 2) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, i - next - 2));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ENC_CDATA_TERM));
				next = i + 1;
				m_match = 0;
			} else {
				m_match = 0;
			}
		}
		byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, array, next, length - next));
		if (end) {
			byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, CDATA_CLOSER));
		}
		release (text);
		m_streaming = !end;
	} // readCData (ByteBuffer, int)

	protected void readProcessingInstruction (ByteBuffer byteBuffer, int flags) throws IOException {
		boolean end = (flags & 0x8000) == 0;
		int depth = readShort();
		closeElements (byteBuffer, depth, null);
		ByteArrayReference name = readString (true);
		ByteArrayReference space = readString (true);
		if (!m_streaming) {
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, PI_OPENER));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, name));
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, space));
		}
		// The instruction text is written without escaping, followed by '?>' once the last piece
		// arrives.
		ByteArrayReference text = readString (false);
	   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, text));
	   if (end) {
		   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, PI_CLOSER));
		}
		release (text);
		m_streaming = !end;
	} // readProcessingInstruction (ByteBuffer, int)

	/**
	 * Document packets only carry a URI, which is read and dropped; they produce no output.
	 */
	protected void readDocument() throws IOException {
		ByteArrayReference uri = readString (false);
		release (uri);
	} // readDocument()

	protected void readBinary (ByteBuffer byteBuffer, int flags) throws IOException {
		ByteArrayReference contentType = readString (false);
		release (contentType);
		int depth = readShort();
		closeElements (byteBuffer, depth, null);
		int length = readShort();
		// Binary content bypasses the encoder. Bytes go straight into the caller's array at the
		// ByteBuffer's position, and whatever does not fit is appended to m_buffer.
		byte[] array = byteBuffer.getArray();
		while (length > 0) {
			int offset = byteBuffer.getOffset();
			int available = byteBuffer.getLength();
			// The data runs past the window. The part in the window is delivered, length is
			// reduced by it, and the loop repeats on a refilled window.
			if (m_offset + length > m_length) {
				// Caller space runs out before the window's part does, so the rest of that part
				// overflows into m_buffer.
				if (available < m_length - m_offset) {
					System.arraycopy (m_stream, m_offset, array, offset, available);
					m_buffer.append (m_stream, m_offset + available, m_length - available - m_offset);
					byteBuffer.advance (available);
				} else {
					System.arraycopy (m_stream, m_offset, array, offset, m_length - m_offset);
					byteBuffer.advance (m_length - m_offset);
				}
				length -= m_length - m_offset;
				stream();
				continue;
			}
			// The data lies fully in the window; only the caller's free space decides the split
			// between the caller's array and m_buffer.
			if (available < length) {
				System.arraycopy (m_stream, m_offset, array, offset, available);
				m_buffer.append (m_stream, m_offset + available, length - available);
				byteBuffer.advance (available);
			} else {
				System.arraycopy (m_stream, m_offset, array, offset, length);
				byteBuffer.advance (length);
			}
			m_offset += length;
			length = 0;
		}
	} // readBinary (ByteBuffer, int)

	protected void readTypedValue() throws IOException {
		throw new UnsupportedOperationException ("atomic-value");
	}

	protected int readShort() throws IOException {
		ensureStream (2);
		// Big-endian, and sign-extended through the short cast. Example: 0xFF 0xFF reads as -1,
		// which readString treats as a null string.
		return (short) ((m_stream [m_offset ++] & 0xFF) << 8) | m_stream [m_offset ++] & 0xFF;
	} // readShort()

	protected void validateHeader() throws IOException {
		assert m_stream != null : "UnmarshallingSerializer::validateHeader(): m_stream is null.";
		// read the header ...
		int length = m_inputStream.read (m_stream, 0, HEADER_SIZE);
		// Reads exactly HEADER_SIZE bytes. A -1 before that throws, including on the first read,
		// where size starts at -1.
		int size = length;
		for (; size < HEADER_SIZE; size += length) {
			if (length == -1) {
				throw new IOException("truncated stream");
			}
			length = m_inputStream.read (m_stream, size, HEADER_SIZE - size);
		}
		// validate the header ...
		for (int i = 0; i < Marshalling.PROTOCOL_HEADER.length; i ++) {
			// Every byte of the protocol header must match.
			if (m_stream [i] != Marshalling.PROTOCOL_HEADER [i]) {
				throw new IOException("truncated header");
			}
		}
		// The four bytes after the protocol header must be 0, 1, 0, 0; any other version is
		// rejected. The encoding string follows the header in the input, since m_offset and
		// m_length are still 0.
		if (m_stream [Marshalling.PROTOCOL_HEADER.length] == 0 && m_stream [Marshalling.PROTOCOL_HEADER.length + 1] == 1 && m_stream [Marshalling.PROTOCOL_HEADER.length + 2] == 0 && m_stream [Marshalling.PROTOCOL_HEADER.length + 3] == 0) {
			ByteArrayReference encoding = readString (false);
			// With no encoding from either the caller or the stream, UTF-8 is used and recorded,
			// so readXMLDeclaration rebuilds the declaration to name it.
			if (encoding == null && m_encoding == null) {
				m_encoder = new UTF8Encoder();
				m_encoding = "UTF-8"; // so that the XML declaration names the encoding written
			} else {
				// An encoding given to the constructor wins over the one named in the stream.
				String s = m_encoding != null ? m_encoding : new String (encoding.getArray(), encoding.getOffset(), encoding.getLength(), "UTF-8");
				if (UTF8Encoder.canEncode (s)) {
					m_encoder = new UTF8Encoder();
				} else if (UTF16Encoder.canEncode (s)) {
					m_encoder = new UTF16Encoder();
				} else {
					m_encoder = new GeneralEncoder (s);
				}
			}
			release (encoding);
		} else {
			throw new IOException("invalid version");
		}
	}

	/**
	 * Reads a length-prefixed string counted in characters; a negative length yields null. Without
	 * copy, an unsplit string comes back as a view into m_stream and must be passed to release
	 * when done.
	 */
	protected ByteArrayReference readString (boolean copy) throws IOException {
		int length = readShort();
		if (length >= 0) {
			if (m_offset >= m_length) {
				stream();
			}
			boolean fragments = false;
			m_stringBuffer.clear();
			int offset = m_offset;
			int count = 0;
			while (count < length && m_length >= 0) {
				byte next = m_stream [m_offset];
				int size = (next & 0x80) == 0 ? 1 : (next & 0xE0) == 0xE0 ? 3 : 2;
				// Same straddle handling as readName; once a split happens the string is gathered
				// in m_stringBuffer.
				if (m_offset + size > m_length) {
					// the character's bytes run past the buffer: they move to the front of the refill
					m_stringBuffer.append (m_stream, offset, m_offset - offset);
					ensureStream (size);
					offset = m_offset;
					fragments = true;
				}
				m_offset += size;
				count++;
				if (m_offset >= m_length && count < length) {
					m_stringBuffer.append (m_stream, offset, m_offset - offset);
					stream();
					offset = m_offset;
					fragments = true;
				}
			}
			// A split string cannot be a single view into the window, so it comes from
			// m_stringBuffer.
			if (fragments) {
				m_stringBuffer.append (m_stream, offset, m_offset - offset);
				return m_stringBuffer.copy (copy);
			} else if (copy) {
				byte[] bytes = new byte [m_offset - offset];
				System.arraycopy (m_stream, offset, bytes, 0, bytes.length);
				return new ByteArraySequence (bytes);
			}
			// Views into the window are counted so ensureStream moves live data into a new array
			// rather than over them.
			m_referenceCount ++;
			return new ByteArraySequence (m_stream, offset, m_offset - offset);
		}
		return null;
	} // readString (boolean)

	private void release (ByteArrayReference reference) {
		if (reference != null) {
			// Only views into the current window are counted; copies and views into an older,
			// replaced array do not change the count.
			if (reference.getArray() == m_stream) {
				m_referenceCount --;
			}
		}
	}

	private void closeElements (ByteBuffer byteBuffer, int depth, Boolean nil) throws IOException {
		// Completes the previous start tag. TRUE writes '>', FALSE (nil) writes '/>', null means
		// none is pending.
		if (m_needGT != null) {
			if (m_needGT) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '>'));
			} else {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '/'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '>'));
			}
		}
		m_needGT = nil;
		// Pops each open element whose depth is at least the new depth. Example: with elements
		// open at 0 and 1 (m_depth 1), a node at depth 1 ends only the element at 1; depth 0 at
		// end of input ends both.
		while (!m_elements.isEmpty() && depth <= m_depth) {
			ByteArrayReference namespace = (ByteArrayReference) m_elements.pop();
			byte[] name = (byte[]) m_elements.pop();
			// Nil elements were pushed as null and already closed with '/>', so they only lower
			// m_depth.
			if (name != null) {
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '<'));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '/'));
				if (namespace != null) {
					byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, namespace));
				   byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, ':'));
			   }
				byteBuffer.advance (m_encoder.write (byteBuffer, m_buffer, name));
				byteBuffer.advance (m_encoder.render (byteBuffer, m_buffer, '>'));
			}
			m_depth --;
		}
	}

	protected void addName (int id, int length, byte[] name) {
		assert id >= 0 : "AbstractEncoder::addName(): index is negative.";
		assert name != null : "AbstractEncoder::addName(): name is null.";
		ensureCapacity (id);
		assert m_names [id] == null : "AbstractEncoder::addName(): duplicate name.";
		// The table keeps the encoder's form of the name, which write can emit directly.
		m_names [id] = m_encoder.encode (length, name);
	}

	protected void ensureCapacity (int id) {
		if (id >= m_names.length) {
			// grow by one block of NAME_TABLE_SIZE plus one slot...
			int size = m_names.length + NAME_TABLE_SIZE + 1;
			// if the new size is larger than id, then we
			// shouldn't have any problems...
			if (size <= id) {
				// Example: a table of 32 slots first grows to 65; an id of 100 is beyond that, so
				// the size becomes 132.
				size = id + NAME_TABLE_SIZE;
			}
			byte[][] names = new byte [size][];
			System.arraycopy (m_names, 0, names, 0, m_names.length);
			m_names = names;
		}
	}

	/**
	 * Bounds are checked, but a slot that was never filled returns null.
	 */
	private byte[] nameAt (int index) throws IOException {
		if (index < 0 || index >= m_names.length) {
			throw new IOException ("invalid name index: " + index);
		}
		return m_names [index];
	}

/*
// IO Stuff
*/
protected InputStream m_inputStream;
/**
 * Read window over the input; bytes from m_offset up to m_length are unread.
 */
protected byte[] m_stream;
protected int m_offset;
/**
 * Count of valid bytes in m_stream, or -1 once the input has ended.
 */
protected int m_length;
// decoder things
protected UnsyncByteBuffer m_buffer;
/**
 * Gathers strings and names split across window refills; cleared before each use.
 */
protected UnsyncByteBuffer m_stringBuffer;
/**
 * Read position in m_buffer for bytes not yet returned to the caller.
 */
protected int m_bufferOffset;
/**
 * Set once the input ends and all elements are closed; process is then no longer called by read().
 */
protected boolean m_done;
// XML things
protected int m_depth;
/**
 * True while the previous packet was continued, so the next one adds only content.
 */
protected boolean m_streaming;
/**
 * Holds two entries per open element, the encoded name and then the prefix, or two nulls for a nil
 * element.
 */
protected Stack m_elements;
protected Boolean m_needGT;
// Encoding Things
protected byte[][] m_names;
protected AbstractEncoder m_encoder;
/**
 * Run length of '-' or ']' seen so far while scanning comment or CDATA text.
 */
protected int m_match;
protected String m_encoding;
/**
 * Number of readString views into m_stream not yet released.
 */
protected int m_referenceCount;
// Constants
protected static final int NAME_TABLE_SIZE = 32;
// Private Constants
private static final int HEADER_SIZE = 14;
private static final int STREAM_BUFFER_SIZE = 4096;
private static final int BACKUP_BUFFER_SIZE = 1024;
/**
 * Zero-length target used by process when output goes only to m_buffer.
 */
private static final byte[] NULL_BUFFER = new byte [0];
private static final byte[] DOCTYPE_OPENER = new byte[] { '<', '!', 'D', 'O', 'C', 'T', 'Y', 'P', 'E' };
private static final byte[] COMMENT_OPENER = new byte[] { '<', '!', '-', '-' };
private static final byte[] COMMENT_CLOSER = new byte[] { '-', '-', '>' };
private static final byte[] CDATA_OPENER = new byte[] { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
private static final byte[] CDATA_CLOSER = new byte[] { ']', ']', '>' };
private static final byte[] PI_OPENER = new byte[] { '<', '?' };
private static final byte[] XML_OPENER = new byte[] { '<', '?', 'x', 'm', 'l' };
private static final byte[] PI_CLOSER = new byte[] { '?', '>' };
private static final byte[] XMLNS = new byte[] { 'x', 'm', 'l', 'n', 's' };
private static final byte[] LT = new byte[] { '&', 'l', 't', ';' };
private static final byte[] GT = new byte[] { '&', 'g', 't', ';' };
private static final byte[] AMP = new byte[] { '&', 'a', 'm', 'p', ';' };
private static final byte[] QUOT = new byte[] { '&', 'q', 'u', 'o', 't', ';' };
private static final byte[] TAB = new byte[] { '&', '#', '9', ';' };
private static final byte[] LF = new byte[] { '&', '#', '1', '0', ';' };
private static final byte[] CR = new byte[] { '&', '#', '1', '3', ';' };
private static final byte[] ENC_CDATA_TERM = new byte[] { ']', ']', '&', 'g', 't', ';' };
private static final byte[] ENC_COMMENT_TERM = new byte[] { '-', '-', '&', 'g', 't', ';' };
private static final byte[] ENCODING = new byte[] { 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g' };
private static final byte[] VERSION = new byte[] { 'v', 'e', 'r', 's', 'i', 'o', 'n' };
private static final byte[] STANDALONE = new byte[] { 's', 't', 'a', 'n', 'd', 'a', 'l', 'o', 'n', 'e' };
} // UnmarshallingSerializer
