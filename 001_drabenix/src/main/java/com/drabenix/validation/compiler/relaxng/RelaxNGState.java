/*
 * Gives the RELAX NG compiler its shared state: it turns the names of RELAX NG pattern elements
 * into the integer ids declared below, resolves qualified names against the parser's prefix
 * mapping, and carries the ns value, the element being started and the optional flag from the
 * compiler to the pattern handlers. A static table registers each pattern name once. Each instance
 * maps that name's unique id in the parser's name table back to the pattern id. The compiler sets
 * the element, the namespace and the optional flag just before it starts a handler, and it unwinds
 * namespace scopes as elements close.
 */
package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;

public final class RelaxNGState
{
	/**
	 * Ids start at 1 so that a 0 in m_nameMap can mean that a name in range is not a pattern name;
	 * getPatternHandler sends such names to its default case.
	 */
	private final static int NAME_BASE = 1;
	
	public final static int ANY_NAME = NAME_BASE;
	public final static int ATTRIBUTE = ANY_NAME + 1;
	public final static int CHOICE = ATTRIBUTE + 1;
	public final static int DATA = CHOICE + 1;
	public final static int DEFINE = DATA + 1;
	public final static int DIV = DEFINE + 1;
	public final static int ELEMENT = DIV + 1;
	public final static int EMPTY = ELEMENT + 1;
	public final static int EXCEPT = EMPTY + 1;
	public final static int EXTERNAL_REF = EXCEPT + 1;
	public final static int GRAMMAR = EXTERNAL_REF + 1;
	public final static int GROUP = GRAMMAR + 1;
	public final static int INCLUDE = GROUP + 1;
	public final static int INTERLEAVE = INCLUDE + 1;
	public final static int LIST = INTERLEAVE + 1;
	public final static int MIXED = LIST + 1;
	public final static int NAME = MIXED + 1;
	public final static int NS_NAME = NAME + 1;
	public final static int NOT_ALLOWED = NS_NAME + 1;
	public final static int ONE_OR_MORE = NOT_ALLOWED + 1;
	public final static int OPTIONAL = ONE_OR_MORE + 1;
	public final static int PARAM = OPTIONAL + 1;
	public final static int PARENT_REF = PARAM + 1;
	public final static int REF = PARENT_REF + 1;
	public final static int START = REF + 1;
	public final static int TEXT = START + 1;
	public final static int VALUE = TEXT + 1;
	public final static int ZERO_OR_MORE = VALUE + 1;
	
	/**
	 * This is the unique id, in LOCAL_NAMES, of the unqualified "name" attribute;
	 * getAttribute(ATTRIBUTE_NAME) turns it into the parser table's QName.
	 */
	public static final int ATTRIBUTE_NAME;
	
	private static final String RELAXNG_NS = "http://relaxng.org/ns/structure/1.0";
	
