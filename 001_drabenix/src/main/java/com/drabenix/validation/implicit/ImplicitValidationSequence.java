package com.drabenix.validation.implicit;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.types.TypedValue;

import java.io.CharArrayReader;
import java.io.IOException;

/**
 * This output sequence is inserted into the pipeline in order to perform
 * validation of the document.  It processes schema location and no namespace
 * schema location attributes to initiate runtime compilation of the schemas
 * specified by those attributes.  If DTD validation is active, it will also
 * extract and process DTD data from the document type declaration, which it
 * will compile for document validation.
 */
public class ImplicitValidationSequence implements OutputSequence
{
  /**
   * The parser context, wrapped so that base URIs can be tracked.
   */
  private final BaseURIParserContextWrapper m_parserContext;
  /**
   * The output sequence outgoing parse events are delivered to.
   */
  private OutputSequence m_outputSequence;
  /**
   * Unique id of the xsi:schemaLocation attribute name.
   */
  private final int m_schemaLocationIndex;
  /**
   * Unique id of the xsi:noNamespaceSchemaLocation attribute name.
   */
  private final int m_noNamespaceSchemaLocationIndex;
  /**
   * Unique id of the xsi:nil attribute name.
   */
  private final int m_nilIndex;
  /**
   * Unique id of the xsi:type attribute name.
   */
  private final int m_typeIndex;
  /**
   * Whether schema validation is active.
   */
  private boolean m_isSchemaValidationActive;
  /**
   * Whether DTD validation is active.
   */
  private boolean m_isDTDValidationActive;
  private int m_nodeId;
  private CharArrayReference m_prefix;
  /**
   * The name of the pending element header, or <code>null</code> if none.
   */
  private QName m_name;
  private final Attributes m_attributes;
  private int m_depth;
  private ElementAnnotation m_elementAnnotation;
  private boolean m_isNil;
  private final UnsyncStringBuffer m_buffer;
  /**
   * This is set to <code>true</code> when the current attribute or namespace
   * value arrives in several parts and is being collected in the buffer.
   */
  private boolean m_isStreamed;
  /**
   * Stack of schema references for the active validating sequences.
   */
  private final Stack m_validators;
  private SchemaCompiler m_schemaCompiler;
  private final PrefixMapping m_prefixMapping;
  private final int m_processingModel;
  /**
   * Whether we're processing a standalone document.
   */
  private boolean m_isStandalone;
  /**
   * The XSI URI.
   */
  private final static String XSI_URI =
      "http://www.w3.org/2001/XMLSchema-instance";
  /**
   * The no namespace XSI schema location.
   */
  private final static String XSI_NO_NAMESPACE_SCHEMA_LOCATION =
      "noNamespaceSchemaLocation";
  /**
   * The schema location.
   */
  private final static String XSI_SCHEMA_LOCATION = 
      "schemaLocation";
  /**
   * The XSI nil.
   */
  private final static String XSI_NIL = "nil";
  /**
   * The XSI type.
   */
  private final static String XSI_TYPE = "type";
  /**
   * This string is used to match an external id of type SYSTEM in a DTD
   * document type declaration.
   *
   * @see #extractId(CharArrayReference)
   */
  private final static String SYSTEM = "SYSTEM";
  /**
   * This string is used to match an external id of type PUBLIC in a DTD
   * document type declaration.
   *
   * @see #extractId(CharArrayReference)
   */
  private final static String PUBLIC = "PUBLIC";
  
  /**
   * Create a new <code>ImplicitValidationSequence</code> that will perform
   * both schema and DTD validation.
   *
   * @param parserContext A parser context.
   * @param outputSequence The output sequence to deliver outgoing parse events
   * to.
   * @param processingModel The processing model to use.
   */
  public ImplicitValidationSequence(
      final /* @ non null @ */ ParserContext parserContext,
      final OutputSequence outputSequence,
      final int processingModel)
  {
    this(parserContext, outputSequence, true, true, processingModel);
  }
  
