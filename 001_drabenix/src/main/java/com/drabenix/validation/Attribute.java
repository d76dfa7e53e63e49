package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.facets.FixedValueFacet;

/**
 * <code>Attribute</code>
 *
 */
public class Attribute extends SchemaComponent {
    // -------------------------------------------------------
    // Static constants and variables
    // -------------------------------------------------------

    /** Class identifier. */
    public static final int CLASS = 2;

    /** Optional cardinality of attribute. */
    public static final int OPTIONAL = 1;

    /** Prohibited cardinality of attribute. */
    public static final int PROHIBITED = 2;

    /**  Required cardinality of attribute. */
    public static final int REQUIRED = 3;

    /** An attribute <b>ANY</b> is a wildcard attribute. */
    public static final Attribute ANY = new Attribute(QName.ANY, BasicTypes.XS_ANY_SIMPLE_TYPE);

    // -------------------------------------------------------
    // Member variables
    // -------------------------------------------------------

    /** The default value of the attribute. */
    private CharArrayReference m_defaultValue;

    /** The fixed value of the attribute. */
    private FixedValueFacet m_fixedValue;

    /** The cardinality of the attribute. */
    private int m_cardinality;

    /** True, if this attribute is a kind of <b>ID</b>. */
    private boolean m_isDerivedFromID;

    // -------------------------------------------------------
    // Constructors
    // -------------------------------------------------------

    /**
     * Constructs an attribute.
     */
    public Attribute() {
        // Cardinality stays 0 here, so isRequired, isOptional and isProhibited all return false
        // until setCardinality is called.
        m_isDerivedFromID = false;
    } // <init>()

    /**
     * Constructs an attribute.
     *
     * @param name The name of the attribute.
     */
    public Attribute(QName name) {

        super(name);

        m_defaultValue = null;
        m_fixedValue = null;
        m_cardinality = OPTIONAL;
        m_isDerivedFromID = false;

    } // <init>(QName)

    /**
     * Constructs an attribute.
     *
     * @param name The name of the attribute.
     */
    public Attribute(QName name, int modifiers) {

        super(name, modifiers);

        m_defaultValue = null;
        m_fixedValue = null;
        m_cardinality = OPTIONAL;
        m_isDerivedFromID = false;

    } // <init>(QName,int)

    /**
     * Constructs an attribute.
     *
     * @param name The name of the attribute.
     * @param modifiers Attribute modifiers.
     * @param defaultValue The default value of the attribute.
     * @param fixedValue The fixed value of the attribute.
     * @param cardinality The cardinality of the attribute.
     */
    public Attribute(
        QName                 name,
        int                   modifiers,
        CharArrayReference    defaultValue,
        CharArrayReference    fixedValue,
        int                   cardinality)
    {
        super(name, modifiers);

        m_defaultValue = defaultValue != null
            ? defaultValue.copy(true)
            : null;
        // The fixed value is held as a facet bound to this attribute; validateSemantics checks
        // every value against it.
        m_fixedValue   = fixedValue != null
            ? new FixedValueFacet(this, fixedValue)
            : null;
        m_cardinality  = cardinality;
        m_isDerivedFromID = false;

    } // <init>(QName,int,CharArrayReference,CharArrayReference,int)

    /**
     * Constructs an attribute with the specified basic type. This 
     * constructor is private, since the user of the class 
     * attribute can construct an attribute only for user defined types.
     */
    private Attribute(QName name, SchemaComponent type) {

        // Only ANY is built through this constructor. Default and fixed values stay null and
        // cardinality stays 0.
        super(name, 0);

        assert type != null : "Attribute(): type is null.";

        // The ID flag is taken from the given type at construction. For declared attributes,
        // resolve sets it from the resolved type instead.
        m_isDerivedFromID = type.isDerivedFrom(BasicTypes.XS_ID);

    } // <init>(QName,SchemaComponent)

    /**
     * Returns a string representation of this component.
     */
    public String toString() {
        return new StringBuffer("attribute ").append(getName()).toString();
    }

    /**
     * Returns <CODE>true</CODE> if the type defines simple content.
     */
    public boolean hasSimpleContent() {
        return true;
    }

    // SchemaComponent methods

    public final int getClassId() {
        return CLASS;
    }

    public final ContentModel getContentModel() {
        return null;
    }

    public final AttributeModel getAttributeModel() {
        return null;
    }

    /**
     * A content model is ignored silently, whereas setAttributeModel throws.
     */
    public final void setContentModel(ContentModel value) {}

    public final void setAttributeModel(AttributeModel value) {
        throw new UnsupportedOperationException("setAttributeModel");
    }

    // =======================================================
    // Transcoding methods
    // =======================================================

