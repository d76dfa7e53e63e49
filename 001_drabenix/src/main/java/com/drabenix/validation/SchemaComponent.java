/*
 * Base class for schema types: it holds a name, an optional base component that forms a derivation
 * chain, a validation facet, and an option bitmask that combines public final and block flags with
 * internal state bits. Resolution, derivation tests, find, toString and getBasicType follow the
 * chain of bases toward its root. resolve sets the RESOLVED bit before it recurses, so a component
 * reached again during the same walk returns at once. Subclasses supply the class id, the content
 * and attribute models and default values, and may override resolve, merge and the blocking
 * queries.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.Type;
import com.drabenix.xml.types.Validator;

public abstract class SchemaComponent implements Type {
    /**
     * Public option bits; each constant is a distinct bit, so several can be OR-ed into m_options,
     * e.g. FINAL_EXTENSION | FINAL_LIST gives 0x0009.
     */
    public static final int FINAL_EXTENSION = 0x0001;
    public static final int FINAL_RESTRICTION = 0x0002;
    public static final int FINAL_UNION = 0x0004;
    public static final int FINAL_LIST = 0x0008;

    public static final int BLOCK_EXTENSION = 0x0010;
    public static final int BLOCK_RESTRICTION = 0x0020;
    public static final int BLOCK_SUBSTITUTION = 0x0040;

    public static final int ABSTRACT = 0x0100;
    public static final int ALLOWS_TEXT = 0x0200;
    public static final int ALLOWS_ELEMENTS = 0x0400;
    /**
     * Both content bits together, 0x0600.
     */
    public static final int MIXED = ALLOWS_TEXT | ALLOWS_ELEMENTS;

    /**
     * Internal state bits kept in the same mask as the public ones; each is again a single
     * distinct bit.
     */
    protected static final int ANONYMOUS = 0x1000;
    protected static final int RESOLVED = 0x0800;
    protected static final int RESERVED = 0x2000;
    protected static final int DERIVED_BY_EXTENSION = 0x4000;
    protected static final int DERIVED_BY_RESTRICTION = 0x8000;
    protected static final int COMPLEX_CONTENT = 0x10000;
    protected static final int SIMPLE_CONTENT = 0x20000;
    protected static final int EXTERNAL_SUBSET = 0x40000;
    protected static final int UNION_TYPE = 0x80000;

    public static final int NO_FLAGS = 0x0000;

    /**
     * -1 means not yet assigned; setUniqueId asserts that it is assigned only once.
     */
    private int m_uniqueId;
    protected QName m_name;
    /**
     * Bitmask built from the constants above; it holds both declared options and resolution state.
     */
    protected int m_options;
    protected ValidationFacet m_facet;
    /**
     * Next component in the derivation chain, null at the root; resolve replaces it with whatever
     * the base's own resolve returns.
     */
    protected SchemaComponent m_base;
    private Object m_annotation;

    public SchemaComponent() {
        this(null, NO_FLAGS);
    }

    public SchemaComponent(QName name) {
        this(name, NO_FLAGS);
    }

    public SchemaComponent(QName name, int options) {
        this(name, options, null, null);
    }

    /**
     * Main constructor; every other public constructor reaches it, so the unique id always starts
     * at -1 there.
     */
    public SchemaComponent(QName name, int options, ValidationFacet dataType, SchemaComponent base) {
        m_name = name;
        m_options = options;
        m_facet = dataType;
        m_base = base;
        m_uniqueId = -1;
    }

    /**
     * Content and attribute models go through the abstract setters, so each subclass decides where
     * they are stored.
     */
    public SchemaComponent(QName name, int options, ContentModel content, ValidationFacet dataType, SchemaComponent base,
                           AttributeModel attrs) {
        this(name, options, dataType, base);
        setContentModel(content);
        setAttributeModel(attrs);
    }

    /**
     * Copies references field by field, so base, facet, name and annotation are shared with the
     * source; the unique id is copied too, so the copy already counts as assigned for setUniqueId.
     */
    protected SchemaComponent(SchemaComponent component) {
        m_annotation = component.m_annotation;
        m_base = component.m_base;
        m_facet = component.m_facet;
        m_name = component.m_name;
        m_options = component.m_options;
        m_uniqueId = component.m_uniqueId;
    }

    /**
     * The validation facet doubles as the validator; null when no facet has been set.
     */
    public final Validator getValidator() {
        return getValidationFacet();
    }

    public abstract ContentModel getContentModel();

    public abstract AttributeModel getAttributeModel();

    public abstract void setContentModel(ContentModel contentModel);

    public abstract void setAttributeModel(AttributeModel attrModel);

    public abstract CharArrayReference defaultValue(ValidationContext context) throws TLException;

    public abstract int getClassId();

    /**
     * By default any redefinition is accepted; SimpleType overrides this with a real check.
     */
    public void checkRedefinition(ValidationContext context) throws ValidationException {
    }

    /**
     * RESOLVED is set before the base is resolved, so a cycle of bases stops when it comes back to
     * this component instead of recursing without end; the base is then replaced by what its
     * resolve returns, e.g. a Restriction becomes the type it names.
     */
    public SchemaComponent resolve(ValidationContext context) throws ValidationException {
        if (!isResolved()) {
            setIsResolved(true);
            if (m_base != null) {
                m_base = m_base.resolve(context);
            }
        }
        return this;
    }

    public final SchemaComponent getBase() {
        return m_base;
    }

    /**
     * Conservative defaults for a plain component; subclasses override those that apply to them,
     * as SimpleType does for hasSimpleContent.
     */
    public boolean hasSimpleContent() {
        return false;
    }

    public boolean isEmptiable() {
        return false;
    }

    public boolean isExtensionBlocked() {
        return false;
    }

    public boolean isRestrictionBlocked() {
        return false;
    }

    public boolean isSubstitutionBlocked() {
        return false;
    }

    public boolean isUserDefined() {
        return true;
    }

    public int getUniqueId() {
        return m_uniqueId;
    }

    /**
     * A second call while assertions are enabled fails, because the id must still be -1.
     */
    public void setUniqueId(int uniqueId) {
        assert m_uniqueId == -1 : "SchemaComponent::setInstanceNumber(): once set the unique identifier cannot be reset.";
        m_uniqueId = uniqueId;
    }

    /**
     * Walks to the root of the chain: for T with base B and B with no base, T returns B's value,
     * 1; a chain ending in a base-less Restriction returns 2.
     */
    public int getBasicType() {
        SchemaComponent base = getBase();
        return base == null ? 1 : base.getBasicType();
    }

    /**
     * Only an anonymous base is compiled from here; a named base is not compiled through this
     * call.
     */
    public void compile(ValidationContext context, ValidationDocument doc, QNameTable names) throws ValidationException {
        if (m_base != null && m_base.isAnonymous()) {
            m_base.compile(context, doc, names);
        }
    }

    /**
     * Without a facet no check is made, so every value passes this method.
     */
    public void validateSemantics(ValidationContext context, CharArrayReference value, TypeAnnotation anns) throws ValidationException {
        if (m_facet != null) {
            m_facet.validate(context, value, anns);
        }
    }

    /**
     * The first facet is adopted as it is; later facets are merged into it, passing sort on.
     */
    public void merge(ValidationContext context, ValidationFacet facet, boolean sort) throws ValidationException {
        if (m_facet == null) {
            setValidationFacet(facet);
        } else {
            m_facet.merge(context, facet, sort);
        }
    }

    public final void setBase(SchemaComponent base) {
        m_base = base;
    }

    public final QName getName() {
        return m_name;
    }

    public QName getContextName() {
        return m_name;
    }

    /**
     * Matches on class id and on the name's unique id, unlike equals(SchemaComponent), which
     * compares name objects by identity.
     */
    public final boolean equals(int typeClass, QName name) {
        return typeClass == getClassId() && name.getUniqueId() == m_name.getUniqueId();
    }

    /**
     * Checks this component, then recurses into the base. Example: T with base B, called with B's
     * class id and name, fails at T and matches at B, giving true. A null name never matches, so
     * the result is then false.
     */
    public boolean isDerivedFrom(int typeClass, QName name) {
        boolean result;
        if (getClassId() == typeClass && (name != null && name.equals(m_name))) {
            result = true;
        } else if (m_base != null) {
            result = m_base.isDerivedFrom(typeClass, name);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A union-type component is asked through isBaseOf instead; the cast means such a component
     * must be a SimpleType.
     */
    public boolean isDerivedFrom(SchemaComponent component) {
        final boolean result;
        if (component.isUnionType()) {
            result = ((SimpleType) component).isBaseOf(this);
        } else {
            result = isDerivedFrom(component.getClassId(), component.getName());
        }
        return result;
    }

    /**
     * Stops at the first match; an empty array gives false.
     */
    public boolean isDerivedFrom(SchemaComponent[] c) {
        boolean result = false;
        for (int i = 0; !result && i < c.length; ++i) {
            result = this.isDerivedFrom(c[i]);
        }
        return result;
    }

    // returns this component or the first base with matching classId and name, or null
    public SchemaComponent find(int typeClass, QName name) {
        SchemaComponent base;
        // The loop body is empty; names are compared by reference, so an equal but distinct QName
        // instance does not match.
        for (base = this; base != null && (base.getClassId() != typeClass || base.getName() != name); base = base.getBase())
            ;
        return base;
    }

    public final boolean isAbstract() {
        return (m_options & ABSTRACT) != 0;
    }

    /**
     * Changes only the ABSTRACT bit and leaves every other option untouched.
     */
    public final void setIsAbstract(boolean abstr) {
        if (abstr) {
            m_options |= ABSTRACT;
        } else {
            m_options &= ~ABSTRACT;
        }
    }

    /**
     * This is true only when both the text and the element bits are set.
     */
    public final boolean isMixed() {
        return testOption(MIXED);
    }

    /**
     * Setting adds both content bits; clearing removes both, so a component that was text-only
     * ends up allowing neither text nor elements.
     */
    public final void setIsMixed(boolean mixed) {
        if (mixed) {
            m_options |= MIXED;
        } else {
            m_options &= ~MIXED;
        }
    }

    public final boolean isDerivedByExtension() {
        return testOption(DERIVED_BY_EXTENSION);
    }

    public final boolean isDerivedByRestriction() {
        return testOption(DERIVED_BY_RESTRICTION);
    }

    public final int getOptions() {
        return m_options;
    }

    /**
     * Replaces the whole mask, including the internal RESOLVED and ANONYMOUS state bits.
     */
    public final void setOptions(int options) {
        m_options = options;
    }

    public final void addOption(int option) {
        m_options |= option;
    }

    public final void removeOption(int option) {
        m_options &= ~option;
    }

    /**
     * All requested bits must be set: with only ALLOWS_TEXT set, testOption(MIXED) computes 0x0200
     * & 0x0600 = 0x0200, which is not 0x0600, so the result is false.
     */
    public final boolean testOption(int option) {
        return (m_options & option) == option;
    }

    /**
     * This overloads rather than overrides Object.equals, so collections that call equals(Object)
     * do not use it; name and base are compared by identity.
     */
    public final boolean equals(SchemaComponent component) {
        return getClassId() == component.getClassId() &&
                m_name == component.m_name &&
                m_base == component.m_base;
    }

    public ValidationFacet getValidationFacet() {
        return m_facet;
    }

    public void setValidationFacet(ValidationFacet dataFacet) {
        m_facet = dataFacet;
    }

    public final boolean isAnonymous() {
        return (m_options & ANONYMOUS) != 0;
    }

    public final void setIsAnonymous(boolean anonymous) {
        if (anonymous) {
            addOption(SchemaComponent.ANONYMOUS);
        } else {
            removeOption(SchemaComponent.ANONYMOUS);
        }
    }

    public final boolean isReserved() {
        return (m_options & RESERVED) != 0;
    }

    public final void setIsReserved(boolean reserved) {
        if (reserved) {
            addOption(SchemaComponent.RESERVED);
        } else {
            removeOption(SchemaComponent.RESERVED);
        }
    }

    public final boolean isResolved() {
        return (m_options & RESOLVED) != 0;
    }

    public final Object getAnnotation() {
        return m_annotation;
    }

    public final void setAnnotation(Object annotation) {
        m_annotation = annotation;
    }

    public final boolean isExternalSubset() {
        return this.testOption(EXTERNAL_SUBSET);
    }

    public final void markAsExternalSubset() {
        this.addOption(EXTERNAL_SUBSET);
    }

    public final boolean isUnionType() {
        return this.testOption(UNION_TYPE);
    }

    /**
     * Leaves exactly one content bit set; markElementOnly below does the reverse.
     */
    public final void markTextOnly() {
        addOption(ALLOWS_TEXT);
        removeOption(ALLOWS_ELEMENTS);
    }

    public final void markElementOnly() {
        removeOption(ALLOWS_TEXT);
        addOption(ALLOWS_ELEMENTS);
    }

    /**
     * Adds both content bits without clearing anything.
     */
    public final void markMixed() {
        addOption(MIXED);
    }

    /**
     * Recurses along the base chain, e.g. "A derived from B derived from C"; a component without a
     * name falls back to Object.toString.
     */
    public String toString() {
        if (m_base != null) {
            return new StringBuffer().append(m_name != null ? m_name.toString() : super.toString()).append(" derived from ").append(m_base.toString()).toString();
        } else {
            return m_name != null ? m_name.toString() : super.toString();
        }
    }

    /**
     * Unlike the constructors, which accept a null name, this asserts the name is non-null.
     */
    public final void setName(QName name) {
        assert name != null : "SchemaComponent::setName(): name is null.";
        m_name = name;
    }

    /**
     * Protected, so only subclasses change resolution state; both resolve methods in this document
     * set it before doing any work.
     */
    protected final void setIsResolved(boolean resolved) {
        if (resolved) {
            addOption(SchemaComponent.RESOLVED);
        } else {
            removeOption(SchemaComponent.RESOLVED);
        }
    }
}
