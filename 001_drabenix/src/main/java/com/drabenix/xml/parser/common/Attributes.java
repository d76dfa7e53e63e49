/*
 * Holds the attributes of one element as parallel arrays filled from index 0 up to the count. The
 * add overloads fill them, and clear empties them so one instance can be reused. Names come either
 * from the typed add or later from setQName, which also refuses a unique id already claimed since
 * the last clear; the QName lookups then scan linearly by unique id or by equals. Type annotations
 * are created lazily and mark namespace declarations, which decides how store and bindTo emit each
 * entry. The store methods write entries in order, either with consecutive node ids or through one
 * reused meta node, and the arrays double whenever an add would fill them.
 */
package com.drabenix.xml.parser.common;

import com.drabenix.error.TLException;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;

public class Attributes {

  /**
   * Number of filled slots; every array holds meaningful data only below this index, and
   * ensureCapacity keeps it strictly below the array length.
   */
  protected int                 m_count          = 0;
  /**
   * Left null by the untyped add overloads until setQName fills the slot; the QName lookups call
   * getUniqueId or equals on every slot below m_count, so names must be set before those lookups
   * run.
   */
  private QName[]               m_names;
  private CharArrayReference[]  m_prefixes;
  private CharArrayReference[]  m_localNames;
  private CharArrayReference[]  m_values;
  private int[]                 m_depths;
  /**
   * Overwritten by each add and not reset by clear.
   */
  private char[]                m_quoteTypes;
  /**
   * Null until getTypeAnnotation creates one or the typed add supplies one; clear keeps the
   * objects and resets them instead of discarding them.
   */
  private TypeAnnotation[]      m_typeAnnotations;
  /**
   * Holds -1 for entries added through the six-argument add; the other two untyped add overloads
   * leave it at 0, since new arrays start zeroed and clear zeroes it.
   */
  private int[]                 m_lineNumbers;
  private int[]                 m_lineOffsets;
  /**
   * Unique ids claimed through setQName since the last clear; the add overloads never record into
   * it, so names given to the typed add are not checked for duplicates.
   */
  private final BitVector       m_unique;
  /**
   * Created on the first store(NodeOutputSequence) call and reused for every entry afterwards.
   */
  private AttributeMetaNode     m_attributeMetaNode;

  protected static final int    DEFAULT_INITIAL_SIZE = 16;
  protected static final CharString  XMLNS    = new CharString("xmlns");

  // ----------------------------------------------------------------------
  // Constructors
  // ----------------------------------------------------------------------

  public Attributes() {
    this(DEFAULT_INITIAL_SIZE);
  } // Attributes(void)

  /**
   * All nine arrays start with the same length; ensureCapacity looks only at m_names.length and
   * relies on the others matching it.
   */
  public Attributes(int initialSize) {
    m_names = new QName               [initialSize];
    m_prefixes = new CharArrayReference      [initialSize];
    m_values = new CharArrayReference      [initialSize];
    m_depths = new int[initialSize];

    m_localNames = new CharArrayReference[initialSize];
    m_quoteTypes = new char[initialSize];
    m_typeAnnotations = new TypeAnnotation[initialSize];
    m_lineNumbers = new int[initialSize];
    m_lineOffsets = new int[initialSize];
    m_unique = new BitVector();
  } // Attributes(int)

  public final int getLength() {
    return m_count;
  } // getLength(void)

  public final CharArrayReference getPrefix(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getPrefix(): index is out of bounds.";

    return m_prefixes[index];
  } // getPrefix(int)

  public final CharArrayReference getLocalName(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getLocalName(): index is out of bounds.";

    return m_localNames[index];
  } // getLocalName(int)

  public final QName getQName(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getQName(): index is out of bounds.";

    return m_names[index];
  } // getQName(int)

  public final int getDepth(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getDepth(): index is out of bounds.";

    return m_depths[index];
  } // getDepth(int)

