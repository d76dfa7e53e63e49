package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes text so that it reads back as the same text in each place of an
 * XML document: content, attribute values, CDATA sections, comments and
 * processing instructions. Each method writes one chunk; the openers and
 * closers are the caller's.
 */
public final class XMLEncoder {

    /**
     * No instances.
     */
    private XMLEncoder() {
    }

    /**
     * Writes text content: '&amp;', '&lt;', '&gt;' and a carriage return become
     * references, so the carriage return does not read back as a line feed.
     *
     * @param writer where to write.
     * @param data the text.
     * @throws IOException if the writer fails.
     */
    public static void encodeXMLValue(Writer writer, CharArrayReference data) throws IOException {
        encode(writer, data, "&<>\r", new String[] { "&amp;", "&lt;", "&gt;", "&#13;" });
    }

    /**
     * Writes an attribute value quoted with '"': '&amp;', '&lt;', '"', tab,
     * line feed and carriage return become references, so that
     * attribute-value normalization keeps them.
     *
     * @param writer where to write.
     * @param data the value.
     * @throws IOException if the writer fails.
     */
    public static void encodeDoubleQuote(Writer writer, CharArrayReference data) throws IOException {
        encode(writer, data, "&<\"\t\n\r", new String[] { "&amp;", "&lt;", "&quot;", "&#9;", "&#10;", "&#13;" });
    }

    /**
     * Writes an attribute value quoted with '\'': '&amp;', '&lt;', '\'', tab,
     * line feed and carriage return become references, so that
     * attribute-value normalization keeps them.
     *
     * @param writer where to write.
     * @param data the value.
     * @throws IOException if the writer fails.
     */
    public static void encodeSingleQuote(Writer writer, CharArrayReference data) throws IOException {
        encode(writer, data, "&<'\t\n\r", new String[] { "&amp;", "&lt;", "&apos;", "&#9;", "&#10;", "&#13;" });
    }

    /**
     * Writes the body of a CDATA section. A "]]&gt;" in it would close the
     * section, so the section is closed after "]]" and opened again before
     * the "&gt;".
     *
     * @param writer where to write.
     * @param data the text.
     * @throws IOException if the writer fails.
     */
    public static void encodeCDATASection(Writer writer, CharArrayReference data) throws IOException {
        splitAfter(writer, data, "]]>", 2, "]]><![CDATA[");
    }

    /**
     * Writes the body of a comment. A comment may hold no "--" and may not
     * end with '-', so a space goes after every '-' that another '-'
     * follows, and after a final '-'.
     *
     * @param writer where to write.
     * @param data the text.
     * @throws IOException if the writer fails.
     */
    public static void encodeComment(Writer writer, CharArrayReference data) throws IOException {
        assert writer != null : "XMLEncoder::encodeComment(): writer is null.";
        assert data != null : "XMLEncoder::encodeComment(): data is null.";
        char[] array = data.getArray();
        int start = data.getOffset();
        int end = start + data.getLength();
        int run = start;
        for (int i = start; i < end; i++) {
            if (array[i] == '-' && (i + 1 == end || array[i + 1] == '-')) {
                writer.write(array, run, i + 1 - run);
                writer.write(' ');
                run = i + 1;
            }
        }
        writer.write(array, run, end - run);
    }

    /**
     * Writes the data of a processing instruction. A "?&gt;" in it would
     * end the instruction, so a space goes between the '?' and the '&gt;'.
     *
     * @param writer where to write.
     * @param data the text.
     * @throws IOException if the writer fails.
     */
    public static void encodeProcessingInstruction(Writer writer, CharArrayReference data) throws IOException {
        splitAfter(writer, data, "?>", 1, " ");
    }

    /**
     * Writes <CODE>data</CODE>, replacing each character of
     * <CODE>special</CODE> by the string at the same index of
     * <CODE>replacements</CODE>.
     */
    private static void encode(Writer writer, CharArrayReference data, String special,
                               String[] replacements) throws IOException {
        assert writer != null : "XMLEncoder::encode(): writer is null.";
        assert data != null : "XMLEncoder::encode(): data is null.";
        char[] array = data.getArray();
        int start = data.getOffset();
        int end = start + data.getLength();
        int run = start;
        for (int i = start; i < end; i++) {
            int index = special.indexOf(array[i]);
            if (index >= 0) {
                writer.write(array, run, i - run);
                writer.write(replacements[index]);
                run = i + 1;
            }
        }
        writer.write(array, run, end - run);
    }

    /**
     * Writes <CODE>data</CODE>, inserting <CODE>insertion</CODE> after the
     * first <CODE>split</CODE> characters of every occurrence of
     * <CODE>pattern</CODE>.
     */
    private static void splitAfter(Writer writer, CharArrayReference data, String pattern,
                                   int split, String insertion) throws IOException {
        assert writer != null : "XMLEncoder::splitAfter(): writer is null.";
        assert data != null : "XMLEncoder::splitAfter(): data is null.";
        char[] array = data.getArray();
        int start = data.getOffset();
        int end = start + data.getLength();
        int run = start;
        int last = end - pattern.length();
        for (int i = start; i <= last; i++) {
            int j = 0;
            while (j < pattern.length() && array[i + j] == pattern.charAt(j)) {
                j++;
            }
            if (j == pattern.length()) {
                writer.write(array, run, i + split - run);
                writer.write(insertion);
                run = i + split;
            }
        }
        writer.write(array, run, end - run);
    }
}