  /**
   * Create a new <code>ImplicitValidationSequence</code>.
   *
   * @param parserContext A parser context.
   * @param outputSequence The output sequence to deliver outgoing parse events
   * to.
   * @param isSchemaValidationActive Whether schema validation is active.
   * @param isDTDValidationActive Whether DTD validation is active.
   * @param processingModel The processing model to use.
   */
  public ImplicitValidationSequence(
      final /* @ non null @ */ ParserContext parserContext,
      final OutputSequence outputSequence,
      final boolean isSchemaValidationActive,
      final boolean isDTDValidationActive,
      final int processingModel)
  {
    assert parserContext != null :
        "ImplicitValidationSequence(): parserContext is null.";
    m_parserContext = new BaseURIParserContextWrapper(parserContext);
    m_outputSequence = outputSequence;
    m_isSchemaValidationActive = isSchemaValidationActive;
    m_isDTDValidationActive = isDTDValidationActive;
    m_processingModel = processingModel;
    final QNameTable nameTable = parserContext.getNameTable();
    //initialize XSI token once and cache it for speedup
    m_schemaLocationIndex =
        nameTable.get(XSI_URI, XSI_SCHEMA_LOCATION).getUniqueId();
    m_noNamespaceSchemaLocationIndex =
        nameTable.get(XSI_URI, XSI_NO_NAMESPACE_SCHEMA_LOCATION).getUniqueId();
    m_nilIndex =
        nameTable.get(XSI_URI, XSI_NIL).getUniqueId();
    m_typeIndex =
        nameTable.get(XSI_URI, XSI_TYPE).getUniqueId();
    m_attributes = new Attributes();
    m_buffer = new UnsyncStringBuffer();
    m_validators = new Stack();
    m_depth = -1;
    m_prefixMapping = parserContext.getPrefixMapping(); 
    m_elementAnnotation = new ElementAnnotation();
  }
  
  /**
   * Get the name table.
   *
   * @return The name table.
   */
  public final QNameTable getNameTable()
  {
    return m_parserContext.getNameTable();
  }
  
  /**
   * Forward an identify call to the pipeline.
   *
   * @param documentURI The URI of the document.
   * @throws TLException If an error occurs.
   */
  public void identify(final CharArrayReference documentURI) throws TLException
  {
    m_outputSequence.identify(documentURI);
  }
  
  /**
   * Forward a store document call to the pipeline.
   *
   * @param documentURI The URI of the document.
   * @throws TLException If an error occurs.
   */
  public final void storeDocument(final CharArrayReference documentURI)
      throws TLException
  {
    m_isStandalone = false;
    m_outputSequence.storeDocument(documentURI);
    m_parserContext.extractBaseURI(documentURI);
  }
  
  /**
   * Forward a store namespace call to the pipeline, or collect the namespace
   * until the pending element is flushed.
   *
   * @param nodeId The node id.
   * @param prefix The prefix.
   * @param namespaceURI The namespace URI.
   * @param depth The depth.
   * @param attributeMarkup The attribute markup.
   * @param isComplete Whether this contains the entire namespace URI or not.
   * @throws TLException If an error occurs.
   */
  public final void storeNamespace(
      final int nodeId,
      final /* @ null @ */ CharArrayReference prefix,
      final CharArrayReference namespaceURI,
      final int depth,
      final /* @ null @ */ AttributeMarkup attributeMarkup,
      final boolean isComplete) throws TLException
  {
    if (depth == 0)
    {
      //outside the document element - just forward the namespace on
      flush(depth);
      m_outputSequence.storeNamespace(
          nodeId,
          prefix,
          namespaceURI,
          depth,
          attributeMarkup,
          isComplete);
    }
    else if (!isComplete)
    {
      // buffer the namespace URI
      m_isStreamed = true;
      m_buffer.append(namespaceURI);
    }
    else
    {
      final CharArrayReference actualValue =
          m_isStreamed ? m_buffer.copy(true) : namespaceURI.copy(true);
      final CharArrayReference prefixCopy =
          prefix != null ? prefix.copy(true) : null;
      //add the namespace to the attributes list that will be forwarded by an
      //invocation of the next element
      m_attributes.add(
          prefixCopy,
          null,
          actualValue,
          depth,
          attributeMarkup != null ? attributeMarkup.getQuoteType() : '"',
          true);
      if (m_isStreamed)
      {
        m_buffer.clear();
        m_isStreamed = false;
      }
      //note the namespace prefix
      m_prefixMapping.put(this, prefixCopy, actualValue, depth - 1);
    }
  }
  
