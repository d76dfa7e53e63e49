package com.drabenix.validation;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <font face=Arial> A struct-like class to set/get type information of an XML
 * Schema component. For now, this class supports single type (basic type or
 * simple user type) annotations, list type annotations of single type (basic
 * type or simple user type), union type annotations, and complex type
 * annotations.</font>
 */

public class TypeAnnotation {

	/**
	 * Bit flags. The low bits record the type kind and the bits from 0x10000 up record the
	 * attribute kind. List and union exclude each other, and reset clears all flags.
	 */
	private int m_options;
	private int m_basicType;
	private SchemaComponent m_schemaType;
	private TypedValue m_typedValue;
	private int m_listCount;
	private boolean m_wasNormalizationRequired;

	private static final int LIST_TYPE = 0x0001;
	private static final int UNION_TYPE = 0x0002;
	private static final int COMPLEX_TYPE = 0x0004;
	private static final int NAMESPACE_ATTRIBUTE = 0x10000;
	private static final int XSI_ATTRIBUTE = 0x20000;
	private static final int XML_ATTRIBUTE = 0x40000;
	private static final int DEFAULT_ATTRIBUTE = 0x80000;

	/**
	 * Constructs a type annotation for xs:anyType.
	 */
	public TypeAnnotation() {
		super();
		// The basic type and the schema type are set as a pair, and reset restores the same pair.
		m_basicType = 1;
		m_schemaType = BasicTypes.XS_ANY_TYPE;
	}

	/**
	 * Copy constructor.
	 */
	public TypeAnnotation(TypeAnnotation other) {
		super();

		assert other != null : "TypeAnnotation(): typeAnnotation is null.";

		m_basicType = other.m_basicType;
		m_listCount = other.m_listCount;
		m_options = other.m_options;
		m_schemaType = other.m_schemaType;
		// Both annotations hold the same typed value object, and setTypedValue or reset on either
		// one releases it. preserveValue gives this annotation a preserved copy.
		m_typedValue = other.m_typedValue;
	}

	/**
	 * Replaces the typed value with a preserved copy of it.
	 */
	public final void preserveValue() {
		m_typedValue = (m_typedValue != null ? m_typedValue.copyValue(true) : null);
	}

	/**
	 * Returns true if the schema component has a list type annotation else
	 * returns false.
	 */
	public final boolean isListType() {
		return ((m_options & LIST_TYPE) != 0);
	}

	/**
	 * Returns true if the schema component HAS A union type annotation else
	 * returns false.
	 */
	public final boolean isUnionType() {
		return ((m_options & UNION_TYPE) != 0);
	}

	/**
	 * Returns true if the schema component has a complex type annotation else
	 * returns false.
	 */
	public final boolean isComplexType() {
		return ((m_options & COMPLEX_TYPE) != 0);
	}

	/**
	 * Indicates that the schema component has a list-type annotation.
	 */
	public final void makeListType() {
		assert (m_options & UNION_TYPE) == 0 : "TypeAnnotation::makeListType(): already a union type.";
		m_options |= LIST_TYPE;
	}

	/**
	 * Indicates that the schema component has a union-type annotation.
	 */
	public final void makeUnionType() {
		assert (m_options & LIST_TYPE) == 0 : "TypeAnnotation::makeListType(): already a list type.";
		m_options |= UNION_TYPE;
	}

	/**
	 * Indicates that the schema component has a complex-type annotation.
	 */
	public final void makeComplexType() {
		m_options |= COMPLEX_TYPE;
	}

	/**
	 * Returns the basic type.
	 */
	public final int getBasicType() {
		return m_basicType;
	}

	/**
	 * Sets the basic type.
	 * 
	 * @param basicType
	 *            the basic type to set for this type annotation.
	 */
	public final void setBasicType(int basicType) {
		m_basicType = basicType;

		// The schema type is kept when it already has this basic type, so a user-defined simple
		// type survives. Otherwise it becomes the built-in type for the basic type.
		if (m_schemaType == null || m_basicType != m_schemaType.getBasicType()) {
			m_schemaType = BasicTypes.getInstance().getBasicType(m_basicType);
		}

	}

	/**
	 * Returns the schema type.
	 * 
	 * @return the schema type, otherwise xs:anyType if not specifed.
	 */
	public final SchemaComponent getSchemaType() {
		return m_schemaType;
	}

	/**
	 * Sets the schema type associated to this type annotation.
	 * 
	 * @param schemaComponent
	 *            the schema type for this type annotation.
	 */
	public final void setSchemaType(SchemaComponent schemaComponent) {
		assert schemaComponent != null : "TypeAnnotation::setSchemaType(): schemaComponent is null.";
		m_schemaType = schemaComponent;
		// The basic type always follows the schema type.
		m_basicType = m_schemaType.getBasicType();
	}

