/*
 * Parses a document into a DOMDelegate sink and checks the DOM tree it yields. The first test
 * covers element and attribute namespaces and prefixes, namespace declarations kept as attributes,
 * decoded references, a comment, and the order of children. The second test checks that a CDATA
 * section and a processing instruction become single nodes with all their data.
 */
package com.drabenix.xml.io;

import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.dom.DOMDelegate;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DOMDelegate builds an org.w3c.dom.Document from a parsed document.
 */
public class DOMDelegateTest {

    /**
     * Prefix p and a default namespace are both declared on the root, so root and p:e fall in
     * urn:p, item falls in urn:d, and the unprefixed attribute a stays in no namespace.
     */
    static final String DOCUMENT =
        "<p:root xmlns:p=\"urn:p\" xmlns=\"urn:d\" a=\"1\" p:b=\"x &amp; y\">"
        + "<item>a &lt; b</item><!--note--><p:e/>"
        + "</p:root>";

    /**
     * DOM Level 2 places namespace declaration attributes in this namespace, so they are looked up
     * with it below.
     */
    static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    @Test
    public void buildsDocument() throws Exception {
        DOMDelegate delegate = new DOMDelegate();
        // The parser pushes its events into the delegate, and the tree is read only after parse
        // has returned.
        new XMLParser(delegate, new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8))).parse();
        Document document = delegate.getDocument();

        Element root = document.getDocumentElement();
        assertEquals("urn:p", root.getNamespaceURI());
        assertEquals("root", root.getLocalName());
        assertEquals("p:root", root.getTagName());
        assertEquals("1", root.getAttributeNS(null, "a"));
        assertEquals("x & y", root.getAttributeNS("urn:p", "b"));
        assertEquals("p:b", root.getAttributeNodeNS("urn:p", "b").getName());
        assertEquals("urn:p", root.getAttributeNS(XMLNS, "p"));
        assertEquals("urn:d", root.getAttributeNS(XMLNS, "xmlns"));
        assertEquals("xmlns:p", root.getAttributeNodeNS(XMLNS, "p").getName());
        // Four attributes are a, p:b, xmlns:p and xmlns, so the declarations are counted with the
        // ordinary attributes.
        assertEquals(4, root.getAttributes().getLength());
        // Three children are item, the comment and p:e; the document has no whitespace between
        // tags, so there are no text nodes.
        assertEquals(3, root.getChildNodes().getLength());

        Element item = (Element) root.getFirstChild();
        assertEquals("urn:d", item.getNamespaceURI());
        assertEquals("item", item.getLocalName());
        assertEquals(null, item.getPrefix());
        assertEquals("a < b", item.getTextContent());

        Node comment = item.getNextSibling();
        assertEquals(Node.COMMENT_NODE, comment.getNodeType());
        assertEquals("note", comment.getNodeValue());

        Element e = (Element) comment.getNextSibling();
        assertEquals("urn:p", e.getNamespaceURI());
        assertEquals("e", e.getLocalName());
        assertEquals("p", e.getPrefix());
        assertEquals(0, e.getChildNodes().getLength());
    }

    @Test
    public void keepsTheLastChunkOfCDataAndInstructions() throws Exception {
        DOMDelegate delegate = new DOMDelegate();
        // The lone bracket ends neither the CDATA section nor the question mark the instruction,
        // so each must arrive whole.
        new XMLParser(delegate, new ByteArrayInputStream("<r><![CDATA[a]b]]><?p x?y?></r>".getBytes(StandardCharsets.UTF_8))).parse();
        Node cdata = delegate.getDocument().getDocumentElement().getFirstChild();
        assertEquals("a]b", cdata.getNodeValue());
        assertEquals("x?y", cdata.getNextSibling().getNodeValue());
    }
}
