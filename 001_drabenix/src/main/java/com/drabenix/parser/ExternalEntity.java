package com.drabenix.parser;

import java.io.InputStream;

/**
 * The handle through which an <CODE>EntityResolver</CODE> hands over the
 * bytes of an external entity.
 */
public class ExternalEntity {

    /**
     * Constructor: a handle bound to nothing.
     */
    public ExternalEntity() {
    }

    /**
     * @param inputStream the entity's bytes.
     */
    public void bind(InputStream inputStream) {
        assert inputStream != null : "ExternalEntity::bind(): inputStream is null.";
        m_inputStream = inputStream;
    }

    /**
     * @return the entity's bytes, or null if nothing was bound.
     */
    public InputStream getInputStream() {
        return m_inputStream;
    }

    private InputStream m_inputStream;
}
