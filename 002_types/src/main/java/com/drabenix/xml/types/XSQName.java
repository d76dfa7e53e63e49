package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * QName
 * 
 * QName represents XML qualified names. The value space of QName is the
 * set of tuples {namespace name, local part}, where namespace name is
 * an anyURI and local part is an NCName. The lexical space of QName is
 * the set of strings that match the QName production of [Namespaces in XML].
 * <p>
 * This implementation contains two parts: the full qualified name and the
 * local name.  For example, if a literal value is <code>foo:bar</code>, the
 * prefix will be <code>foo</code> and the local name will be
 * <code>bar</code>.  If the full name does not contain a colon
 * all characters will be included in the local part.
 * <p>
 * Note, the prefix can be null if a default name space is defined.  In this
 * case `the full name' is also the `local name'.
 * <p>
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#QName
 * 
 */
public class XSQName extends XSAnyAtomicType {

  //
  // Attributes
  // 
  
  /**
   * Offset to the local part of this name.
   * 
   */
  private int m_localNameOffset;
  
  
  /**
   * Namespace prefix of this name.
   * 
   */
  private CharArrayReference m_prefix;
  
  
  /**
   * Namespace URI of this name.
   * 
   */
  private CharArrayReference m_namespaceURI;
  
  
  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSQName</code>.
   * 
   */
  public XSQName() {
  }
  
  
  /**
   * Constructs a <code>XSQName</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSQName(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSQName</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSQName(CharArrayReference reference) {
    super(reference);
  }
  

  /**
   * Constructs a <code>XSQName</code> as a copy of the specified
   * <code>XSQName</code> value.
   * 
   * @param name Another <code>XSQName</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSQName(XSQName name, boolean copyParsableValues) {
    super(name, copyParsableValues);
    m_localNameOffset = name.m_localNameOffset;
    m_prefix          = name.m_prefix;
    // The prefix reference is shared with the source, but the namespace URI is copied, because
    // makeDirty releases this value's URI.
    m_namespaceURI    = name.m_namespaceURI != null ?
                        name.m_namespaceURI.copy(false) : null;
    // The dirty flag is carried over so the copied offset and prefix are reparsed only if the
    // source had not parsed them yet.
    m_isDirty         = name.m_isDirty;
  }
  
  
  /**
   * Constructs a <code>XSQName</code> that prepends the prefix to a
   * local name--a copy operation.
   * 
   * @param prefix Prefix part of the qualified name.  Can be null.
   * @param name Local part of the qualified name.  Can't be null.
   * 
   */
  public XSQName(CharArrayReference prefix, CharArrayReference name) {
    // A null prefix counts as empty, so the text still begins with ':' and m_prefix keeps its
    // previous value. For example, prefix "foo" with name "bar" allocates 7 characters holding
    // "foo:bar", with the local part at m_offset + 4.
    char[] prefixArray  = prefix == null ? new char[0] : prefix.getArray();
    int prefixOffset    = prefix == null ? 0 : prefix.getOffset();
    int prefixLength    = prefix == null ? 0 : prefix.getLength();
    int nameLength      = name.getLength();
    
    allocate(prefixLength + nameLength + 1, false);
    System.arraycopy(prefixArray, prefixOffset, m_source, m_offset,
                     prefixLength);
    // m_localNameOffset first marks the colon, then the increment moves it past the colon to the
    // start of the local part.
    m_localNameOffset = m_offset + prefixLength;
    m_source[m_localNameOffset++] = ':';
    System.arraycopy(name.getArray(), name.getOffset(), m_source,
                     m_localNameOffset, nameLength);
    m_prefix  = prefix == null ? m_prefix : getSubSequence(0, prefixLength);
    // The offsets and prefix are set directly above, so no parse is needed.
    m_isDirty = false;
  }

  
  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSQName(this, copyParsableValues);
  }


  //
  // Public methods
  //
  
  /**
   * Set namespace URI of this name.
   * 
   * @param uri The name space URI.
   * 
   */
  public final void setNamespaceURI(String uri) {
    m_namespaceURI = uri != null ? new CharString(uri) : null;
  }

  
  /**
   * Set namespace URI of this name.
   * 
   * @param uri The name space URI.
   * 
   */
  public final void setNamespaceURI(CharArrayReference uri) {
    m_namespaceURI = uri;
  }

  
  /**
   * Set prefix of this name.  The new prefix is prepended to the current
   * value.
   * 
   * @param prefix The prefix to be set.  If prefix is null the prefix will be
   * erased.
   * 
   */
  public final void setPrefix(CharArrayReference prefix) {
    // Parsing first makes m_localNameOffset point at the current local part before it is used
    // below.
    if (m_isDirty) {
      parse();
    }

    m_prefix = prefix;

    if (m_prefix == null) {
      // Removing the prefix only narrows the window to the local part, without copying. For
      // example, "foo:bar" at offset 0 with length 7 becomes offset 4 with length 3.
      m_length = m_offset + m_length - m_localNameOffset;
      m_offset = m_localNameOffset;
    } else {
      // The old buffer and the offset and length of the old local part are saved because allocate
      // replaces m_source and m_offset, and the local part is copied from them afterwards.
      char[] source   = m_source;
      int offset      = m_localNameOffset;
      int length      = m_length - (m_localNameOffset - m_offset);
      int prefixLength = prefix.getLength();
      
      allocate(prefixLength + 1 + length, false);
      System.arraycopy(prefix.getArray(), prefix.getOffset(), m_source,
                       m_offset, prefixLength);
      m_localNameOffset = m_offset + prefixLength;
      m_source[m_localNameOffset++] = ':';
      System.arraycopy(source, offset, m_source, m_localNameOffset, length);
    }
  }
  
  
  /**
   * Gets the namespace URI for this name.
   * 
   * @param namespaceURI Filled with the namespace uri for this name.
   * 
   */
  public final void getNamespaceURI(XSAnyURI namespaceURI) {
    namespaceURI.attach(getNamespaceURI());
  }

  
  /**
   * Gets the namespace URI for this name.
   * 
   * @return <code>CharArrayReference</code> to the namespace uri for this name.
   * 
   */
  public final CharArrayReference getNamespaceURI() {
    return m_namespaceURI;
  }

  
  /**
   * Gets the prefix for this name.
   * 
   * @return <code>CharArrayReference</code> to the prefix for this name.
   * 
   */
  public final CharArrayReference getPrefix() {
    // Parsing happens only when the value is dirty. A prefix set by a constructor or by setPrefix
    // is returned without reparsing.
    if (m_isDirty) {
      parse();
    }
    
    return m_prefix;
  }

  
  /**
   * Gets the local part for this name.
   * 
   * @param localName Filled with the local part of this name.
   * 
   */
  public final void getLocalName(XSNCName localName) {
    if (m_isDirty) {
      parse();
    }
    
    // The local length is the total length minus the prefix and the colon. For "foo:bar" that is 7
    // - 4 = 3.
    localName.attach(m_source, m_localNameOffset,
                     m_length -  (m_localNameOffset - m_offset));
  }

  
  /**
   * Gets the local part for this name.
   * 
   * @return <code>CharArrayReference</code> to the local part of this name.
   * 
   */
  public final CharArrayReference getLocalName() {
    if (m_isDirty) {
      parse();
    }
    
    // A new CharString is created on every call.
    return new CharString(m_source, m_localNameOffset, m_length -
                          (m_localNameOffset - m_offset));
  }  

  
  /**
   * Parse the name and store the prefix and local offset.
   * 
   */
  void parse() {
    // The scan stops at the first colon. If there is no colon, or the colon is the last character,
    // the whole text is the local name and the prefix is null. For example, "foo:bar" gives prefix
    // "foo" with the local part at offset + 4, while "foo:" has no prefix.
    int length  = m_offset + m_length;

    m_localNameOffset = m_offset;
    
    while (m_localNameOffset < length && m_source[m_localNameOffset] != ':') {
      m_localNameOffset++;
    }
    
    if (++m_localNameOffset >= length) {
      m_localNameOffset = m_offset;
      m_prefix          = null;
    } else {
      // The subsequence starts at relative index 0 and excludes the colon.
      m_prefix = getSubSequence(0, m_localNameOffset - m_offset - 1);
    }
    
    m_isDirty = false;
  }

  
  /**
   * @see AbstractTypedValue#makeDirty()
   * 
   */
  protected void makeDirty() {
    // Changing the text invalidates the resolved URI, so it is released and cleared. Validate
    // resolves it again from the prefix.
    super.makeDirty();
      
    if (m_namespaceURI != null) {
      m_namespaceURI.release();
      m_namespaceURI = null;
    }
  }

  
  //
  // Interface Validatable
  //

  /**
   * @see AbstractTypedValue#validate()
   * 
   */
  public boolean validate() {
    boolean valid = false;
    
    // An empty value is never valid.
    if (m_length > 0) {
      m_isDirty = false;

      int length          = m_offset + m_length;

      m_localNameOffset = m_offset;
      
      while (m_localNameOffset < length && m_source[m_localNameOffset] != ':') {
        m_localNameOffset++;
      }
      
      if (++m_localNameOffset >= length) {
        m_localNameOffset = m_offset;
        m_prefix          = null;
      } else {
        m_prefix = getSubSequence(0, m_localNameOffset - m_offset - 1);
      }
      
      // With no prefix, the whole text must be an NCName. Otherwise the parts before and after the
      // first colon must each be an NCName.
      valid = m_offset == m_localNameOffset ?
        XSNCName.validate(m_source, m_offset, m_length) :
        XSNCName.validate(m_source, m_offset, m_localNameOffset - m_offset - 1) &&
        XSNCName.validate(m_source, m_localNameOffset, m_length - 
                          (m_localNameOffset - m_offset));
    
      // A URI that is already set, whether by a setter or by a cast, is kept. Otherwise the prefix
      // is resolved through the current Context, and a failed resolution makes the value invalid
      // instead of throwing.
      if (m_namespaceURI == null) {
        try {
          m_namespaceURI = Context.getContext().resolve(m_prefix);
        } catch (TLException exception) {
          valid = false;
        }
      }
    }

    return valid;
  }


  /**
   * Get the unique id of the qualified name of this type.
   * 
   * @param qnames Hash table names must be resolved against.
   * 
   * @return The unique id of the qualified name assoicated with this type.
   * 
   */
  public final int getNameUniqueId(QNameTable qnames) {
    return getName(qnames).getUniqueId();
  }

  /**
   * Get the qualified name of this type.
   * 
   * @param qnames Hash table names must be resolved against.
   * 
   * @return The qualified name assoicated with this type.
   * 
   */
  public final QName getName(QNameTable qnames) {
    // The lookup uses only the namespace URI and the local name. The prefix plays no part.
    return qnames.get(getNamespaceURI(), getLocalName());
  }


  /**
   * @see com.drabenix.xml.types.AbstractTypedValue#initialize()
   * 
   */
  protected void initialize() {
    m_typeId = 46;
  }


  //
  // Cast methods
  //
  
  /**
   * @see Castable#castFrom(TypedValue)
   * 
   */
  public void castFrom(TypedValue value) throws TLException {
    // Text sources are attached and then revalidated, which resolves their prefix in the current
    // context. A QName source instead keeps its own namespace URI as a copy, so validate does not
    // resolve the prefix again.
    switch (value.getTypeId()) {
      case 1:
      case 2:
      case 4:
      case 20:
      case 21:
      case 29:
      case 30:
      case 31:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
      case 43:
      case 48:
      case 50:
      case 57:
      case 58:
        attach(value.getArray(), value.getOffset(), value.getLength());
        break;
        
      case 46:
        XSQName qname = (XSQName)value;
        CharArrayReference namespaceURI = qname.getNamespaceURI();
        castAttach(qname, false);
        setNamespaceURI(namespaceURI != null ? namespaceURI.copy(true) : null);
        break;
        
      default:
        illegalCast(value);
    }

    if (!isEmpty()) {
      if (m_isDirty && !validate()) {
        invalidCast(value);
      }
          
      validateExtended();
    }
  }


  //
  // Interface Comparable
  //
  
  /**
   * @see com.drabenix.xml.types.TypedValue#compare(com.drabenix.xml.types.TypedValue)
   * 
   */
  public int compare(TypedValue value) throws TLException {
    // This method returns only 0 or -1, so it tests equality and does not order values. The prefix
    // is ignored: "a:x" and "b:x" with the same URI compare as equal, and two null URIs match each
    // other.
    assert value != null    : "XSQName::compare(): typedValue is null.";
    assert value instanceof XSQName : "XSQName::compare(): not a QName.";
    
    XSQName otherQName = (XSQName)value;
      
    CharArrayReference otherNamespaceURI  = otherQName.getNamespaceURI();
    CharArrayReference otherLocalName     = otherQName.getLocalName();
    
    return m_namespaceURI == null ?
      (otherNamespaceURI == null && getLocalName().equals(otherLocalName) ?
        0 : -1) :
      (otherNamespaceURI != null && otherNamespaceURI.equals(m_namespaceURI)
        && otherLocalName.equals(getLocalName()) ? 0 : -1);
  }


  //
  // Interface AbstractTypedValue
  //
  
  /**
   * @see AbstractTypedValue#hashCode()
   * 
   */
  public int hashCode() {
    return m_namespaceURI != null ? m_namespaceURI.hashCode() ^ 
        super.hashCode() : super.hashCode();
  }

  
  /**
   * @see AbstractTypedValue#getQName()
   * 
   */
  public QName getQName() {
    // The resulting QName carries no prefix.
    return new QName(m_namespaceURI, getLocalName());
  }
  
  
  //
  // Java Support Methods
  // 

  /**
   * Attaches the <code>QName</code> to this value.
   * 
   * @param qname QName value to be attached.
   *
   */
  public final void attach(QName qname) {
    assert qname != null  : "XSQName::attach(): name is null.";
    // Only the local name and the URI are stored, so the resulting value has no prefix.
    attach(qname.getLocalName());
    setNamespaceURI(qname.getNamespaceURI());
  }


  /**
   * Attaches the qualified name to this value.
   * 
   * @param prefix Prefix part of the qualified name.  Can be null.
   * @param namespaceURI Namespace URI of the qualified name.
   * @param name Local part of the qualified name.
   *
   */
  public final void attach(CharArrayReference prefix,
                           CharArrayReference namespaceURI,
                           CharArrayReference name) {
    assert name != null  : "XSQName::attach(): localName is null.";
    
    // This builds "prefix:name" in a newly allocated buffer. For example, "ns" and "item" give the
    // 7 characters "ns:item". Without a prefix the name is attached unchanged.
    if (prefix != null) {
      int prefixLength  = prefix.length();
      int nameLength    = name.length();
      
      allocate(prefixLength + nameLength + 1);
      System.arraycopy(prefix.getArray(), prefix.getOffset(), m_source,
                       m_offset, prefixLength);
      m_source[m_offset + prefixLength] = ':';
      System.arraycopy(name.getArray(), name.getOffset(), m_source,
                       m_offset + prefixLength + 1, nameLength);
    } else {
      attach(name);
    }
    
    // The URI is set even when it is null, which replaces any earlier URI.
    setNamespaceURI(namespaceURI);
  }


  /**
   * Attaches the qualified name to this value.
   * 
   * @param prefix Prefix part of the qualified name.  Can be null.
   * @param namespaceURI Namespace URI of the qualified name.
   * @param name Local part of the qualified name.
   *
   */
  public final void attach(CharArrayReference prefix,
                           String namespaceURI,
                           String name) {
    assert name != null  : "XSQName::attach(): localName is null.";
    
    if (prefix != null) {
      int prefixLength  = prefix.length();
      int nameLength    = name.length();
      
      allocate(prefixLength + nameLength + 1);
      System.arraycopy(prefix.getArray(), prefix.getOffset(), m_source,
                       m_offset, prefixLength);
      m_source[m_offset + prefixLength] = ':';
      name.getChars(0, name.length(), m_source, m_offset + prefixLength + 1);
    } else {
      attach(name);
    }
    
    setNamespaceURI(namespaceURI);
  }


  /**
   * Attaches the <code>QName</code> with the specified prefix to this value.
   * 
   * @param prefix Prefix part of the qualified name.  Can be null.
   * @param qname QName value to be attached.
   *
   */
  public final void attach(CharArrayReference prefix,
                           QName qname) {
    assert qname != null  : "XSQName::attach(): name is null.";
    
    attach(prefix, qname.getNamespaceURI(), qname.getLocalName());
  }
}