  public final CharArrayReference getValue(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getValue(): index is out of bounds.";

    return m_values[index];
  } // getValue(int)

  public final char getQuoteValue(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getQuoteValue(): index is out of bounds.";

    return m_quoteTypes[index];
  } // getQuoteValue(int)

  public final int getLineNumber(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getQuoteValue(): index is out of bounds.";

    return m_lineNumbers[index];
  } // getLineNumber(int)


  public final int getLineOffset(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getQuoteValue(): index is out of bounds.";

    return m_lineOffsets[index];
  } // getLineOffset(int)


  /**
   * Returns a double quote when no entry matches; the first matching entry wins.
   */
  public char getQuoteValue(QName qName) {
    char result = '"';
    int uniqueId = qName.getUniqueId();

    for(int i = 0; i < m_count; i++) {
      if (m_names[i].getUniqueId() == uniqueId) {
        result = m_quoteTypes[i];
        break;
      }
    }
    return result;
  }


  /**
   * Returns the first matching index or -1; getTypeAnnotation(QName) turns that -1 into null.
   */
  public int getIndex(QName name) {
    int result = -1;
    int uniqueId = name.getUniqueId();

    for(int i = 0; i < m_count; i++) {
      if (m_names[i].getUniqueId() == uniqueId) {
        result = i;
        break;
      }
    }
    return result;
  }

  /**
   * This method uses the QName's unique id, getUniqueId(), to
   * quickly search a set of QNames(unique ids) for this value.
   */
  public CharArrayReference getValue(QName qName) {
    // Stays null when no entry has the same unique id; only the first match is returned.
    CharArrayReference result = null;
    int uniqueId = qName.getUniqueId();

    for(int i = 0; i < m_count; i++) {
      if (m_names[i].getUniqueId() == uniqueId) {
        result = m_values[i];
        break;
      }
    }
    return result;
  }

  /**
   * This method is a safer alternative to the getValue(QName).  It does
   * not use the QName's unique id in its search.
   */
  public CharArrayReference getValueSafe(QName qName) {
    // Stays null when no entry is equal; the first equal entry wins.
    CharArrayReference result = null;

    for(int i = 0; i < m_count; i++) {
      if ( m_names[i].equals(qName) ) {
        result = m_values[i];
        break;
      }
    }
    return result;
  }


  public final TypeAnnotation getTypeAnnotation(int index) {
    assert index >= 0 && index < m_count :
      "Attributes::getTypeAnnotation(): index is out of bounds.";

    // Calling this getter changes state: afterwards isNamespace and isSpecial see a non-null
    // annotation for this slot.
    if (m_typeAnnotations[index] == null) {
      m_typeAnnotations[index] = new TypeAnnotation();
      m_typeAnnotations[index].setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
    }

    return m_typeAnnotations[index];
  } // getTypeAnnotation(int)

  public final TypeAnnotation getTypeAnnotation(QName name) {
    int index = getIndex(name);
    return (index < 0) ? null : getTypeAnnotation(index);
  } // getTypeAnnotation(QName)


  /**
   * When the id is already claimed the slot is left unchanged and false is returned. For example,
   * two attributes with the same name give true and then false, and the second slot keeps its
   * earlier name, which is null after an untyped add.
   */
  public boolean setQName(int index, QName qName) {
    assert index >= 0 && index < m_count :
      "Attributes::setQName(): index is out of bounds.";

    boolean isUnique;
    int uniqueId = qName.getUniqueId();

    if (m_unique.test(uniqueId)) {
      isUnique = false;

    } else {
      m_unique.set(uniqueId);
      m_names[index] = qName;
      isUnique = true;
    }
    return isUnique;
  } // setQName(int, QName)

