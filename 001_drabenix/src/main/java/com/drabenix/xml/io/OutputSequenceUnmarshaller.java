package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.types.TypedValueFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>OutputSequenceUnmarshaller</code> class can parse incoming data
 * and generate an <code>OutputSequence</code>.
 */

public class OutputSequenceUnmarshaller
{

    /**
     * The <code>BufferAllocator</code> from which character
     * are allocated from. 
     */

    private BufferAllocator m_bufferAllocator;
        
    
    /**
     * The accumulator to hold character data parsed
     * from the incoming data. 
     */

    private Buffer m_accumulator;
    
    
    /**
     * The accumulator char array converted from m_accumulator. 
     */

    private char[] m_characters;
    
    
    /**
     * The offset in the accumulator char array. 
     */

    private int m_accOffset;
    
    
    /**
     * The length available in the accumulator char array. <br>
     * m_accLength = m_accOffset + length.  
     */

    private int m_accLength;
    
    

    /**
     * The stream from which bytes are read.
     */
    
    private byte[] m_stream;
    
    
    /**
     * The offset in the stream byte array. 
     */

    private int m_offset;
    
    
    /**
     * The length in the stream byte array. 
     */

    private int m_length;
    
    
    /**
     * The data processor that is going to process the data. 
     */

    private OutputSequence m_outputSequence;
    
    
    /**
     * The <code>InputStream</code> where the incoming binary data 
     * is expected to be.
     */

    private InputStream m_inputStream;
    

    /**
     * The table of unique <code>QName</code>s used by the un-marshaller. 
     */
    
    private QNameTable m_qNameTable;


    /**
     * The Look Up Table which will hold the mappings of the incoming tokens to the local
     * QName uniqueIds from QNameTable.
     */
    
    private int[] m_nameLUT;

    

    /**
     * The size of the stream buffer and the least size of each acquired accumulator.
     */
    
    private static final int STREAM_BUFFER_SIZE = 4096;
  
    /**
     * Minimum length of the name lookup table, and the headroom added each time addNameMapping
     * grows it.
     */
    private static final int NAME_LUT_SIZE  = 256;
  


    /**
     * Creates an <code>OutputSequenceUnmarshaller</code>
     * that parses binary XML data from the specified <code>InputStream</code>
     * and routes it to the specified <code>OutputSequence</code>.
     *
     * @param outputSequence The output sequence.
     * @param inputStream The input stream.
     */

    public OutputSequenceUnmarshaller(OutputSequence outputSequence, InputStream inputStream)
    {
        this(new DefaultBufferAllocator(), outputSequence, inputStream);
        
    } // outputSequenceUnmarshaller(OutputSequence, InputStream)


    /**
     * Creates an <code>OutputSequenceUnmarshaller</code>
     * that parses binary XML data from the specified <code>InputStream</code>
     * and routes it to the specified <code>OutputSequence</code>.
     *
     * @param bufferAllocator  The <code>BufferAllocator</code>
     * to be used by this unmarshaller to allocate character arrays.
     * @param outputSequence   The output sequence.
     * @param inputStream      The input stream.
     */

    public OutputSequenceUnmarshaller(BufferAllocator bufferAllocator, OutputSequence outputSequence, InputStream inputStream)
    {
        assert bufferAllocator != null :
            "OutputSequenceUnmarshaller(): bufferAllocator is null.";
        
        assert outputSequence != null :
            "OutputSequenceUnmarshaller(): outputSequence is null.";
        
        assert inputStream != null :
            "OutputSequenceUnmarshaller(): inputStream is null.";
        
        m_bufferAllocator = bufferAllocator;
        m_outputSequence  = outputSequence;
        m_inputStream     = inputStream;
        // Sharing the output sequence's name table keeps the QName ids stored here identical to
        // the ids the sequence already uses. A private table is made only when the sequence has
        // none.
        m_qNameTable      = (outputSequence.getNameTable() != null) ? outputSequence.getNameTable() : new QNameTable();
        // Sized to the larger of the name table size and NAME_LUT_SIZE. Tokens past the end still
        // grow it in addNameMapping.
        m_nameLUT         = new int[(m_qNameTable.getSize() > NAME_LUT_SIZE) ? m_qNameTable.getSize() : NAME_LUT_SIZE];
        m_stream          = new byte[STREAM_BUFFER_SIZE];
        // One accumulator is acquired up front. readString replaces it when it lacks room.
        m_accumulator     = m_bufferAllocator.acquire(STREAM_BUFFER_SIZE);
        m_characters      = m_accumulator.getArray();
        m_accOffset       = m_accumulator.getOffset();
        m_accLength       = m_accumulator.getLength();

    } // OutputSequenceUnmarshaller(BufferAllocator,OutputSequence, InputStream)


