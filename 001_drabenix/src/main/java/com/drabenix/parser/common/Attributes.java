package com.drabenix.parser.common;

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

/**
 * A list of attributes kept in parallel arrays rather than as individual
 * attribute objects. This class is used in XML parsing to keep track of
 * attributes.
 */
public class Attributes {

    /**
     * The number of attributes currently in the list.
     */
    protected int m_count = 0;

    /**
     * An array of QNames that correspond to the attributes.
     */
    private QName[]   m_names;

    /**
     * An array of prefixes that correspond to the attributes.
     */
    private CharArrayReference[] m_prefixes;

    /**
     * An array of local names that correspond to the attributes.
     */
    private CharArrayReference[] m_localNames;

    /**
     * An array of values that correspond to the attributes.
     */
    private CharArrayReference[] m_values;

    /**
     * An array of depths that correspond to the attributes.
     */
    private int[] m_depths;

    /**
     * An array of quoteTypes that correspond to the attributes.
     */
    private char[] m_quoteTypes;

    /**
     * An array of type annotations for the attributes.
     */
    private TypeAnnotation[] m_typeAnnotations;

    /**
     * An array of line numbers in the document for the attributes.
     */
    private int[] m_lineNumbers;

    /**
     * An array of line offsets in the document for the attributes.
     */
    private int[] m_lineOffsets;

    /**
     * A bit vector to keep track of whether an attribute is unique or not.
     */
    private final BitVector m_unique;

    /** The attribute meta node used for storage. */
    private AttributeMetaNode m_attributeMetaNode;

    /**
     * The default initial size for the array.
     */
    protected static final int DEFAULT_INITIAL_SIZE = 16;

    /**
     * XMLNS constant.
     */
    protected static final CharString XMLNS = new CharString("xmlns");

    /**
     * Creates a new Attributes object.
     */
    public Attributes() {
        // With 16 slots, ensureCapacity grows the arrays to 32 when the 16th attribute is added,
        // that is, when m_count is 15.
        this(DEFAULT_INITIAL_SIZE);
    }

    /**
     * Creates a new Attributes object.
     *
     * @param initialSize The initial size of the arrays.
     */
    public Attributes(int initialSize) {
        m_names          = new QName[initialSize];
        m_prefixes       = new CharArrayReference[initialSize];
        m_values         = new CharArrayReference[initialSize];
        m_depths         = new int[initialSize];
        m_localNames     = new CharArrayReference[initialSize];
        m_quoteTypes     = new char[initialSize];
        m_typeAnnotations = new TypeAnnotation[initialSize];
        m_lineNumbers    = new int[initialSize];
        m_lineOffsets    = new int[initialSize];
        // The unique-name bit vector is sized independently of initialSize because it is indexed
        // by name id, not by position.
        m_unique         = new BitVector();
    }

    /**
     * Returns the number of attributes in this list.
     *
     * @return The number of attributes in this list.
     */
    public final int getLength() {
        return m_count;
    }

    /**
     * Look up a given index's prefix String.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.
     *
     * @param index The index to lookup.
     * @return The prefix.
     */
    public final CharArrayReference getPrefix(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getPrefix(): index is out of bounds.";

        return m_prefixes[index];
    }

    /**
     * Look up a given index's local name String.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.
     *
     * @param index The index to lookup.
     * @return The local name.
     */
    public final CharArrayReference getLocalName(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getLocalName(): index is out of bounds.";

        return m_localNames[index];
    }

    /**
     * Look up a given index's qName.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.
     *
     * @param index The index to lookup.
     * @return The qName.
     */
    public final QName getQName(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getQName(): index is out of bounds.";

        return m_names[index];
    }

    /**
     * Look up a given index's depth.  If the index is invalid an assertion is
     * thrown, but if assertions are disabled, the result of the lookup is
     * arbitrary.
     *
     * @param index The index to lookup.
     * @return The depth
     */
    public final int getDepth(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getDepth(): index is out of bounds.";

        return m_depths[index];
    }

    /**
     * Returns the CharArrayReference for the given index.  If the index is
     * invalid an assertion is thrown, but if assertions are disabled the result
     * of the lookup is arbitrary.
     *
     * @param index The index to lookup.
     * @return The value.
     */
    public final CharArrayReference getValue(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getValue(): index is out of bounds.";

        return m_values[index];
    }