	private final QNameTable m_nameTable;
	private final PrefixMapping m_prefixMapping;
	/**
	 * Holds the ns value in force for unprefixed names in resolve; null means no namespace.
	 */
	private CharArrayReference m_namespace;
	private final RelaxNGSymbolTable m_symbolTable;
	/**
	 * The RELAX NG element whose handler the compiler starts.
	 */
	private QName m_element;
	/**
	 * True when the attribute pattern being started sits under an optional, a zeroOrMore or a
	 * choice.
	 */
	private boolean m_isOptional;
	/**
	 * Indexed by unique id in the parser's name table, it holds the pattern id; it is built once,
	 * in the constructor.
	 */
	private final int[] m_nameMap;
	/**
	 * Shared by all instances; its ids belong to this table only, so each instance translates them
	 * through mapLocalNames.
	 */
	private static final QNameTable LOCAL_NAMES = new QNameTable();
	// the registration order defines the pattern ids above
	static
	{
		LOCAL_NAMES.get(RELAXNG_NS, "anyName");
		LOCAL_NAMES.get(RELAXNG_NS, "attribute");
		LOCAL_NAMES.get(RELAXNG_NS, "choice");
		LOCAL_NAMES.get(RELAXNG_NS, "data");
		LOCAL_NAMES.get(RELAXNG_NS, "define");
		LOCAL_NAMES.get(RELAXNG_NS, "div");
		LOCAL_NAMES.get(RELAXNG_NS, "element");
		LOCAL_NAMES.get(RELAXNG_NS, "empty");
		LOCAL_NAMES.get(RELAXNG_NS, "except");
		LOCAL_NAMES.get(RELAXNG_NS, "externalRef");
		LOCAL_NAMES.get(RELAXNG_NS, "grammar");
		LOCAL_NAMES.get(RELAXNG_NS, "group");
		LOCAL_NAMES.get(RELAXNG_NS, "include");
		LOCAL_NAMES.get(RELAXNG_NS, "interleave");
		LOCAL_NAMES.get(RELAXNG_NS, "list");
		LOCAL_NAMES.get(RELAXNG_NS, "mixed");
		LOCAL_NAMES.get(RELAXNG_NS, "name");
		LOCAL_NAMES.get(RELAXNG_NS, "nsName");
		LOCAL_NAMES.get(RELAXNG_NS, "notAllowed");
		LOCAL_NAMES.get(RELAXNG_NS, "oneOrMore");
		LOCAL_NAMES.get(RELAXNG_NS, "optional");
		LOCAL_NAMES.get(RELAXNG_NS, "param");
		LOCAL_NAMES.get(RELAXNG_NS, "parentRef");
		LOCAL_NAMES.get(RELAXNG_NS, "ref");
		LOCAL_NAMES.get(RELAXNG_NS, "start");
		LOCAL_NAMES.get(RELAXNG_NS, "text");
		LOCAL_NAMES.get(RELAXNG_NS, "value");
		LOCAL_NAMES.get(RELAXNG_NS, "zeroOrMore");
		ATTRIBUTE_NAME = LOCAL_NAMES.get(null, "name").getUniqueId();
	}
	public RelaxNGState(ParserContext parserContext)
	{
		super();
		
		assert parserContext != null: "RelaxNGState(): parserContext is null.";
		m_nameTable = parserContext.getNameTable();
		m_prefixMapping = parserContext.getPrefixMapping();
		m_symbolTable = new RelaxNGSymbolTable(parserContext.getNameTable());
		m_nameMap = mapLocalNames();
	}
	/**
	 * getSymbolTable
	 * @return the symbol table
	 */
	public final RelaxNGSymbolTable getSymbolTable()
	{
		return m_symbolTable;
	}
	public final CharArrayReference getNamespace()
	{
		return m_namespace;
	}
	void setNamespace(CharArrayReference namespace)
	{
		m_namespace = namespace;
	}
	/**
	 * @return the RELAX NG element whose handler is being started
	 */
	public final QName getElement()
	{
		return m_element;
	}
	void setElement(QName element)
	{
		m_element = element;
	}
	/**
	 * @return true if the attribute pattern being started sits under an optional, a zeroOrMore or
	 * a choice
	 */
	public final boolean isOptional()
	{
		return m_isOptional;
	}
	void setOptional(boolean isOptional)
	{
		m_isOptional = isOptional;
	}
	void scopeNamespace(CharArrayReference prefix, CharArrayReference namespace, int depth)
	{
		// Bindings are stored with this state as their first argument and the depth of the
		// declaring element, which unwindNamespaces later passes back.
		m_prefixMapping.put(this, prefix, namespace, depth);
	}
	void unwindNamespaces(int depth)
	{
		// The compiler calls this at the end of closeElements, with the depth it has closed back
		// to.
		m_prefixMapping.unwind(this, depth);
	}
	/**
	 * resolve a qualified name
	 * @param validationContext: receives an error for an unknown prefix
	 * @param name: a qualified name or local name
	 * @return the QName
	 */
	public final QName resolve(ValidationContext validationContext, CharArrayReference name) throws TLException
	{
		assert name != null: "RelaxNGState::resolve(): name is null.";

 		QName result = null;
		final int index = name.indexOf(':');
		// Only a colon after at least one character splits the name: "x:foo" gives index 1, prefix
		// "x" and local name "foo", while "foo" (index -1) or ":foo" (index 0) is looked up whole
		// in m_namespace.
		if(index > 0)
		{
			CharArrayReference prefix = null, localName = null;
			try
			{
				prefix = name.getSubSequence(0, index);
				localName = name.getSubSequence(index + 1, name.length());
				final CharArrayReference namespace = m_prefixMapping.get(this, prefix, Integer.MAX_VALUE);
				if(namespace == null)
				{
					// Reporting the error does not stop the lookup: result is still fetched, with
					// a null namespace.
					validationContext.error(ValidationConstraint.invalidQnamePrefix(prefix.toString(), name.toString()));
				}
				result = m_nameTable.get(namespace, localName);
			}
			finally
			{
				// The subsequences are released in finally, so error() or the lookup throwing does
				// not leave them held.
				if(prefix != null)
				{
					prefix.release();
				}
				if(localName != null)
				{
					localName.release();
				}
			}
		}
		else
		{
			// An unprefixed name takes the ns value from the pattern, not an xmlns default.
			result = m_nameTable.get(m_namespace, name);
		}
		return result;
	}

	/**
	 * map an element to its pattern id
	 * @param element: the name of the pattern
	 * @return int: the id of the pattern, or -1 if unknown
	 */
	public final int mapElement(QName element)
	{
 		assert element != null: "RelaxNGState::mapElement(): element is null.";
		final int uniqueId = element.getUniqueId();
		// This checks that the mapped pattern id leads back to the same name in LOCAL_NAMES.
		assert uniqueId < 0 || uniqueId >= m_nameMap.length || m_nameMap[uniqueId] == 0 || LOCAL_NAMES.get(m_nameMap[uniqueId]).equals(element): new StringBuffer().append("RelaxNGState::mapElement(): name mismatch -- ").append(element).append(" != ").append(LOCAL_NAMES.get(m_nameMap[uniqueId]).equals(element)).toString();
		// An id beyond the array gives -1, while an id in range that no pattern name uses gives 0.
		return uniqueId >= 0 && uniqueId < m_nameMap.length ? m_nameMap[uniqueId]: -1;
	}
	public final QName getAttribute(int attribute)
	{
		// The name is added to the parser's table, so it can be compared with the names the parser
		// reports.
		return m_nameTable.add(LOCAL_NAMES.get(attribute));
	}

	// create a map of the unique ids for localNames - note: only called once
	private final int[] mapLocalNames()
	{
		// The first pass finds the largest unique id so that the array can be sized.
		final int size = LOCAL_NAMES.size();
		int maxId = 0;
		for(int index = 1; index < size; ++index)
		{
			final int id = m_nameTable.add(LOCAL_NAMES.get(index)).getUniqueId();
			if(id > maxId)
			{
				maxId = id;
			}
		}
		// For example, if "element" gets id 40 in the parser table and no other id is larger, the
		// array has 41 slots and result[40] is ELEMENT.
		final int[] result = new int[maxId + 1];
		for(int index = 1; index < size; ++index)
		{
			result[m_nameTable.add(LOCAL_NAMES.get(index)).getUniqueId()] = index;
		}
		return result;
	}
}
