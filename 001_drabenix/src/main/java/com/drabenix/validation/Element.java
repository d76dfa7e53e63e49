/*
 * Models an element declaration that takes its type, content model and attribute model from a base
 * component. Particles are attached one at a time by associate(), which grows a sequence root as
 * children arrive. resolve() does its work once: it copies content options from the type or,
 * failing that, from a substitution-group head, and falls back to xs:anyType. It then checks
 * default and fixed values against the type, links keyrefs to keys in resolveConstraints(), and
 * checks that a member's type derives validly from its head's. validateRestriction() compares a
 * base element with its counterpart in a restricting type.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.FixedValueFacet;
import com.drabenix.validation.key.IdentityConstraint;
import com.drabenix.validation.key.UniqueConstraint;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.ReferenceParticle;
import com.drabenix.validation.model.particle.SequenceParticle;

import java.util.Iterator;

/**
    Represents an element (Schema component).
*/
public class Element
extends ComplexSchemaComponent
implements Relaxed
{
    //{{ MEMBERS
    /**
        Id of element class.
    */
    public static final int CLASS = 1;

    /**
        Any element decl.
    */
    public static final Element ANY = new Element(QName.ANY, BasicTypes.XS_ANY_TYPE);

    /**
     * Copied by the full constructor; getDefaultValue() and getValueConstraint() both return it in
     * preference to the fixed value.
     */
    private CharArrayReference m_defaultValue;
    private boolean   m_isNillable;
    /**
     * Checks instance text in validateSemantics() and stands in as the default when no default
     * value is set.
     */
    private FixedValueFacet   m_fixedValue;

    /**
     * Only the first m_constraintCount slots are live; later slots may be null or hold entries
     * left behind by copies.
     */
    private IdentityConstraint[] m_constraints;
    private int                  m_constraintCount;

    /**
     * When set, resolve() copies no content options from the type and adds no lax attribute
     * wildcard for xs:anyType.
     */
    private boolean m_isDTDBased;

    /**
     * Head of the substitution group; when the element has no type of its own, resolve() takes the
     * type and options from this head.
     */
    private ElementRef m_substituted;

    /**
     * Both the initial capacity of m_constraints and the step by which it grows.
     */
    protected static final int DEFAULT_CONSTRAINTS_SIZE = 2;
    //}}

    //{{ CONSTRUCTION

    /**
        Empty constructor
    */
    public Element ()
    {
        super();
    }

    /**
        Constructor.
        @param name the qualified name of the element.
    */
    public Element (final QName name)
    {
        super(name);
        m_defaultValue = null;
        m_isNillable = false;
        m_fixedValue = null;
    }

    /**
        Constructor.
        @param name the qualified name of the element.
        @param isAbstract <code>true</code> if the element is abstract, <code>false</code> otherwise.
        @param finalSpec the derivation methods allowed to use this element for further derivation.
        @param blockSpec the derivation methods disallowed to use this element for substitution.
        @param defaultValue the optional value.
        @param fixedValue the short circuit value of the element.
        @param isNillable <code>true</code> if the element is nillable, <code>false</code> otherwise.
        @param type the type of the element.
    */
    public Element (final QName name, final boolean isAbstract, final int finalSpec, final int blockSpec,
                    final CharArrayReference defaultValue, final CharArrayReference fixedValue,
                    final boolean isNillable, final SchemaComponent type)
    {
        super(name, isAbstract, false, finalSpec, blockSpec);
        m_defaultValue = (defaultValue != null) ? defaultValue.copy(true) : null;
        m_isNillable = isNillable;
        setBase(type);
        // The fixed value is wrapped in a facet owned by this element, so instance text can be
        // checked against it later.
        m_fixedValue = ((fixedValue != null) ? new FixedValueFacet(this, fixedValue) : null);
    }

    /**
        Constructor.
        @param name the name of the element component.
        @param type the referenced data type.
    */
    public Element (final QName name, final SchemaComponent type)
    {
        // Not abstract, no mixed content, and 0 for both the final and block specs.
        super(name, false, false, 0, 0);
        m_defaultValue = null;
        m_isNillable = false;
        setBase(type);
        m_fixedValue = null;
    }

    /**
        Copy constructor.
    */
    protected Element (final Element element)
    {
        super(element);
        // The copy gets its own copy of the source's constraint array and shares the fixed-value
        // facet. Each element reads that array only up to its own count.
        m_constraints = (element.m_constraints != null) ? element.m_constraints.clone() : null;
        m_constraintCount = element.m_constraintCount;
        m_defaultValue = element.m_defaultValue;
        m_fixedValue = element.m_fixedValue;
        m_isDTDBased = element.m_isDTDBased;
        m_isNillable = element.m_isNillable;
        m_substituted = element.m_substituted;
    }

    public String toString ()
    {
        return new StringBuffer("element ")
                    .append(getName()).toString();
    }

    public boolean hasSimpleContent ()
    {
        // An element without a type counts as having simple content.
        return (m_base == null || m_base.hasSimpleContent());
    }

    public final int getClassId ()
    {
        return CLASS;
    }

    public ContentModel getContentModel ()
    {
        // The element's own content model wins; only when it is absent is the type's model
        // returned.
        final ContentModel contentModel = super.getContentModel();
        final SchemaComponent base = getBase();
        if (contentModel == null && base != null) {
            return getBase().getContentModel();
        }
        return contentModel;
    }

    public AttributeModel getAttributeModel ()
    {
        // the type's attribute model takes precedence over the element's own
        final SchemaComponent base = getBase();
        final AttributeModel attributeModel = (base != null) ? base.getAttributeModel() : null;
        return (attributeModel != null) ? attributeModel : super.getAttributeModel();
    }

    /**
     * Text is validated by the type when there is one, otherwise by the superclass, and then also
     * against the fixed value, so both checks must pass.
     */
    public void validateSemantics (final ValidationContext validationContext, final CharArrayReference text, final TypeAnnotation typeAnotation)
    throws ValidationException
    {
        if (getBase() != null) {
            getBase().validateSemantics(validationContext, text, typeAnotation);
        } else {
            super.validateSemantics(validationContext, text, typeAnotation);
        }

        if (m_fixedValue != null) {
            m_fixedValue.validate(validationContext, text, typeAnotation);
        }
    }

    public final void associate (ValidationContext ctx, SchemaComponent component)
        throws ValidationException
    {
        Particle particle;
        // Class id 99 is an element reference and gets a reference particle. Any other component
        // is cast to Element, so a component of another class raises ClassCastException.
        if (component.getClassId() == 99) { // element reference
            particle = ReferenceParticle.newAtomicReference(component.getName(), (ElementRef) component);
        } else {
            particle = new AtomicParticle(component.getName(), ((Element) component));
        }

        associate(ctx, particle);
    }

    public final void associate (ValidationContext ctx, Particle child)
        throws ValidationException
    {
        // The first child becomes the root. A second child wraps the old root and itself in a new
        // sequence, and later children are appended to a sequence root that occurs once. Adding a,
        // b, c gives a, then sequence(a, b), then sequence(a, b, c).
        ParticleModel model = getParticleModel();
        if (model == null) {
            model = new ParticleModel(child);
            setParticleModel(model);
        }
        else {
            Particle root = model.getRoot();
            // Only a sequence root that occurs exactly once is extended in place. A sequence with
            // other bounds, such as minimum 0, is wrapped like any other particle, giving
            // sequence(oldRoot, child).
            if (root.getClassId() == 4 && root.getMinimum() == 1 && root.getMaximum() == 1) { // sequence
                ((SequenceParticle) root).add(ctx, child);
            }
            else {
                SequenceParticle seq = new SequenceParticle();
                seq.add(ctx, root);
                seq.add(ctx, child);
                model.setRoot(seq);
            }
        }
    }

    public final void name (QName nm)
    {
        // Replaces the name directly, with no resolution or check.
        m_name = nm;
    }

    public final Element copy (final Object annotation)
    {
        // A null annotation returns this same instance; otherwise a new copy carries the
        // annotation and the original keeps its own.
        if (annotation != null) {
            final Element copy = new Element(this);
            copy.setAnnotation(annotation);
            return copy;
        }
        return this;
    }

    public final boolean matches (final QName qname, final SchemaComponent typeDef)
    {
        assert getBase() != null: "Element::matches(): element has no type.";
        // A null name or null type acts as a wildcard and both tests must pass, so matches(null,
        // null) holds for any typed element.
        return (qname == null || qname.matches(getName())) &&
               (typeDef == null || getBase().isDerivedFrom(typeDef));
    }

    public final CharArrayReference getDefaultValue ()
    {
        // A fixed value doubles as the default when none is set, as for attributes.
        return (m_defaultValue != null) ? m_defaultValue : ((m_fixedValue != null) ? m_fixedValue.getValue() : null);
    }

    public final void setDefaultValue (final CharArrayReference value)
    {
        m_defaultValue = value;
    }

    public final boolean isNillable ()
    {
        return m_isNillable;
    }

    public final void setIsNillable (final boolean isNillable)
    {
        m_isNillable = isNillable;
    }

    //}}

    /**
        Resolves this element. Collects constraints and test for circular definitions.
    */
    public SchemaComponent resolve (final ValidationContext validationContext)
    throws ValidationException
    {
        // already resolved?

        if (!isResolved()) {
            // Superclass resolution runs first, so its state is in place before options and
            // constraints are handled here.
            super.resolve(validationContext);

            SchemaComponent base = getBase();
            // The head is looked up even when the element has its own type, because the derivation
            // check at the end needs it.
            final Element substitutedRef = (m_substituted != null) ? m_substituted.getElement() : null;
            if (base != null) { // explicit base
                // A fixed value is an error when the type derives from the ID type, looked up as a
                // class-4 component.
                if (m_fixedValue != null && base.isDerivedFrom(4, KeywordTable.ID)) {
                    validationContext.error(SchemaComponentConstraint.elementFixedWithID(toString()));
                }

                // options are taken from the type unless the element is DTD-based
                if (!m_isDTDBased) {
                    if (base.testOption(512)) {
                        addOption(512);
                    }

                    if (base.testOption(1024)) {
                        addOption(1024);
                    }
                    if (base.testOption(16)) {
                        addOption(16);
                    }

                    if (base.testOption(32)) {
                        addOption(32);
                    }

                    if (base.testOption(256)) {
                        addOption(256);
                    }

                    // xs:anyType takes any attribute, laxly.
                    if (base == BasicTypes.XS_ANY_TYPE) {
                        final AttributeModel attributeModel = new AttributeModel(this);
                        attributeModel.setWildcardModel(new WildcardModel(validationContext, new CharString("lax"), null, null));
                        setAttributeModel(attributeModel);
                    }
                }

                // Any value constraint, default or fixed, is an error when the element's type is a
                // complex type (class 3).
                final CharArrayReference value = (m_defaultValue != null) ? m_defaultValue : ((m_fixedValue != null) ? m_fixedValue.getValue() : null);
                if (value != null && base.getClassId() == 3) {
                    validationContext.error(SchemaComponentConstraint.elementDefaultInvalid(toString(), base.toString(), value.toString()));
                }

                // test for invalid default value
                if (m_defaultValue != null) {
                    // Exceptions are forced on so that an invalid default surfaces as a
                    // TLException and lands in the catch; the finally block restores the earlier
                    // mode whatever happens.
                    final TypeAnnotation typeAnnotation = new TypeAnnotation();
                    boolean mode = false;
                    try {
                        mode = validationContext.forceExceptions(true);
                        m_base.validateSemantics(validationContext, m_defaultValue, typeAnnotation);
                    } catch (TLException exception) {
                        // The report is not forced, so that the schema's error is reported, not thrown.
                        validationContext.forceExceptions(mode);
                        validationContext.error(SchemaComponentConstraint.elementDefaultInvalid(toString(), getBase().toString(), m_defaultValue.toString()));
                    } finally {
                        typeAnnotation.reset();
                        validationContext.forceExceptions(mode);
                    }
                }
            } else if (substitutedRef != null) { // From head of substitution group
                // The head's type is taken as it stands, without resolving the head here.
                setBase(substitutedRef.getBase());
                base = getBase();

                // Copy options from the head of the substitution group
                assert !m_isDTDBased: "Element::resolve(): DTD-based but uses substitution groups!";
                if (substitutedRef.testOption(512)) {
                    addOption(512);
                }

                if (substitutedRef.testOption(1024)) {
                    addOption(1024);
                }
                if (substitutedRef.testOption(16)) {
                    addOption(16);
                }

                if (substitutedRef.testOption(32)) {
                    addOption(32);
                }
            } else { // Single element, unresolved type
                // With neither a type nor a head, the element gets anyType and, unless it is
                // marked element-only, the same option that makePermissive() sets.
                setBase(BasicTypes.XS_ANY_TYPE);
                if (!testOption(ALLOWS_ELEMENTS)) {
                    addOption(512);
                }
                base = BasicTypes.XS_ANY_TYPE;
            }

            // resolve constraints
            resolveConstraints(validationContext);

            // A member's type must derive from the resolved type of its head, and the head must
            // not block that derivation. Option 2 is tested when the member's type derives by
            // restriction, option 1 otherwise, so a restricted member type under a head with
            // option 2 is rejected.
            if (substitutedRef != null) {
                SchemaComponent baseType = substitutedRef.getBase().resolve(validationContext);
                boolean allowed = base.isDerivedFrom(baseType);

                if (allowed) {
                    allowed = !substitutedRef.testOption((base.isDerivedByRestriction()) ? 2 : 1);
                }

                if (allowed == false) {
                    validationContext.error(SchemaComponentConstraint.substitutionDerivationInvalid(base.toString(), getName().toString(),
                                                                               baseType.toString(), substitutedRef.getName().toString()));
                }
            }
        }

        return this;
    }

    public void validateRestriction (final ValidationContext validationContext, final Element derivedElement)
    throws ValidationException
    {
        // Called on the base type's element with the matching element of a restricting type; each
        // failed check is reported separately and checking continues.
        final QName thisName = getName();
        final QName derivedName = derivedElement.getName();
        if (!thisName.equals(derivedName)) {
            validationContext.error(SchemaComponentConstraint.derivedNameMismatch(toString(), derivedElement.toString()));
        }

        // A derived element may drop nillability but may not add it when the base is not nillable.
        if (isNillable() == false && derivedElement.isNillable() == true) {
            validationContext.error(SchemaComponentConstraint.derivedNillableMismatch(toString(), derivedElement.toString()));
        }

        final CharArrayReference baseValue = getValueConstraint();
        final CharArrayReference derivedValue = derivedElement.getValueConstraint();

        // Values are compared only when both elements have a fixed value; defaults on either side
        // are not compared.
        if (baseValue != null && m_fixedValue != null && derivedElement.m_fixedValue != null && baseValue.equals(derivedValue) == false) {
            validationContext.error(SchemaComponentConstraint.derivedValueMismatch(baseValue.toString(), derivedValue.toString()));
        }

        // Every block the base element has must also be on the derived element, while adding
        // blocks is allowed.
        if ((isSubstitutionBlocked() && !derivedElement.isSubstitutionBlocked()) ||
            (isExtensionBlocked() && !derivedElement.isExtensionBlocked()) ||
            (isRestrictionBlocked() && !derivedElement.isRestrictionBlocked())) {
            validationContext.error(SchemaComponentConstraint.derivedBlockMismatch(toString(), derivedElement.toString()));
        }


        final SchemaComponent derivedType = derivedElement.getBase();
        final SchemaComponent base = getBase();
        // An untyped derived element passes. A typed one must use the same type or one derived
        // from it, and never by extension.
        if (derivedType != null && derivedType != base && (derivedType.isDerivedFrom(base) == false || derivedType.isDerivedByExtension())) {
            validationContext.error(SchemaComponentConstraint.derivedTypeMismatch(derivedElement.getBase().toString(), derivedElement.getName().toString(),
                                                         getBase().toString(), getName().toString()));
        }

    }

    /**
     * Calls the type's defaultValue() and ignores its result, though any TLException it throws
     * propagates. Only this element's own default is returned, never the fixed value, unlike
     * getDefaultValue().
     */
    public final CharArrayReference defaultValue (final ValidationContext validationContext)
    throws TLException
    {
        if (m_base != null) {
            m_base.defaultValue(validationContext);
        }
        return m_defaultValue;
    }

    public final void addConstraint (final IdentityConstraint identityConstraint)
    {
        assert identityConstraint != null: "Element::addConstraint(): identityConstraint is null.";
        // The array grows by DEFAULT_CONSTRAINTS_SIZE when full: the first add allocates 2 slots,
        // the third copies into 4 and the fifth into 6.
        if (m_constraints == null) {
            m_constraints = new IdentityConstraint[DEFAULT_CONSTRAINTS_SIZE];
        } else if (m_constraintCount == m_constraints.length) {
            final IdentityConstraint array[] = new IdentityConstraint[m_constraintCount + DEFAULT_CONSTRAINTS_SIZE];
            System.arraycopy(m_constraints, 0, array, 0, m_constraintCount);
            m_constraints = array;
        }
        m_constraints[m_constraintCount] = identityConstraint;
        ++m_constraintCount;
    }

    public final boolean hasConstraint (final QName qname)
    {
        assert qname != null: "Element::hasConstraint(): name is null.";
        // Linear scan of the live entries; unnamed constraints never match.
        for (int index = 0; index < m_constraintCount; ++index) {
            IdentityConstraint identityConstraint = m_constraints[index];
            if ((identityConstraint.getName() != null) &&
                (identityConstraint.getName().equals(qname))) {
                return true;
            }
        }
        return false;
    }

    public final Iterator getConstraints ()
    {
        // The iterator is bounded by the count, so unused trailing slots are not visited.
        return (m_constraints != null)? new ArrayIterator(m_constraints, m_constraintCount) : NullIterator.getInstance();
    }

    public final void makePermissive ()
    {
        // Adds option 512, the same option resolve() adds to an element left with neither a type
        // nor a head.
        addOption(512);
    }

    public final void markAsFromDTD ()
    {
        // Takes effect only if called before resolve().
        m_isDTDBased = true;
    }

    public final void substituteFrom (final ElementRef substitute)
    {
        // Only stored here; resolve() reads the head later.
        m_substituted = substitute;
    }

    protected void resolveConstraints (final ValidationContext validationContext)
    throws ValidationException
    {
        assert validationContext != null: "Element::resolveConstraints(): validationContext is null.";

        // Each key reference is matched against all constraints, linked to its target if the field
        // counts agree, and then dropped from this element's list; the other constraints stay.
        if (m_constraints != null) {
            // resolve key references
            for (int index = 0; index < m_constraintCount; ++index) {
                final IdentityConstraint currentKey = m_constraints[index];
                if (!currentKey.isKeyConstraint()) {
                    // find corresponding key constraint in element.
                    IdentityConstraint keyConstraint = null;
                    for (int search = 0; search < m_constraintCount; ++ search) {
                        final IdentityConstraint otherKey = m_constraints[search];
                        if (currentKey.refersTo(otherKey) == true) {
                            keyConstraint = otherKey;
                            break;
                        }
                    }
                    // A missing target, or one that is not a key constraint, is reported as a
                    // keyref without a key.
                    if (keyConstraint != null && keyConstraint.isKeyConstraint()) {
                        // check field arity
                        if (currentKey.getFieldCount() != keyConstraint.getFieldCount()) {
                            validationContext.error(ValidationConstraint.keyrefKeyMismatch(currentKey.getName().toString()));
                        }
                        else {
                            // make a link from key constraint to referencing constraint
                            ((UniqueConstraint)keyConstraint).addReference(currentKey);
                        }
                    } else {
                        validationContext.error(ValidationConstraint.keyrefWithoutKey(currentKey.getName().toString()));
                    }
                    // remove the key reference from the local list
                    if (m_constraintCount > 1) {
                        // The last live entry moves into this slot, and index steps back so that
                        // entry is examined next. For example, [K, R, U] with R at slot 1 becomes
                        // [K, U], and slot 1 is checked again for U. With a count of 1 the slot is
                        // not cleared; only the count drops to 0.
                        m_constraints[index] = m_constraints[m_constraintCount - 1];
                        m_constraints[m_constraintCount - 1] = null;
                    }
                    --m_constraintCount;
                    --index;
                }
            }
        }
    }

    /**
     * Same precedence as getDefaultValue(): the default value first, then the fixed value, else
     * null.
     */
    private CharArrayReference getValueConstraint ()
    {
        CharArrayReference result = null;
        if (m_defaultValue != null) {
            result = m_defaultValue;
        }
        else if (m_fixedValue != null) {
            result = m_fixedValue.getValue();
        }
        return result;
    }

}