    /**
     * Returns the quote type for the given index.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.
     *
     * @param index The index to lookup.
     * @return The quote type.
     */
    public final char getQuoteValue(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getQuoteValue(): index is out of bounds.";

        return m_quoteTypes[index];
    }

    /**
     * Returns the line number for the given index.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.  The result may be -1 indicating that no line number
     * was associated with the attribute.
     *
     * @param index The index to lookup.
     * @return The line number.
     */
    public final int getLineNumber(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getQuoteValue(): index is out of bounds.";

        return m_lineNumbers[index];
    }

    /**
     * Returns the line offset for the given index.  If the index is invalid an
     * assertion is thrown, but if assertions are disabled the result of the
     * lookup is arbitrary.  The result may be -1 indicating that no line number
     * was associated with the attribute, in which case the value of this result
     * is potentially meaningless.
     *
     * @param index The index to lookup.
     * @return The line offset.
     */
    public final int getLineOffset(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getQuoteValue(): index is out of bounds.";

        return m_lineOffsets[index];
    }

    /**
     * Returns the quote char of the attribute. If the given qName isn't
     * found, this method returns double quote (").
     *
     * @param qName The qName to search for.
     *
     * @return A char representing the quote type or '"'.
     */
    public char getQuoteValue(QName qName) {
        // If the name is absent, a double quote is returned, so callers cannot tell whether the
        // name was found or actually used '"'.
        char result = '"';

        int uniqueId = qName.getUniqueId();

        for( int i = 0; i < m_count; i++ )
        {
            // Every entry below m_count must have a name, either from setQName or from the QName
            // form of add. A slot with a null name throws a NullPointerException here.
            if( m_names[i].getUniqueId() == uniqueId )
            {
                result = m_quoteTypes[i];
                break;
            }
        }

        return result;
    } // End of getQuoteValue(QName).

    /**
     * Searches for the qName in this list and returns its index.  If the qName
     * isn't found, this method returns -1.
     *
     * @param name The qName to search for.
     *
     * @return An integer representing the index of the given QName or -1 if
     *         not found.
     */
    public int getIndex(QName name) {
        int result = -1;

        int uniqueId = name.getUniqueId();
        for( int i = 0; i < m_count; i++ )
        {
            // Entries are compared by unique id and the first match wins. If a name occurs more
            // than once, later entries are never found.
            if( m_names[i].getUniqueId() == uniqueId )
            {
                result = i;
                break;
            }
        }

        return result;
    } // End of getIndex(QName).

    /**
     * Searches for the qName in this list and returns its value.  If the qName
     * isn't found, this method returns null.
     *
     * @param qName The qName to search for.
     * @return The CharArrayReference
     * corresponding to the given QName.
     */
    public CharArrayReference getValue(QName qName) {
        CharArrayReference result = null;

        int uniqueId = qName.getUniqueId();

        for( int i = 0; i < m_count; i++ )
        {
            if( m_names[i].getUniqueId() == uniqueId )
            {
                result = m_values[i];
                break;
            }
        }

        return result;
    }

    /**
     * Searches for the qName in this list and returns its value.  If the qName
     * isn't found, this method returns null.  Unlike 'getValue(QName)', this
     * method compares names with QName.equals() instead of unique ids.
     *
     * @param qName The qName to search for.
     * @return The CharArrayReference corresponding to the given
     * QName.
     */
    public CharArrayReference getValueSafe(QName qName) {
        CharArrayReference result = null;

        for( int i = 0; i < m_count; i++ )
        {
            // Here, too, every slot below m_count must already hold a non-null QName.
            if( m_names[i].equals( qName ) )
            {
                result = m_values[i];
                break;
            }
        }

        return result;
    }

    /**
     * Looks up the type annotation for the given index.  If the index is
     * invalid an assertion is thrown, but if assertions are disabled, the
     * result of the lookup is arbitrary.  This method creates a type
     * annotation with schema type xs:anySimpleType if none is set yet.
     *
     * @param index The index to lookup.
     *
     * @return The type annotation found.
     */
    public final TypeAnnotation getTypeAnnotation(int index) {
        assert 0 <= index && index < m_count
            : "Attributes::getTypeAnnotation(): index is out of bounds.";

        // Lazy creation means that calling this getter makes the slot non-null, so it affects any
        // later check that tests for a null annotation.
        if( m_typeAnnotations[index] == null ) {
            m_typeAnnotations[index] = new TypeAnnotation();
            m_typeAnnotations[index].setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
        }

        return m_typeAnnotations[index];
    } // End of getTypeAnnotation(int).

