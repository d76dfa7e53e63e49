package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.nodes.AttributeMetaNode;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.key.KeyPatternMatcher;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidationElement;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.types.TypedValueFactory;

import java.util.Collection;

public class AttributeModel {

    /**
     * Parent of the model.
     */
    private final SchemaComponent m_parent;

    /**
     * Group of attributes that are yet to be resolved.
     */
    private final AttributeGroup m_group;

    /**
     * List of attribute that have been compiled.
     */
    private Attribute[] m_attributes;

    /**
     * Number of attributes present in the model.
     */
    private int m_count;

    /**
     * Set containing all the required attributes.
     */
    private BitVector m_required;

    /**
     * Wildcard for the model.
     */
    private WildcardModel m_wildcard;

    /**
     * True if the model contains default attributes.
     */
    private boolean m_containsDefaults;

    /**
     * True if the model has already been compiled.
     */
    private boolean m_isCompiled;

    /**
     * The default initial size of the attribute array.
     */
    private static final int DEFAULT_INITIAL_SIZE = 8;

    /**
     * String denoting a local name.
     */
    private static final String LOCAL = "{local}";

    /**
     * CharString for "xmlns".
     */
    private static final CharString XMLNS = new CharString("xmlns");

    /**
     * Creates a new AttributeModel.
     * 
     * @param parent The parent of the the AttributeModel.
     */
    public AttributeModel(final SchemaComponent parent) {
        this(parent, DEFAULT_INITIAL_SIZE);
    }

    /**
     * Creates a new AttributeModel.
     * 
     * @param parent The parent of the the AttributeModel.
     * @param initialSize The initial size of the attribute array.
     */
    public AttributeModel(final SchemaComponent parent,
            final int initialSize) {
        m_parent = parent;
        // initialSize may be 0, since ensureCapacity then starts from DEFAULT_INITIAL_SIZE. A
        // negative size throws NegativeArraySizeException.
        m_attributes = new Attribute[initialSize];
        m_count = 0;
        m_wildcard = null;
        m_group = new AttributeGroup();
        m_required = new BitVector();
    }

    /**
     * Check if the attribute model contains the specified attribute yet
     * resolved but not compiled or compiled.
     * 
     * @param name the name of the attribute to look for
     * @return true if and only if the attribute model contains the specified
     *          attribute
     */
    public final boolean contains(QName name) {
        boolean result = false;
        if (m_isCompiled) {
            for (int i = 0; i < m_count; i++) {
                // Names are compared by reference, so name must be the same QName instance the
                // attribute holds.
                if (m_attributes[i].getName() == name) {
                    result = true;
                    return result;
                }
            }
        } else {
            // Before compile the group answers, which can include attributes not yet copied into
            // the array.
            result = m_group.contains(name);
            return result;
        }
        return result;
    }

    /**
     * Finds the attributes with the given name and type in the attribute model
     * and adds matching attributes to the supplied result set.
     * 
     * @param result Set, possibly empty.
     * @param name QName of an attribute.
     * @param type SchemaType of the attribute.
     * @return If result is changed, the return value is true.  If no attribute
     *     matching the specified criteria is found, the return value is false.
     */
    public final boolean find(Collection result, QName name, SchemaComponent type) {
        assert (result != null) : "AttributeModel::find(): result is null.";
        boolean success = false;
        // Only the compiled array is searched, and every match is added, so result can grow by
        // more than one.
        for (int i = 0; i < m_count; i++) {
            Attribute attribute = m_attributes[i];
            if (attribute.matches(name, type)) {
                success = true;
                    result.add(attribute);
            }
        }
        return success;
    }

    /**
     * Adds a SchemaComponent to the attribute model. The SchemaComponent
     * could be an Attribute or an attribute group. This method should be used
     * only to populate the value of the attribute group.
     * 
     * @param component an AbstractSchemaComponent
     */
    public final void add(SchemaComponent component) {
        m_group.add(component);
    }

    /**
     * Recompiles the AttributeModel.
     * 
     * @param validationContext the ValidationContext
     * @throws ValidationException if recompilation of the AttributeModel
     *      fails.
     */
    public final void recompile(ValidationContext validationContext) 
            throws ValidationException {
        // Clearing the flag makes compile run again. The group is read again only if the array is
        // empty.
        m_isCompiled = false;
        compile(validationContext);
    }

