/*
 * Base for parameter entities: it stores the entity provider, name, standalone flag and
 * declaration position, and fixes the kind flags that every parameter entity shares. Subclasses
 * supply getValue. checkNesting fetches a parameter entity's full value through getValue and
 * checks that angle brackets and parentheses balance. An imbalance is passed to the parser context
 * and thrown if the context declines it.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.DTDConstraint;

/**
 * ParameterEntity represents the essential interface for parameter entities.
 * The provided implementations are only suitable for their respective entity
 * type and may not be used for others. Callers are responsible for matching the
 * associated implementation with the correct entity type.
 */
public abstract class ParameterEntity extends AbstractEntity {
	
    /**
     * Used by subclasses to look up the entities that the value refers to.
     */
    protected final com.drabenix.parser.entity.EntityProvider m_entityProvider;
    protected final CharArrayReference m_name;
    protected final boolean m_isStandalone;
    /**
     * Declaration position. Subclasses use it when building error positions.
     */
    protected final int m_lineNumber;
    protected final int m_lineOffset;
    
	public ParameterEntity(com.drabenix.parser.entity.EntityProvider entityProvider,
            CharArrayReference name, boolean isStandalone, int lineNumber, int lineOffset) {

    assert (entityProvider != null) : "ParameterEntity(): entityProvider is null.";
    assert (name != null) : "ParameterEntity(): name is null.";

    m_entityProvider = entityProvider;
    m_name = name;
    m_lineNumber = lineNumber;
    m_lineOffset = lineOffset;
    m_isStandalone = isStandalone;
	}
	
    public final boolean isGeneral() { return false; }
    public final boolean isParameter() { return true; }
    public final boolean isFinal() { return false; }
    public final boolean isParsed() { return true; }    // Parameter entities are always parsed

    public final CharArrayReference getName() { return m_name; }
    public final boolean isBuiltIn() { return false; }
    public final boolean isResolved() { return true; }
    public final boolean isIncludedAsMarkup() { return false; }
    
    public static void checkNesting(ErrorListener listener,	ParserContext context,
    		ParameterEntity parameter) throws TLException {
    	
        int nestingLevel = 0;
        int length;
        // Fetches the whole value from offset 0 with no padding.
        CharArrayReference value = parameter.getValue(listener, context, 0, Integer.MAX_VALUE, false);

        // markup and group nesting are tracked in separate halves of the counter
        for (int i = 0, valueLen = value.length(); i < valueLen; ++i) {
           switch (value.charAt(i)) {

              // Each '<' adds 65536 and each '(' adds 1, so markup and group depth share one int
              // in separate halves. For "<!ELEMENT a (b)>", the sum returns to 0. For "(a|b" it
              // ends at 1 and is reported.
              case '<' : length = 1 << 16; break;
              case '>' : length = -(1 << 16); break;
              case '(' : length = 1; break;
              case ')' : length = -1; break;
              default : length = 0;
           }

           nestingLevel += length;
        }

        if (nestingLevel != 0) {
           ValidationException error =
              DTDConstraint.invalidParameterEntityNesting(value.toString(),
                    parameter.getName().toString());

           // The error is thrown only if the context does not accept it.
           if (!context.addMessage(2, error))
              throw error;
        }
     }
    
    static Class parameterEntityClass;
	
	
	 static Class loadClass(String className) {
	      try {
	         try {
	            return Class.forName(className);
	         } catch (ClassNotFoundException e) {
	            throw (new NoClassDefFoundError()).initCause(e);
	         }
	      } catch (Throwable t) {
	         throw rethrow(t);
	      }
	   }
	

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	      throw (T) thrown;
	   }
    
}