    /**
     * Looks up the type annotation for the given QName. 
     * @return The type annotation found, or null if the name is not in this list.
     */
    public final TypeAnnotation getTypeAnnotation(QName name) {
        int index = getIndex(name);
        return (index < 0) ? null : getTypeAnnotation(index);
    } // End of getTypeAnnotation(QName).

    /**
     * Sets the name for an attribute at a particular index.  This method
     * returns true if successful, else returns false if name is not unique. 
     * This method throws an assertion if index is invalid, but if assertions
     * are disabled the effect is undefined.
     *
     * @param index The attribute index.
     * @param qName The qName.
     *
     * @return True if successful, else false if name is not unique.
     */
    public boolean setQName(int index, QName qName) {
        assert 0 <= index && index < m_count
            : "Attributes::setQName(): index is out of bounds.";

        boolean isUnique;

        int uniqueId = qName.getUniqueId();

        /*
         * Only set the name if no attribute with the same name has been
         * set already.
         */
        if( m_unique.test(uniqueId) )
            isUnique = false;
        else
        {
            // The bit is keyed by uniqueId, not by index, so a name is rejected if any entry took
            // it since the last clear. On a duplicate, the slot's name is left as it was, which is
            // null for entries added without a QName.
            m_unique.set(uniqueId);
            m_names[index] = qName;
            isUnique = true;
        }

        return isUnique;
    } // End of setQName(int, QName).

    /**
     * Add a new attribute.
     *
     * @param prefix The prefix of the attribute.
     * @param localName The local name of the attribute
     * @param value The value of the attribute.
     * @param depth The depth of the attribute.
     * @param quoteType The quote type of the attribute.
     */
    public void add(CharArrayReference prefix, CharArrayReference localName,
                    CharArrayReference value, int depth, char quoteType) {
        assert value != null :
            "Attributes::add(): value is null.";

        // This form leaves the name, line number, line offset and annotation slots as they were.
        // The name must be set afterwards with setQName before any lookup by QName.
        ensureCapacity();

        m_prefixes[m_count]   = prefix;
        m_values[m_count]     = value;
        m_localNames[m_count] = localName;
        m_depths[m_count]     = depth;
        m_quoteTypes[m_count] = quoteType;
        m_count++;
    }

    /**
     * Add a new attribute.
     *
     * @param prefix The prefix of the attribute.
     * @param name The qualified name of the attribute.
     * @param value The value of the attribute.
     * @param depth The depth of the attribute.
     * @param typeAnnotation The typeAnnotation of the attribute
     * @param quoteType The quote type of the attribute.
     */
    public void add(CharArrayReference prefix, QName name,
                    CharArrayReference value, int depth,
                    TypeAnnotation typeAnnotation, char quoteType) {
        assert value != null :
            "Attributes::add(): value is null.";

        // The local name is taken from the QName, so name must not be null. The line number and
        // offset slots are not written here.
        ensureCapacity();

        m_prefixes[m_count]   = prefix;
        m_names[m_count]      = name;
        m_localNames[m_count] = name.getLocalName();
        m_values[m_count]     = value;
        m_depths[m_count]     = depth;
        m_quoteTypes[m_count] = quoteType;
        m_typeAnnotations[m_count] = typeAnnotation;
        m_count++;
    }

    /**
     * Add a new attribute, possibly a namespace declaration.
     *
     * @param prefix The prefix of the attribute.
     * @param localName The local name of the attribute.
     * @param value The value of the attribute.
     * @param depth The depth of the attribute.
     * @param quoteType The quote type of the attribute.
     * @param isNamespace If true this attribute is a namespace declaration
     */
    public void add(CharArrayReference prefix, CharArrayReference localName,
                    CharArrayReference value, int depth, char quoteType,
                    boolean isNamespace) {
        add(prefix, localName, value, depth, quoteType, isNamespace, -1, -1);
    }