    /**
     * Compiles the AttributeModel.
     * 
     * @param validationContext the ValidationContext
     * @throws ValidationException if compilation of the AttributeModel fails.
     */
    public final void compile(ValidationContext validationContext) 
            throws ValidationException {
        // The flag is set before any work, so a nested compile of this model during group
        // resolution returns at once. recompile clears it to force another pass.
        if (!m_isCompiled) {
            m_isCompiled = true;

            // The group is read only while the array is empty. After extend, or on recompile of a
            // filled model, only the duplicate, ID and required passes below run again over the
            // existing array.
            if (m_count == 0) {
                AttributeGroup.Iterator iterator = m_group
                        .getAttributes(validationContext);
                while (iterator.hasNext()) {
                    // Null entries from the iterator are skipped and take no slot.
                    Attribute attribute = (Attribute) iterator.next();
                    if (attribute != null) {
                        ensureCapacity();
                        m_attributes[m_count] = attribute;
                        m_count++;
                        // This flag lets every reportDefault skip the scan when no attribute has a
                        // default.
                        if (attribute.getDefaultValue() != null) {
                            m_containsDefaults = true;
                        }
                    }
                }
                // A wildcard set through setWildcardModel before compiling is merged with the
                // group's wildcard, not replaced.
                if (m_wildcard != null) {
                    m_wildcard = m_wildcard.merge(validationContext, m_group
                            .getWildcardModel(validationContext));
                } else {
                    m_wildcard = m_group.getWildcardModel(validationContext);
                }
            }

            // Now verify that there are no duplicates in the array of
            // attributes.
            BitVector uniqueness = new BitVector();
            Attribute idAttribute = null;
            for (int i = 0; i < m_count; i++) {
                QName name = m_attributes[i].getName();
                int uniqueId = name.getUniqueId();

                // Each repeat of a name is reported, but the duplicate stays in the array, and
                // lookups by name return the first one.
                if (uniqueness.test(uniqueId)) {
                    validationContext.error(SchemaComponentConstraint
                            .duplicateAttribute(m_parent.toString(),
                                    m_attributes[i].toString()));
                }
                uniqueness.set(uniqueId);

                if (m_attributes[i].isDerivedFromID()) {
                    // The first ID-derived attribute is kept for the message, and each later one
                    // is reported against it.
                    if (idAttribute != null) {
                        // Multiple ID attributes defined in a complex type.
                        validationContext.error(SchemaComponentConstraint
                                .multipleIDAttributes(m_parent.toString(),
                                        idAttribute.toString(),
                                        m_attributes[i].toString()));
                    } else {
                        idAttribute = m_attributes[i];
                    }
                }
                // Bits are only ever added to m_required in this class, including on recompile.
                if (m_attributes[i].getCardinality() == 3) {
                    // Create a mask of all the REQUIRED attributes.
                    m_required.set(name.getUniqueId());
                }
            }
        }
    }

	/**
     * Validates the attribute.
     * @param validationContext The ValidationContext.
     * @param validationDocument The ValidationDocument.
     * @param name The qualified name of the attribute.
     * @param existence The BitVector for recording missing attributes.
     * @param typeAnnotation The TypeAnnotation store for this attribute
     * @throws ValidationException
     */
    public void validate(
        ValidationContext validationContext,
        ValidationDocument validationDocument,
        QName name,
        CharArrayReference value,
        BitVector existence,
        TypeAnnotation typeAnnotation) throws ValidationException {

        assert (validationDocument != null)
            : "AttributeModel::validate(): validationDocument is null.";
        assert (name != null)
            : "AttributeModel::validate(): name is null.";
        assert (existence != null)
            : "AttributeModel::validate(): existence is null.";
        assert (typeAnnotation != null)
            : "AttributeModel::validate(): typeAnnotation is null.";
		
		// Special attributes skip every lookup and check but still reach preserveValue below.
		if (!typeAnnotation.isSpecialAttribute()) {
			// getAttribute scans only the compiled array. Before compile m_count is zero, so every
			// name falls through to the wildcard or to the unknown-attribute error.
			Attribute attribute = getAttribute(name);
			
			if (attribute != null) {
				int use = attribute.getCardinality();
		
				// A prohibited attribute is an error when present and is not recorded in
				// existence.
				if (use == 2) {
					validationContext.error(
						ValidationConstraint.prohibitedAttribute(
							name.toString(),
							m_parent.getName().toString()));
				} else {
					// The reset happens only for declared attributes. On the wildcard path the
					// annotation reaches validateSemantics without it.
					typeAnnotation.reset();
					if (value != null) {
						attribute.validateSemantics(validationContext,
									value,
									typeAnnotation);
					} else {
						// With no value, as from validateNoValue, only the schema type is recorded
						// and no semantic check runs.
						typeAnnotation.setSchemaType(attribute.getBase());
					}
					// Only declared, non-prohibited attributes set a bit in existence. Prohibited
					// ones and attributes accepted through the wildcard never do, so they never
					// count toward the required set in checkIsComplete.
					existence.set(name.getUniqueId());
				}
			} else if (m_wildcard != null) {
				// Inside a covered namespace, only processing models 0 and 2 look up a top-level
				// declaration. Any other model accepts the attribute with no check and no change
				// to the annotation.
				if (m_wildcard.containsURI(name.getNamespaceURI())) {
					
					// applies only in case of AnyAttribute
					int processingModel = m_wildcard.getProcessingModel();
					
					// processing models 0 and 2 look up a top-level declaration
					if (processingModel == 0 || 
						processingModel == 2)
					{
						Attribute topLevelAttribute = validationDocument
							.getAttribute(name, null);
							
						if (topLevelAttribute != null) {
							if (value != null) {
								topLevelAttribute.validateSemantics(validationContext,
											value,
											typeAnnotation);
							} else {
								typeAnnotation.setSchemaType(topLevelAttribute.getBase());
							}
						} else  {
							// only processing model 2 tolerates an undeclared attribute
							if (processingModel != 2) {
								validationContext.error(
									ValidationConstraint.unknownAttribute(
										name.toString(),
										m_parent.toString()));							
							} 
						} 
						
						
					}
							
					 
				} else {
					CharArrayReference uri = name.getNamespaceURI();
		            String namespace =
		                (uri != null) ? uri.toString() : LOCAL;
					validationContext.error(
						ValidationConstraint.illegalNamespaceURI(
							namespace,
							m_parent.getName().toString(),
							name.getLocalName().toString()));                
				}
			} else {
				validationContext.error(
					ValidationConstraint.unknownAttribute(
						name.toString(),
						m_parent.toString()));
			}
		}

		// preserveValue runs on every path, including special attributes and attributes that
		// raised an error.
		typeAnnotation.preserveValue();

    }
    
