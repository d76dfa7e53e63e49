/*
 * Type-2 simple value built on XSAnyType's storage, adding castAnyURI for URI casts. That helper
 * scans the URI once for a space. When none is found it attaches the URI as is; otherwise it
 * rebuilds the text in a buffer, with each space written as %20, before attaching the buffer.
 */
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class XSAnySimpleType extends XSAnyType {

    private static final char ENCODED_SPACE[] = "%20".toCharArray();

    /**
     * Create an uninitialized TypedValue object.
     */
    public XSAnySimpleType () {
        super();
    }

    public XSAnySimpleType (char source[], int offset, int length) {
        super (source, offset, length);
    }

    public XSAnySimpleType (CharArrayReference value) {
        super (value);
    }

    public XSAnySimpleType (String lexical) {
        super (lexical);
    }

    protected XSAnySimpleType (XSAnySimpleType anySimpleType, boolean sharing) {
        super (anySimpleType, sharing);
    }

    /**
     * Attaches the given URI with every space replaced by "%20".
     */
    protected void castAnyURI (XSAnyURI anyURI) {
		int end = anyURI.m_offset + anyURI.m_length;
		int offset = anyURI.m_offset;
		while (offset < end && anyURI.m_source[offset] != ' ') {
			offset++;
		}

		if (offset == end) {
			attach (anyURI);
		}
		else {
			UnsyncStringBuffer buffer = new UnsyncStringBuffer();
			buffer.append (anyURI.m_source, anyURI.m_offset, offset - anyURI.m_offset).append (ENCODED_SPACE);
			// Step past the space just encoded so the next segment starts after it.
			offset++;

			int start = offset;
			while (offset < end) {
				if (anyURI.m_source[offset] == ' ') {
					buffer.append (anyURI.m_source, start, offset - start).append (ENCODED_SPACE);
					offset++;
					start = offset;
				}
				else {
					offset++;
				}
			}

			// Appends the text after the last space; for "a b" this adds "b", giving "a%20b",
			// while a trailing space leaves nothing to add.
			if (offset > start) {
				buffer.append (anyURI.m_source, start, offset - start);
			}

			attach (buffer);
		}
    }

    /**
     * (Deep pool allocation) Initialize this object.
     */
    protected void initialize () {
        m_typeId = 2;
    }

    public TypedValue copyValue (boolean sharing) {
        return new XSAnySimpleType (this, sharing);
    }
}