  /**
   * Forward a store attribute call to the pipeline, or collect the attribute
   * until the pending element is flushed.
   *
   * @param nodeId The node id.
   * @param prefix The namespace prefix.
   * @param name The name of the attribute including its namespace information.
   * @param value The value of the attribute.
   * @param depth The depth of the attribute.
   * @param annotation The type annotation.
   * @param markup The attribute markup.
   * @param isComplete Whether this contains the entire attribute.
   * @throws TLException If an error occurs.
   */
  public final void storeAttribute(
      final int nodeId,
      final /* @ null @ */ CharArrayReference prefix,
      final QName name,
      /* @ non_null @ */ CharArrayReference value,
      final int depth,
      final /* @ null @ */ TypeAnnotation annotation,
      final /* @ null @ */ AttributeMarkup markup,
      final boolean isComplete) throws TLException
  {
    if (depth == 0)
    {
      //outside the document element - just forward the attribute on
      flush(depth);
      m_outputSequence.storeAttribute(
          nodeId,
          prefix,
          name,
          value,
          depth,
          annotation,
          markup,
          isComplete);
    }
    else if (!isComplete)
    {
      //we have to buffer more of this attribute's value
      m_isStreamed = true;
      
      //add attribute data to buffer
      m_buffer.append(value);
    }
    else
    {
      final CharArrayReference actualValue =
          m_isStreamed ? m_buffer.copy(true) : value.copy(false);
      //add the named and typed attribute to the attribute list that
      //will be forwarded by the next element invocation
      m_attributes.add(
          prefix != null ? prefix.copy(false) : null,
          name,
          actualValue,
          depth,
          null,
          markup != null ? markup.getQuoteType() : '"');
      
      if (m_isSchemaValidationActive)
      {
        final int uniqueId = name.getUniqueId();
        boolean isXSIAttribute = false;
        if (uniqueId == m_schemaLocationIndex)
        {
          compileSchema(actualValue, false);
          isXSIAttribute = true;
        }
        else if (uniqueId == m_noNamespaceSchemaLocationIndex)
        {
          compileSchema(actualValue, true);
          isXSIAttribute = annotation == null;
        }
        else if (annotation == null)
        {
          if (uniqueId == m_typeIndex)
          {
            isXSIAttribute = true;
            m_elementAnnotation.setXSIType(resolveXSIType(actualValue));
          }
          else if (uniqueId == m_nilIndex)
          {
            isXSIAttribute = true;
            m_elementAnnotation.setXSINil(XSDBoolean.parse(actualValue, false));
          }
        }
        else
        {
          //type annotation from upstream - copy it
          final TypeAnnotation typeAnnotation =
              m_attributes.getTypeAnnotation(m_attributes.getLength() - 1);
          typeAnnotation.copy(annotation);
        }
        
        if (isXSIAttribute)
        {
          //mark the attribute as an XSI attribute so they won't be 
          //validated
          m_attributes.getTypeAnnotation(m_attributes.getLength() - 1)
          .makeXSIAttribute();
        }
      }
      
      if (m_isStreamed)
      {
        m_buffer.clear();
        m_isStreamed = false;
      }
    }
  }
  
