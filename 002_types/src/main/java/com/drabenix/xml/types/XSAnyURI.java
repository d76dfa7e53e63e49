package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;

public class XSAnyURI extends XSAnyAtomicType {
 
    public XSAnyURI () {
        super();
    }

    public XSAnyURI (char source[], int offset, int length) {
        super (source, offset, length);
    }

    public XSAnyURI (CharArrayReference value) {
        super (value);
    }
    
    protected XSAnyURI (XSAnyURI anyURI, boolean sharing) {
        super (anyURI, sharing);
    }
    
    /**
     * (Deep pool allocation) Initialize this object.
     */
    protected void initialize () {
        m_typeId = 10;
    }
    
    public void castFrom (TypedValue value) throws TLException {
        int typeId = value.getTypeId();
        // String-like source types have their chars attached as they are. Another anyURI goes
        // through castAttach, and every other type is rejected by illegalCast.
        switch (typeId) {
            case 1:
            case 2:
            case 4:
            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 43:
            case 48:
            case 50:
            case 57:
            case 58:
                attach (value.getArray(), value.getOffset(), value.getLength());
                break;
            
            case 10:
                castAttach ((AbstractTypedValue)value, false);
                break;
                
            default:
                illegalCast (value);
        }

        // An empty result skips both checks. An empty URI is valid anyway.
        if (!isEmpty()) {
            // Only values flagged dirty are parsed again, and a failure becomes invalidCast.
            // validateExtended runs for every non-empty value.
            if (m_isDirty) {
                if (!validate()) {
                    invalidCast (value);
                }
            }

            validateExtended();
        }
    }
    
    public TypedValue copyValue (boolean sharing) {
        return new XSAnyURI (this, sharing);
    }

    /**
     * Validate this atomic value to verify if it represents a valid
     * xs:anyURI value as defined by the Schema
     * specification. Note that the method validates the value only
     * against the constraints of xs:anyURI, not any value derived
     * from it.
     *
     * @return <CODE>true</CODE> if this value is valid, <CODE>false</CODE> otherwise.
     */
    public final boolean validate () {
        return validate (this);
    }
    
    /**
     * Validate a character sequnce to verify if it represents a valid
     * xs:anyURI value as defined by the Schema
     * specification. Note that the method validates the value only
     * against the constraints of xs:anyURI, not any value derived
     * from it.
     *
     * @return <CODE>true</CODE> if this value is valid,
     *         <CODE>false</CODE> otherwise.
     */
    public static boolean validate (CharArrayReference chars) {
        try {
            // Zero length counts as valid without parsing. A null argument throws
            // NullPointerException, which is not caught.
            if (chars.length() > 0) {
                // java.net.URI rejects literal spaces, so they are escaped before parsing.
                Object escaped = Strings.escapeSpaces (chars);
                // Only whether parsing succeeds matters, and the URI object is dropped. Relative
                // references parse too, so they count as valid.
                new URI (escaped.toString()); // throws URISyntaxException
            }
            return true;
        }
        catch (URISyntaxException e) {
            return false;
        }
    }
} // class XSAnyURI