    /**
     * Processes binary XML data and stores each packet in the output
     * sequence. This method returns when the input stream is exhausted,
     * after marking the output sequence as complete.
     *
     * @exception TLException When the output sequence fails to store a packet.
     * @exception IOException When an I/O exception occurs.
     */
    
    public void process()
        throws TLException, IOException
    {
        // verify header
        
        ensureStream(Marshalling.PROTOCOL_HEADER.length + 4);
    
        // The header and the four version bytes were made available together above, so this loop
        // and the version reads index m_stream without refilling.
        for (int i = 0; i < Marshalling.PROTOCOL_HEADER.length; ++i) 
        {
            if (m_stream[m_offset] != Marshalling.PROTOCOL_HEADER[i]) 
            {
                throw new IOException("truncated header");
            }
            
            m_offset++;
        } 
        
        byte protocolMajorVersion = m_stream[m_offset++];
        byte protocolMinorVersion = m_stream[m_offset++];
        byte implementationMajorVersion = m_stream[m_offset++];
        byte implementationMinorVersion = m_stream[m_offset++];

        // Only protocol 0.1 with implementation 0.0 is accepted. Any other combination is rejected
        // before a packet is read.
        if (protocolMajorVersion != 0 || protocolMinorVersion != 1
            || implementationMajorVersion != 0 || implementationMinorVersion != 0) 
        {
            throw new IOException("invalid version");
        }
    
        // a leading string precedes the packets; it is not used

        readString();
    
        while (true) 
        {
            // The buffer is refilled only once every buffered byte has been consumed. A read that
            // returns -1 marks the end of input, and that is the only normal way out of this loop.
            if (m_length <= m_offset)
            {
                stream();
                if (m_length < 0)
                {
                    assert(m_outputSequence != null) :
                        "OutputSequenceUnmarshaller::process(): m_outputSequence is null.";

                    m_outputSequence.setComplete();
                    return;
                }
            }

            // readShort sign-extends, so a packet with the flag bit set arrives negative, e.g.
            // 0x8001 as 0xFFFF8001. Masking clears bit 15 and the char cast drops the
            // sign-extension bits, leaving packet id 1. Bit 15 stays set in cc itself, so the
            // handlers' (cc & 0x8000) tests still see the flag.
            final int cc = readShort();
            // the high bit is the fragment flag, the rest is the packet id
            final char packetId = (char)(cc & ~0x8000);
            

            switch(packetId) 
            {
                case 9: 
                {
                    readDocument();
                    break;
                }
                case 0: 
                {
                    readXMLDeclaration(cc);
                    break;
                }
                // Name definition packets carry no node. They only feed the token table that later
                // element and attribute packets look up.
                case 32765: 
                {
                    readName();
                    break;
                }
                case 10:
                {
                    readDocTypeDeclaration(cc);
                    break;
                }
                case 16: 
                {
                    readTypedValue();
                    break;
                }
                case 1: 
                {
                    readElement(cc);
                    break;
                }
                case 3:
                {
                    readText(cc);
                    break;
                }
                case 32764:
                {
                    readWhiteSpace(cc);
                    break;
                }
                case 18:
                {
                    readBinary(cc);
                    break;
                }
                case 4:
                {
                    readCData(cc);
                    break;
                }
                case 8: 
                {
                    readComment(cc);
                    break;
                }
                case 7: 
                {
                    readProcessingInstruction(cc);
                    break;
                }
                case 2:
                {
                    readAttribute(cc);
                    break;
                }
                case 13:
                {
                    readNamespace(cc);
                    break;
                }
                case 32767: // a mark (0xffff) between top-level items carries nothing
                    break;
                
                default:
                {
                    // Packets carry no overall length, so an unknown id cannot be skipped and
                    // parsing stops here.
                    throw new UnsupportedOperationException("unhandled packet: "+cc);
                }
            }

        } // while (true)

    } // process()


    /**
     * Reads an xml declaration.
     *
     * @param cc flags for the xml declaration.
     * @exception IOException Thrown if I/O error occurs.
     */