  /**
   * Forward a store binary call to the pipeline.
   *
   * @param nodeId The node id.
   * @param contentType The content type.
   * @param data The data.
   * @param offset The offset.
   * @param length The length.
   * @param depth The depth.
   * @param isComplete Whether this contains the complete binary section.
   * @throws TLException If an error occurs.
   */
  public final void storeBinary(
      final int nodeId,
      final CharArrayReference contentType,
      final byte[] data,
      final int offset,
      final int length,
      final int depth,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    m_outputSequence.storeBinary(
        nodeId,
        contentType,
        data,
        offset,
        length,
        depth,
        isComplete);
  }
  
  /**
   * Forward a store CDATA call to the pipeline.
   *
   * @param nodeId The node id.
   * @param data The data.
   * @param depth The depth.
   * @param isComplete Whether this contains the complete CDATA section.
   * @throws TLException If an error occurs.
   */
  public final void storeCData(
      final int nodeId,
      final CharArrayReference data,
      final int depth,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    m_outputSequence.storeCData(nodeId, data, depth, isComplete);
  }
  
  /**
   * Forward a store comment call to the pipeline.
   *
   * @param nodeId The node id.
   * @param data The data.
   * @param depth The depth.
   * @param isComplete Whether this contains the complete comment section.
   * @throws TLException If an error occurs.
   */
  public final void storeComment(
      final int nodeId,
      final CharArrayReference data,
      final int depth,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    m_outputSequence.storeComment(nodeId, data, depth, isComplete);
  }
  
  /**
   * Note the element header.
   *
   * @param nodeId The node id.
   * @param prefix The prefix.
   * @param name The name.
   * @param depth The depth.
   * @param annotation The initial element annotation.
   * @param isNilled Whether this element is nilled.
   * @throws TLException If an error occurs.
   */
  public final void storeElement(
      final int nodeId,
      final CharArrayReference prefix,
      final QName name,
      final int depth,
      final ElementAnnotation annotation,
      final boolean isNilled) throws TLException
  {
    flush(depth);
    
    //save the element
    m_nodeId = nodeId;
    m_prefix = prefix != null ? prefix.copy(false) : null;
    m_name = name;
    m_depth = depth;
    m_isNil = isNilled;
    if (annotation != null)
    {
      //entirely copy the initial element annotation
      //this will include any XSI type and nil information
      m_elementAnnotation.copy(annotation);
    }
    else
    {
      m_elementAnnotation = new ElementAnnotation();
    }
  }
  
  /**
   * Forward a store PI call to the pipeline.
   *
   * @param nodeId The node id.
   * @param target The target.
   * @param data The data.
   * @param depth The depth.
   * @param whiteSpace The white space.
   * @param isComplete Whether this contains the complete P.I.
   * @throws TLException If an error occurs.
   */
  public final void storePI(
      final int nodeId,
      final CharArrayReference target,
      final CharArrayReference data,
      final int depth,
      final CharArrayReference whiteSpace,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    m_outputSequence.storePI(
        nodeId,
        target,
        data,
        depth,
        whiteSpace,
        isComplete);
  }
  
  /**
   * Forward a store text call to the pipeline.
   *
   * @param nodeId The node id.
   * @param data The data.
   * @param depth The depth.
   * @param isComplete Whether this contains the complete text section.
   * @throws TLException If an error occurs.
   */
  public final void storeText(
      final int nodeId,
      final CharArrayReference data,
      final int depth,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    
    m_outputSequence.storeText(nodeId, data, depth, isComplete);
  }
  
  /**
   * Forward a store white space call to the pipeline.
   *
   * @param nodeId The node id.
   * @param data The data.
   * @param depth The depth.
   * @param isComplete Whether this contains the complete white space section.
   * @throws TLException If an error occurs.
   */
  public final void storeWhiteSpace(
      final int nodeId,
      final CharArrayReference data,
      final int depth,
      final boolean isComplete) throws TLException
  {
    flush(depth);
    m_outputSequence.storeWhiteSpace(nodeId, data, depth, isComplete);
  }
  
