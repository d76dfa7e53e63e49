package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.validation.model.ParticleModel;

/**
 * The base of a complex type derived by extension. The derived type holds its own particles and
 * attributes; extend puts the base's in front of them.
 */
public class Extension extends SchemaComponentRef {

    /**
     * Class id of extensions.
     */
    public static final int CLASS = 9;

    /**
     * @param validationDocument the document that defines the base type.
     * @param base the name of the base type.
     */
    public Extension(ValidationDocument validationDocument, QName base) {
        super(validationDocument, base);
    }

    /**
     * @return the class id, CLASS.
     */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * Resolves the base type, makes it the derived type's base, and extends the derived type's
     * particle and attribute models by the base's. A missing base is reported and the derived
     * type keeps this extension as its base.
     *
     * @param validationContext the validation context.
     * @param derived the type derived by this extension.
     */
    public void extend(ValidationContext validationContext, ComplexType derived) throws ValidationException {
        assert derived != null : "Extension::extend(): derived is null.";
        SchemaComponent base = m_validationDocument.getType(getName());
        if (base == null) {
            validationContext.error(ValidationRule.typeAbsent(getName().toString()));
            return;
        }
        base = base.resolve(validationContext);
        derived.setBase(base);

        if (base.getClassId() == ComplexType.CLASS) {
            final ParticleModel baseParticles = ((ComplexType) base).getParticleModel();
            if (baseParticles != null) {
                if (derived.getParticleModel() == null) {
                    derived.setParticleModel(baseParticles);
                } else {
                    derived.getParticleModel().extend(validationContext, baseParticles, derived);
                }
            }
        }

        final AttributeModel baseAttributes = base.getAttributeModel();
        if (baseAttributes != null) {
            AttributeModel attributes = derived.getAttributeModel();
            if (attributes == null) {
                attributes = new AttributeModel(derived);
                derived.setAttributeModel(attributes);
            }
            attributes.extend(validationContext, baseAttributes);
        }
    }
}