    /**
     * Validates the semantic content of the given value.
     *
     * @param value The value to semantically validate.
     * @param annotation Object for callee to store validation
     * specific data.
     * @throws ValidationException if the value does not satisfy
     * semantic constraints of the datatype. 
     */
    public void validateSemantics(
                    ValidationContext validationContext,
                    CharArrayReference       value, 
                    TypeAnnotation annotation) 
      throws ValidationException
    {
        // The value is checked by the type when one is set, else by the component's own rules. The
        // fixed value is checked afterwards, so a value must pass both.
        if (getBase() != null) {
            getBase().validateSemantics(validationContext, value, annotation);
        } else {
            super.validateSemantics(validationContext, value, annotation);
        }                        

        if (m_fixedValue != null) {
            m_fixedValue.validate(validationContext, value, annotation);
        }

    }

    /**
     * Resolves the attribute against the validation context: resolves its
     * type and checks its fixed and default values against that type.
     */
    public SchemaComponent resolve(ValidationContext validationContext)
        throws ValidationException
    {

        // Resolution runs at most once. The flag is set before the type is resolved, so a path
        // that reaches this attribute again returns at once instead of recursing.
        if (!isResolved()) {

            // set flag, basic type and process remaining properties

            super.setIsResolved(true);
            super.resolve(validationContext);

            SchemaComponent base = getBase();

            // With no declared type the attribute falls back to anySimpleType, and its fixed and
            // default values are not checked.
            if (base != null) {

                // The resolved type replaces the declared one; every later step uses m_base.
                m_base = base.resolve(validationContext);

                // A type that resolves to null gets -1, so it fails the simple-type check below.
                int classId = m_base != null ? m_base.getClassId() : -1;

                // class id 4: simple type
                if (classId != 4 && classId != 4) {
                    // {type} must be a simpleType definition ;
                    validationContext.error(SchemaComponentConstraint.illegalAttributeType(toString(), base.toString()));
                }

                // The ID flag is recomputed from the resolved type, replacing the value set at
                // construction.
                m_isDerivedFromID = m_base != null && m_base.isDerivedFrom(4, KeywordTable.ID);

                if (m_fixedValue != null && m_base != null) {

                    // An ID-derived attribute with a fixed value is reported, but the fixed value
                    // is still checked against the type.
                    if (m_isDerivedFromID) {
                        validationContext.error(SchemaComponentConstraint.attributeFixedWithID(toString()));
                    }

                    // Allow exceptions to be thrown.
                    boolean allowExceptions = false;

                    // Annotation for normalized value.
                    TypeAnnotation annotation = new TypeAnnotation();
                    CharArrayReference         value      = m_fixedValue.getValue();

                    try {

                        // forceExceptions(true) makes an invalid value throw, so the catch reports
                        // it as an attribute-properties error on this attribute. The previous mode
                        // it returns is restored in finally.
                        allowExceptions = 
                            validationContext.forceExceptions(true);

                        m_base.validateSemantics(validationContext, value, annotation);
                    }
                    catch (TLException e) {
                        // The report is not forced, so that the schema's error is reported, not thrown.
                        validationContext.forceExceptions(allowExceptions);
                        validationContext.error(SchemaComponentConstraint.attributeProperties(value.toString(), toString()));
                    }
                    finally {
                        // The annotation is reset on every path, including after an exception.
                        annotation.reset();
                        validationContext.forceExceptions(allowExceptions);
                    }
                }

                // The default value gets the same check as the fixed value, so both can be
                // reported for one attribute.
                if (m_defaultValue != null && m_base != null) {

                    // Annotation for normalized value.
                    TypeAnnotation annotation = new TypeAnnotation();

                    // Allow exception to be thrown.
                    boolean allowExceptions = false;
                    try {

                        allowExceptions = 
                            validationContext.forceExceptions(true);

                        m_base.validateSemantics(validationContext, m_defaultValue, annotation);
                    }
                    catch (TLException e) {
                        // The report is not forced, so that the schema's error is reported, not thrown.
                        validationContext.forceExceptions(allowExceptions);
                        validationContext.error(SchemaComponentConstraint.attributeProperties(m_defaultValue.toString(), toString()));
                    }
                    finally {
                        annotation.reset();
                        validationContext.forceExceptions(allowExceptions);
                    }
                }

            } else {

                // default type declaration

                setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);

            }
        }
        // Returns this attribute, not its type, whether or not it was already resolved.
        return this;

    } // resolve(ValidationContext)

    // =======================================================
    // Namespace element node
    // =======================================================

    /**
     * Returns the default value of the attribute or <code>null</code> 
     * if no default value is set. The default value of the type, if any,
     * is evaluated as well.
     *
     * @exception com.drabenix.error.TLException
     *              if the attribute type does not resolve.
     */
    public final CharArrayReference defaultValue(ValidationContext validationContext)
        throws TLException
    {
        if (m_base != null) {
            // Only the type's own evaluation is triggered. Its result is discarded, and only this
            // attribute's default is returned.
            m_base.defaultValue(validationContext);
        }
        return m_defaultValue;
    } // defaultValue(ValidationContext):CharArrayReference

    /**
     * Returns <code>true</code> if the attribute has the same name and type (the 
     * derived type qualifies for match) as given. A <code>null</code>
     * argument value implies any value.
     */
    public final boolean matches(QName name, SchemaComponent type) {

        assert getBase() != null : "Attribute::matches(): element has no type.";

        return (name == null || name.matches(getName())) 
            && (type == null || getBase().isDerivedFrom(type)); 

    } // matches(QName,SchemaComponent):boolean

    // =======================================================
    // Other methods
    // =======================================================

    /** 
     * Returns true if this attribute is derived from <b>ID</b>.
     */
    public final boolean isDerivedFromID() {
        return m_isDerivedFromID;
    }

    /**
     * Returns a copy of this attribute with the given fixed and 
     * default values and the given cardinality.
     *
     * @param validationContext The validation context.
     * @param fixedValue The new fixed value.
     * @param defaultValue The new default value.
     * @param cardinality The new cardinality.
     * @param annotation The new annotation, or <code>null</code> to keep this one's.
     */
    Attribute copy(ValidationContext validationContext,
                                     CharArrayReference         fixedValue,
                                     CharArrayReference         defaultValue,
                                     int                cardinality,
                                     Object                annotation)
        throws ValidationException
    {
        // Check the fixed value if it is specified.
        if (fixedValue != null && m_fixedValue != null) {

            // Type annotation.
            TypeAnnotation typeAnnotation = new TypeAnnotation();

            // The substituted value.
            CharArrayReference value = fixedValue != null
                ? fixedValue : CharArrayReference.NULL_REFERENCE;

            // The fixed value is checked with this attribute's type recorded on the annotation.
            typeAnnotation.setSchemaType(getBase());

            // A mismatch with this attribute's fixed value is reported as an attributeFixedValue
            // error instead of propagating. The previous exception mode is restored either way.
            boolean allowExceptions = false;
            try {

                // Allow exceptions.
                allowExceptions =
                    validationContext.forceExceptions(true);

                // Check against this attribute's fixed value.
                m_fixedValue.validate(validationContext, value, typeAnnotation);
            }
            catch (ValidationException e) {
                // Attribute ''{0}'' has been declared with value ''{1}'', which is not the same as declared in the base type with fixed value ''{2}''.
                validationContext.error(SchemaComponentConstraint.attributeFixedValue(toString(), value.toString(), m_fixedValue.toString()));
            }
            finally {
                // Restore the previous setting.
                validationContext.forceExceptions(allowExceptions);
            }
        }

        // Make a copy.
        Attribute attribute =
            new Attribute(
                getName(),
                0,
                defaultValue != null ? defaultValue : m_defaultValue,
                fixedValue,
                cardinality > 0 ? cardinality : m_cardinality
            );

        // Set annotation and type information.
        attribute.setAnnotation (annotation != null ? annotation : getAnnotation());
        // The copy keeps this attribute's type and gets modifiers 0. A null default or a
        // cardinality of 0 or less keeps this attribute's value. The fixed value is always the one
        // given, so passing null drops it from the copy.
        attribute.setBase(getBase());

        // Return copy.
        return attribute;

    } // copy(ValidationContext,CharArrayReference,CharArrayReference,int,Object):Attribute

    /**
     * Returns the default value of the attribute. If no default
     * value is set, the fixed value is returned, or <CODE>null</CODE>
     * if there is none.
     */
    public final CharArrayReference getDefaultValue() {
        // A fixed value doubles as the default when none is set. With default null and fixed "x",
        // this returns "x".
        return m_defaultValue != null ? m_defaultValue :  m_fixedValue != null ? m_fixedValue.getValue() : null;
    } // getDefaultValue():CharArrayReference

    /**
     * Sets the default value of the attribute.
     */
    public final void setDefaultValue(CharArrayReference defaultValue) {
        // Does not touch the fixed value, which getDefaultValue falls back to when this is null.
        m_defaultValue = defaultValue;
    } // setDefaultValue(CharArrayReference)

    /**
     * Returns the cardinality of the attribute.
     */
    public final int getCardinality() {
        return m_cardinality;
    } // getCardinality():int

    /**
     * Sets the cardinality of the attribute.
     */
    public final void setCardinality(int cardinality) {
        m_cardinality = cardinality;
    } // setCardinality(int)

    /**
     * Returns <tt>true</tt> if this attribute is required.
     */
    public final boolean isRequired() {
        return m_cardinality == REQUIRED;
    } // isRequired():boolean

    /**
     * Returns <tt>true</tt> if this attribute is optional.
     */
    public final boolean isOptional() {
        return m_cardinality == OPTIONAL;
    } // isOptional():boolean

    /**
     * Returns <tt>true</tt> if this attribute is prohibited.
     */
    public final boolean isProhibited() {
        return m_cardinality == PROHIBITED;
    } // isProhibited():boolean

    public final CharArrayReference getFixedValue() {
        return m_fixedValue != null ? m_fixedValue.getValue() : null;
    } // getFixedValue():CharArrayReference
} // class Attribute