  /**
   * Adds an XML attribute.
   */
  public void add(CharArrayReference prefix, CharArrayReference localName, CharArrayReference value,
                   int depth, char quoteType)
  {
     assert value != null : "Attributes::add(): value is null.";

     // This overload leaves the name, type annotation and line fields of the slot as they were.
     ensureCapacity();
     m_prefixes[m_count] = prefix;

     m_values[m_count] = value;

     m_localNames[m_count] = localName;

     m_depths[m_count] = depth;

     m_quoteTypes[m_count] = quoteType;

     m_count++;
  } // add(CharArrayReference, CharArrayReference, CharArrayReference, int, char)


  /**
   * Adds a typed attribute.
   */
  public void add(CharArrayReference prefix, QName name, CharArrayReference value,
                   int depth, TypeAnnotation annotation, char quoteType)
  {
     assert value != null : "Attributes::add(): value is null.";

     ensureCapacity();

     m_prefixes[m_count] = prefix;
     m_names[m_count] = name;
     // The local name is taken from the QName so getLocalName and getQName agree for typed
     // entries.
     m_localNames[m_count] = name.getLocalName();

     m_values[m_count] = value;

     m_depths[m_count] = depth;
     m_quoteTypes[m_count] = quoteType;
     m_typeAnnotations[m_count] = annotation;

     m_count++;
  } // add(CharArrayReference, QName, CharArrayReference, int, TypeAnnotation, char)


  public void add(CharArrayReference prefix, CharArrayReference localName, CharArrayReference value,
                  int depth, char quoteType, boolean isNamespace)
  {
      // -1 for both line and offset marks the position as unknown.
      add(prefix, localName, value, depth, quoteType, isNamespace, -1, -1);
  }

  public void add(CharArrayReference prefix, CharArrayReference localName, CharArrayReference value,
                  int depth, char quoteType, boolean isNamespace, int line, int offset)
  {
    assert value != null : "Attributes::add(): value is null.";

    ensureCapacity();
    m_prefixes[m_count]       = prefix;
    m_localNames[m_count]     = localName;
    m_values[m_count]         = value;
    m_depths[m_count]         = depth;
    m_quoteTypes[m_count]     = quoteType;
    m_lineNumbers[m_count]    = line;
    m_lineOffsets[m_count]    = offset;
    m_count++;

    // The count is incremented first because getTypeAnnotation asserts that the index is below
    // m_count; the call also creates the annotation before marking it.
    if (isNamespace) {
      getTypeAnnotation(m_count - 1).makeNamespaceAttribute();
    }

  } // add

  /**
   * Every value is released, so each slot below m_count must hold a non-null value, as add
   * asserts. Annotations are reset to xs:anySimpleType, the same default that getTypeAnnotation
   * creates.
   */
  public void clear() {
    for (int i = 0; i < m_count; i++) {
      m_localNames[i] = null;
      m_prefixes[i] = null;
      m_values[i].release();
      m_values[i] = null;
      m_depths[i] = 0;
      m_names[i] = null;
      m_lineNumbers[i] = 0;
      m_lineOffsets[i] = 0;
      if (m_typeAnnotations[i] != null) {
        m_typeAnnotations[i].reset();
        m_typeAnnotations[i].setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
      }
    }

    // Clearing the unique ids lets setQName accept the same names again for the next element.
    m_unique.clear();
    m_count = 0;
  }

  public boolean isNamespace(int index) {
    return m_typeAnnotations[index] != null &&
            m_typeAnnotations[index].isNamespaceAttribute();
  } // isNamespace

  public final boolean isSpecial(int index) {
    return m_typeAnnotations[index] != null &&
            m_typeAnnotations[index].isSpecialAttribute();
  } // isSpecial

  /**
   * True for an empty set; false as soon as one entry has no annotation or a non-special one.
   */
  public final boolean isSpecial() {
    for(int i = 0; i < m_count; i++) {
      if (m_typeAnnotations[i] == null ||
               !m_typeAnnotations[i].isSpecialAttribute() ) {
        return false;
      }
    }
    return true;
  } // isSpecial
 