    protected void readXMLDeclaration(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readXMLDeclaration(): m_outputSequence is null.";
        
        // Fields are read in wire order. A negative string length yields null for an absent value.
        final int nodeId                 = readInt();
        final CharArrayReference version = readString();
        final CharArrayReference encoding = readString();
        final CharArrayReference standalone = readString();
        final CharArrayReference original = readString();

        // original is required, while version, encoding and standalone may be null.
        assert(original != null) :
            "OutputSequenceUnmarshaller::readXMLDeclaration(): original is null.";

        m_outputSequence.storeXMLDeclaration(nodeId, version, encoding, standalone, original);

        // Each reference is released only after the store call, so its characters stay in place
        // for the duration of that call.
        if (version != null)    { version.release(); }
        if (encoding != null)   { encoding.release(); }
        if (standalone != null) { standalone.release(); }
        if (original != null)   { original.release(); }

    } // readXMLDeclaration(int)


    /**
     * Reads a doc type declaration.
     *
     * @param cc flags for the doc type declaration.
     * @exception IOException Thrown if I/O error occurs.
     */

    protected void readDocTypeDeclaration(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readDocTypeDeclaration(): m_outputSequence is null.";
        
        final int nodeId                     = readInt();
        final CharArrayReference name        = readString();
        final CharArrayReference publicId    = readString();
        final CharArrayReference systemId    = readString();

        assert(name != null) :
            "OutputSequenceUnmarshaller::readDocTypeDeclaration(): name is null.";

        // This short must be consumed so the next packet starts at the right byte.
        final int encId                      = readShort();

        // The final argument is true when the flag bit 0x8000 is clear.
        m_outputSequence.storeDocTypeDeclaration(nodeId, name, publicId, systemId, null,
                (cc & 0x8000) == 0);

        name.release();
        if (publicId != null) { publicId.release(); }
        if (systemId != null) { systemId.release(); }

    } // readDocTypeDeclaration(int)


    /**
     * Reads an element.
     *
     * @param cc The flags.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readElement(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readElement(): m_outputSequence is null.";

        assert(m_qNameTable != null) :
            "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        
        final int nodeId    = readInt();
        final int depth     = readShort();
        // The wire token is translated through m_nameLUT, so the name definition packet for this
        // token must come earlier in the stream.
        final QName name    = m_qNameTable.get(lookupName(readShort()));

        assert(name != null) :
            "OutputSequenceUnmarshaller::readElement(): name is null.";
        
        final int rawOffset = readShort();

        assert(rawOffset == 0) :
            "OutputSequenceUnmarshaller::readElement(): annotation is not zero.";
        
        final CharArrayReference namespaceName = readString();
                
        // Unlike the other handlers, the final argument here is true when the flag bit is set.
        m_outputSequence.storeElement(nodeId, namespaceName, name, depth, null,
                (cc & 0x8000) != 0);

        if (namespaceName != null) { namespaceName.release(); }

    } // readElement(int)


    /**
     * Reads an attribute.
     *
     * @param cc flags for the attribute.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readAttribute(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
        
        assert(m_qNameTable != null) :
            "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        
        final int nodeId                        = readInt();
        final CharArrayReference namespaceName  = readString();
        final QName name                        = m_qNameTable.get(lookupName(readShort()));
        final CharArrayReference value          = readString();

        assert(value != null) :
            "OutputSequenceUnmarshaller::readAttribute(): value is null.";
        
        // encId is passed on. rawOffset and type are read to keep the stream aligned with the next
        // packet.
        final int encId                         = readShort();
        final int rawOffset                     = readShort();
        final int type                          = readShort();

        m_outputSequence.storeAttribute(nodeId, namespaceName, name, 
                                        value, encId, null, null, 
                (cc & 0x8000) == 0);

        value.release();
        if (namespaceName != null) { namespaceName.release(); }

    } // readAttribute(int)


    /**
     * Reads a mapping of namespace prefix to namespace uri.
     *
     * @param cc flags for the namespace.
     * @exception IOException Thrown if I/O error occurs.
     */

    protected void readNamespace(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
        
        assert(m_qNameTable != null) :
            "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        
        final int nodeId                     = readInt();
        final CharArrayReference prefix      = readString();
        final CharArrayReference namespaceURI= readString();
        // Both shorts are consumed so the next packet starts at the right byte; only encId is
        // passed on.
        final int encId                      = readShort();
        final int rawOffset                  = readShort();
    
        m_outputSequence.storeNamespace(nodeId, prefix, namespaceURI, encId, null,
                (cc & 0x8000) == 0);
        
        if (prefix != null)        { prefix.release(); }
        if (namespaceURI != null)  { namespaceURI.release(); }

    } // readNamespace(int)


