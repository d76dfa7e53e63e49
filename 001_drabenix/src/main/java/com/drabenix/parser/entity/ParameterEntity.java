/*
 * Base for parameter entities, holding the entity provider used to look up referenced entities,
 * the entity name, the standalone flag and the declaration position used in messages. The kind
 * queries are final, so every subclass reports a parsed, resolved, non-markup parameter entity.
 * checkNesting reads a whole value through the subclass's getValue and checks that its brackets
 * balance.
 */
package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.DTDConstraint;

public abstract class ParameterEntity implements Entity
{

    public ParameterEntity(EntityProvider entityProvider, CharArrayReference name, boolean isStandalone, int lineNumber, int lineOffset)
    {
        assert entityProvider != null : "ParameterEntity(): entityProvider is null.";
        assert name != null : "ParameterEntity(): name is null.";
        m_entityProvider = entityProvider;
        m_name = name;
        m_lineNumber = lineNumber;
        m_lineOffset = lineOffset;
        m_isStandalone = isStandalone;
    }

    public final boolean isGeneral()
    {
        return false;
    }

    public final boolean isParameter()
    {
        return true;
    }

    public final boolean isFinal()
    {
        return false;
    }

    public final boolean isParsed()
    {
        return true;
    }

    public final CharArrayReference getName()
    {
        return m_name;
    }

    public final boolean isBuiltIn()
    {
        return false;
    }

    public final boolean isResolved()
    {
        return true;
    }

    public final boolean isIncludedAsMarkup()
    {
        return false;
    }

    /**
     * Only the net counts matter, not the order: "(a|b" leaves 1 and is reported, while ")(" sums
     * to zero and passes.
     */
    public static void checkNesting(ErrorListener errorListener, ParserContext parserContext, ParameterEntity parameterEntity) throws TLException
    {
        // parentheses are counted in the low 16 bits, angle brackets in the high bits
        int nesting = 0;
        // The maximum int length requests the whole value, so any deferred expansion in the
        // subclass happens first.
        CharArrayReference value = parameterEntity.getValue(errorListener, parserContext, 0, 0x7fffffff, false);
        int valueLength = value.length();
        for (int i = 0; i < valueLength; i++)
        {
            int delta = 0;
            switch (value.charAt(i))
            {
            case 40:
                delta = 1;
                break;

            case 41:
                delta = -1;
                break;

            case 60:
                delta = 65536;
                break;

            case 62:
                delta = -65536;
                break;
            }
            nesting += delta;
        }

        if (nesting != 0)
        {
            ValidationException validationException = DTDConstraint.invalidParameterEntityNesting(value.toString(), parameterEntity.getName().toString());
            // The problem is recorded if the context accepts the message; otherwise it is thrown.
            if (!parserContext.addMessage(2, validationException))
                throw validationException;
        }
    }

    protected final EntityProvider m_entityProvider;

    protected final CharArrayReference m_name;

    /**
     * When set, references to undeclared entities are reported as errors instead of being dropped
     * or kept verbatim.
     */
    protected final boolean m_isStandalone;

    /**
     * Base for the positions given in parse error messages.
     */
    protected final int m_lineNumber;

    protected final int m_lineOffset;

}