  public final int store(OutputSequence outputSequence, int firstNodeId) throws
          TLException
  {
    assert outputSequence != null :
            "Attributes::store(): outputSequence is null.";

    // One node id per entry, in order. For example, firstNodeId 10 with three entries writes ids
    // 10, 11 and 12 and returns 13 for the caller's next node.
    int nodeId = firstNodeId;

    for(int i = 0; i < m_count; i++, nodeId++) {
      if ( isNamespace(i) ) {
        // Namespace entries are written with their prefix and value only; the QName and annotation
        // are not passed.
        outputSequence.storeNamespace(nodeId,
                                       m_prefixes[i],
                                       m_values[i],
                                       m_depths[i],
                                       null,
                                       true);
      } else {
        outputSequence.storeAttribute(nodeId,
                                       m_prefixes[i],
                                       m_names[i],
                                       m_values[i],
                                       m_depths[i],
                                       m_typeAnnotations[i],
                                       null,
                                       true);
      }
    }

    return nodeId;
  }

  /**
   * Same as the other store, but every depth is shifted: a stored depth of 2 with depthDelta 3 is
   * written as 5.
   */
  public final int store(OutputSequence outputSequence, int firstNodeId, int depthDelta) throws
                TLException
  {
    assert outputSequence != null :
              "Attributes::store(): outputSequence is null.";

    int nodeId = firstNodeId;

    for(int i = 0; i < m_count; i++, nodeId++) {
      if ( isNamespace(i) ) {
         outputSequence.storeNamespace(nodeId,
                                       m_prefixes[i],
                                       m_values[i],
                                       m_depths[i] + depthDelta,
                                       null,
                                       true);
      } else {
        outputSequence.storeAttribute(nodeId,
                                      m_prefixes[i],
                                      m_names[i],
                                      m_values[i],
                                      m_depths[i] + depthDelta,
                                      m_typeAnnotations[i],
                                      null,
                                      true);
      }
    }

    return nodeId;

    }

    public final void bindTo(int index, AttributeMetaNode attributeMetaNode) {
      assert index >= 0 && index < m_count :
          "Attributes::bindTo(): index is out of bounds.";

      assert attributeMetaNode != null :
          "Attributes::bindTo(): attributeMetaNode is null.";

      // A namespace entry's name is rebuilt from its prefix. Prefix p gives a QName with the
      // null-reference namespace and local name p, with xmlns as the node prefix (the xmlns:p
      // form). No prefix gives local name xmlns with no node prefix, the default declaration.
      if ( isNamespace(index) ) {
        attributeMetaNode.setPrefix(null);
        QName name;
        CharArrayReference prefix = m_prefixes[index];

        if (prefix != null) {
            name = new QName( CharArrayReference.NULL_REFERENCE, prefix);
        } else {
          name = new QName( null, XMLNS );
        }

        attributeMetaNode.setPrefix( (prefix != null) ? XMLNS : null );
        attributeMetaNode.setQName(name);
        attributeMetaNode.setQuoteType(m_quoteTypes[index]);

        attributeMetaNode.setValue(m_values[index]);
        attributeMetaNode.setDepth(m_depths[index]);
        attributeMetaNode.setTypeAnnotation(m_typeAnnotations[index]);

        // Whitespace around the name and the equals sign is cleared, since the slot records none,
        // and the node is marked complete.
        attributeMetaNode.setWhiteSpaceAfterEquals(null);
        attributeMetaNode.setWhiteSpaceBeforeEquals(null);
        attributeMetaNode.setWhiteSpaceBeforeName(null);
        attributeMetaNode.setIsComplete(true);
      } else {

        // Ordinary attributes copy the stored prefix and QName directly; the annotation may be
        // null if it was never created.
        attributeMetaNode.setPrefix(m_prefixes[index]);
        attributeMetaNode.setQName(m_names[index]);
        attributeMetaNode.setQuoteType (m_quoteTypes[index]);
        attributeMetaNode.setValue( m_values[index]);
        attributeMetaNode.setDepth (m_depths[index]);
        attributeMetaNode.setTypeAnnotation(m_typeAnnotations[index]);

        attributeMetaNode.setWhiteSpaceAfterEquals(null);
        attributeMetaNode.setWhiteSpaceBeforeEquals(null);
        attributeMetaNode.setWhiteSpaceBeforeName(null);
        attributeMetaNode.setIsComplete(true);
      }
    }

