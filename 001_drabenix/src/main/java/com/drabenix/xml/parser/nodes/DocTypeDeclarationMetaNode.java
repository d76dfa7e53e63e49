/*
 * Holds a document type declaration in separate pieces: the name, the external identifier, the
 * internal markup, the whitespace before each of them and before the closing tag, and a flag for
 * whether the declaration is complete. The constructors and setters only store references, and
 * nothing here checks or joins them. Setting a depth is rejected.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class DocTypeDeclarationMetaNode extends BaseMetaNode
{
	private CharArrayReference  m_name;
	private CharArrayReference  m_externalId;
	private CharArrayReference  m_markup;
	private boolean	m_isCompleteB;
	/**
	 * The whitespace runs around the content pieces. The shorter constructors fill them with one
	 * space before the name, the external id and the markup, and an empty run before the closing
	 * tag.
	 */
	private CharArrayReference m_whiteSpaceBeforeName;
	private CharArrayReference m_whiteSpaceBeforeExternalId;
	private CharArrayReference m_whiteSpaceBeforeMarkup;
	private CharArrayReference m_whiteSpaceBeforeClosingtag;

	public DocTypeDeclarationMetaNode()
	{
		// The name, external id and markup start as null, and the node is marked incomplete. Each
		// whitespace field gets its own new CharString.
		this(new CharString(" "), null, new CharString(" "), null, new CharString(" "), null, new CharString( "" ), false);
	}

	public DocTypeDeclarationMetaNode(	CharArrayReference a_name,
										CharArrayReference a_externalId,
										CharArrayReference a_markup,
										boolean a_isCompleteB )
	{
		// Takes the content pieces and fills the whitespace with the same defaults as the
		// no-argument constructor.
		this(new CharString(" "), a_name, new CharString(" "), a_externalId, new CharString(" "), a_markup, new CharString( "" ), a_isCompleteB);
	}
	
	public DocTypeDeclarationMetaNode(	CharArrayReference a_whiteSpaceBeforeName, 
										CharArrayReference a_name,
										CharArrayReference a_whiteSpaceBeforeExternalId,
										CharArrayReference a_externalId,
										CharArrayReference a_whiteSpaceBeforeMarkup,
										CharArrayReference a_markup,
										CharArrayReference a_whiteSpaceBeforeClosingtag,
										boolean a_isCompleteB )
	{ 
		// Stores each argument as given, including null.
		m_whiteSpaceBeforeName = a_whiteSpaceBeforeName;
		m_name = a_name;
		m_whiteSpaceBeforeExternalId = a_whiteSpaceBeforeExternalId;
		m_externalId = a_externalId;
		m_whiteSpaceBeforeMarkup = a_whiteSpaceBeforeMarkup;
		m_markup = a_markup;
		m_whiteSpaceBeforeClosingtag = a_whiteSpaceBeforeClosingtag;
		m_isCompleteB = a_isCompleteB; 
	}

	public CharArrayReference getName()
	{
		return (m_name);
	}

	public void setName(CharArrayReference a_name)
	{
		m_name = a_name;
	}

	public CharArrayReference getExternalId()
	{
		return (m_externalId);
	}

	public void setExternalId(CharArrayReference a_externalId)
	{
		m_externalId = a_externalId;
	}
	
	public CharArrayReference getMarkup()
	{
		return (m_markup);
	}

	public void setMarkup(CharArrayReference a_markup)
	{
		m_markup = a_markup;
	}
	
	public boolean isComplete()
	{
		return (m_isCompleteB);
	}

	public void setIsComplete(boolean a_isCompleteB)
	{
		m_isCompleteB = a_isCompleteB;
	}
	
	public CharArrayReference getWhiteSpaceBeforeName()
	{
		return (m_whiteSpaceBeforeName);
	}
	
	public void setWhiteSpaceBeforeName(CharArrayReference a_whiteSpaceBeforeName)
	{
		m_whiteSpaceBeforeName = a_whiteSpaceBeforeName;
	}
	
	public CharArrayReference getWhiteSpaceBeforeExternalId()
	{
		return (m_whiteSpaceBeforeExternalId);
	}
	
	public void setWhiteSpaceBeforeExternalId(CharArrayReference a_whiteSpaceBeforeExternalId)
	{
		m_whiteSpaceBeforeExternalId = a_whiteSpaceBeforeExternalId;
	}

	public CharArrayReference getWhiteSpaceBeforeClosingtag()
	{
		return (m_whiteSpaceBeforeClosingtag);
	}

	public void setWhiteSpaceBeforeClosingTag(CharArrayReference a_whiteSpaceBeforeClosingtag)
	{
		m_whiteSpaceBeforeClosingtag = a_whiteSpaceBeforeClosingtag;
	}
	
	public CharArrayReference getWhiteSpaceBeforeMarkup()
	{
		return (m_whiteSpaceBeforeMarkup);
	}

	public void setWhiteSpaceBeforeMarkup(CharArrayReference a_whiteSpaceBeforeMarkup)
	{
		m_whiteSpaceBeforeMarkup = a_whiteSpaceBeforeMarkup;
	}
	
	/**
	 * Always rejected: with assertions enabled the call fails, and otherwise it returns without
	 * storing anything.
	 */
	@Override
	public void setDepth(int a_depth) {
		assert false : "Unable to set the depth for DocType Declaration as they are always -1";
	}
}