	/**
     * Validates the attribute.
     * @param validationContext The ValidationContext.
     * @param validationDocument The ValidationDocument.
     * @param name The qualified name of the attribute.
     * @param existence The BitVector for recording missing attributes.
     * @param typeAnnotation The TypeAnnotation store for this attribute
     * @throws ValidationException
     */
    public void validateNoValue(
        ValidationContext validationContext,
        ValidationDocument validationDocument,
        QName name,
        BitVector existence,
        TypeAnnotation typeAnnotation) throws ValidationException {

        validate(validationContext,
                    validationDocument,
                    name,
                    null,
                    existence,
                    typeAnnotation);
    }

	/**
     * Checks if all the required attributes have been recorded.
     * @param validationContext The ValidationContext.
     * @param existence The BitVector that records all the attributes present.
     * @throws ValidationException
     */
    public void checkIsComplete(
        ValidationContext validationContext,
        BitVector existence) throws ValidationException {

        // The caller's existence vector is narrowed in place to the required attributes, so every
        // optional bit is gone after this call. For example, required {5, 9} and recorded {5, 7}
        // become {5}, which differs from {5, 9}, and the loop below reports 9.
        existence.intersectLocal(m_required);
        // Check if all REQUIRED attributes were present. To do this
        // perform a set comparison between recorded attributes and required
        // attributes.
        if (!existence.equals(m_required)) {
            // Finds the missing attribute(s)
            for (int i = 0; i < m_count; i++) {
            	Attribute attribute = m_attributes[i];
                QName name = m_attributes[i].getName();
                if (!existence.test(name.getUniqueId())
                        && m_required.test(name.getUniqueId())) {
                    // A required attribute with a default value is not reported here.
                    // reportDefault emits defaults for names missing from existence.
                    if (attribute.getDefaultValue() == null) {
                        validationContext.error(
                            ValidationConstraint.missingAttribute(
                                name.toString(),
                                m_parent.getName().toString()));
                    }
                }
            }
        }
    }