  /**
   * Forward a store XML declaration call to the pipeline.
   *
   * @param nodeId The node id.
   * @param version The version.
   * @param encoding The encoding.
   * @param standalone The standalone declaration.
   * @param original The original lexical declarations.
   * @throws TLException If an error occurs.
   */
  public final void storeXMLDeclaration(
      final int nodeId,
      final CharArrayReference version,
      final CharArrayReference encoding,
      final /* @ null @ */ CharArrayReference standalone,
      final CharArrayReference original) throws TLException
  {
    m_outputSequence.storeXMLDeclaration(
        nodeId,
        version,
        encoding,
        standalone,
        original);
    checkStandalone(standalone);
  }
  
  /**
   * Forward a store document type declaration call to the pipeline and, if
   * DTD validation is active, compile the DTD it declares.
   *
   * @param nodeId The node id.
   * @param name The name of the document type declaration.
   * @param externalId The lexical external id.
   * @param internalMarkup The lexical internal DTD markup.
   * @param markup The lexical document type markup.
   * @param isComplete Whether this contains the complete declaration.
   * @throws TLException If an error occurs.
   */
  public final void storeDocTypeDeclaration(
      final int nodeId,
      final CharArrayReference name,
      final /* @ null @ */ CharArrayReference externalId,
      final /* @ null @ */ CharArrayReference internalMarkup,
      final DocTypeMarkup markup,
      final boolean isComplete) throws TLException
  {
    //forward the document type declaration
    m_outputSequence.storeDocTypeDeclaration(
        nodeId,
        name,
        externalId,
        internalMarkup,
        markup,
        isComplete);
    
    if (m_isDTDValidationActive)
    {
      //begin DTD compilation
      compileDTD(externalId, internalMarkup, isComplete);
    }
  }
  
  /**
   * Forward a store typed value call to the pipeline.
   *
   * @param value The typed value.
   * @throws TLException If an error occurs.
   */
  public final void storeTypedValue(final TypedValue value)
      throws TLException
  {
    //output any lingering element, with the largest depth so that no
    //validator or prefix scope is closed
    flush(Integer.MAX_VALUE);
    
    m_outputSequence.storeTypedValue(value);
  }
  
  /**
   * Forward a set complete call to the pipeline.
   *
   * @throws TLException If an error occurs.
   */
  public final void setComplete() throws TLException
  {
    //output any lingering element, depth being -1 so that it is not
    //compared against
    flush(-1);
    
    m_outputSequence.setComplete();
  }
  
  /**
   * Forward a notify call to the pipeline.
   *
   * @param priority The priority.
   * @param exception The exception.
   * @throws TLException If an error occurs.
   */
  public final void notify(
      final Priority priority,
      final TLException exception) throws TLException
  {
    m_outputSequence.notify(priority, exception);
  }
  
  /**
   * Set the <code>OutputSequence</code> that outgoing parse events are
   * delivered to.
   *
   * @param outputSequence The output sequence to deliver outgoing parse
   * events to.
   */
  public final void setOutputSequence(
      /* @ non null @ */ final OutputSequence outputSequence)
  {
    assert outputSequence != null : 
        "ImplicitValidationSequence::setOutputSequence(): " +
        "outputSequence is null.";
    m_outputSequence = outputSequence;
  }
  
  /**
   * Report a non-fatal error.  The exception is thrown if the parser context
   * does not accept it.
   *
   * @param exception The exception object of the error. 
   * @throws TLException If a fatal error has occurred.
   */
  private void error(final TLException exception) throws TLException
  {
    if (!m_parserContext.addMessage(2, exception))
    {
      throw exception;
    }
  }
  
