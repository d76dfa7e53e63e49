package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.model.EmptyContentModel;
import com.drabenix.validation.model.ParticleModel;

/**
 * The common base of elements and complex types: a component with element content, held as a
 * particle model until compile turns it into a content model, and with attributes.
 */
public abstract class ComplexSchemaComponent extends SchemaComponent {

    private ParticleModel m_particleModel;
    private ContentModel m_contentModel;
    private AttributeModel m_attributeModel;

    /**
     * Constructs an unnamed component.
     */
    public ComplexSchemaComponent() {
        super();
    }

    /**
     * @param name the name of the component.
     */
    public ComplexSchemaComponent(QName name) {
        super(name);
    }

    /**
     * @param name the name of the component.
     * @param isAbstract true if the component is abstract.
     * @param isMixed true if text may appear between child elements.
     * @param finalSpec the FINAL_* bits.
     * @param blockSpec the BLOCK_* bits.
     */
    public ComplexSchemaComponent(QName name, boolean isAbstract, boolean isMixed, int finalSpec, int blockSpec) {
        super(name, (isAbstract ? ABSTRACT : NO_FLAGS) | (isMixed ? MIXED : NO_FLAGS) | finalSpec | blockSpec);
    }

    /**
     * Copies a component; the copy shares the source's models.
     */
    protected ComplexSchemaComponent(ComplexSchemaComponent component) {
        super(component);
        m_particleModel = component.m_particleModel;
        m_contentModel = component.m_contentModel;
        m_attributeModel = component.m_attributeModel;
    }

    /**
     * @return the particle model of the content, or null.
     */
    public final ParticleModel getParticleModel() {
        return m_particleModel;
    }

    /**
     * @param particleModel the particle model of the content.
     */
    public final void setParticleModel(ParticleModel particleModel) {
        m_particleModel = particleModel;
    }

    /**
     * @return the content model, set directly or compiled from the particle model; null before
     *         compile.
     */
    public ContentModel getContentModel() {
        return m_contentModel;
    }

    /**
     * @param contentModel the content model, which compile then keeps.
     */
    public void setContentModel(ContentModel contentModel) {
        m_contentModel = contentModel;
    }

    /**
     * @return the attribute model, or null.
     */
    public AttributeModel getAttributeModel() {
        return m_attributeModel;
    }

    /**
     * @param attributeModel the attribute model.
     */
    public void setAttributeModel(AttributeModel attributeModel) {
        m_attributeModel = attributeModel;
    }

    /**
     * @return null: a complex type supplies no default value.
     */
    public CharArrayReference defaultValue(ValidationContext context) throws TLException {
        return null;
    }

    /**
     * @return true if the component blocks derivation by extension.
     */
    public boolean isExtensionBlocked() {
        return testOption(BLOCK_EXTENSION);
    }

    /**
     * @return true if the component blocks derivation by restriction.
     */
    public boolean isRestrictionBlocked() {
        return testOption(BLOCK_RESTRICTION);
    }

    /**
     * @return true if the component blocks substitution.
     */
    public boolean isSubstitutionBlocked() {
        return testOption(BLOCK_SUBSTITUTION);
    }

    /**
     * @return false if the component is final for restriction.
     */
    public final boolean isRestrictable() {
        return !testOption(FINAL_RESTRICTION);
    }

    /**
     * Compiles the particle model into the content model, unless a content model was set
     * directly, and compiles the attribute model. A complex type without particles gets the empty
     * content model; an element without them keeps none and uses its type's.
     */
    public void compile(ValidationContext context, ValidationDocument doc, QNameTable names) throws ValidationException {
        super.compile(context, doc, names);
        if (m_contentModel == null) {
            if (m_particleModel != null) {
                // A DTD element shares its particle model with its anonymous type, compiled just
                // above, so it shares the compiled model too instead of compiling it twice.
                if (m_base instanceof ComplexSchemaComponent && ((ComplexSchemaComponent) m_base).m_particleModel == m_particleModel) {
                    m_contentModel = m_base.getContentModel();
                }
                if (m_contentModel == null) {
                    m_contentModel = m_particleModel.compile(context, names);
                }
            } else if (getClassId() == 3) {
                m_contentModel = EmptyContentModel.getInstance();
            }
        }
        if (m_attributeModel != null) {
            m_attributeModel.compile(context);
        }
    }
}