    /**
     * Reports a character event for all default attributes in this attribute
     * model that have not yet been specified.
     * 
     * @param validationContext the {@link ValidationContext}
     * @param validationElement the {@link ValidationElement} to which attributes need to be added
     * @param qNameTable optional QName table
     * @param existence BitVector specifying which attributes have been specified
     * @param outputSequence the {@link OutputSequence}
     * @param firstNodeId the unique start node ID
     *        for adding the default attributes
     * @param depth the depth of the owner element
     * @return the number of default attributes to add to the owner element
     * @throws TLException if processing fails
     */
    public int reportDefault(
        ValidationContext validationContext,
        ValidationElement validationElement,
        QNameTable qNameTable,
        BitVector existence,
        OutputSequence outputSequence,
        int firstNodeId,
        int depth) throws TLException {
        
		int reported = 0;
        if (m_containsDefaults) {
            // Each stored namespace and each stored attribute takes the next node id. With
            // firstNodeId 10 and two defaults where only the first needs a generated prefix, ids
            // 10 (namespace), 11 and 12 are used, and the method returns 2.
            int nodeId = firstNodeId;
            for (int i = 0; i < m_count; i++) {
                Attribute attribute = m_attributes[i];
                QName name = attribute.getName();
                CharArrayReference defaultValue = attribute.getDefaultValue();
                if (defaultValue != null && !existence.test(name.getUniqueId())) {
                    ++reported;
                    
                    TypeAnnotation typeAnnotation = new TypeAnnotation();
                    typeAnnotation.setSchemaType(attribute.getBase());
                    typeAnnotation.makeDefaultAttribute();
                    
                    CharArrayReference namespace =
                        name.getNamespaceURI();
                    
                    PrefixMapping prefixMapping =
                        validationContext.getInScopePrefixes();
                    
                    CharArrayReference prefix = prefixMapping.resolveReverse(namespace, true);
                    // With no in-scope prefix, a prefix is generated and declared at this depth,
                    // which costs one extra node. A null namespace needs no declaration and the
                    // attribute stays unprefixed.
                    if (prefix == null) {
                        if (namespace != null) {
                            prefix = prefixMapping.addGenerated(null, namespace, depth);
                            outputSequence.storeNamespace(
                                nodeId++, 
                                prefix, 
                                namespace, 
                                depth,
                                null,
                                true);
                        }
                    } else {
                        // A found prefix of length zero is stored as null, meaning no prefix.
                        if (prefix.length() == 0) {
                            prefix = null;
                        }
                    }
                    
                    // In standalone mode a default taken from the external subset is an error, but
                    // the attribute is still emitted.
                    if ((validationContext.isStandalone())
                            && (attribute.isExternalSubset()))  {
                        validationContext.error(
                            DTDConstraint.defaultAttributeExternalSubset
                                (attribute.getName().toString(),
                                 validationElement.getName().toString()));
                    }
                    
                    outputSequence.storeAttribute(
                        nodeId++,
                        prefix,
                        qNameTable != null ? qNameTable.add(name) : name, 
                        defaultValue,
                        depth,
                        typeAnnotation,
                        null,
                        true);
                }
            }
        }
        return reported;
        
    }
    
    /**
     * Reports a character event for all default attributes in this attribute
     * model that have not yet been specified.
     * 
     * @param validationContext the {@link ValidationContext}
     * @param validationElement the {@link ValidationElement} to which attributes need to be added
     * @param qNameTable optional QName table
     * @param existence BitVector specifying which attributes have been specified
     * @param outputSequence the {@link OutputSequence}
     * @param attributeMetaNode the AttributeMetaNode to reuse
     * @param depth the depth of the owner element
     * @return the number of default attributes to add to the owner element
     * @throws TLException if processing fails
     */
    public int reportDefault(
        ValidationContext validationContext,
        ValidationElement validationElement,
        QNameTable qNameTable,
        BitVector existence,
        NodeOutputSequence outputSequence,
        AttributeMetaNode attributeMetaNode,
        int depth) throws TLException {
        
		int reported = 0;
        if (m_containsDefaults) {
            for (int i = 0; i < m_count; i++) {
                Attribute attribute = m_attributes[i];
                QName name = attribute.getName();
                CharArrayReference defaultValue = attribute.getDefaultValue();
                if (defaultValue != null && !existence.test(name.getUniqueId())) {
                    ++reported;
                    
                    TypeAnnotation typeAnnotation = new TypeAnnotation();
                    
                    CharArrayReference namespace =
                        name.getNamespaceURI();
                    
                    PrefixMapping prefixMapping =
                        validationContext.getInScopePrefixes();
                    
                    CharArrayReference prefix = prefixMapping.resolveReverse(namespace, true);
                    if (prefix == null) {
                        if (namespace != null) {
                            prefix = prefixMapping.addGenerated(null, namespace, depth);
                            
                            typeAnnotation.setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
                            typeAnnotation.makeNamespaceAttribute();
                            
                            // attributeMetaNode is reused for every store, so each field is set
                            // again before each store.
                            attributeMetaNode.setPrefix(prefix);
                            
                            QName namespaceName;
                            
                            if (qNameTable != null) {
                                // A namespace declaration is named with a null-reference namespace
                                // and the prefix as local name. With no prefix it is named xmlns
                                // in no namespace.
                                namespaceName = (prefix != null)
                                    ? qNameTable.get(
                                        CharArrayReference.NULL_REFERENCE,
                                        prefix)
                                    : qNameTable.get(
                                        null,
                                        XMLNS);
                            } else {
                                namespaceName = (prefix != null) 
                                    ? new QName(
                                        CharArrayReference.NULL_REFERENCE,
                                        prefix) 
                                    : new QName(
                                        null,
                                        XMLNS);
                            }
                                
                            attributeMetaNode.setQName(namespaceName);
                            
                            attributeMetaNode.setValue(namespace);
                            attributeMetaNode.setDepth(depth);
                            attributeMetaNode.setTypeAnnotation(typeAnnotation);
                            attributeMetaNode.setIsComplete(true);
                            
                            outputSequence.storeNamespace(
                                attributeMetaNode);
                        }
                    } else {
                        if (prefix.length() == 0) {
                            prefix = null;
                        }
                    }
                    
                    if ((validationContext.isStandalone())
                            && (attribute.isExternalSubset()))  {
                        validationContext.error(
                            DTDConstraint.defaultAttributeExternalSubset
                                (attribute.getName().toString(),
                                 validationElement.getName().toString()));
                    }
                    
                    // Here the type is set from the attribute itself, not its base. The same
                    // annotation object was also passed with the namespace node above.
                    typeAnnotation.setSchemaType(attribute);
                    typeAnnotation.makeDefaultAttribute();
                    
                    // All fields are set again, so nothing left from the namespace store above
                    // leaks into the attribute.
                    attributeMetaNode.setPrefix(prefix);
                    attributeMetaNode.setQName(
                        qNameTable != null ? qNameTable.add(name) : name);
                    
                    attributeMetaNode.setValue(defaultValue);
                    attributeMetaNode.setDepth(depth);
                    attributeMetaNode.setTypeAnnotation(typeAnnotation);
                    attributeMetaNode.setIsComplete(true);
                    
                    outputSequence.storeAttribute(attributeMetaNode);
                }
            }
        }
        return reported;
        
    }
    
