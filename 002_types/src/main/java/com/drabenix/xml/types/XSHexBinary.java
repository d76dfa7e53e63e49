/*
 * Holds hexBinary text. attach(byte[]) encodes bytes into hex characters with HexEncoder, getBytes
 * decodes them back with HexDecoder, and validate accepts only an even number of hex digits.
 * inCanonicalForm upper-cases the letters, and compare works on those canonical forms, so letter
 * case never affects the result. castFrom decodes a base64 source and re-encodes it as hex, copies
 * same-type values through castAttach, takes raw text from the listed type ids, and validates any
 * text still dirty.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.HexDecoder;
import com.drabenix.util.io.HexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XSHexBinary extends XSAnyAtomicType {

    /** Field CANONICAL_LETTERS[] */
    private static char CANONICAL_LETTERS[] = "ABCDEF".toCharArray();

    /**
     * Constructor XSHexBinary
     *
     */
    public XSHexBinary() {}

    /**
     * Constructor XSHexBinary
     *
     *
     * @param source
     * @param offset
     * @param length
     *
     */
    public XSHexBinary(char[] source, int offset, int length) {
        super(source, offset, length);
    }

    /**
     * Constructor XSHexBinary
     *
     *
     * @param charArrayReference
     *
     */
    public XSHexBinary(CharArrayReference charArrayReference) {
        super(charArrayReference);
    }

    /**
     * Constructor XSHexBinary
     *
     *
     * @param xsHexBinary
     * @param deep
     *
     */
    protected XSHexBinary(XSHexBinary xsHexBinary, boolean deep) {
        super(xsHexBinary, deep);
    }

    /**
     * Method copyValue
     *
     *
     * @param deep
     *
     * @return
     *
     */
    public TypedValue copyValue(boolean deep) {
        return new XSHexBinary(this, deep);
    }

    /**
     * Method attach
     *
     *
     * @param bytes
     *
     */
    public final void attach(byte[] bytes) {

        // A null array empties the value. Otherwise the hex text is built in a separate buffer,
        // and that buffer becomes the value.
        if (bytes == null) {
            makeEmpty();
        } else {
            HexEncoder               hexEncoder = new HexEncoder();
            int                      processed  = 0;
            UnsyncStringBuffer  writer     = new UnsyncStringBuffer();
            CharArrayReference charsRead = null;

            // encode returns how many input bytes it consumed. The loop feeds it the remaining
            // bytes until all are taken and appends each batch of hex output.
            while (processed < bytes.length) {
                processed  += hexEncoder.encode(bytes, processed,
                                                bytes.length - processed);
                charsRead   = hexEncoder.getEncodedBytes();

                writer.write(charsRead.getArray(), charsRead.getOffset(),
                             charsRead.getLength());
            }

            // end is called after the last chunk, and whatever it leaves in getEncodedBytes is
            // appended too. For an empty array the loop never runs and only this step writes.
            hexEncoder.end();

            charsRead = hexEncoder.getEncodedBytes();

            writer.write(charsRead.getArray(), charsRead.getOffset(),
                         charsRead.getLength());
            attach(writer);
        }
    }

    /**
     * Method validate
     *
     *
     * @return
     *
     */
    public final boolean validate() {

        // leftTrim reports -1 when nothing remains after trimming, and such text is invalid.
        int start = leftTrim();

        if (start == -1) {
            return false;
        }

        int     end   = rightTrim() + 1;
        boolean validate = true;

        // Each byte takes two hex digits, so an odd count such as "ABC" fails before any character
        // is checked.
        if ((end > start) && (((end - start) % 2) != 0)) {
            validate = false;
        }

        // The loop stops at the first character that is not a hex digit.
        for (; validate && (start < end); ) {

            // Validate takes advantage of the fact that a string either is or is
            // not a hexBinary. There are no possibilities for partially valid
            // values.
            validate = CharacterClasses.isHexidecimalCharacter(m_source[start++]);
        }

        return validate;
    }

    /**
     * Compares the octets: both texts in their canonical upper case, so 0fb7 and 0FB7 are equal.
     *
     * @param typedValue The value to compare against.
     *
     * @return 0 for the same octets, else the order of the canonical texts.
     *
     * @throws TLException
     *
     */
    public int compare(TypedValue typedValue) throws TLException {
        // The other value writes its canonical form through its own inCanonicalForm, and the two
        // texts are then compared as XSAnyType values.
        XSAnyType left = new XSAnyType(), right = new XSAnyType();

        inCanonicalForm(left);
        typedValue.inCanonicalForm(right);

        return left.compare(right);
    }

    /**
     * Method initialize
     *
     */
    protected void initialize() {
        m_typeId = 28;
    }

    /**
     * Method castFrom
     *
     *
     * @param value
     *
     * @throws TLException
     *
     */
    public void castFrom(TypedValue value) throws TLException {

        switch (value.getTypeId()) {
            case 11 :
                {

                    // Allow the Base64Binary to perform the conversion to an array.
                    try {
                        // The base64 value is decoded to raw bytes, which attach(byte[]) then
                        // re-encodes as hex. An IOException during decoding is reported through
                        // invalidCast.
                        XSBase64Binary base64Value =
                            (XSBase64Binary) value;

                        this.attach(base64Value.getBytes());
                    } catch (IOException ioe) {
                        invalidCast(value);
                    }

                    break;
                }

            case 28 :
                {
                    castAttach((XSHexBinary) value, false);

                    break;
                }

            // Direct copy of the lexical representation.
            case 1 :
            case 2 :
            case 4 :
            case 20 :
            case 21 :
            case 29 :
            case 30 :
            case 31 :
            case 34 :
            case 36 :
            case 37 :
            case 39 :
            case 40 :
            case 43 :
            case 48 :
            case 50 :
            case 57 :
            case 58 :
                {
                    // These source types hand over their raw text, which the check below validates
                    // when it is dirty.
                    attach(value.getArray(), value.getOffset(),
                           value.getLength());

                    break;
                }

            default :
                illegalCast(value);
        }

        // Only text still marked dirty, such as the raw text copied above, needs full validation
        // before validateExtended runs.
        if (!isEmpty()) {
            if (m_isDirty) {
                if (!validate()) {
                    invalidCast(value);
                }
            }

            validateExtended();
        }
    }

    /**
     * Method inCanonicalForm
     *
     *
     * @param canonicalForm
     *
     */
    public void inCanonicalForm(TypedValue canonicalForm) {

        int        offset  = leftTrim();
        UnsyncStringBuffer buffer;
        char       c;
        boolean    canonical;

        // When nothing remains after trimming, the canonical form is zero-length.
        if (offset == -1) {
            canonicalForm.attach(EMPTY_STRING, 0, 0);

            return;
        }

        int end    = rightTrim() + 1;
        int length = end - offset;
        int sourceX = offset;

        // See if we can utilize this string object in its current state.
        for (canonical = true; canonical && (sourceX < end); ) {
            c         = m_source[sourceX++];
            canonical = (c < 'a');
        }

        if (canonical) {
            // When the target is this object, the trimmed bounds are applied to the existing text
            // in place instead of reattaching it.
            if (canonicalForm == this) {
                m_offset = offset;
                m_length = length;
            } else {
                canonicalForm.attach(m_source, offset, length);
            }
        } else {
            buffer = new UnsyncStringBuffer(length);

            for (; offset < end; ) {
                c = m_source[offset++];

                // Convert to uppercase.
                if (c >= 'a') {
                    // Maps 'a' through 'f' through the table: 'c' - 'a' = 2 gives 'C'. This relies
                    // on validated text, because a character above 'f' has no table entry.
                    c = CANONICAL_LETTERS[c - 'a'];
                }

                buffer.append(c);
            }

            canonicalForm.attach(buffer.getArray(), buffer.getOffset(), length);
        }
    }

    /**
     * Method getBytes
     *
     *
     * @return
     *
     * @throws IOException
     *
     */
    public byte[] getBytes() throws IOException {

        // An empty value decodes to a zero-length array.
        if (isEmpty()) {
            return new byte[0];
        }

        HexDecoder            hexDecoder                  = new HexDecoder();
        ByteArrayOutputStream byteArrayOutputStream       = new ByteArrayOutputStream();
        int                   unProcessed                 = m_length;
        int                   processed                   = m_offset;

        while (unProcessed > 0) {
            // decode returns how many characters it consumed. processed moves forward and
            // unProcessed shrinks by that amount until the whole m_length span from m_offset is
            // decoded, and each batch of bytes is appended.
            int chunk = hexDecoder.decode(m_source, processed, unProcessed);

            processed   += chunk;
            unProcessed -= chunk;

            ByteArrayReference byteArrayReference = hexDecoder
                .getEncodedCharacters();

            byteArrayOutputStream.write(byteArrayReference.getArray(),
                                        byteArrayReference.getOffset(),
                                        byteArrayReference.getLength());
        }

        return byteArrayOutputStream.toByteArray();
    }
}
