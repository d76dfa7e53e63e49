/*
 * Reads up to four leading bytes of a byte stream and picks a character encoding from a byte order
 * mark or from how the bytes of a leading "<?xm" are laid out. It returns a reader that a factory
 * builds from the stream, the encoding name and a size of 4096. Bytes that are not part of a
 * recognized mark are pushed back through a PushbackInputStream so that the factory reads them
 * again. When the stream starts with ASCII "<?xm", scanAheadForEncodingInASCII reads the encoding
 * declaration and pushes back every byte it scanned. The four UCS-4 mark cases replace the default
 * factory with UCS4Factory.
 */
package com.drabenix.xml.parser.io;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.io.UCS4BEReader;
import com.drabenix.util.io.UCS4LEReader;
import com.drabenix.util.io.UCS4Unusual2143Reader;
import com.drabenix.util.io.UCS4Unusual3412Reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public final class AutoDetect {

    public static XMLReader autoDetect(InputStream stream)
            throws IOException {


        // Default factory, which only the UCS-4 mark branches replace.
        XMLReaderFactory factory = CharXMLReaderFactory.getInstance();
        
        Reader reader = null;
        String encodingName = null;

        byte[] bom = new byte[4];
        
        // A single read may return fewer than four bytes, or -1 at end of stream.
        int countRead = stream.read(bom);


        // Each byte is widened to 0..255, because a Java byte such as 0xFF is -1 when signed; a
        // position the read did not fill becomes -1, which no branch below matches.
        int b1 = countRead > 0 ? 0xFF & (int)bom[0] : -1;
        int b2 = countRead > 1 ? 0xFF & (int)bom[1] : -1;
        int b3 = countRead > 2 ? 0xFF & (int)bom[2] : -1;
        int b4 = countRead > 3 ? 0xFF & (int)bom[3] : -1;


        // Choose the encoding from a byte order mark or from the layout of a leading "<?xm"
        if (countRead < 4) {
            // With fewer than four bytes, the bytes read are pushed back and UTF-8 is assumed;
            // when countRead is -1 or 0, nothing is pushed back.
            stream = new PushbackInputStream(stream, 4);
            if (countRead > 0)
                ((PushbackInputStream)stream).unread(bom, 0, countRead);
            encodingName = "UTF-8";
        } else if ((b1 & 0xFF) == 0xFF && (b2 & 0xFE) == 0xFE &&
            (b3 != 0 || b4 != 0)) {
            // FF FE followed by a nonzero pair is a UTF-16LE mark; the two mark bytes are dropped
            // and b3 and b4 are pushed back, b4 first so that b3 is read first.
            stream = new PushbackInputStream(stream, 2);
            encodingName = "UTF-16LE";
            ((PushbackInputStream)stream).unread(b4);
            ((PushbackInputStream)stream).unread(b3);
        }
        else if ((b1 & 0xFE) == 0xFE && (b2 & 0xFF) == 0xFF &&
                 (b3 != 0 || b4 != 0)) {
            stream = new PushbackInputStream(stream, 2);
            encodingName = "UTF-16BE";
            ((PushbackInputStream)stream).unread(b4);
            ((PushbackInputStream)stream).unread(b3);
        }
        else if ((b1 & 0xFF) == 0xFF && (b2 & 0xFE) == 0xFE &&
                 b3 == 0 && b4 == 0) {
            // FF FE 00 00 marks UCS-4 little-endian; all four bytes belong to the mark, so nothing
            // is pushed back.
            encodingName = "UCS-4LE";
            factory = UCS4Factory.getInstance();
        }
        else if ((b3 & 0xFE) == 0xFE && (b4 & 0xFF) == 0xFF &&
                 b1 == 0 && b2 == 0) {
            encodingName = "UCS4-BE";
            factory = UCS4Factory.getInstance();
        }
        else if ((b3 & 0xFF) == 0xFF && (b4 & 0xFE) == 0xFE &&
                 b1 == 0 && b2 == 0) {
            encodingName = "UCS4-2143";
            factory = UCS4Factory.getInstance();
        }
        else if ((b1 & 0xFE) == 0xFE && (b2 & 0xFF) == 0xFF &&
                 b3 == 0 && b4 == 0) {
            encodingName = "UCS4-3412";
            factory = UCS4Factory.getInstance();
        }
        else if (b1 == 0 && b2 == 0 && b3 == 0 && (b4 & 0x3C) == 0x3C) {
            // With no mark, a zero pattern around a byte that has the bits of '<' (0x3C) selects a
            // UCS-4 byte order, e.g. 00 00 00 3C for big-endian.
            reader = new UCS4BEReader(stream);
        }
        else if ((b1 & 0x3C) == 0x3C && b2 == 0 && b3 == 0 && b4 == 0) {
            reader = new UCS4LEReader(stream);
        }
        else if (b1 == 0 && b2 == 0 && (b3 & 0x3C) == 0x3C && b4 == 0) {
            reader = new UCS4Unusual2143Reader(stream);
        }
        else if (b1 == 0 && (b2 & 0x3C) == 0x3C && b3 == 0 && b4 == 0) {
            reader = new UCS4Unusual3412Reader(stream);
        }
        else if (b1 == 0 && (b2 & 0x3C) == 0x3C && b3 == 0 && (b4 & 0x3F) == 0x3F) {
            // 00 3C 00 3F is "<?" in UTF-16 big-endian without a mark; the mask tests match any
            // byte that has those bits set.
            reader = new InputStreamReader(stream, Charset.forName("UTF-16BE"));
        }
        else if ((b1 & 0x3C) == 0x3C && b2 == 0 && (b3 & 0x3F) == 0x3F && b4 == 0) {
            reader = new InputStreamReader(stream, Charset.forName("UTF-16LE"));
        }
        else if (b1 == 0x3C && b2 == 0x3F && b3 == 0x78 && b4 == 0x6D) {

            PushbackInputStream inputStream = new PushbackInputStream(stream, 64);
            // The 64-byte pushback lets the scan restore the four bytes already consumed plus up
            // to 60 more.
            encodingName = scanAheadForEncodingInASCII(inputStream);
            stream = inputStream;
        }
        else if (b1 == 0xEF && b2 == 0xBB && b3 == 0xBF) {
            // EF BB BF is the UTF-8 mark; its three bytes are dropped and only b4 is pushed back.
            stream = new PushbackInputStream(stream, 1);
            ((PushbackInputStream)stream).unread(b4);
            encodingName = "UTF-8";
        }
        else {
            // Nothing was recognized, so all four bytes are pushed back in reverse order, which
            // makes b1 the next byte read, and UTF-8 is assumed.
            stream = new PushbackInputStream(stream, 4);
            ((PushbackInputStream)stream).unread(b4);
            ((PushbackInputStream)stream).unread(b3);
            ((PushbackInputStream)stream).unread(b2);
            ((PushbackInputStream)stream).unread(b1);
            encodingName = "UTF-8";
        }

        if (reader != null) {
            throw new UnsupportedOperationException();
        }
        else {
            // Every branch that leaves reader null sets encodingName, so this holds whenever
            // assertions are enabled.
            assert(encodingName != null): "AutoDetect::autoDetect(): should never make it here w/o an encoding.";
            return factory.newInstance(stream, encodingName, 4096);
        }
    }
    
    /**
     * Looks for version="..." and then encoding="..." right after "<?xml" within the first 64
     * bytes, and returns the encoding value, or "UTF-8" when the pattern does not match. Example:
     * for <?xml version="1.0" encoding="ISO-8859-1"?> the version value closes at index 18,
     * "encoding=" spans indices 20 to 28, and the name is taken from indices 30 to 39, giving
     * ISO-8859-1. All scanned bytes are then unread, so the caller sees the stream from its first
     * byte.
     */
    private static String scanAheadForEncodingInASCII(PushbackInputStream stream) throws IOException {

        int len = 64;
        byte[] buf = new byte[len];

        // The leading "<?xm" was already consumed; read after it and restore it in front
        int count = stream.read(buf, 4, len - 4);
        // At end of stream read returns -1; treating that as 0 leaves count at 4, which covers the
        // restored prefix.
        if (count < 0) {
            count = 0;
        }
        count += 4;

        String encodingName = "UTF-8";
        
        int start = 0;
        int end = 0;

        buf[0] = (byte)'<';
        buf[1] = (byte)'?';
        buf[2] = (byte)'x';
        buf[3] = (byte)'m';
        // If no bytes were read, buf[4] is still 0 from allocation, so this test fails and UTF-8
        // is returned.
        if (buf[4] == 'l') {
            for (start = 5; start < count; start++) {
                if (!CharacterClasses.isWhitespace((char)buf[start]))
                    break;
            }
            
            for (int i = 0; i < "version=".length(); i++) {
                if (start >= count || buf[start] != "version=".charAt(i)) {
                    // MAX_VALUE marks a failed match: every later start < count test fails and end
                    // stays 0, which keeps the default name.
                    start = Integer.MAX_VALUE;
                    break;
                }
                start++;
            }

            if (start < count) {
                
                // Whatever byte follows "version=" becomes the delimiter searched for next.
                int quote = buf[start];

                while(++start < count) {
                    if (buf[start] == quote)
                        break;
                }
                
                while(++start < count) {
                    if (!CharacterClasses.isWhitespace((char)buf[start]))
                        break;
                }


                for (int i = 0; i < "encoding=".length(); i++) {
                    if (start >= count || buf[start] != "encoding=".charAt(i)) {
                        start = Integer.MAX_VALUE;
                        break;
                    }
                    start++;
                }

                if (start < count) {
                    quote = buf[start];
                    // An unquoted value sets end below start, so no name is taken.
                    if (quote != '\"' && quote != '\'')
                        end = Integer.MIN_VALUE;
                    else {
                        start++;
                        for (end = start; end < count; end++) {
                            if (buf[end] == quote)
                                break;
                        }
                    }
                }
            }
        }
        
        // end is the closing quote, or count if none was found in the scanned bytes.
        if (end > start) {
            encodingName = new String(buf, start, end - start, "ASCII");
        }

        // Restores the "<?xm" prefix and everything read after it, at most 64 bytes, which fits
        // the caller's pushback size.
        stream.unread(buf, 0, count);
        
        return encodingName;
    }

}
