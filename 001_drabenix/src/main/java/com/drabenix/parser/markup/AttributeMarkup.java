package com.drabenix.parser.markup;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Attribute Markup Information - There is one instance of this class for each
 * Attribute.  This class holds any white space and other markup information
 * necessary to recreate the markup in exactly the same format as found in the
 * original document when converting a Document back to a stream of
 * characters.
 */
public class AttributeMarkup
{
    /** A simple space reference. */
    public static final CharArrayReference SPACE = new CharString(" ");

    /**  Constructor. */
    public AttributeMarkup()
    {
        // Defaults to a single quote, one space before the name and no white space around the
        // equals sign. Every instance built this way shares the one static SPACE object.
        this(DEFAULT_QUOTE_TYPE, SPACE,
             CharArrayReference.NULL_REFERENCE,
             CharArrayReference.NULL_REFERENCE);
    }

    /**
     *  Constructor.
     *
     *  @param quoteType the quote type (<code>'</code> or <code>"</code>)
     *  @param whiteSpaceBeforeName white space between the previous Attribute value (or first tag) and the Attribute name
     *  @param whiteSpaceBeforeEquals white space before the equals sign
     *  @param whiteSpaceAfterEquals white space after the equals sign
     */
    public AttributeMarkup(char quoteType,
                           CharArrayReference whiteSpaceBeforeName,
                           CharArrayReference whiteSpaceBeforeEquals,
                           CharArrayReference whiteSpaceAfterEquals)
    {
        // References are kept as given, and nothing here checks for null.
        m_whiteSpaceBeforeName   = whiteSpaceBeforeName;
        m_quoteType              = quoteType;
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
        m_whiteSpaceAfterEquals  = whiteSpaceAfterEquals;
    }

    /**
     *   Returns white space before the attribute name.  This includes whitespace between an attribute value and the next attributes name or the name of the tag.
     *
     *   @return the white space before the attribute name.
     */
    public final CharArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    /**
     *  Sets the white space which is present in the Markup before the name of the corresponding Attribute is written.
     *
     *  @param whiteSpaceBeforeName The new WhiteSpaceBeforeName value
     */
    public final void setWhiteSpaceBeforeName(CharArrayReference whiteSpaceBeforeName)
    {
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
    }

    /**
     *  Returns white space before the equals sign.
     *
     *  @return the white space before the equals sign.
     */
    public final CharArrayReference getWhiteSpaceBeforeEquals()
    {
        return m_whiteSpaceBeforeEquals;
    }

    /**
     *  Sets the white space which is present in the Markup before the equals sign of the corresponding Attribute is written.
     *
     *  @param whiteSpaceBeforeEquals The new WhiteSpaceBeforeEquals value
     */
    public final void setWhiteSpaceBeforeEquals(CharArrayReference whiteSpaceBeforeEquals)
    {
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
    }

    /**
     *  Returns white space after the equals sign.
     *
     *  @return the white space after the equals sign.
     *
     */
    public final CharArrayReference getWhiteSpaceAfterEquals()
    {
        return m_whiteSpaceAfterEquals;
    }

    /**
     *  Sets the white space which is present in the Markup after the equals sign of the corresponding Attribute is written.
     *
     *  @param whiteSpaceAfterEquals The new WhiteSpaceAfterEquals value
     */
    public final void setWhiteSpaceAfterEquals(CharArrayReference whiteSpaceAfterEquals)
    {
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
    }

    /**
     *  Returns quote type - Either ' or ".
     *
     *  @return the quote type.
     */
    public final char getQuoteType()
    {
        return m_quoteType;
    }

    /**
     *  Sets the Markup character which is used to surround the Attributes value (" or ').
     *
     *  @param quoteType The new QuoteType value
     */
    public final void setQuoteType(char quoteType)
    {
        // Only this setter checks the quote type, and only with assertions enabled. The
        // constructor stores any char as given.
        assert quoteType == '\'' || quoteType == '"';
        m_quoteType = quoteType;
    }

    /** The default quote type - ' */
    private static final char   DEFAULT_QUOTE_TYPE         = '\'';

    /** The white space before the name. */
    private CharArrayReference  m_whiteSpaceBeforeName;

    /** The white space before the equals sign */
    private CharArrayReference  m_whiteSpaceBeforeEquals;

    /** The white space after the equals sign */
    private CharArrayReference  m_whiteSpaceAfterEquals;

    /** The quote type (' or ") */
    private char                m_quoteType;

}