    /**
     * Add a new attribute, possibly a namespace declaration.
     *
     * @param prefix The prefix of the attribute.
     * @param localName The local name of the attribute.
     * @param value The value of the attribute.
     * @param depth The depth of the attribute.
     * @param quoteType The quote type of the attribute.
     * @param isNamespace If true this attribute is a namespace declaration
     * @param line The line number of the attribute in the document, default is -1.
     * @param offset The line offset of the attribute in the document, default is -1.
     */
    public void add(CharArrayReference prefix, CharArrayReference localName,
                    CharArrayReference value, int depth, char quoteType,
                    boolean isNamespace, int line, int offset) {
        assert value != null :
        "Attributes::add(): value is null.";

        ensureCapacity();

        m_prefixes[m_count]      = prefix;
        m_localNames[m_count]    = localName;
        m_values[m_count]        = value;
        // Writing all slots before incrementing m_count, and incrementing before the namespace
        // check, matters because getTypeAnnotation asserts index < m_count. Calling it with
        // m_count - 1 after the increment is what allows the new slot to get an annotation.
        m_depths[m_count]        = depth;
        m_quoteTypes[m_count]    = quoteType;
        m_lineNumbers[m_count]   = line;
        m_lineOffsets[m_count]   = offset;
        m_count++;

        if (isNamespace)
            getTypeAnnotation(m_count - 1).makeNamespaceAttribute();
    }

    /**
     * Deletes all stored attribute data.
     */
    public void clear() {
        for( int i = 0; i < m_count; i++ ) {
            m_localNames[i] = null;
            m_prefixes[i]   = null;

            // Each stored value is released before its slot is dropped, so every index below
            // m_count must hold a non-null value. The add methods assert this, but only when
            // assertions are enabled.
            m_values[i].release();
            m_values[i]   = null;

            m_depths[i]   = 0;
            m_names[i]    = null;

            m_lineNumbers[i] = 0;
            m_lineOffsets[i] = 0;

            // Annotations are reset in place rather than set to null, so the objects are reused by
            // later entries that occupy the same slot.
            if( m_typeAnnotations[i] != null ) {
                m_typeAnnotations[i].reset();
                m_typeAnnotations[i].setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
            }
        }

        // Without this reset, setQName would keep rejecting every name used before clear() as a
        // duplicate.
        m_unique.clear();

        m_count = 0;
    }

    /**
     * Determine if a given index contains a namespace attribute. 
     * @return Returns true if the index refers to a namespace attribute.
     */
    public boolean isNamespace(int index) {
        // No bounds assertion is made here. A slot without an annotation is never treated as a
        // namespace declaration.
        return  m_typeAnnotations[index] != null &&
                m_typeAnnotations[index].isNamespaceAttribute();

    }

    /**
     * Determine if a given index contains a special attribute. 
     * @return Returns true if the index refers to a special attribute.
     */
    public final boolean isSpecial(int index) {
        return m_typeAnnotations[index] != null &&
            m_typeAnnotations[index].isSpecialAttribute();
    }

    /**
     * Determine if the entire Attributes object contains special
     * attributes only.
     *
     * @return true if only special attributes are found in the Attributes
     *         object.
     */
    public final boolean isSpecial() {
        // An empty list returns true. A missing annotation counts as not special.
        for( int i = 0; i < m_count; i++ ) {
            if( m_typeAnnotations[i] == null || !m_typeAnnotations[i].isSpecialAttribute() )
                return false;
        }

        return true;
    }

    /**
     * Stores the attributes to an output sequence at nodeId.  The
     * outputSequence must be non-null or this method will throw
     * an assertion.
     *
     * @param outputSequence  The non-null output sequence.
     * @param nodeId          The nodeId to store at.
     *
     * @return int nextNodeId The next node id to be used.  This is computed as:
     *         nodeId + getLength();
     * @throws TLException if there is a problem storing.
     */
    public final int store(OutputSequence outputSequence, int nodeId)
        throws TLException {

        assert outputSequence != null :
            "Attributes::store(): outputSequence is null.";

        // Namespace entries are stored from prefix and value only, without the QName or
        // annotation. Each entry uses one node id, so nodeId 10 with 3 entries returns 13.
        for (int i = 0; i < m_count; i++) {

            if (isNamespace(i)) {
                outputSequence.storeNamespace(nodeId, m_prefixes[i],
                                              m_values[i], m_depths[i], null,
                                              true);
            }
            else {

                outputSequence.storeAttribute(nodeId, m_prefixes[i],
                                              m_names[i], m_values[i],
                                              m_depths[i],
                                              m_typeAnnotations[i], null,
                                              true);
            }
            nodeId++;
        }

        return nodeId;
    } // End of store(OutputSequence, int).

