/*
 * Wraps a ParserContext, keeping a base URI of its own while forwarding every other call unchanged
 * to the wrapped context. The base URI starts null and is set either directly or by
 * extractBaseURI, which keeps the part of a document URI before its last slash.
 */
package com.drabenix.validation.compiler;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class BaseURIParserContextWrapper implements ParserContext {

  private final ParserContext m_parserContext;
  /**
   * Never read from or written to the wrapped context; stays null until extractBaseURI or
   * setBaseURI sets it.
   */
  private CharArrayReference m_baseURI;

  public BaseURIParserContextWrapper (final ParserContext parserContext) {
    m_parserContext = parserContext;
  }

  public void extractBaseURI (final CharArrayReference fullURI) {
    if (fullURI != null) {
      // A null reference leaves the current base URI unchanged.
      extractBaseURI(fullURI.toString());
    }
  }

  public void extractBaseURI (final String fullURI) {
    if (fullURI != null) {
      final int index = fullURI.lastIndexOf("/");
      if ((index != -1) && !fullURI.startsWith("user://")) {
        m_baseURI = new CharString(fullURI, 0, index);
      }
    }
  }

  public CharArrayReference getBaseURI () throws TLException {
    return m_baseURI;
  }

  public void setBaseURI (final CharArrayReference baseURI) throws TLException {
    m_baseURI = baseURI;
  }

  public BufferAllocator getBufferAllocator () {
    return m_parserContext.getBufferAllocator();
  }

  public CharArrayReference getOption (final QName option) {
    return m_parserContext.getOption(option);
  }

  public PrefixMapping getPrefixMapping () {
    return m_parserContext.getPrefixMapping();
  }

  public InputStream read (CharArrayReference uri)
  throws
    IOException,
    TLException {
    return m_parserContext.read(uri);
  }

  public InputStream read (CharArrayReference uri, Iterator urlList)
  throws
    IOException,
    TLException {
    return m_parserContext.read(uri, urlList);
  }

  public void read (CharArrayReference uri, OutputSequence outputSequence)
  throws
    IOException,
    TLException {
    m_parserContext.read(uri, outputSequence);
  }

  public void read (CharArrayReference uri, Iterator urlList, OutputSequence outputSequence)
  throws
    IOException,
    TLException {
    m_parserContext.read(uri, urlList, outputSequence);
  }

  public boolean addMessage (int messageType, TLMessageEnabled tlMessage) {
    return m_parserContext.addMessage(messageType, tlMessage);
  }

  public QNameTable getNameTable () {
    return m_parserContext.getNameTable();
  }
}