  /**
   * Flush the element and attributes.
   *
   * @param depth The current depth of the stream.
   * @throws TLException If an error occurs.
   */
  private void flush(final int depth) throws TLException
  {
    //if the header is still active
    if (m_name != null)
    {
      try
      {
        //send the start of the element
        m_outputSequence.storeElement(
            m_nodeId,
            m_prefix,
            m_name,
            m_depth,
            m_elementAnnotation,
            m_isNil);
        //forward the attributes from a call to storeAttibute()
        m_nodeId =
            m_attributes.store(m_outputSequence, ++m_nodeId);
      }
      finally
      {
        m_nodeId = 0;
        m_name = null;
        if (m_prefix != null)
        {
          m_prefix.release();
          m_prefix = null;
        }
        
        m_attributes.clear();
      }
    }
    
    //pop and complete any validation sequences that have been exited
    while (!m_validators.isEmpty())
    {
      final SchemaReference schemaReference =
          (SchemaReference)m_validators.peek();
      if (schemaReference.m_depth < depth)
      {
        break;
      }
      
      //pop and complete the validator and pop the outgoing sequence
      m_validators.pop();
      m_outputSequence.setComplete();
      m_outputSequence = schemaReference.m_outputSequence;
    }
    
    //unwind any unused prefixes
    m_prefixMapping.unwind(this, depth);
  }
  
  /**
   * Compiles a DTD and sets up a DTD validation sequence.
   *
   * The internal subset is compiled first.  The external subset is then read
   * from the system identifier of the external id; a relative identifier is
   * resolved against the current base URI, while an absolute one becomes the
   * base URI while it is being read.
   *
   * @param externalId The external id.
   * @param internalMarkup The internal markup.
   * @param isComplete Whether this contains a complete DTD, including both
   * internal and external markup
   * @throws TLException If an error occurs.
   * @see BaseURIParserContextWrapper
   */
  private void compileDTD(
      final CharArrayReference externalId,
      final CharArrayReference internalMarkup,
      final boolean isComplete) throws TLException
  {
    assert m_isDTDValidationActive :
      "ImplicitValidationSequence::compileDTD(): DTD validation is disabled.";
    // if this is a streaming parse, only do the final compile
    // if the content is complete
    if (!isComplete && internalMarkup != null)
    {
      //buffer the internal data
      m_buffer.append(internalMarkup);
    }
    else
    {
      try
      {
        final DTDCompiler dtdCompiler = new DTDCompiler(m_parserContext);
        
        if (internalMarkup != null)
        {
          //compile the internal subset
          CharArrayReference markup;
          if (m_buffer.length() > 0)
          {
            m_buffer.append(internalMarkup);
            markup = m_buffer;
          }
          else
          {
            markup = internalMarkup;
          }
          dtdCompiler.setIsInternalSubset(true);
          dtdCompiler.setStream(
              new CharArrayReader(
                  markup.getArray(),
                  markup.getOffset(),
                  markup.getLength()));
          dtdCompiler.parse();
        }
        
        //if we're doing an external DTD, or this is an internal DTD 
        //that is complete we need to check external subset resolution
        if (externalId != null && (
            internalMarkup == null || isComplete))
        {
          CharArrayReference externalName = extractId(externalId);
          final CharArrayReference previousBaseURI =
              m_parserContext.getBaseURI();
          
          //a location without a colon is treated as a relative path
          if (externalName != null && externalName.indexOf(':') == -1)
          {
            //relative file path - resolve it against the base
            if (m_parserContext.getBaseURI() != null)
            {
              final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
              buffer.append(m_parserContext.getBaseURI());
              buffer.append('/');
              buffer.append(externalName);
              externalName = buffer;
            }
          }
          else if (externalName != null)
          {
            //set to a concrete path, pull out the new base
            m_parserContext.extractBaseURI(externalName);
          }
          dtdCompiler.setIsInternalSubset(false);
          try
          {
            dtdCompiler.setStream(
                m_parserContext.read(externalName));
            dtdCompiler.parse();
          }
          finally
          {
            //restore previous base
            m_parserContext.setBaseURI(previousBaseURI);
          }
        }
        
        validateUsing(dtdCompiler.compileAll(), false);
      }
      catch (final IOException ioException)
      {
        error(new TLException(ioException));
      }
      catch (final TLException exception)
      {
        throw exception;
      }
      catch (final Exception exception)
      {
        assert false :
        new StringBuffer().append(exception)
        .append("Should never be thrown.").toString();
      }
      finally
      {
        m_buffer.clear();
      }
    }
  }
  
