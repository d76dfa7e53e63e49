/*
 * Stands in for an entity name that has no declaration. It has no value, and either getValue call
 * reports the name as undeclared instead of returning text. It is marked not parsed and not
 * resolved. The general/parameter kind comes from the constructor flag.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.io.CharacterIterator;

public class UnresolvedEntity implements Entity {

	private final EntityProvider m_entityProvider;
	private final CharArrayReference m_name;
	private final boolean m_isParameterEntity;

	public UnresolvedEntity(EntityProvider entityProvider, CharArrayReference name, boolean parameter) {

		m_entityProvider = entityProvider;
		// Keeps its own copy of the name, so the entity does not depend on the caller's buffer. A
		// null name stays null.
		m_name = (name != null) ? name.copy(true) : null;
		m_isParameterEntity = parameter;
	}

	public final boolean isFromExternalSubset() { return false; }

	public final boolean isGeneral() { return !m_isParameterEntity; }
	public final boolean isParameter() { return m_isParameterEntity; }
	public final boolean isExternal() { return false; }
	public final boolean isFinal() { return false; }
	public final boolean isParsed() { return false; }

	public final CharArrayReference getName() { return m_name; }

	public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length,
                         boolean normalize) throws TLException {

		// Reports the name through the caller's listener and returns the empty shared reference,
		// so callers get no text.
		errorListener.error(WellFormedException.entityDeclared(m_name.toString()));
		return CharArrayReference.NULL_REFERENCE;
	}

	public final CharacterIterator getValue (ParserContext context, boolean surroundWithWhitespace) throws TLException {

		// An unresolved entity has no value; report it as undeclared.
		m_entityProvider.error(WellFormedException.entityDeclared(m_name.toString()));
		return null;
	}

	public final boolean isBuiltIn() { return false; }
	public final boolean isResolved() { return false; }
	public final boolean isIncludedAsMarkup() { return false; }
}
