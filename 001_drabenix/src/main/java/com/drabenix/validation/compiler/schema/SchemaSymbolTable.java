/*
 * Builds schema components from declaration attribute text and registers them in the inherited
 * symbol table. Each add method resolves a qualified name through the shared SchemaContext, parses
 * the block, final, abstract, nillable or mixed flags, and reports bad values to the
 * ValidationContext. If error returns, it carries on with a default of 0 or false and still adds
 * the component. Redefined types and attribute groups are only queued, then resolved, checked and
 * added when compile runs, before the base class compile. Notations are kept in their own lazily
 * created map.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.Element;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SimpleType;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.SymbolTable;
import com.drabenix.validation.TypeReference;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.facets.simple.XSDNCName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SchemaSymbolTable extends SymbolTable {
   /**
    * Supplies the target namespace, form, use and flag parsing for every add method.
    * setSchemaContext can replace it, so components added later take the new context's namespace.
    */
   protected SchemaContext m_schemaContext;
   /**
    * Null until the first addNotation, so getNotation must handle the missing map.
    */
   private Map m_notations;
   /**
    * Redefinitions in the order redefine received them; null until the first one is queued.
    */
   private List m_redefinitions;
   /**
    * Created with this table, and getSubstitutions delegates its lookups to it.
    */
   private final SubstitutionGroup m_substitutionGroup;

   public SchemaSymbolTable(QNameTable qNameTable, SchemaContext schemaContext) {
      super(qNameTable);
      m_schemaContext = schemaContext;
      m_substitutionGroup = new SubstitutionGroup(this);
   }

   public final Notation getNotation(QName name) {
      assert name != null : "ValidationContext::getNotation(): name is null.";
      return m_notations != null ? (Notation)m_notations.get(name) : null;
   }

   /**
    * Queued redefinitions are resolved, checked and added one by one in queue order, all before
    * the base compile, so that compile sees them together with every other registered component.
    */
   public void compile(ValidationContext validationContext) throws ValidationException {
      if (m_redefinitions != null) {
         Iterator i = m_redefinitions.iterator();

         while(i.hasNext()) {
            SchemaComponent redefinition = (SchemaComponent)i.next();
            redefinition.resolve(validationContext);
            redefinition.checkRedefinition(validationContext);
            add(redefinition, null);
         }
      }

      super.compile(validationContext);
   }

   public final Iterator getSubstitutions(QName name) {
      return m_substitutionGroup.getMappings(name);
   }

   public final SubstitutionGroup getSubstitutionGroup() {
      return m_substitutionGroup;
   }

   /**
    * Only queues the component, with no duplicate check. It returns the same object so the
    * addRedefined methods can cast it back to its concrete type.
    */
   public final SchemaComponent redefine(SchemaComponent component) {
      assert component != null : "SchemaSymbolTable::redefine(): schemaComponent is null.";
      if (m_redefinitions == null) {
         m_redefinitions = new ArrayList();
      }

      m_redefinitions.add(component);
      return component;
   }

   /**
    * The name always goes into the target namespace. The duplicate check runs after the element is
    * built, and the element is added even when a duplicate has been reported.
    */
   public Element addGlobalElement(ValidationContext validationContext, CharArrayReference isAbstractText, CharArrayReference blockText, CharArrayReference defaultText, CharArrayReference finalText, CharArrayReference fixedText, CharArrayReference nameText, CharArrayReference nillableText, QName typeQName) throws ValidationException {
      QName name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      // Having both values is reported, but both texts are still passed to the Element.
      if (defaultText != null && fixedText != null) {
         validationContext.error(SchemaRepresentationConstraint.elementDefaultAndFixed(name.toString()));
      }

      int blockValue = 0;

      try {
         // Passes true here, while createComplexType passes false for the same parser.
         blockValue = this.m_schemaContext.blockSpec(blockText, true);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.elementBlockValue(name.toString(), blockText.toString()));
      }

      int finalValue = 0;

      try {
         finalValue = this.m_schemaContext.finalSpec(finalText);
      } catch (ParseException parseException) {
         // finalText.toString() is reached only when finalSpec threw, which requires parsing
         // non-null text.
         validationContext.error(SchemaComponentConstraint.elementFinalValue(name.toString(), finalText.toString()));
      }

      boolean isAbstract = false;

      try {
         isAbstract = SchemaContext.parseBoolean(isAbstractText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.invalidElementAbstract(name.toString(), isAbstractText.toString()));
      }

      boolean isNillable = false;

      try {
         isNillable = SchemaContext.parseBoolean(nillableText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.invalidElementNillable(name.toString(), nillableText.toString()));
      }

      // A TypeReference is created only when a type name was given; otherwise the element has no
      // type reference.
      Element element = new Element(name, isAbstract, finalValue, blockValue, defaultText, fixedText, isNillable, typeQName != null ? new TypeReference(this, typeQName) : null);
      if (this.getElement(name, null) != null) {
         validationContext.error(SchemaComponentConstraint.duplicateComponent(element.toString()));
      }

      this.add(element, null);
      return element;
   }

   public Element addLocalElement(ValidationContext validationContext, SchemaComponent complexType, CharArrayReference blockText, CharArrayReference defaultText, CharArrayReference fixedText, CharArrayReference formText, CharArrayReference nameText, CharArrayReference nillableText, QName typeQName) throws ValidationException {
      // The NCName check is skipped when the name is absent.
      if (nameText != null && !XSDNCName.validate(nameText)) {
         validationContext.error(SchemaComponentConstraint.elementNameInvalid(nameText.toString()));
      }

      // The form decides the namespace: a qualified name takes the target namespace, an
      // unqualified one takes the null namespace.
      boolean qualified = this.m_schemaContext.elementForm(validationContext, formText);
      QName name;
      if (qualified) {
         name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      } else {
         name = this.m_qNameTable.get(null, nameText);
      }

      if (defaultText != null && fixedText != null) {
         validationContext.error(SchemaRepresentationConstraint.elementDefaultAndFixed(name.toString()));
      }

      int blockValue = 0;

      try {
         blockValue = this.m_schemaContext.blockSpec(blockText, true);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.elementBlockValue(name.toString(), blockText.toString()));
      }

      boolean isNillable = false;

      try {
         isNillable = SchemaContext.parseBoolean(nillableText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.invalidElementNillable(name.toString(), nillableText.toString()));
      }

      // Local elements are always built as non-abstract with a final value of 0, and are added
      // with complexType as their scope, not globally.
      Element element = new Element(name, false, 0, blockValue, defaultText, fixedText, isNillable, typeQName != null ? new TypeReference(this, typeQName) : null);
      this.add(element, complexType);
      return element;
   }

   public Attribute addGlobalAttribute(ValidationContext validationContext, CharArrayReference defaultText, CharArrayReference fixedText, CharArrayReference nameText, QName typeQName) throws ValidationException {
      QName name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      if (defaultText != null && fixedText != null) {
         validationContext.error(SchemaRepresentationConstraint.attributeDefaultAndFixed(name.toString()));
      }

      // Compares the raw name text, not the resolved QName.
      if (ValidationDocument.XMLNS_NAME.equals(nameText)) {
         validationContext.error(SchemaComponentConstraint.xmlnsNotAllowed());
      }

      // Any global attribute declared while the target namespace is the xsi URI is reported,
      // whatever its name.
      if (ValidationDocument.XSI_URI.equals(this.m_schemaContext.getTargetNamespace())) {
         validationContext.error(SchemaComponentConstraint.xsiNotAllowed(nameText.toString()));
      }

      Attribute attribute = new Attribute(name, 0, defaultText, fixedText, 1);
      if (typeQName != null) {
         attribute.setBase(new TypeReference(this, typeQName));
      }

      // Same ordering as elements: a duplicate is reported, yet the new attribute is still added.
      if (this.getAttribute(name, null) != null) {
         validationContext.error(SchemaComponentConstraint.duplicateComponent(attribute.toString()));
      }

      this.add(attribute, null);
      return attribute;
   }

   public Attribute addLocalAttribute(ValidationContext validationContext, SchemaComponent complexType, CharArrayReference defaultText, CharArrayReference fixedText, CharArrayReference formText, CharArrayReference nameText, QName typeQName, CharArrayReference useText) throws ValidationException {
      // A qualified name is reported if the target namespace is the xsi URI. An unqualified name
      // is reported if it contains a colon.
      boolean qualified = this.m_schemaContext.attributeForm(validationContext, formText);
      QName name;
      if (qualified) {
         if (ValidationDocument.XSI_URI.equals(this.m_schemaContext.getTargetNamespace())) {
            validationContext.error(SchemaRepresentationConstraint.invalidAttributeName(nameText.toString()));
         }

         name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      } else {
         if (nameText.indexOf(':') >= 0) {
            validationContext.error(SchemaRepresentationConstraint.invalidAttributeName(nameText.toString()));
         }

         name = this.m_qNameTable.get(null, nameText);
      }

      // When default text is present, two things are reported: fixed text given as well, and a use
      // given explicitly whose value is anything other than 1. If use is absent, only the fixed
      // check applies.
      int usage = this.m_schemaContext.interpretUse(validationContext, useText);
      if (defaultText != null) {
         if (fixedText != null) {
            validationContext.error(SchemaRepresentationConstraint.attributeDefaultAndFixed(name.toString()));
         }

         if (useText != null && usage != 1) {
            validationContext.error(SchemaRepresentationConstraint.attributeDefaultAndUse(name.toString()));
         }
      }

      if (ValidationDocument.XMLNS_NAME.equals(nameText)) {
         validationContext.error(SchemaComponentConstraint.xmlnsNotAllowed());
      }

      // Checks the resolved name's namespace. An unqualified attribute has a null namespace, so
      // only a qualified one under the xsi target namespace reaches this error.
      if (ValidationDocument.XSI_URI.equals(name.getNamespaceURI())) {
         validationContext.error(SchemaComponentConstraint.xsiNotAllowed(name.toString()));
      }

      // Unlike global attributes, which always pass 1, the usage here comes from interpretUse.
      Attribute attribute = new Attribute(name, 0, defaultText, fixedText, usage);
      if (typeQName != null) {
         attribute.setBase(new TypeReference(this, typeQName));
      }

      this.add(attribute, complexType);
      return attribute;
   }

   public SimpleType addGlobalSimpleType(ValidationContext validationContext, CharArrayReference nameText, CharArrayReference finalText) throws ValidationException {
      SimpleType simpleType = this.createSimpleType(validationContext, nameText, finalText);
      // getType looks up by name alone, and addGlobalComplexType uses the same lookup. So a simple
      // type and a complex type with the same name are reported as duplicates of each other.
      if (this.getType(simpleType.getName()) != null) {
         validationContext.error(SchemaComponentConstraint.duplicateComponent(simpleType.toString()));
      }

      this.add(simpleType, (SchemaComponent)null);
      return simpleType;
   }

   /**
    * Built the same way as a global type but not added now. It is queued for compile, which adds
    * it after checking the redefinition.
    */
   public SimpleType addRedefinedSimpleType(ValidationContext validationContext, CharArrayReference nameText, CharArrayReference finalText) throws ValidationException {
      SimpleType simpleType = this.createSimpleType(validationContext, nameText, finalText);
      return (SimpleType)this.redefine(simpleType);
   }

   public ComplexType addGlobalComplexType(ValidationContext validationContext, CharArrayReference isAbstractText, CharArrayReference blockText, CharArrayReference finalText, CharArrayReference isMixedText, CharArrayReference nameText) throws ValidationException {
      ComplexType complexType = this.createComplexType(validationContext, isAbstractText, blockText, finalText, isMixedText, nameText);
      if (this.getType(complexType.getName()) != null) {
         validationContext.error(SchemaComponentConstraint.duplicateComponent(complexType.toString()));
      }

      this.add(complexType, null);
      return complexType;
   }

   public ComplexType addRedefinedComplexType(ValidationContext validationContext, CharArrayReference isAbstractText, CharArrayReference blockText, CharArrayReference finalText, CharArrayReference isMixedText, CharArrayReference nameText) throws ValidationException {
      ComplexType complexType = this.createComplexType(validationContext, isAbstractText, blockText, finalText, isMixedText, nameText);
      return (ComplexType)this.redefine(complexType);
   }

   public final void setSchemaContext(SchemaContext schemaContext) {
      this.m_schemaContext = schemaContext;
   }

   /**
    * Unlike the other global adders, on a duplicate this returns the existing group and does not
    * add a new one.
    */
   public final AttributeGroup addAttributeGroup(ValidationContext validationContext, QName name) throws ValidationException {
      AttributeGroup attributeGroup = (AttributeGroup)this.getComponent(name, 7, null);
      if (attributeGroup != null) {
         validationContext.error(SchemaComponentConstraint.duplicateComponent(attributeGroup.toString()));
      } else {
         attributeGroup = new AttributeGroup(name);
         this.add(attributeGroup, null);
      }

      return attributeGroup;
   }

   public final AttributeGroup addRedefinedAttributeGroup(ValidationContext validationContext, QName name) {
      // No duplicate check; the new group is queued for compile.
      return (AttributeGroup)this.redefine(new AttributeGroup(name));
   }

   public final void addNotation(Notation notation) {
      assert notation != null : "ValidationContext::addNotation(): notation is null.";
      if (this.m_notations == null) {
         this.m_notations = new HashMap();
      }

      // A second notation with the same name replaces the first without any error.
      this.m_notations.put(notation.getName(), notation);
   }

   /**
    * A missing name and a non-NCName name are both reported, but the QName is still built from
    * nameText in the target namespace, so callers always receive a SimpleType.
    */
   public SimpleType createSimpleType(ValidationContext validationContext, CharArrayReference nameText, CharArrayReference finalText) throws ValidationException {
      if (nameText == null) {
         validationContext.error(SchemaComponentConstraint.nameInGlobalSimpleType());
      } else if (!XSDNCName.validate(nameText)) {
         validationContext.error(SchemaComponentConstraint.simpleTypeNameInvalid(nameText.toString()));
      }

      QName name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      int finalValue = 0;

      try {
         finalValue = this.m_schemaContext.finalSpec(finalText);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.simpleTypeFinalValue(name.toString(), finalText.toString()));
      }

      return new SimpleType(name, finalValue);
   }

   /**
    * Same name handling as createSimpleType. It also parses block (with false), final, abstract
    * and mixed, each falling back to 0 or false after a reported parse error.
    */
   public ComplexType createComplexType(ValidationContext validationContext, CharArrayReference isAbstractText, CharArrayReference blockText, CharArrayReference finalText, CharArrayReference isMixedText, CharArrayReference nameText) throws ValidationException {
      if (nameText == null) {
         validationContext.error(SchemaComponentConstraint.nameInGlobalComplexType());
      } else if (!XSDNCName.validate(nameText)) {
         validationContext.error(SchemaRepresentationConstraint.complexTypeNameInvalid(nameText.toString()));
      }

      QName name = this.m_qNameTable.get(this.m_schemaContext.getTargetNamespace(), nameText);
      int blockValue = 0;
      int finalValue = 0;

      try {
         blockValue = this.m_schemaContext.blockSpec(blockText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.complexTypeBlockValue(name.toString(), blockText.toString()));
      }

      try {
         finalValue = this.m_schemaContext.finalSpec(finalText);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.complexTypeFinalValue(name.toString(), finalText.toString()));
      }

      boolean isAbstract = false;

      try {
         isAbstract = SchemaContext.parseBoolean(isAbstractText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.invalidComplexTypeAbstract(name.toString(), isAbstractText.toString()));
      }

      boolean isMixed = false;

      try {
         isMixed = SchemaContext.parseBoolean(isMixedText, false);
      } catch (ParseException parseException) {
         validationContext.error(SchemaComponentConstraint.invalidComplexTypeMixed(name.toString(), isMixedText.toString()));
      }

      return new ComplexType(name, isAbstract, isMixed, finalValue, blockValue);
   }
}