    /**
     * Notifies the key pattern matcher for all default attributes in this attribute
     * model that have not yet been specified.
     * 
     * @param keyPatternMatcher the {@link KeyPatternMatcher}
     * @param existence BitVector specifying which attributes have been specified
     * @return the number of default attributes
     * @throws ValidationException if processing fails
     */
    public int reportDefault(
        KeyPatternMatcher keyPatternMatcher,
        BitVector existence) throws ValidationException {
        
        assert (keyPatternMatcher != null)
            : "AttributeModel::reportDefault(): keyPatternMatcher is null.";
        
		int reported = 0;
        if (m_containsDefaults) {
            for (int i = 0; i < m_count; i++) {
                Attribute attribute = m_attributes[i];
                QName name = attribute.getName();
                CharArrayReference defaultValue = attribute.getDefaultValue();
                if (defaultValue != null && !existence.test(name.getUniqueId())) {
                    ++reported;
                    // The default text is turned into a typed value of the attribute's basic type,
                    // so key matching sees it as if the attribute were present.
                    keyPatternMatcher.attribute(
                        name, 
                        TypedValueFactory.typedValueFor(
                            attribute.getBasicType(),
                            defaultValue));
                }
            }
        }
        return reported;
    }
    
    /**
     * Validates an attribute model. Validates the attributes that are present
     * and checks that all required attributes exist.
     * 
     * @param validationContext the ValidationContext of the current document.
     * @param validationDocument the ValidationDocument that describes the 
     *            top-level elements and the attributes for this model.
     * @param attributes the Attributes to validate.
     *
     * @throws ValidationException if validation of the attributes fails.
     */
    public void validate(
        ValidationContext validationContext,
        ValidationDocument validationDocument,
        Attributes attributes) throws ValidationException {

        assert (validationDocument != null)
            : "AttributeModel::validate(): validationDocument is null.";
        assert (attributes != null)
            : "AttributeModel::validate(): attributes is null.";

        /**
         * A bit representation of the attributes that have been found
         * so far.
         */
        BitVector existence = new BitVector();

        // existence starts empty on each call, so the required check sees only this set of
        // attributes.
        int count = attributes.getLength();
        for (int i = 0; i < count; i++) {
            validate(validationContext,
                        validationDocument,
                        attributes.getQName(i),
                        attributes.getValue(i),
                        existence,
                        attributes.getTypeAnnotation(i));
        }
        
        // This runs after every attribute so the required check sees the full set.
        checkIsComplete(validationContext, existence);
    }

    /**
     * Sets the Wildcard that is associated with the model.
     * 
     * @param model the associated Wildcard model
     */
    public final void setWildcardModel(WildcardModel model) {
        m_wildcard = model;
    }