    /**
     * Reads characters.
     *
     * @param cc flags for the characters.
     * @exception IOException Thrown if I/O error occurs.
     */

    protected void readText(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readText(): m_outputSequence is null.";
        
        final int nodeId                = readInt();
        final int gdomDepth             = readShort();
        final CharArrayReference text   = readString();

        assert(text != null) :
            "OutputSequenceUnmarshaller::readText(): text is null.";
        
        m_outputSequence.storeText(nodeId, text, gdomDepth, (cc & 0x8000) == 0);
        text.release();

    } // readText(int)


    /**
     * Reads whitespace.
     *
     * @param cc flags for the characters.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readWhiteSpace(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readWhiteSpace(): m_outputSequence is null.";
        
        final int nodeId                    = readInt();
        final int gdomDepth                 = readShort();
        final CharArrayReference whiteSpace = readString();
        
        assert(whiteSpace != null) :
            "OutputSequenceUnmarshaller::readWhiteSpace(): whitespace is null.";
        
        m_outputSequence.storeWhiteSpace(nodeId, whiteSpace, gdomDepth, (cc & 0x8000) == 0);
        whiteSpace.release();

    } // readWhiteSpace(int)


    /**
     * Reads a comment.
     *
     * @param cc flags for the comment.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readComment(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readComment(): m_outputSequence is null.";
        
        final int nodeId                = readInt();
        final int gdomDepth             = readShort();
        final CharArrayReference data   = readString();

        assert(data != null) :
            "OutputSequenceUnmarshaller::readComment(): data is null.";
        
        m_outputSequence.storeComment(nodeId, data, gdomDepth, (cc & 0x8000) == 0);

        data.release();

    } // readComment(int)


    /**
     * Reads a CDATA section.
     *
     * @param cc flags for the CDATA section.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readCData(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readCData(): m_outputSequence is null.";
        
        final int nodeId                = readInt();
        final int gdomDepth             = readShort();
        final CharArrayReference data   = readString();

        assert(data != null) :
            "OutputSequenceUnmarshaller::readCData(): data is null.";
        
        m_outputSequence.storeCData(nodeId, data, gdomDepth, (cc & 0x8000) == 0);

        data.release();

    } // readCData(int)


    /**
     * Reads a processing instruction.
     *
     * @param cc flags for the pi.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readProcessingInstruction(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): m_outputSequence is null.";
        
        final int nodeId                    = readInt();
        final int gdomDepth                 = readShort();
        final CharArrayReference target     = readString();

        assert(target != null) :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): target is null.";
        
        final CharArrayReference whiteSpace = readString();

        assert(whiteSpace != null) :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): whiteSpace is null.";
        
        final CharArrayReference data       = readString();

        assert(data != null) :
            "OutputSequenceUnmarshaller::readProcessingInstruction(): data is null.";
        
        m_outputSequence.storePI(nodeId, target, data, gdomDepth, whiteSpace, 
                (cc & 0x8000) == 0);

        target.release();
        whiteSpace.release();
        data.release();

    } // readProcessingInstruction(int)


    /**
     * Reads a document.
     *
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readDocument() 
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readDocument(): m_outputSequence is null.";
        
        final CharArrayReference documentURI = readString();
        
        m_outputSequence.storeDocument(documentURI);

        if (documentURI != null) { documentURI.release(); }

    } // readDocument()

   
    /**
     * Reads binary data, passing it on in chunks as the stream is refilled.
     *
     * @param cc flags for the binary data.
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected void readBinary(final int cc)
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readBinary(): m_outputSequence is null.";
        
        final int nodeId                    = readInt();
        final CharArrayReference contentType= readString();
        final int gdomDepth                 = readShort();
        // length is a sign-extended short, so a payload is at most 32767 bytes. A header value of
        // 0x8000 or more comes back negative and is rejected.
        final int length                    = readShort();

        if (length < 0)
        {
            throw new IOException("invalid binary length");
        }

        int offset = 0;

        // While more payload remains than is buffered, every buffered byte is handed over as a
        // non-final chunk and the buffer is refilled. Example: with 100 bytes buffered and a
        // length of 300, a 100-byte chunk is stored and offset becomes 100. After the refill, the
        // remaining 200 go out as the final chunk once they are buffered.
        while (length - offset > m_length - m_offset)
        {
            offset += m_length - m_offset;
            // The chunk points into m_stream, which the next refill overwrites, so the output
            // sequence must be done with it before returning.
            m_outputSequence.storeBinary(nodeId, contentType, m_stream, m_offset, m_length - m_offset, gdomDepth, false);
            stream();
            if (m_length < 0)
            {
                throw new IOException("truncated stream");
            }
        }
        
        // offset grows only by whole buffered runs taken while more remains, so it equals length
        // only for an empty payload. In that case nothing is stored.
        if (length != offset)
        {
            m_outputSequence.storeBinary(nodeId, contentType, m_stream, m_offset, length - offset, gdomDepth, 
                    ((cc & 0x8000) == 0));
            
            // Stepping past the final chunk leaves m_offset on the first byte of the next packet.
            m_offset += (length - offset);
        }

        if (contentType != null) { contentType.release(); }

    } // readBinary(int)

    
    
    /**
     * Reads a typed value.
     */
    