  /**
   * Compile the schema at the given URI and create a ValidatingOutputSequence
   * tuned to its elements.
   * 
   * @param location The schema location.
   * @param isNoNamespace Whether no namespace is specified.
   * @throws com.drabenix.error.TLException If an error occurs.
   */
  private void compileSchema(
      /* @ non_null @ */ CharArrayReference location,
      final boolean isNoNamespace) throws TLException
  {
    assert location != null :
        "ImplicitValidationSequence::compileSchema(): location is null.";
    
    // create a new compiler if we don't have one yet
    if (m_schemaCompiler == null)
    {
      m_schemaCompiler = new SchemaCompiler();
    }
    m_schemaCompiler.initialize(m_parserContext);
    
    if (location.indexOf(':') == -1 && m_parserContext.getBaseURI() != null)
    {
      //relative location - resolve it against the base
      final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
      buffer.append(m_parserContext.getBaseURI());
      buffer.append('/');
      buffer.append(location);
      location = buffer;
    }
    // "include" the first schema
    final CharArrayReference targetNamespace = m_schemaCompiler.include(
        m_parserContext,
        location);
    
    // sanity check: if this is a no namespace schema location, then log an
    // error if it does have a target namespace
    if (isNoNamespace && targetNamespace != null)
    {
      error(SchemaRepresentationConstraint.importNoNamespaceMismatch());
    }
    
    validateUsing(m_schemaCompiler.compileAll(), true);
  }
  
  /**
   * Create a validation sequence for a compiled ValidationDocument.  The
   * sequence will be invoked on all subsequent outgoing parse events until
   * the element at the current depth is closed, and has precedence over the
   * current top of the stack.
   *
   * @param validationDocument The validation document to use.
   * @param isSchema Whether it is a schema or DTD validation document.
   */
  private void validateUsing(
      /* @ non null @ */ final ValidationDocument validationDocument,
      final boolean isSchema)
  {
    final ValidatingOutputSequence validatingOutputSequence =
        new ValidatingOutputSequence(
            m_parserContext,
            validationDocument,
            m_outputSequence,
            m_processingModel);
    
    final SchemaReference schemaReference = new SchemaReference(
        isSchema,
        validationDocument,
        m_outputSequence,
        m_depth);
    
    // if the document is a standalone document, then we can
    // optimize ValidatingOutputSequence behavior
    if (m_isStandalone)
    {
      validatingOutputSequence.markAsStandalone();
    }
    
    m_outputSequence = validatingOutputSequence;
    m_validators.push(schemaReference);
  }
  
  /**
   * Convert the lexical form of a schema instance XSI type into a 
   * <code>QName</code> instance based on the namespace prefix mapping and
   * the namespace URI.
   *
   * @param lexical The lexical value of the xsi:type attribute.
   * @return The <code>QName</code> for the XSI type.
   * @throws TLException If an error occurs.
   */
  protected QName resolveXSIType(
      /* @ non null @ */ final CharArrayReference lexical)
      throws TLException
  {
    assert lexical != null :
        "DeferredValidationOutputSequence::resolveXSIType(): lexical is null.";
    CharArrayReference prefix = null;
    CharArrayReference localName = null;
    QName name = null;
    try
    {
      final int index = lexical.indexOf(':');
      if (index > 0)
      {
        prefix = lexical.getSubSequence(0, index);
        localName = lexical.getSubSequence(index + 1, lexical.length());
      }
      else
      {
        prefix = null;
        localName = lexical.copy(false);
      }
      final CharArrayReference namespaceURI =
          m_prefixMapping.get(this, prefix, m_depth);
      if (prefix != null && namespaceURI == null)
      {
        //an unmapped prefix is reported as a wellformedness error
        throw
            WellFormedException.illegalXSITypePrefix(prefix.toString(), 0, 0);
      }
      else
      {
        //get a token to cache for later equality and inequality tests
        name = m_parserContext.getNameTable().get(namespaceURI, localName);
      }
    }
    finally
    {
      if (prefix != null)
      {
        prefix.release();
      }
      if (localName != null)
      {
        localName.release();
      }
    }
    //return the cached name
    return name;
  }
  