    /**
     * Merges an AttributeModel to the right. The supplied AttributeModel
     * does not replace existing attributes/wildcard.
     * 
     * @param validationContext ValidationContext.
     * @param attributeModel an AttributeModel
     * @throws ValidationException if the attribute model cannot
     *     be extended
     */
    public final void extend(
        ValidationContext validationContext,
        AttributeModel attributeModel) throws ValidationException {
        
        WildcardModel wildcardModel = attributeModel.m_wildcard;
        
        // The wildcard is merged whether or not the model is compiled.
        if (wildcardModel != null) {
            if (m_wildcard != null) {
                m_wildcard = m_wildcard.merge(
                    validationContext, 
                    wildcardModel);
            } else {
                m_wildcard = wildcardModel;
            }
        }
        if (m_isCompiled) {
            Attribute[] attributes = m_attributes;
            int count = m_count;
            // The array is sized exactly to the merged count, so the next ensureCapacity grows it.
            // With 3 attributes here and 2 given, the length is 5: the given ones sit at 0-1 and
            // this model's own at 2-4.
            m_attributes = 
                new Attribute[attributeModel.m_count + count];
            
            // The array, count and defaults flag change here. recompile reruns the duplicate, ID
            // and required passes over the merged array.
            m_count = attributeModel.m_count + count;
            m_containsDefaults |= attributeModel.m_containsDefaults;
            
            System.arraycopy(attributeModel.m_attributes,
                             0,
                             m_attributes,
                             0,
                             attributeModel.m_count);
            
            for (int i = 0; i < count; ++i) {
                QName attributeName = attributes[i].getName();
                attributeName.getUniqueId();
                
                for (int j = 0; j < attributeModel.m_count; ++j) {
                    m_attributes[j].getName().getUniqueId();
                }
                if (m_wildcard != null) {
                    if (!m_wildcard.containsURI(
                            attributeName.getNamespaceURI())) 
                    {
                    }
                }
                // This model's own attributes are placed after those of the argument.
                m_attributes[attributeModel.m_count + i] = attributes[i];
            }
        } else {
            // Before compile, the other group is added whole and resolved when this model
            // compiles.
            m_group.add(attributeModel.m_group);
        }
    }

    /**
     * Restricts a derived class with the attributes from the base class.
     * 
     * @param validationContext the ValidationContext
     * @param attributeModel the attribute model of the base class
     * @throws ValidationException if type cannot be derived properly
     */
    public final void restrict(ValidationContext validationContext,
            AttributeModel attributeModel) throws ValidationException {
        assert (validationContext != null) : "AttributeModel::restrict(): "
                + "validationContext is null.";
        assert (attributeModel != null) : "AttributeModel::restrict(): "
                + "attributeModel is null.";

        // Now, merge the attribute groups.
        AttributeGroup attributeGroup = attributeModel.m_group;
        assert (!m_isCompiled) : "AttributeModel::restrict(): models "
                + "are already compiled.";

        // The group is resolved before the derived names are gathered below.
        m_group.resolve(validationContext);

        // Add all the attributes to the right to be merged.
        BitVector extraneous = new BitVector();
        // extraneous starts as the ids of this derived model's attributes. It is filled before
        // base attributes are added below, so inherited attributes are never in it.
        if (m_isCompiled) {
            for (int i = 0; i < m_count; i++) {
                int uniqueId = m_attributes[i].getName().getUniqueId();
                extraneous.set(uniqueId);
            }
        } else {
            AttributeGroup.Iterator iterator2 =
                m_group.getAttributes(validationContext);

            while (iterator2.hasNext()) {
                int uniqueId =
                    ((Attribute) iterator2.next()).getName().getUniqueId();
                extraneous.set(uniqueId);
            }
        }

        // Merge the attributes in both the groups.
        AttributeGroup.Iterator iterator =
            attributeGroup.getAttributes(validationContext);

        while (iterator.hasNext()) {
            Attribute attribute = (Attribute) iterator.next();
            int uniqueId = attribute.getName().getUniqueId();
            if (extraneous.test(uniqueId)) {
                // get cannot return null here, because the bit came from this model's own
                // attributes.
                Attribute local = get(validationContext, uniqueId);
                // Clearing the bit marks a match. Bits left after the loop belong to attributes
                // that exist only in the derived model.
                extraneous.unset(uniqueId);

                // Use on base is required, but not on derived
                if (attribute.isRequired() && !local.isRequired()) {
                    validationContext.error(SchemaComponentConstraint
                            .restrictionAttributeRequired(attribute.toString(),
                                    getParent().toString(), attributeModel
                                            .getParent().toString()));
                }

                // Base is not derived from and derived is not prohibited.
                if (!local.getBase().isDerivedFrom(attribute.getBase())
                    && !local.isProhibited()) 
                {
                    validationContext
                            .error(SchemaComponentConstraint
                                    .restrictionAttributeDerivationInvalid(
                                            attribute.toString(),
                                            getParent().toString(),
                                            attributeModel.getParent()
                                                    .toString(),
                                            local.getBase().toString(),
                                            attribute.getBase().toString()));
                }

                // Only a fixed value on the derived side is checked. It must equal the base fixed
                // value, or the base default when the base has no fixed value. Derived fixed "a"
                // against base default "b" is an error, and a base with neither passes.
                if (local.getFixedValue() != null) {
                    CharArrayReference defaultValue = attribute.getFixedValue();
                    if (defaultValue == null) {
                        defaultValue = attribute.getDefaultValue();
                    }

                    if (defaultValue != null) {
                        if (!local.getFixedValue().equals(defaultValue)) {
                            validationContext.error(SchemaComponentConstraint
                                    .attributeDefaultMismatch(
                                            local.toString(),
                                            local.getFixedValue().toString(),
                                            defaultValue.toString(),
                                            getParent().toString(),
                                            attributeModel.getParent()
                                                    .toString()));
                        }
                    }
                }
            } else {
                // A base attribute the derived model does not redeclare is inherited into this
                // model's group.
                add(attribute);
            }
        }

        // Is there an extra attribute that cannot be matched by the wildcard?
        if (extraneous.count() > 0) {
            WildcardModel wildcardModel = attributeModel.m_wildcard;
            BitVector.Iterator iterator1 = extraneous.iterator();
            QNameTable nameTable = validationContext.getNameTable();

            // The iterator yields a negative index when exhausted, which ends the loop.
            for (int next = iterator1.next(); next >= 0; next = iterator1
                    .next()) {
                // Unique ids are mapped back to names through the context's name table, so the ids
                // must come from that table.
                QName name = nameTable.get(next);
                // A derived-only attribute is allowed when the base wildcard covers its namespace.
                if (wildcardModel != null
                        && wildcardModel.containsURI(name.getNamespaceURI())) {
                    continue;
                }
                validationContext.error(SchemaComponentConstraint
                        .attributeNotFound(name.toString(), getParent()
                                .toString(), attributeModel.getParent()
                                .toString()));
            }
        }

        // Finally check the wildcard.
        if (m_wildcard != null) {
            // A derived wildcard needs a base wildcard, and the base must pass isSubset against
            // the derived one.
            if (attributeModel.m_wildcard == null) {
                // derived has a wildcard, but base does not
                validationContext.error(SchemaComponentConstraint
                        .baseWildcardMissing(getParent().toString(),
                                attributeModel.getParent().toString()));
            } else if (!attributeModel.m_wildcard.isSubset(m_wildcard)) {
                // base wildcard is not a subset of derived wildcard
                validationContext.error(SchemaComponentConstraint
                        .attributeWildcardSuperset(getParent().toString(),
                                attributeModel.getParent().toString()));
            }
        }
    }

