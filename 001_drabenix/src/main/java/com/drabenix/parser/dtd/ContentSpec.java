package com.drabenix.parser.dtd;

import com.drabenix.validation.model.particle.Particle;

/**
 * The content specification of an element declaration: EMPTY, ANY, mixed
 * content or element content, with the particle tree of the last two.
 */
public class ContentSpec {

    /** The content specification EMPTY. */
    public static final ContentSpec EMPTY = new ContentSpec();

    /** The content specification ANY. */
    public static final ContentSpec ANY = new ContentSpec();

    /**
     * Constructor: element content with no particle yet.
     */
    public ContentSpec() {
    }

    /**
     * @param isMixed true for mixed content (#PCDATA).
     */
    public void setIsMixed(boolean isMixed) {
        m_isMixed = isMixed;
    }

    /**
     * @return true for mixed content (#PCDATA).
     */
    public boolean isMixed() {
        return m_isMixed;
    }

    /**
     * @param root the particle tree, or null for #PCDATA alone.
     */
    public void setRoot(Particle root) {
        m_root = root;
    }

    /**
     * @return the particle tree, or null.
     */
    public Particle getRoot() {
        return m_root;
    }

    private boolean m_isMixed;
    private Particle m_root;
}