    /**
     * The same AttributeMetaNode instance is passed on every call and is overwritten by the next
     * bindTo, so a sequence that keeps the reference sees only the last entry's state.
     */
    public final void store(NodeOutputSequence nodeOutputSequence) throws TLException {
      assert nodeOutputSequence != null :
     "Attributes::store(): nodeOutputSequence is null.";

     if (m_attributeMetaNode == null) {
       m_attributeMetaNode = new AttributeMetaNode();
     }

     for(int i = 0; i < m_count; i++) {
       if ( isNamespace(i) ) {
         bindTo(i, m_attributeMetaNode);
         nodeOutputSequence.storeNamespace (m_attributeMetaNode);
       } else {
         bindTo(i, m_attributeMetaNode);
         nodeOutputSequence.storeAttribute (m_attributeMetaNode);
       }
     }
  } // store


  /**
   * Re-allocates all internal arrays to support a larger size
   */
  protected void reallocate(int oldBufferSize, int newBufferSize) {
    // Copies the first oldBufferSize slots of each array. All nine arrays must be replaced
    // together to stay index-aligned, and newBufferSize must not be smaller than oldBufferSize or
    // arraycopy throws.
    QName[] names = new QName[newBufferSize];
    System.arraycopy(m_names, 0, names, 0, oldBufferSize);
    m_names = names;

    CharArrayReference[] prefixes = new CharArrayReference[newBufferSize];
    System.arraycopy(m_prefixes, 0, prefixes, 0, oldBufferSize);
    m_prefixes = prefixes;

    CharArrayReference[] values = new CharArrayReference[newBufferSize];
    System.arraycopy(m_values, 0, values, 0, oldBufferSize);
    m_values = values;

    int[] depths = new int[newBufferSize];
    System.arraycopy(m_depths, 0, depths, 0, oldBufferSize);
    m_depths = depths;

    CharArrayReference[] localNames = new CharArrayReference[newBufferSize];
    System.arraycopy(m_localNames, 0, localNames, 0, oldBufferSize);
    m_localNames = localNames;

    char[] quoteTypes = new char[newBufferSize];
    System.arraycopy(m_quoteTypes, 0, quoteTypes, 0, oldBufferSize);
    m_quoteTypes = quoteTypes;

    TypeAnnotation[] typeAnnotations = new TypeAnnotation[newBufferSize];
    System.arraycopy(m_typeAnnotations, 0, typeAnnotations, 0, oldBufferSize);
    m_typeAnnotations = typeAnnotations;

    int[] lineNumbers = new int[newBufferSize];
    System.arraycopy(m_lineNumbers, 0, lineNumbers, 0, oldBufferSize);
    m_lineNumbers = lineNumbers;

    int[] lineOffsets = new int[newBufferSize];
    System.arraycopy(m_lineOffsets, 0, lineOffsets, 0, oldBufferSize);
    m_lineOffsets = lineOffsets;
  }



  /**
   * Ensures that there is sufficient space in the internal arrays
   * for at least one more entry.
   */
  private void ensureCapacity() {
    //The Capacity is increased by a factor of 2.
    if (m_count + 1 >= m_names.length) {
      // Growth happens when m_count + 1 reaches the length. With 16 slots, an add at m_count 15
      // grows the arrays to 32 before writing slot 15, so one slot always stays free.
      reallocate(m_names.length, m_names.length << 1);
    }
  } // ensureCapacity

} // class Attributes