    /**
     * Validates a derived attribute model for compatibility with its base
     * attribute model.
     * 
     * @param validationContext The validation context obeying this
     *     interface.
     * @param attributeModel Attribute model.
     * @throws ValidationException
     */
    public void validateRestriction(
        ValidationContext validationContext,
        AttributeModel attributeModel) throws ValidationException {
        //
        // Cycle over the attributes of the base/derived class.
        //
        for (int i = 0; i < attributeModel.m_count; i++) {
            Attribute attribute = attributeModel.m_attributes[i];
            QName name = attribute.getName();
            Attribute match = null;
            for (int j = 0; j < m_count; j++) {
                // The first attribute with an equal name is taken as the match.
                if (m_attributes[j].getName().equals(name)) {
                    match = m_attributes[j];
                    break;
                }
            }
            
            if (match != null) {
                // Cardinality 3 on this model with anything else on the argument is reported.
                if ((match.getCardinality() == 3)
                    && (attribute.getCardinality() != 3)) 
                {
                    validationContext.error(SchemaComponentConstraint
                        .derivedAttributeRequired(m_parent.toString(),
                            attributeModel.m_parent.toString()));
                }
                if (match.getBase() != null 
                    && !attribute.isDerivedFrom(match.getBase()))
                {
                    validationContext.error(SchemaComponentConstraint.
                        derivedAttributeType(m_parent.toString(),
                            attributeModel.m_parent.toString(),
                            attribute.toString()));
                }
            }
        }
        //
        // Is the base attribute wildcard a superset of the derived wildcard.
        //
        if (m_wildcard != null) {
            if (attributeModel.m_wildcard == null) {
                // derived has no wildcard, but base does
                validationContext.error(SchemaComponentConstraint
                        .derivedWildcardMissing(m_parent.toString(),
                                attributeModel.m_parent.toString()));
            } else if (!m_wildcard.isSubset(attributeModel.m_wildcard)) {
                // derived wildcard is not subset of base wildcard
                validationContext
                        .error(SchemaComponentConstraint
                                .derivedWildcardSubset(m_parent.toString(),
                                        attributeModel.m_parent.toString()));
            }
        }
    }

