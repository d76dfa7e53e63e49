package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;

/**
 * <code>AttributeGroup</code>
 *
 */
public class AttributeGroup 
    extends SchemaComponent
{
    // -------------------------------------------------------
    // Static constants and variables
    // -------------------------------------------------------

    /** Class identifier. */
    public static final int CLASS = 7;

    // -------------------------------------------------------
    // Member variables
    // -------------------------------------------------------

    /** Iterator over attribute group. */
    public final class Iterator {

        // Member variables

        /** The validation context used to resolve components. */
        private final ValidationContext m_validationContext;

        /** The current component index.         */
        private        int              m_index;

        /** The current nested iterator.         */
        private        Iterator         m_iterator;

        /** The prefetched next attribute.       */
        private        Object           m_next;

        // Constructor

        /** Constructs an attribute group iterator. */
        public Iterator(ValidationContext validationContext) {
            m_validationContext = validationContext;
            m_index = 0;
            m_iterator = null;

        } // <init>(ValidationContext)

        // Public methods

        /** Returns true if the iteration has more elements. */
        public final boolean hasNext() throws ValidationException {
            // hasNext prefetches by calling next and parks the result in m_next. A null result
            // means the iteration is exhausted.
            if (m_next == null) {
                m_next = next();
            }
            return m_next != null;

        } // hasNext():boolean

        /** Returns the next attribute. */
        public final Object next() throws ValidationException {

            // if we have a next one, return it; otherwise attempt to
            // find the next attribute (or null) in the nested group

            Object result;

            // An element prefetched by hasNext is handed back before the iterator advances.
            if (m_next != null) {
                result = m_next;
                m_next = null;
            }
            else if (m_iterator != null) {

                // nested group
                if (!m_iterator.hasNext()) {
                    // The nested group is exhausted, so the iterator moves past it and retries at
                    // the next component.
                    m_iterator = null;
                    m_index++;

                    result = next();

                } else {

                    result = m_iterator.next();
                    // Moving on as soon as the nested iterator runs dry keeps m_iterator null
                    // whenever no nested element is left.
                    if (!m_iterator.hasNext()) {
                        m_iterator = null;
                        m_index++;
                    }
                }
            }
            else {

                // get next attribute (or null)
                SchemaComponent component = m_index < m_count ? m_components[m_index] : null;

                if (component != null) {

                    switch (m_components[m_index].getClassId()) {
                    case 6: // attribute group reference

                        // The instance of the referred group is singular,
                        // so we can directly access the 'named' instance of
                        // within declaration.

                        if (m_name != null && m_name.equals(m_components[m_index].getName()))
                            // 3.6 all model groups and attribute groups must have non-circular definitions
                            m_validationContext.error(SchemaRepresentationConstraint.srcAttributeGroup(m_name.toString()));

                        // The reference resolves to the referred group, and that group's
                        // attributes are returned in place of the reference.
                        AttributeGroup group = (AttributeGroup)m_components[m_index].resolve(m_validationContext);

                        assert group != null : "AttributeGroup.Iterator::next(): attributeGroup is null.";

                        m_iterator = group.getAttributes(m_validationContext);
                        if (!m_iterator.hasNext()) {
                            m_iterator = null;
                            m_index++;

                            // An empty nested group is skipped by recursing to the next component,
                            // one call level per consecutive empty group.
                            result = next();

                        } else {

                            result = m_iterator.next();
                            if (!m_iterator.hasNext()) {

                                m_iterator = null;
                                m_index++;
                            }
                        }
                        break;

                    case Attribute.CLASS:
                        // Attributes are resolved as they are reached, not in advance.
                        result = m_components[m_index].resolve(m_validationContext);
                        m_index++;
                        break;

                    case CLASS:
                        // The attributes of a contained group are returned flattened, in place of
                        // the group.
                        m_iterator = ((AttributeGroup)m_components[m_index]).getAttributes(m_validationContext);
                        if (!m_iterator.hasNext()) {
                            m_iterator = null;
                            m_index++;

                            result = next();

                        } else {

                            result = m_iterator.next();
                            if (!m_iterator.hasNext()) {

                                m_iterator = null;
                                m_index++;
                            }
                        }
                        break;

                    case 5:
                        result = m_components[m_index].resolve(m_validationContext);
                        m_index++;
                        break;

                    default: {
                        throw new RuntimeException("Unknown component class");
                    }
                    }

                } else {
                    // Past the last component, null marks the end.
                    result = null;
                }
            }

            return result;

        } // next():Object

        /** Not implemented */
        public final void remove() { }

        // Other methods

        /** Resets the iterator so that it can be reused. */
        public final void reset() {
            m_iterator = null;
            m_next = null;
            m_index = 0;

        } // reset()

    }

    /** Array of schema components. */
    private SchemaComponent[] m_components = new SchemaComponent[DEFAULT_INITIAL_SIZE];

    /** The number of schema components. */
    private int m_count = 0;

    /**
     * The wildcard attribute model declared on this group, or
     * <code>null</code>. It is merged with the models of the
     * contained groups.
     */
    private WildcardModel m_wildcard = null;

    /** The default initial size. */
    private static final int DEFAULT_INITIAL_SIZE  = 4;

    // -------------------------------------------------------
    // Constructors
    // -------------------------------------------------------

    /**
     * Constructs an attribute group.
     */
    public AttributeGroup() {} // <init>()

    /**
     * Constructs an attribute group with the given name.
     */
    public AttributeGroup(QName name) {
        super(name);
    } // <init>(QName)

    // -------------------------------------------------------
    // Public methods
    // -------------------------------------------------------

    /**
     * Returns a string representation of this component.
     */
    public String toString() {
        return new StringBuffer("attributeGroup ").append(getName()).toString();
    }

    /**
     * Checks, whether this attribute group can qualify as a redefinition
     * of its schema version. This method is called during resolve phase.
     * 
     * @param validationContext The context in which the validation is performed
     * @throws com.drabenix.error.ValidationException
     */
    public void checkRedefinition(ValidationContext validationContext) throws ValidationException {

        // A redefinition qualifies if it directly contains a group with its own name, or else if
        // it validly restricts the document's group of that name.
        boolean isRestriction = false;

        // first look into list of components for a self-reference
        for (int i = 0; i < m_count; i++) {

            SchemaComponent component = m_components[i];
            // Only direct members are searched; nested groups are not looked into.
            if (component.getClassId() != CLASS ||
                    !component.getName().equals(getName())) {

                continue;
            }
            isRestriction = true;
            break;
        }
        // if that's not the case, check the validation document
        if (!isRestriction) {
            ValidationDocument document = validationContext.getValidationDocument();

            AttributeGroup attributeGroup = document.getAttributeGroup(getName());
            // With no group of that name in the document there is nothing to restrict, so the
            // error below is reported.
            if (attributeGroup != null) {
                // check whether this group restricts the schema version
                isRestriction = AttributeModel.validateRestriction(validationContext, attributeGroup, this);
            }
        }
        if (!isRestriction) {
            // src-redefine.2: ''{0}'' does not qualify as an redefined model group, because it doesn't have a valid self-contained reference.
            validationContext.error(SchemaRepresentationConstraint.redefineTypeError(toString()));
        }
    } // checkRedefinition(ValidationContext)

    /**
     * Returns the class id of this schema component.
     */
    public final int getClassId() {
        return CLASS;
    }

    /**
     * Always returns <code>null</code>.
     */
    public final ContentModel getContentModel() {
        return null;
    }

    /**
     * Always returns <code>null</code>.
     */
    public final AttributeModel getAttributeModel() {
        return null;
    }

    /**
     * Not supported.
     */
    public final void setContentModel(ContentModel value) {}

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException to report that 
     * this schema component cannot have attributes.
     */
    public final void setAttributeModel(AttributeModel value) {
        throw new UnsupportedOperationException("attributeModel");
    }

    /**
     * Not Supported.
     */
    public final CharArrayReference defaultValue(ValidationContext validationContext) {
        throw new UnsupportedOperationException("AttributeGroup::defaultValue");
    }

    /**
     * Resolves the attribute group. 
     *
     * @exception com.drabenix.error.ValidationException
     *              if an attribute group is duplicated. Even so, the attribute
     *              group is resolved and only the first instance of a duplicate
     *              is used during validation.
     */
    public SchemaComponent resolve(ValidationContext validationContext)
        throws ValidationException
    {
        // array of attributes, used to check for duplicates
        BitVector tracking = new BitVector();

        // go through components
        for (int i = 0; i < m_count; i++) {

            // resolve components and go through components
            m_components[i] = m_components[i].resolve(validationContext);
            // Each component is replaced by its resolved form before its class id is read, so a
            // reference that resolves to a group is handled as a group. Attribute names and the
            // attributes of nested groups share the same tracking bits, keyed by QName unique id.
            SchemaComponent component = m_components[i];

            if (component.getClassId() == CLASS) {

                // containment / duplicate check; remove attribute group directly
                // if it's already pointed to
                if (checkContainment(validationContext, this, (AttributeGroup)component, tracking)) {
                    // If a nested group is circular or repeats an attribute, the whole group is
                    // removed, not just the duplicate. i-- makes the loop revisit this index after
                    // remove shifts the array left.
                    remove(i--);
                    tracking = new BitVector();
                    for (int j = 0; j <= i; j++) {
                        SchemaComponent kept = m_components[j];
                        if (kept.getClassId() == CLASS) {
                            checkContainment(validationContext, this, (AttributeGroup)kept, tracking);
                        } else if (kept.getClassId() == Attribute.CLASS) {
                            tracking.set(kept.getName().getUniqueId());
                        }
                    }
                }

            } else if (component.getClassId() == Attribute.CLASS) {

                QName name = component.getName();
                int nameId = name.getUniqueId();
                
                // A repeated name is reported and the later attribute removed, keeping the first.
                if (tracking.test(nameId)) {
                    // Attributes in attributeGroup ''{0}'' must have unique names. ''{1}'' are the same.
                    validationContext.error(SchemaComponentConstraint.attributeGroupProperties(getName().toString(), name.toString()));

                    remove(i--);
                } else {
                    tracking.set(nameId);
                }
            }

        } // for

        // finally, mark this attribute group as resolved and return
        super.setIsResolved(true);
        // Unlike Attribute.resolve, there is no resolved-flag guard, so each call repeats the
        // checks.
        return this;

    } // resolve(ValidationContext):SchemaComponent

    /**
     * Checks if this schema component contains a reference to the attribute with 
     * the given name. This method must be called <b>after</b> the attribute group 
     * has resolved!
     *
     * @param name The attribute name.
     */
    public final boolean contains(QName name) {

        assert name != null : "AttributeGroup::contains(): name is null.";

        boolean result = false;

        for (int i = 0; !result && i < m_count; i++) {

            SchemaComponent component = m_components[i];

            switch (component.getClassId()) {
            case Attribute.CLASS:
                // Names are compared with ==, so only the identical QName instance matches.
                result = component.getName() == name;
                break;

            case CLASS:
                // Only contained groups are searched; other class ids are skipped. That is why
                // references must first be resolved into groups.
                result = ((AttributeGroup)component).contains(name);
                break;
            }
        }
        return result;
    }

    /**
     * Adds the given component to the end of the list of components.
     */
    public void add(SchemaComponent component) {

        // Components with any other class id are dropped without notice.
        int classId = component.getClassId();

        // this class also holds the references to attribute groups;
        // they are resolved later on.

        if (classId == Attribute.CLASS || classId == CLASS ||
            classId == 5 || classId == 6)
        {
            ensureCapacity();
            m_components[m_count] = component;
            m_count++;
        }

    } // add(SchemaComponent)

    /**
     * Returns an iterator over the attributes in this attribute group.
     *
     * @param validationContext The context in which the validation is performed
     */
    public final Iterator getAttributes(ValidationContext validationContext) {
        return new Iterator(validationContext);
    } // getAttributes(ValidationContext):Iterator

    /**
     * Returns the wildcard model for this attribute group.
     *
     * @param validationContext The context in which the validation is performed
     */
    public WildcardModel getWildcardModel(ValidationContext validationContext)
        throws ValidationException
    {
        // The result starts from this group's own wildcard and merges in the wildcard of every
        // contained or referenced group. Groups without one leave it unchanged, and the result may
        // be null.
        WildcardModel result = m_wildcard;
        for (int i = 0; i < m_count; ++i) {
            SchemaComponent component = m_components[i];
            // A null slot is treated as no class and skipped.
            int classId = component != null ? component.getClassId() : -1;
            if (classId == CLASS) {

                assert component instanceof AttributeGroup
                    : "AttributeGroup::getWildcardModel(): inconsistent class id. Expected AttributeGroup.";

                AttributeGroup group = (AttributeGroup)component;

                WildcardModel merged = group.getWildcardModel(validationContext);
                if (merged != null) {
                    result = merged.merge(validationContext, result);
                }
            }
            else if (classId == 6) {

                assert component instanceof AttributeGroupRef
                    : "AttributeGroup::getWildcardModel(): inconsistent class id. Expected AttributeGroupRef.";

                // References are resolved again on each call.
                AttributeGroup group = (AttributeGroup)component.resolve(validationContext);
                if (group != null) {
                    WildcardModel merged = group.getWildcardModel(validationContext);
                    if (merged != null) {
                        result = merged.merge(validationContext, result);
                    }
                }
            }
        }
        return result;

    } // getWildcardModel(ValidationContext):WildcardModel

    /**
     * Sets the wildcard model of this attribute model.
     */
    public final void setWildcardModel(WildcardModel value) {
        m_wildcard = value;
    } // setWildcardModel(WildcardModel)

    // =======================================================
    // Other methods
    // =======================================================

    /**
     * Replaces the stated component name with the specified component. This
     * method is called during the resolve phase of the schema to fix any
     * references to components of alternate scope (which must be in use by
     * type, attribute, element, or group).
     *
     * @param type Component type. Identifies the kind of component to replace.
     * @param name Component name. Identifies the name of the component to replace.
     * @param replacement The replacement component.
     * @return Returns the (unscoped) component replaced by the given component.
     */
    public SchemaComponent replace(int type, QName name, SchemaComponent replacement) {

        // Only the first component with the given class id and name unique id is replaced. Returns
        // null if none matches.
        int nameId = name.getUniqueId();
        SchemaComponent result = null;
        int componentClassId;
        int componentNameId;

        for (int i = 0; i < m_count; i++) {

            componentClassId = m_components[i].getClassId();
            if (componentClassId != type) {
                continue;
            }

            componentNameId = m_components[i].getName().getUniqueId();
            if (componentNameId == nameId) {
                result = m_components[i];
                m_components[i] = replacement;
                break;
            }

        } // for
        return result;

    } // replace(int,QName,SchemaComponent)

    /**
     * Ensures that there is space for <code>m_count + 1</code> components
     * in the list.
     */
    private void ensureCapacity() {

        // The array doubles when the next add would fill the last slot. With length 4, the add at
        // m_count 3 grows it to 8 first, so at least one slot always stays free.
        if (m_count + 1 >= m_components.length) {
            SchemaComponent[] tmp = new SchemaComponent[m_components.length << 1];
            System.arraycopy(m_components, 0, tmp, 0, m_components.length);
            m_components = tmp;
        }

    } // ensureCapacity()

    /**
     * Removes the component at the given index.
     */
    private void remove(int index) {

        assert index >= 0 && index < m_count : "AttributeGroup::remove(): index out of range.";

        // The components after the index shift left by one. Removing index 1 of 4 moves 2
        // elements.
        System.arraycopy(m_components, index + 1, m_components, index, m_count - (index + 1));
        m_count--;

    } // remove(int)

    /**
     * Tracks the containment of the given attribute group.
     *
     * @param validationContext The context in which the validation is performed
     * @param originator The original attribute group that contains the given attribute
     * group.
     * @param attributeGroup The attribute group to check containment on.
     * @param tracking The attribute group tracking array.
     */
    private boolean checkContainment(
        ValidationContext validationContext, AttributeGroup originator,
        AttributeGroup attributeGroup, BitVector tracking)
        throws ValidationException
    {
        boolean result = false;

        // Only direct attributes and contained groups are visited; components of other class ids
        // are not followed.
        for (int i = 0; i < attributeGroup.m_count; i++) {

            SchemaComponent component = attributeGroup.m_components[i];

            // check containment recursively
            if (component.getClassId() == CLASS) {

                if (component != originator) {
                    // Once result is true, || short-circuits. Later nested groups are then not
                    // searched, and their attributes are not marked in tracking.
                    result = result || checkContainment(validationContext, originator, (AttributeGroup)component, tracking);

                } else {
                    // Reaching the originator again means a cycle. It is reported and the group is
                    // flagged for removal.
                    validationContext.error(SchemaRepresentationConstraint.srcAttributeGroup(originator.getName().toString()));
                    result = true;
                }

            }
            // check duplicate attribute
            else if (component.getClassId() == Attribute.CLASS) {

                QName name = component.getName();
                int nameId = name.getUniqueId();
                
                if (tracking.test(nameId)) {

                    // Attributes in attributeGroup ''{0}'' must have unique names. ''{1}'' are the same.
                    validationContext.error(SchemaComponentConstraint.attributeGroupProperties(getName().toString(), name.toString()));
                    // A repeated attribute anywhere in the nested group flags the whole group for
                    // removal.
                    result = true;

                } else {
                    tracking.set(nameId);
                }

            }

        } // for
        return result;

    } // checkContainment(ValidationContext,AttributeGroup,AttributeGroup,BitVector)

} // class AttributeGroup
