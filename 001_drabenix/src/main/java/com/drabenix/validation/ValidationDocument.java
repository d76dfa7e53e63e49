package com.drabenix.validation;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.Iterator;
import java.util.Map;

/**
 * A compiled grammar: the schema components that a validation run looks up by name or by id.
 * The built-in types, DTDs, XML Schemas and RELAX NG grammars all compile to one.
 */
public interface ValidationDocument {

    /**
     * The XML Schema namespace.
     */
    public static final CharArrayReference XS_URI = new CharString("http://www.w3.org/2001/XMLSchema");

    /**
     * The XML Schema instance namespace, the namespace of the xsi attributes.
     */
    public static final CharArrayReference XSI_URI = new CharString("http://www.w3.org/2001/XMLSchema-instance");

    /**
     * The name that no attribute declaration may take.
     */
    public static final CharArrayReference XMLNS_NAME = new CharString("xmlns");

    /**
     * Binds this document to a validation run.
     *
     * @param context the context of the run.
     */
    public void initContext(ValidationContext context);

    /**
     * @return true if compiling this document reported errors.
     */
    public boolean containsErrors();

    /**
     * @param classId the class id of the components wanted.
     * @param globalsOnly true for the global components only.
     * @return an iterator over the components of that class.
     */
    public Iterator getComponents(int classId, boolean globalsOnly);

    /**
     * @param head the name of the head of a substitution group.
     * @return an iterator over the members of that substitution group.
     */
    public Iterator getSubstitutions(QName head);

    /**
     * @param name the name of the element.
     * @param context the component the element is local to, or null for a global element.
     * @return the element declaration, or null.
     */
    public Element getElement(QName name, SchemaComponent context);

    /**
     * @param classId the class id of the components wanted.
     * @return the components of that class.
     */
    public Map getAllComponents(int classId);

    /**
     * @param name the name of the attribute.
     * @param context the component the attribute is local to, or null for a global attribute.
     * @return the attribute declaration, or null.
     */
    public Attribute getAttribute(QName name, SchemaComponent context);

    /**
     * @param name the name of a simple or complex type.
     * @return the type, or null.
     */
    public SchemaComponent getType(QName name);

    /**
     * @param name the name of an attribute group.
     * @return the attribute group, or null.
     */
    public AttributeGroup getAttributeGroup(QName name);

    /**
     * @return the table of the names this document uses.
     */
    public QNameTable getQNameTable();

    /**
     * @param name the name of a notation.
     * @return the notation, or null.
     */
    public Notation getNotation(QName name);

    /**
     * @param index the unique id of a component.
     * @return the component with that id.
     */
    public SchemaComponent get(int index);

    /**
     * @return the number of components, those of the basis included.
     */
    public int getComponentCount();
}
