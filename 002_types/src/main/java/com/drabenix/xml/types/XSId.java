/*
 * Casts other typed values into an ID value, a subclass of XSNCName with type id 29. castFrom
 * routes by source type id: the listed lexical types attach their text, the any-URI source goes
 * through castAnyURI, the base64 source and ids 29 and 46 go through castAttach, and a long list
 * of other ids write their canonical form straight into this value. Id 19 takes the canonical
 * route only when isNov2003 is false. Any text still dirty afterwards is validated, then
 * validateExtended runs.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

public class XSId extends XSNCName {

    /**
     * Constructor XSId
     */
    public XSId() {}

    /**
     * Constructor XSId
     *
     * @param source
     * @param offset
     * @param length
     */
    public XSId(char[] source, int offset, int length) {
        super(source, offset, length);
    }

    /**
     * Constructor XSId
     *
     * @param charArrayReference
     */
    public XSId(CharArrayReference charArrayReference) {
        super(charArrayReference);
    }

    /**
     * Constructor XSId
     *
     * @param xsId
     * @param deep
     */
    protected XSId(XSId xsId, boolean deep) {
        super(xsId, deep);
    }

    /**
     * Method copyValue
     *
     * @param deep
     * @return
     */
    public TypedValue copyValue(boolean deep) {
        return new XSId(this, deep);
    }

    /**
     * Method initialize
     *
     */
    protected void initialize() {
        m_typeId = 29;
    }

    /**
     * Method castFrom
     *
     * @param typedValue
     * @param isNov2003
     * @throws TLException
     */
    protected void castFrom(TypedValue typedValue, boolean isNov2003)
            throws TLException {

        switch (typedValue.getTypeId()) {

            // Direct copy of the lexical representation.
            case 1 :
            case 2 :
            case 4 :
            case 20 :
            case 21 :
            case 30 :
            case 31 :
            case 34 :
            case 36 :
            case 37 :
            case 39 :
            case 40 :
            case 43 :
            case 44 :
            case 48 :
            case 50 :
            case 57 :
            case 58 : {
                // Takes the source's text as it stands, which the check at the end validates when
                // it is dirty.
                attach(typedValue);

                break;
            }

            case 10 : {
                castAnyURI((XSAnyURI) typedValue);

                break;
            }

            case 11 : {
                castAttach((XSBase64Binary) typedValue, false);

                break;
            }

            // Cast through the canonical form of the source value.
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
            case 22 :
            case 23 :
            case 24 :
            case 25 :
            case 26 :
            case 27 :
            case 28 :
            case 32 :
            case 33 :
            case 35 :
            case 38 :
            case 41 :
            case 42 :
            case 45 :
            case 47 :
            case 49 :
            case 51 :
            case 52 :
            case 53 :
            case 54 :
            case 55 : {
                // The source writes its canonical text directly into this object, so the name
                // check at the end judges that canonical text.
                typedValue.inCanonicalForm(this);

                break;
            }

            case 29 : {
                castAttach((AbstractTypedValue) typedValue, false);

                break;
            }

            case 46 : {
                castAttach((AbstractTypedValue) typedValue, false);

                break;
            }

            case 19 :
                // With isNov2003 true, id 19 has no break here and drops into the default branch,
                // which reports an illegal cast.
                if (!isNov2003) {
                    typedValue.inCanonicalForm(this);
                    break;
                }

                // Not castable under the Nov 2003 rules: fall through.
            default : {
                illegalCast(typedValue);

                break;
            }
        }

        // Dirty text that fails the NCName-based validate is reported through invalidCast, and
        // validateExtended runs on every non-empty result.
        if (!isEmpty()) {
            if (m_isDirty) {
                if (!validate()) {
                    invalidCast(typedValue);
                }
            }

            validateExtended();
        }
    }
}