    protected void readTypedValue() 
        throws TLException, IOException
    {
        assert(m_outputSequence != null) :
            "OutputSequenceUnmarshaller::readTypedValue(): m_outputSequence is null.";
        
        final int type                  = readShort();
        final CharArrayReference value  = readString();
        
        // value is null when the string length was negative; it is handed to TypedValueFactory as
        // it is.
        m_outputSequence.storeTypedValue(TypedValueFactory.typedValueFor(type, value));
        
        if (value != null) { value.release(); }
        
    } // readTypedValue()
    
    
    /**
     * Reads a qname and adds it to the local QNameTable.
     * Add the association between the xml token and the table index
     * in the local qnametable. 
     */
    
    protected void readName()
        throws IOException
    {
        final int uniqueId                  = readShort();

        if (uniqueId < 0)
        {
            throw new IOException("invalid name token");
        }

        final CharArrayReference namespaceURI   = readString();
        final CharArrayReference localName      = readString();
        
        assert(localName != null) : "OutputSequenceUnmarshaller::readName(): localName is null.";
        final QName name = m_qNameTable.get(namespaceURI, localName);
        
        // The lookup table stores the table's unique id rather than the QName. A later definition
        // for the same token overwrites the earlier mapping.
        addNameMapping(uniqueId, name.getUniqueId());
        
        if (namespaceURI != null) { namespaceURI.release(); }
        localName.release();

    } // readName()
    
    
    /**
     * @param fromId  The token to be mapped from.
     * @param toId    The id to be added to.
     */
    
    protected void addNameMapping(final int fromId, final int toId)
    {
        assert((fromId >= 0) && (toId >= 0)) : "OutputSequenceUnmarshaller::addNameMapping(): fromId or toId negative.";
        
        if (fromId >= m_nameLUT.length)
        {
            // Grows past fromId by NAME_LUT_SIZE so a run of rising tokens does not reallocate
            // each time: with 256 entries, token 300 yields a 556-entry table. Existing mappings
            // are copied and new slots hold 0.
            final int nameLUT[] = new int[fromId + NAME_LUT_SIZE];
            
            System.arraycopy(m_nameLUT, 0, nameLUT, 0, m_nameLUT.length);
            m_nameLUT = nameLUT;
        }
        
        m_nameLUT[fromId] = toId;
        
    } // addNameMapping(int, int)


    /**
     * Returns the local QName id mapped from the given token.
     */

    private int lookupName(final int token)
        throws IOException
    {
        // Tokens outside the table are rejected. A token inside the table that was never defined
        // maps to 0.
        if (token < 0 || token >= m_nameLUT.length)
        {
            throw new IOException("invalid name token");
        }

        return m_nameLUT[token];

    } // lookupName(int):int
    


    /**
     * Reads a sign-extended <code>short</code> from the stream.
     *
     * @return The short.
     *
     * @exception IOException Thrown if I/O error occurs or the stream is truncated.
     */

    protected int readShort()
        throws IOException
    {
        ensureStream(2);
    
        // Big-endian. The cast applies to the shifted high byte only, so bit 15 is sign-extended
        // into the result: bytes 0xFF 0xFE give -2 and bytes 0x00 0x05 give 5. Callers rely on
        // negative values as absent-string markers and on the flag bit.
        return ((short)((m_stream[m_offset++] & 0xff) << 8) |
        (m_stream[m_offset++] & 0xff));
    
    } // readShort():int

    /**
     * Reads a <code>int</code> from the stream.
     *
     * @return The int.
     *
     * @exception IOException Thrown if I/O error occurs.
     */

