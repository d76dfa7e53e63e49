package com.drabenix.xml.io;

/**
 * The constants of the binary event stream that <code>OutputSequenceMarshaller</code>
 * writes and that <code>OutputSequenceUnmarshaller</code> and
 * <code>UnmarshallingSerializer</code> read.
 * <p>
 * A stream opens with {@link #PROTOCOL_HEADER}, then the four version bytes
 * <code>0, 1, 0, 0</code> (the shorts 1 and 0), then the encoding as a string.
 * Shorts are big-endian; a string is a short character count (0xFFFF for null)
 * followed by each character in one to three UTF-8 style bytes. Each packet
 * starts with a short code, whose bit 15 flags an incomplete piece (for an
 * element, an empty one):
 * 0 XML declaration, 1 element, 2 attribute, 3 text, 4 CDATA section,
 * 7 processing instruction, 8 comment, 9 document, 10 document type declaration,
 * 13 namespace, 16 typed value, 18 binary data, 0x7ffc white space,
 * 0x7ffd name definition, 0xffff mark.
 */
public final class Marshalling {

    /**
     * The ten bytes that open a marshalled stream; UnmarshallingSerializer
     * reads them with the four version bytes as one 14-byte header.
     */
    public static final byte[] PROTOCOL_HEADER = {
        (byte) 0x89, 'D', 'R', 'X', 'E', 'V', 'T', '\r', '\n', 0x1a
    };

    /**
     * Not instantiated.
     */
    private Marshalling() {
    }
}
