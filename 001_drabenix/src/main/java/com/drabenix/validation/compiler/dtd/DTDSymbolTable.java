package com.drabenix.validation.compiler.dtd;

import com.drabenix.parser.Entity;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SymbolTable;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DTD Symbol Table.
 *
 */
public class DTDSymbolTable extends SymbolTable
    implements EntityListener, NotationListener
{

    /**
     * General entities.
     */
    protected final Map m_entities;
    
    
    /**
     * Notations.
     */
    protected final Map m_notations;
    
    
    /**
     * Creates a new instance of DTDSymbolTable.
     */
    public DTDSymbolTable(QNameTable qNameTable)
    {
        // Both maps start empty. Entities are added through entityDeclared and notations through
        // notationDeclaration.
        super(qNameTable);
        
        m_entities = new HashMap();
        m_notations = new HashMap();
    }

    
    /**
     * Creates a new instance of DTDSymbolTable.
     *
     * @param initialSize The initial size of the hash table.
     */
    public DTDSymbolTable(QNameTable qNameTable, int initialSize)
    {
        super(qNameTable, initialSize);
        
        m_entities = new HashMap();
        m_notations = new HashMap();
    }


    /**
     * An general entity has been declared.
     *
     * @param entity The general entity.
     */
    public final void entityDeclared(Entity entity)
    {
        // Keyed by entity name. A later declaration with the same name replaces the earlier one in
        // this map.
        m_entities.put(entity.getName(), entity);
    }
    
    
    /**
     * A notation has been declared.
     *
     * @param name The name of the notation.
     * @param isPublic true if public, false if system.
     * @param publicId The public ID of the notation.
     * @param systemLiteral The system ID of the notation.
     */
    public final void notationDeclaration(QName name,
                                          boolean isPublic,
                                          CharArrayReference publicId,
                                          CharArrayReference systemLiteral)
    {
        assert name != null : "DTDSymbolTable::notationDeclaration(): name is null.";
        
        // publicId and systemLiteral may be null, and are stored as null. A repeated name replaces
        // the earlier notation.
        m_notations.put(name, new Notation(name,
                                           ((publicId != null) ? publicId.copy(true) : null),
                                           ((systemLiteral != null) ? systemLiteral.copy(true) : null)));
    }
    
    
    /**
     * Initializes a ValidationContext using the values stored in the symbol table.
     *
     * @param validationContext The ValidationContext to initialize.
     */
    public final void initContext(ValidationContext validationContext)
    {
        // The entities are added after the base class has initialised the context. Any validation
        // context built from this table is flagged as DTD based.
        super.initContext(validationContext);
        
        Iterator iterator = m_entities.values().iterator();
        
        while(iterator.hasNext())
        {
            validationContext.addEntity((Entity)iterator.next());
        }
        
        validationContext.markIsDTDBased(true);
    }
    
    
    /**
     * Returns a DTD notation.
     *
     * @param name The name of the notation.
     *
     * @return The Notation or null if not found.
     */
    public final Notation getNotation(QName name)
    {
        assert name != null : "DTDSymbolTable::getNotation(): name is null.";
        
        // Returns null for an unknown name.
        if(m_notations != null)
           return((Notation)m_notations.get(name));
        else
           return(null);
    }
    
}