    protected final int readInt()
        throws IOException
    {
        final int highWord = readShort();
        final int lowWord = readShort() ;
        
        // The low word is masked because readShort sign-extends it. Words 0x0001 and 0x8000 give
        // 0x00018000; without the mask the result would be negative.
        return (highWord << 16) | (lowWord & 0xffff);
    
    } // readInt():int


    /**
     * Reads a <code>String</code> from the stream.
     *
     * @return The String, or <code>null</code> if the length is negative.
     *
     * @exception IOException Thrown if I/O error occurs.
     */
    
    protected CharArrayReference readString()
        throws IOException
    {
        // read length
        
        final int length = readShort();
        
        // The length counts characters, not bytes. Any negative value, such as 0xFFFF, means the
        // string is absent.
        if (length < 0)
        {
            return null;
        }
        
        // When the current accumulator lacks room, a fresh one, large enough for the string, is
        // acquired. The current one is never rewritten: strings handed on before (a PI's target,
        // a prefix an output sequence keeps) may still point into it, and a DefaultBuffer cannot
        // tell whether they do.
        if (m_accLength - m_accOffset < length)
        {
            m_accumulator = m_bufferAllocator.acquire(Math.max(length, STREAM_BUFFER_SIZE));
            m_characters  = m_accumulator.getArray();
            m_accOffset   = m_accumulator.getOffset();
            // m_accLength is an end index into the array, hence offset plus length.
            m_accLength   = m_accumulator.getLength() + m_accOffset;
        }

        // read characters
        
        final int offset = m_accOffset;
        
        for (int j = 0;j < length; j++)
        {
            // A lead byte past the buffered data triggers a refill. A refill that brings nothing
            // means the string was cut short.
            if (m_offset >= m_length)
            {
                stream();
                if (m_offset >= m_length)
                {
                    throw new IOException("truncated stream");
                }
            }
               
            final int ch = m_stream[m_offset++];
            
            // ch comes from a signed byte, so only bit 7 is tested, whatever sign extension put in
            // the higher bits.
            if ((ch & 0x80) == 0x00) 
            {
                m_characters[m_accOffset++] = (char)ch;
            }
            else if ((ch & 0xe0) == 0xe0) 
            {
                // Three-byte sequence. ensureStream moves unread bytes to the front before
                // reading, so a character split across a buffer boundary still decodes. Example:
                // E2 82 AC gives 0x20AC.
                ensureStream(2);
                m_characters[m_accOffset++] = (char)((ch & 0x1f) << 12 | 
                        (m_stream[m_offset++] & 0x3f) << 6 |
                        (m_stream[m_offset++] & 0x3f) << 0);
            } 
            else 
            {
                // Any other lead byte is taken as a two-byte sequence: C3 A9 gives 0x00E9.
                ensureStream(1);
                m_characters[m_accOffset++] = (char)((ch & 0x1f) << 6 | 
                                                 (m_stream[m_offset++] & 0x3f) << 0);
            }
        }

        // The result covers only the characters written by this call, from offset up to the new
        // m_accOffset.
        return m_accumulator.getSubSequence(offset, m_accOffset);

    } // readString():CharArrayReference


    /**
     * Refills the stream buffer from the InputStream with a single read.
     * 
     * @exception IOException
     */

    protected void stream()
        throws IOException
    {
        // Only one read is made. It may return fewer bytes than the array holds, and -1 at end of
        // input, which callers detect through m_length.
        m_offset = 0;
        m_length = m_inputStream.read(m_stream);
    
    } // stream()


    /**
     * Makes sure at least the given number of bytes are available in the
     * stream buffer, moving the unread bytes to the front and reading more.
     * 
     * @param length The desired length.
     * @exception IOException Thrown if I/O error occurs or the stream is truncated.
     */

    protected final void ensureStream(final int length)
        throws IOException
    {
        final int difference = m_length - m_offset;
        
        if (difference < length)
        {
            // Unread bytes move to the front so the new read appends after them.
            System.arraycopy(m_stream, m_offset, m_stream, 0, difference);
            
            m_offset = 0;
            // m_length becomes the total buffered from index 0. Reads go on until enough is
            // buffered; a -1 read leaves it one below what was read, which fails the check below.
            m_length = difference;
            for (int count = 0; count >= 0 && m_length < length; m_length += count)
            {
                count = m_inputStream.read(m_stream, m_length, m_stream.length - m_length);
            }
        }
        
        // If the stream ended first, it is reported truncated.
        if (m_length < length)
        {
            throw new IOException("Truncated stream.");
        }

    } // ensureStream(int)
} // class OutputSequenceUnmarshaller