    /**
     * Stores the attributes to an output sequence at nodeId.  The
     * outputSequence must be non-null or this method will throw
     * an assertion.
     *
     * @param outputSequence  The non-null output sequence.
     * @param nodeId          The nodeId to store at.
     * @param depthDelta      The amount to add to each depth.
     *
     * @return int nextNodeId The next node id to be used.  This is computed as:
     *         nodeId + getLength();
     * @throws TLException if there is a problem storing.
     */
    public final int store(OutputSequence outputSequence, int nodeId,
                           int depthDelta)
        throws TLException {

        assert outputSequence != null :
            "Attributes::store(): outputSequence is null.";

        // The delta is added to every depth. For example, a stored depth of 2 with depthDelta 3 is
        // written as 5.
        for( int i = 0; i < m_count; i++ ) {
            if( isNamespace(i) ) {
                outputSequence.storeNamespace( nodeId,
                                               m_prefixes[i],
                                               m_values[i],
                                               m_depths[i] + depthDelta,
                                               null,
                                               true );
            } else {

                outputSequence.storeAttribute( nodeId,
                                               m_prefixes[i],
                                               m_names[i],
                                               m_values[i],
                                               m_depths[i] + depthDelta,
                                               m_typeAnnotations[i],
                                               null,
                                               true );
            }
            nodeId++;
        }

        return nodeId;
    } // End of store(OutputSequence, int, int).

    /**
     * <p>Binds a AttributeMetaNode to a particular attribute.  This has the
     * side effect of setting the whiteSpaceBeforeName, whiteSpaceAfterEquals,
     * and whiteSpaceBeforeEquals to null.</p>
     *
     * <p>The AttributeMetaNode is also complete when this method returns.</p>
     *
     * @param index               The index to bind to.
     * @param attributeMetaNode   The AttributeMetaNode to update.
     */
    public final void bindTo(int index, AttributeMetaNode attributeMetaNode) {
        assert 0 <= index && index < m_count
            : "Attributes::bindTo(): index is out of bounds.";
        assert attributeMetaNode != null
            : "Attributes::bindTo(): attributeMetaNode is null.";

        if(isNamespace(index)) {
            // This value is overwritten at the setPrefix call below.
            attributeMetaNode.setPrefix(null);

            CharArrayReference prefix = m_prefixes[index];

            QName name;
            if( prefix != null )
            {
                // For a prefixed declaration such as xmlns:a, the prefix becomes the local name
                // and the meta node's prefix becomes "xmlns". For a default declaration, the name
                // is simply "xmlns" with no prefix.
                name = new QName(CharArrayReference.NULL_REFERENCE, prefix);
            }
            else {
                name =  new QName(null, XMLNS);
            }

            attributeMetaNode.setPrefix(prefix != null ? XMLNS : null);
            attributeMetaNode.setQName(name);
            attributeMetaNode.setQuoteType(m_quoteTypes[index]);
            attributeMetaNode.setValue(m_values[index]);
            attributeMetaNode.setDepth(m_depths[index]);
            attributeMetaNode.setTypeAnnotation(m_typeAnnotations[index]);
            // Whitespace is not tracked by this list, so all whitespace fields are cleared on each
            // bind.
            attributeMetaNode.setWhiteSpaceAfterEquals(null);
            attributeMetaNode.setWhiteSpaceBeforeEquals(null);
            attributeMetaNode.setWhiteSpaceBeforeName(null);
            attributeMetaNode.setIsComplete(true);
        }
        else {
            // For ordinary attributes, the stored name and prefix are passed through unchanged.
            attributeMetaNode.setPrefix(m_prefixes[index]);
            attributeMetaNode.setQName(m_names[index]);
            attributeMetaNode.setQuoteType(m_quoteTypes[index]);
            attributeMetaNode.setValue(m_values[index]);
            attributeMetaNode.setDepth(m_depths[index]);
            attributeMetaNode.setTypeAnnotation(m_typeAnnotations[index]);
            attributeMetaNode.setWhiteSpaceAfterEquals(null);
            attributeMetaNode.setWhiteSpaceBeforeEquals(null);
            attributeMetaNode.setWhiteSpaceBeforeName(null);
            attributeMetaNode.setIsComplete(true);
        }
    }

