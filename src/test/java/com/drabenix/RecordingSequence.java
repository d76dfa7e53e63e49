/*
 * Records what an output sequence receives as plain strings so tests can compare them with
 * expected lists. Each store method formats one line and passes it to add(), which may merge it
 * into the previous line; attribute, namespace and DOCTYPE markup goes to its own list, and
 * notify() messages to another. The fields m_lastKind and m_lastId carry the previous event from
 * one call to the next, so merging depends on the order events arrive in. of() then filters the
 * recorded lines by their leading kind word.
 */
package com.drabenix;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * A test sink that writes each event down as a line of text. Pieces of one
 * text-like node (same kind, same id) are joined into one line. Names are
 * written as prefix:{namespace}local, depths as @n.
 */
public class RecordingSequence extends AbstractOutputSequence {

    /** The events, one line each. */
    public final List<String> events = new ArrayList<>();

    /** The messages given to notify. */
    public final List<String> messages = new ArrayList<>();

    /** The markup handed with attributes, namespaces and the DOCTYPE, one line each. */
    public final List<String> markups = new ArrayList<>();

    /**
     * The kind and id of the line added last; the start value of -1 never matches, because add()
     * merges only when the id is 0 or more.
     */
    private String m_lastKind;
    private int m_lastId = -1;

    /**
     * Only the message text is kept; the priority is dropped, and the exception must not be null.
     */
    public void notify(Priority priority, TLException exception) {
        messages.add(exception.getMessage());
    }

    public void storeDocument(CharArrayReference documentURI) {
        // The id -1 means this line never merges with another, and neither does the line after it.
        add("document", -1, "document");
    }

    public void storeXMLDeclaration(int id, CharArrayReference version, CharArrayReference encoding,
                                    CharArrayReference standalone, CharArrayReference original) {
        // s() writes "null" for a missing part, so a declaration without standalone is recorded as
        // "xml 1.0 UTF-8 null".
        add("xml", id, "xml " + s(version) + " " + s(encoding) + " " + s(standalone));
    }

    public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference externalId,
                                        CharArrayReference declarations, DocTypeMarkup markup, boolean isComplete) {
        add("doctype", id, "doctype " + s(name) + " " + s(externalId));
        // A markup line is added only when markup is given; InternalSubsetReader.end() passes
        // null, so a DOCTYPE stored from there adds only the event line.
        if (markup != null) {
            markups.add("doctype [" + s(markup.getWhiteSpaceBeforeName()) + "|" + s(markup.getWhiteSpaceBeforeExternalId())
                        + "|" + s(markup.getWhiteSpaceBeforeMarkup()) + "|" + s(markup.getWhiteSpaceBeforeClosingtag()) + "]");
        }
    }

    public void storeElement(int id, CharArrayReference prefix, QName name, int depth,
                             ElementAnnotation annotation, boolean isComplete) {
        add("element", id, "element " + name(prefix, name) + " @" + depth + (isComplete ? " empty" : ""));
    }

    public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
                               AttributeMarkup markup, boolean isComplete) {
        add("namespace", id, "xmlns " + s(prefix) + "=" + s(namespaceURI) + " @" + depth);
        // The markup line is keyed "xmlns:" followed by the prefix, so a null prefix gives
        // "xmlns:null".
        markup("xmlns:" + s(prefix), markup);
    }

    public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                               TypeAnnotation type, AttributeMarkup markup, boolean isComplete) {
        add("attribute", id, "attribute " + name(prefix, name) + "=" + s(value) + " @" + depth);
        // The attribute's markup line is keyed by its local name alone, so the prefix and
        // namespace are not in that key.
        markup(name.getLocalName().toString(), markup);
    }

    public void storeText(int id, CharArrayReference text, int depth, boolean isComplete) {
        add("text", id, "text " + s(text) + " @" + depth);
    }

    public void storeWhiteSpace(int id, CharArrayReference whiteSpace, int depth, boolean isComplete) {
        // Newlines are written as a backslash and n, so a whitespace event stays on one line of
        // the list.
        add("ws", id, "ws " + s(whiteSpace).replace("\n", "\\n") + " @" + depth);
    }

    public void storeCData(int id, CharArrayReference data, int depth, boolean isComplete) {
        add("cdata", id, "cdata " + s(data) + " @" + depth);
    }

    public void storeComment(int id, CharArrayReference data, int depth, boolean isComplete) {
        add("comment", id, "comment " + s(data) + " @" + depth);
    }

    public void storePI(int id, CharArrayReference target, CharArrayReference instruction, int depth,
                        CharArrayReference markup, boolean isComplete) {
        add("pi", id, "pi " + s(target) + " " + s(instruction) + " @" + depth);
    }

    public void setComplete() {
        add("complete", -1, "complete");
    }

    /** @return the events of one kind ("element", "text", ...), in order. */
    public List<String> of(String kind) {
        List<String> result = new ArrayList<>();
        for (String event : events) {
            // The kind must be followed by a space or be the whole line: of("xml") skips "xmlns
            // ..." lines, and of("complete") finds the bare "complete" line.
            if (event.startsWith(kind + " ") || event.equals(kind)) {
                result.add(event);
            }
        }
        return result;
    }

    private void add(String kind, int id, String line) {
        // a text-like node may come in pieces with one id: join them, keeping the depth suffix
        if (id >= 0 && kind.equals(m_lastKind) && id == m_lastId && !events.isEmpty()
            && (kind.equals("text") || kind.equals("ws") || kind.equals("cdata") || kind.equals("comment"))) {
            // Worked example: the last line is "text ab @2" and the new one is "text cd @2"; body
            // is "cd", taken from after "text " up to the last " @", and the joined line is "text
            // ab" + "cd" + " @2" = "text abcd @2". The depth comes from the first piece.
            String last = events.remove(events.size() - 1);
            String body = line.substring(kind.length() + 1, line.lastIndexOf(" @"));
            line = last.substring(0, last.lastIndexOf(" @")) + body + last.substring(last.lastIndexOf(" @"));
        }
        events.add(line);
        // Updated for every event, so any other event between two pieces of one node stops them
        // from being merged.
        m_lastKind = kind;
        m_lastId = id;
    }

    private void markup(String name, AttributeMarkup markup) {
        if (markup != null) {
            markups.add(name + " [" + s(markup.getWhiteSpaceBeforeName()) + "|" + s(markup.getWhiteSpaceBeforeEquals())
                        + "|" + s(markup.getWhiteSpaceAfterEquals()) + "|" + markup.getQuoteType() + "]");
        }
    }

    private static String name(CharArrayReference prefix, QName name) {
        CharArrayReference ns = name.getNamespaceURI();
        // The prefix and its ':' appear only when the prefix is non-empty, and the braces only
        // when the namespace is non-empty; prefix "p", namespace "urn:x" and local name "a" give
        // "p:{urn:x}a".
        return (prefix != null && prefix.length() > 0 ? prefix + ":" : "")
            + (ns != null && ns.length() > 0 ? "{" + ns + "}" : "") + name.getLocalName();
    }

    private static String s(CharArrayReference text) {
        // Null shows as the word "null", so an absent value and a missing part are written the
        // same way.
        return text == null ? "null" : text.toString();
    }
}