  /**
   * Extract the system identifier from the lexical external id of a
   * document type declaration.  For a SYSTEM id the quoted literal after the
   * keyword is taken; for a PUBLIC id the last quoted literal is taken.
   *
   * @param externalId The lexical external id.
   * @return The external name.
   */
  private CharArrayReference extractId(
      /* @ non null @ */ final CharArrayReference externalId)
  {
    assert externalId != null :
        "ImplicitValidationSequence::extractId(): externalId is null.";
    final int length = externalId.length();
    int start;
    int end;
    if (Strings.equalsSubsequence(
        externalId,
        0,
        SYSTEM.length(),
        SYSTEM))
    {
      //find the quotes around it
      for (start = SYSTEM.length();
          start < length && CharacterClasses.isWhitespace(
              externalId.charAt(start));
      start++)
      { }
      for (end = start + 1;
      end < length && !CharacterClasses.isWhitespace(
          externalId.charAt(end));
      end++)
      { }
      end--;
    }
    else
    {
      assert Strings.equalsSubsequence(
          externalId,
          0,
          PUBLIC.length(),
          PUBLIC) :
          "ImplicitValidationSequence::extractId(): " +
          "externalId matched neither SYSTEM nor PUBLIC.";
      //find the ending quote mark and then the other, searching backwards
      for (end = length - 1;
          CharacterClasses.isWhitespace(externalId.charAt(end)); end--)
      { }
      final char quote = externalId.charAt(end);
      for (start = end - 1; start >= 0 && externalId.charAt(start) != quote;
      start--)
      { }
    }
    
    return externalId.getSubSequence(start + 1, end);
  }
  
  /**
   * Parse the standalone declaration and note whether this document is
   * a standalone document. This information can be used by
   * ValidatingOutputSequence to improve performance.
   *
   * @param standalone Standalone value.
   */
  private void checkStandalone(final CharArrayReference standalone)
  {
    if (standalone != null &&
        standalone.equals("yes"))
    {
      m_isStandalone = true;
    }
  }
  
  /**
   * This class encapsulates a reference to an active ValidatingOutputSequence.
   * It serves as a structure to keep track of the depth at which the
   * validator was inserted and the outgoing sequence that it is placed in
   * front of.
   */
  private static final class SchemaReference
  {
    /**
     * The flag noting whether this is a schema or DTD compilation.
     */
    private final boolean m_isSchema;
    /**
     * The output sequence.
     */
    private final OutputSequence m_outputSequence;
    /**
     * The depth.
     */
    private final int m_depth;
    
    /**
     * Instantiate a new <code>SchemaReference</code> object.
     *
     * @param isSchema Whether this is a schema or DTD.
     * @param validationDocument The validation document.
     * @param outputSequence The output sequence.
     * @param depth The depth.
     */
    private SchemaReference(
        final boolean isSchema,
        /* @ non null @ */ final ValidationDocument validationDocument,
        /* @ non null @ */ final OutputSequence outputSequence,
        final int depth)
    {
      assert validationDocument != null :
          "ImplicitValidationSequence(): validationDocument is null.";
      assert outputSequence != null :
          "ImplicitValidationSequence(): outputSequence is null.";
      m_isSchema = isSchema;
      m_outputSequence = outputSequence;
      m_depth = depth;
    }
  }
}
