package com.drabenix.parser.dtd;

import com.drabenix.util.CharArrayReference;

/**
 * The ids of the DTD attribute types named by a keyword. Each id is one more
 * than the id of the XML Schema type of the same name (<CODE>DataTypes</CODE>);
 * CDATA takes that of xs:string.
 */
public class DTDTypes {

    private static final String[] KEYWORDS = {
        "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS"
    };

    private static final int[] IDS = {
        49, 30, 31, 32, 22, 21, 40, 41
    };

    /**
     * @param keyword an attribute type keyword.
     * @return its type id, or 0 if it is not one.
     */
    public static int getTypeId(CharArrayReference keyword) {
        assert keyword != null : "DTDTypes::getTypeId(): keyword is null.";
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (keyword.equals((CharSequence) KEYWORDS[i])) {
                return IDS[i];
            }
        }
        return 0;
    }
}