	/**
	 * Returns the list count. Only meaningful for a list type.
	 */
	public final int getListCount() {
		assert (m_options & LIST_TYPE) != 0 : "TypeAnnotation::getListCount(): type not list.";
		// Valid only after makeListType.
		return m_listCount;
	}

	/**
	 * Sets the list count.
	 */
	public final void setListCount(int listCount) {
		assert (m_options & LIST_TYPE) != 0 : "TypeAnnotation::setListCount(): type not list.";
		m_listCount = listCount;
	}

	/**
	 * Retrieves the <code>TypedValue</code> for the annotation.
	 * 
	 * @return the <code>TypedValue</code> for the annotation.
	 */
	public final TypedValue getTypedValue() {
		// Created lazily for the basic type current at first access. A later setBasicType does not
		// replace it.
		if (m_typedValue == null)
			m_typedValue = TypedValueFactory.typedValueFor(m_basicType);
		return m_typedValue;
	}

	/**
	 * Releases existing typed value and sets associates requested typed value.
	 * 
	 * @param typedValue
	 *            the typed value to release and set.
	 */
	public final void setTypedValue(TypedValue typedValue) {
		// The previous value is released even when the same object is passed back in.
		if (m_typedValue != null)
			m_typedValue.release();
		m_typedValue = typedValue;
	}

	/**
	 * Indicates that the schema component is a namespace attribute.
	 */
	public final void makeNamespaceAttribute() {
		m_options |= NAMESPACE_ATTRIBUTE;
	}

	/**
	 * Returns true if the schema component is a namespace attribute.
	 */
	public final boolean isNamespaceAttribute() {
		return ((m_options & NAMESPACE_ATTRIBUTE) != 0);
	}

	/**
	 * Indicates that the schema component is a default attribute.
	 */
	public final void makeDefaultAttribute() {
		m_options |= DEFAULT_ATTRIBUTE;
	}

	/**
	 * Returns true if the schema component is a default attribute.
	 * 
	 * @return true if the schema component is a default attribute.
	 */
	public final boolean isDefaultAttribute() {

		return ((m_options & DEFAULT_ATTRIBUTE) != 0);
	}

	/**
	 * Indicates that the schema component is a xsi-prefixed attribute.
	 */
	public final void makeXSIAttribute() {
		m_options |= XSI_ATTRIBUTE;
	}

	/**
	 * Returns true if the schema component is a xsi-prefixed attribute.
	 */
	public final boolean isXSIAttribute() {
		return ((m_options & XSI_ATTRIBUTE) != 0);
	}

	/**
	 * Indicates that the schema component is a xml-prefixed attribute.
	 */
	public final void makeXMLAttribute() {
		m_options |= XML_ATTRIBUTE;
	}

	/**
	 * Returns true if the schema component is a xml-prefixed attribute.
	 */
	public final boolean isXMLAttribute() {
		return ((m_options & XML_ATTRIBUTE) != 0);
	}

	/**
	 * Indicates that the schema component is a namespace, xsi, or xml -prefixed
	 * attribute.
	 * 
	 * @return true if the schema component is a namespace, xsi, or xml -prefixed
	 *         attribute.
	 */
	public final boolean isSpecialAttribute() {
		// Namespace, xsi and xml attributes count as special; a default attribute does not.
		return ((m_options & (NAMESPACE_ATTRIBUTE | XSI_ATTRIBUTE | XML_ATTRIBUTE)) != 0);
	}

	/**
	 * Resets the type annotation to an xs:anyType annotation.
	 */
	public void reset() {
		m_basicType = 1;
		m_schemaType = BasicTypes.XS_ANY_TYPE;
		m_options = 0;
		m_listCount = 0;
		m_wasNormalizationRequired = false;

		if (m_typedValue != null) {
			m_typedValue.release();
			m_typedValue = null;
		}
	}

	public TypeAnnotation copy() {
		return new TypeAnnotation(this);
	}

	public TypeAnnotation copy(TypeAnnotation typeAnnotation) {
		assert typeAnnotation != null : "TypeAnnotation::copy(): typeAnnotation is null.";

		// Overwrites every field except the normalization flag, and shares typeAnnotation's typed
		// value object.
		m_basicType = typeAnnotation.m_basicType;
		m_listCount = typeAnnotation.m_listCount;
		m_options = typeAnnotation.m_options;
		m_schemaType = typeAnnotation.m_schemaType;
		m_typedValue = typeAnnotation.m_typedValue;

		return this;
	}

	/**
	 * Indicates that the associated value had whitespace normalization.
	 */
	public final void noteValueRequiredNormalization() {
		m_wasNormalizationRequired = true;
	}

	/**
	 * Retrieves whether the associated value required normalization.
	 * 
	 * @return whether the value required normalization.
	 */
	public final boolean isWhiteSpaceNormalized() {
		return m_wasNormalizationRequired;
	}

	public String toString() {
		// Relies on m_schemaType being set; the default constructor and reset both set it.
		return m_schemaType.toString();
	}

}
