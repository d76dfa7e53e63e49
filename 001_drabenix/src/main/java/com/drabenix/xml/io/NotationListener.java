package com.drabenix.xml.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * A sink that wants to hear of each notation a DTD declares.
 */
public interface NotationListener {

    /**
     * @param name the notation's name.
     * @param isPublic true if the notation has a public identifier.
     * @param publicId the public identifier, or null.
     * @param systemUri the system identifier, or null.
     */
    public void notationDeclaration(QName name, boolean isPublic, CharArrayReference publicId, CharArrayReference systemUri);
}