    /**
     * Store attributes to a NodeOutputSequence.  This method uses a single
     * AttributeMetaNode.
     *
     * @param nodeOutputSequence The NodeOutputSequence used to store.
     * @param nodeId             The nodeId to start storing at.
     *
     * @return The nodeId of the next node after the last attribute store.
     * @throws TLException if there is a problem storing.
     */
    public final int store(NodeOutputSequence nodeOutputSequence, int nodeId)
        throws TLException {
        assert nodeOutputSequence != null : "Attributes::store(): " +
            "nodeOutputSequence is null.";
        // Created lazily, once per Attributes object, and reused by every later call.
        if(m_attributeMetaNode == null) {
            m_attributeMetaNode = new AttributeMetaNode();
        }

        // One meta node is rebound for every entry, so bindTo overwrites all of its fields on each
        // pass. The node id is set first because bindTo does not touch it.
        for(int i = 0; i < m_count; i++, nodeId++) {
            m_attributeMetaNode.setNodeId(nodeId);
            if(isNamespace(i)) {
                bindTo(i, m_attributeMetaNode);
                nodeOutputSequence.storeNamespace(m_attributeMetaNode);
            }
            else {
                bindTo(i, m_attributeMetaNode);
                nodeOutputSequence.storeAttribute(m_attributeMetaNode);
            }
        }

        return nodeId;
    }

    /**
     * Grows all arrays to a new size, keeping the existing elements.
     *
     * @param oldBufferSize The old size of the buffer.
     * @param newBufferSize The new size of the buffer.
     */
    protected void reallocate(int oldBufferSize, int newBufferSize) {

        QName tempNames[] = new QName[newBufferSize];
        // Only the first oldBufferSize slots are copied. New slots start as null, 0 or '\0'. The
        // unique-name bit vector is not part of this and is not touched.
        System.arraycopy(m_names, 0, tempNames, 0, oldBufferSize);
        m_names = tempNames;

        CharArrayReference tempPrefixes[] = new CharArrayReference[newBufferSize];
        System.arraycopy(m_prefixes, 0, tempPrefixes, 0, oldBufferSize);
        m_prefixes = tempPrefixes;

        CharArrayReference tempValues[] = new CharArrayReference[newBufferSize];
        System.arraycopy(m_values, 0, tempValues, 0, oldBufferSize);
        m_values = tempValues;

        int tempDepths[] = new int[newBufferSize];
        System.arraycopy(m_depths, 0, tempDepths, 0, oldBufferSize);
        m_depths  = tempDepths;

        CharArrayReference tempLocalNames[] = new CharArrayReference[newBufferSize];
        System.arraycopy(m_localNames, 0, tempLocalNames, 0, oldBufferSize);
        m_localNames = tempLocalNames;

        char tempQuoteTypes[] = new char[newBufferSize];
        System.arraycopy(m_quoteTypes, 0, tempQuoteTypes, 0, oldBufferSize);
        m_quoteTypes = tempQuoteTypes;

        TypeAnnotation tempTypeAnnotations[] = new TypeAnnotation[newBufferSize];
        System.arraycopy(m_typeAnnotations, 0, tempTypeAnnotations, 0, oldBufferSize);
        m_typeAnnotations = tempTypeAnnotations;

        int tempLineNumbers[] = new int[newBufferSize];
        System.arraycopy(m_lineNumbers, 0, tempLineNumbers, 0, oldBufferSize);
        m_lineNumbers = tempLineNumbers;

        int tempLineOffsets[] = new int[newBufferSize];
        System.arraycopy(m_lineOffsets, 0, tempLineOffsets, 0, oldBufferSize);
        m_lineOffsets = tempLineOffsets;
    } // End of reallocate(int, int).

    /**
     * Check if the arrays have enough room for another element and grow
     * them if necessary (doubling their size).
     */
    private void ensureCapacity() {

        //
        // After this call at least two more elements can be stored,
        // not just one.
        //
        if( m_count + 1 >= m_names.length )
            reallocate(m_names.length, m_names.length << 1);
    }
}
