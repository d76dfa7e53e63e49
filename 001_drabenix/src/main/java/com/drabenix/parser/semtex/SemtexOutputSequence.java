/*
 * Collects default attributes into an attribute list supplied by the caller. setAttributes must be
 * called before storeAttribute, which keeps only attributes whose annotation reports them as
 * defaults and ignores all other attribute events.
 */
package com.drabenix.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;

/**
 * @exclude
 */
public class SemtexOutputSequence extends AbstractOutputSequence {
    
    /**
     * Null until setAttributes is called; the reference is kept, so additions land in the caller's
     * own list.
     */
    private Attributes m_attributes;
    
    public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth, 
                TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete)
                throws TLException {

        assert (m_attributes != null) : "SemtexOutputSequence::storeAttribute(): m_attributes is null.";
        assert (annotation != null) : "SemtexOutputSequence::storeAttribute(): annotation is null.";

        // Only default attributes are added, each with a double-quote delimiter.
        if (annotation.isDefaultAttribute()) {
            m_attributes.add(prefix, name, value, depth, annotation, '"');
        }
    }
    
    public void setAttributes(Attributes attributes) {
        m_attributes = attributes;
    }
}