    /**
     * Validates an attribute group definition for compatibility with a derived
     * element with attribute groups.
     * 
     * @param validationContext the ValidationContext of current Document.
     * @param attributeGroupBase AttributeGroup of base.
     * @param attributeGroupDerived AttributeGroup of derived.
     * @return If no failures were encountered, the method returns true.
     *          If errors were encountered, it returns false.
     * @throws ValidationException
     */
    public static boolean validateRestriction(
        ValidationContext validationContext,
        AttributeGroup attributeGroupBase,
        AttributeGroup attributeGroupDerived) throws ValidationException {

        // Errors are reported to the context as well. result only says whether any was found.
        boolean result = true;
        //
        // Cycle over the attributes of the base/derived class.
        //

        AttributeGroup.Iterator base = 
            attributeGroupBase.getAttributes(validationContext);
        AttributeGroup.Iterator derived =
            attributeGroupDerived.getAttributes(validationContext);

        while (base.hasNext()) {
            Attribute attribute = (Attribute) base.next();
            QName name = attribute.getName();
            Attribute match = null;
            // One derived iterator is shared by all base attributes and must restart each time.
            // Without the reset only the first base attribute could find a match.
            derived.reset();
            while (derived.hasNext()) {
                Attribute otherAttribute = (Attribute) derived.next();
                if (otherAttribute.getName().equals(name)) {
                    match = otherAttribute;
                    break;
                }
            }
            if (match != null) {
                if ((match.getCardinality() == 3)
                    && (attribute.getCardinality() != 3)) 
                {
                    result = false;
                    validationContext.error(SchemaComponentConstraint
                        .derivedAttributeRequired(attributeGroupBase.toString(),
                            attributeGroupDerived.toString()));
                }
                    
                if (match.getBase() != null 
                    && !attribute.isDerivedFrom(match.getBase()))
                {
                    result = false;
                    validationContext.error(SchemaComponentConstraint.
                        derivedAttributeType(attributeGroupBase.toString(),
                            attributeGroupDerived.toString(),
                            attribute.toString()));
                }
            }
        }
        //
        // Is the base attribute wildcard a superset of the derived wildcard.
        //
        WildcardModel wildcardBase =
            attributeGroupBase.getWildcardModel(validationContext);
        WildcardModel wildcardDerived =
            attributeGroupDerived.getWildcardModel(validationContext);
            
        if (wildcardBase != null) {
            if (wildcardDerived == null) {
                // derived has no wildcard, but base does
                result = false;
                validationContext.error(SchemaComponentConstraint
                        .derivedWildcardMissing(attributeGroupBase.toString(),
                                attributeGroupDerived.toString()));
            } else if (!wildcardBase.isSubset(wildcardDerived)) {
                // derived wildcard is not subset of base wildcard
                result = false;
                validationContext
                        .error(SchemaComponentConstraint
                                .derivedWildcardSubset(
                                        attributeGroupBase.toString(),
                                        attributeGroupDerived.toString()));
            }
        }
        return result;
    }

    /**
     * Returns the Attribute that has the name specified by the id. If none is
     * found, this method will return null.
     * 
     * @param validationContext the ValidationContext of the current document.
     * @param index the unique id of the QName denoting the name of the
     *            Attribute.
     * @return an AbstractSchemaComponent that has the specified id.
     * @throws ValidationException
     */
    public final Attribute get(
        ValidationContext validationContext,
        int index) throws ValidationException {
        Attribute attribute = null;
        // When compiled the array is scanned. Otherwise the group is iterated without compiling.
        // Null is returned when no id matches.
        if (m_isCompiled) {
            for (int i = 0; i < m_count; i++) {
                if (m_attributes[i].getName().getUniqueId() == index) {
                    attribute = m_attributes[i];
                    return attribute;
                }
            }
        } else {
            AttributeGroup.Iterator iterator = m_group
                    .getAttributes(validationContext);
            while (iterator.hasNext()) {
                Attribute next = (Attribute) iterator.next();
                if (next.getName().getUniqueId() == index) {
                    attribute = next;
                    break;
                }
            }
        }
        return attribute;
    }

    /**
     * Retrieves the AbstractSchemaComponent for the specified attribute name.
     * 
     * @param name the qualified name of the attribute to be retrieved.
     * @return the Attribute that matches the supplied name
     */
    protected Attribute getAttribute(QName name) {
        for (int i = 0; i < m_count; i++) {
            Attribute attribute = m_attributes[i];
            if (name.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Ensures that the temporary array in the set is large enough to hold one
     * more element and resizes the array if necessary.
     */
    private void ensureCapacity() {
        // The array grows while one slot is still free, not when full. With length 8 it doubles to
        // 16 once m_count reaches 7. A zero-length array becomes DEFAULT_INITIAL_SIZE.
        if ((m_count + 1) >= m_attributes.length) {
            int length =
                (m_attributes.length != 0) ? m_attributes.length << 1
                        : DEFAULT_INITIAL_SIZE;
            Attribute[] attributes = new Attribute[length];
            System.arraycopy(m_attributes, 0, attributes, 0, m_attributes.length);
            m_attributes = attributes;
        }
    }

    /**
     * Returns the parent of the AttributeModel.
     * 
     * @return a SchemaComponent
     */
    public SchemaComponent getParent() {
        return m_parent;
    }

    /**
     * Returns the compiled attributes.
     * 
     * @return an array of Attributes
     */
    public Attribute[] getAttributes() {
        // The backing array itself is returned. It is usually longer than the count, and the slots
        // past the last attribute are null.
        return m_attributes;
    }
}
