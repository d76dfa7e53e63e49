package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ExceptionContext;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.key.IDKeyGroup;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-validation state: error counters, the ID group, entities, notations and cached typed values.
 * Messages go to the parser context, and its addMessage result decides whether an exception is
 * thrown.
 */
public class ValidationContext implements ExceptionContext {

  protected final ParserContext m_parserContext;
  protected KeyGroup m_idGroup;

  // optimization purposes only - these will contain instances of 
  // TypedValue, mapped by their primitive type id.
  private TypedValue[] m_typedValues;

  // Instances of entities.
  private Map m_entities;

  /**
   * When true, error and fatal always throw and skip the output sequence.
   */
  private boolean m_forceExceptions;

  /**
   * Counts only messages passed through addMessage with priority 1 or 2. error and fatal call the
   * parser context directly and do not change it.
   */
  private int    m_errorCount;
  /**
   * Counts exceptions that error or fatal decided to throw, at most one per call. flush does not
   * reset it.
   */
  private int    m_fatalErrors;

  private boolean m_isIDValidationEnabled;

  private final OutputSequence m_outputSequence;

  private Map m_notations;

  private final ValidationDocument m_validationDocument;

  private boolean m_isStandalone;
  
  private boolean m_isDTDBased;

  /**
   * The name of the element whose attributes or text are being validated, or null.
   */
  private String m_elementName;

  public ValidationContext(ParserContext parserContext) {
    this(parserContext, null, null);
  }

  public ValidationContext(ParserContext parserContext,
                           ValidationDocument  document) {
    this(parserContext, null, document);
  }

  public ValidationContext(ParserContext parserContext,
                           OutputSequence outputSequence,
                           ValidationDocument document) {
    assert parserContext != null : "ValidationContext(): parserContext is" +
    " null.";
    m_parserContext = parserContext;
    m_typedValues = null; // created on demand.
    m_outputSequence = outputSequence;
    m_validationDocument = document;

    // ID validation is on by default.
    m_isIDValidationEnabled = true;
  }

  /**
   * The count rises whether or not the parser context accepts the message.
   */
  public final boolean addMessage(int priority, TLMessageEnabled msg) {
    // priorities 2 (error) and 1 (fatal) are counted as errors.
    if ((priority == 2) || (priority == 1)) {
      m_errorCount++;
    }
    return m_parserContext.addMessage(priority, msg);
  }

  public final ParserContext getParserContext() {
    return m_parserContext;
  }

  public final int getErrorCount() {
    return m_errorCount;
  }

  /**
   * Return the in scope prefixes.
   */

  public final PrefixMapping getInScopePrefixes() {
    return m_parserContext.getPrefixMapping();
  }

  /**
   * Return the name table being used during validation.
   */

  public final QNameTable getNameTable() {
    return m_parserContext.getNameTable();
  }

  /**
   * Get the ID group.  Note that there is only one - as per the Schema
   * specification - within one validation context.
   */

  public final KeyGroup getIDGroup() {
    // Created on first use. postValidate verifies IDs only if this has run.
    if (m_idGroup == null) {
      m_idGroup = new IDKeyGroup();
    }
    return m_idGroup;
  }

  /**
   * One cached TypedValue per primitive type id, so repeated calls for the same id return the same
   * instance. The bound is checked only by the assertion; with assertions off, an out-of-range id
   * throws ArrayIndexOutOfBoundsException.
   */
  public TypedValue getTypedValue(int primitiveType) {
    if (m_typedValues == null) {
      m_typedValues = new TypedValue[DataTypes.NAMES.length];
    }
    assert (primitiveType >= 0) && (primitiveType < m_typedValues.length) :
      "ValidationContext::getTypedValue(): dataType out of bounds.";
    if (m_typedValues[primitiveType] == null) {
      m_typedValues[primitiveType] =
        TypedValueFactory.typedValueFor(primitiveType);
    }
    return m_typedValues[primitiveType];
  }

  /**
   * Add an entity to the list of known entities.
   * @param entity A non-null entity instance.
   */

  public final void addEntity(Entity entity) {
    assert (entity != null) : "ValidationContext::addEntity(): entity is" +
    " null.";
    if (m_entities == null) {
      m_entities = new HashMap();
    }
    // An entity with the same name replaces the earlier one.
    m_entities.put(entity.getName(), entity);
  }

  /**
   * Get an entity by name.
   * @param name A CharArrayReference representing the name of the entity.
   * @return The entity, or null if not found.
   */

  public final Entity getEntity(CharArrayReference name) {
    assert (name != null) : "ValidationContext::getEntity(): name is null.";
    if (m_entities != null) {
      return (Entity)m_entities.get(name);
    }
    return null;
  }

  /**
   * Get a notation by the given name.
   * The notation is looked up in the validation document first, then
   * among the notations added to this context.
   * @param name A QName instance, containing the name of the notation to be
   *             retrieved.  Notation names must be QNames, hence the type
   *             parameter.
   * @return a valid notation, if initialized, or null if the notation cannot
   *         be found.
   */
  public final Notation getNotation(QName name) {
    Notation notation = null;

    // The document is asked first, so its notation wins over one of the same name added to this
    // context.
    if (m_validationDocument != null) {
      notation = m_validationDocument.getNotation(name);
    }

    if ((notation == null) && (m_notations != null)) {
      notation = (Notation) m_notations.get(name);
    }
    return notation;
  }

  /**
   * Allows the ValidationContext to reset its internal state for
   * a new validation session.  This is useful when the ValidationContext
   * is being re-used.  Note that this method does not clear any global
   * state.
   */

  public final void flush() {
    // Leaves the fatal error count, notations, typed value cache, DTD flag and forceExceptions
    // unchanged.
    if (m_idGroup != null) m_idGroup.flush();
    if (m_entities != null) m_entities.clear();
    m_errorCount   = 0;
    m_isStandalone = false;
  }

  public final void warning(TLException exception) throws TLException {
    // Warnings use priority 4, bypass addMessage and are not counted.
    if (!m_parserContext.addMessage(4, exception)) {
      throw exception;
    }
  }

  public final void error(ValidationException ve) throws ValidationException {
    ve.promote();

    // The exception is thrown when exceptions are forced or the parser context does not accept it.
    // In the second case the output sequence is still notified first. A TLException from notify
    // also leads to a throw.
    boolean throwit = false;

    if (m_forceExceptions || (
        !m_parserContext.addMessage(2, ve))) {
      if (!m_forceExceptions) m_fatalErrors++;
      throwit = true;
    }

    if ((m_outputSequence != null) && (!m_forceExceptions)) {
      try {
        // Reported to the output sequence as ErrorPriority.ERROR; both fatal variants use the same
        // priority.
        m_outputSequence.notify(ErrorPriority.ERROR, ve);
      } catch (TLException tl) {
        if (!throwit) m_fatalErrors++;
        throwit = true;
      }
    }

    if (throwit) throw ve;
  }

  public final void fatal(ValidationException ve) throws ValidationException {
    ve.promote();

    // Same flow as error(), but the parser context receives priority 1.
    boolean throwit = false;

    if (m_forceExceptions || (
        !m_parserContext.addMessage(1, ve))) {
      if (!m_forceExceptions) m_fatalErrors++;
      throwit = true;
    }

    if ((m_outputSequence != null) && (!m_forceExceptions)) {
      try {
        m_outputSequence.notify(ErrorPriority.ERROR, ve);
      } catch (TLException tl) {
        if (!throwit) m_fatalErrors++;
        throwit = true;
      }
    }

    if (throwit) throw ve;
  }

  /**
   * Add a fatal exception to the context.
   * @param exception A TLException to be promoted to a fatal error.
   * @exception TLException the original exception, if it is not handled
   *            by the context.
   */

  public final void fatal(TLException exception) throws TLException {
    exception.promote();// guarantee we're dealing with a fatal error

    boolean throwit = false;

    // fatal errors get passed to the handler if one is defined.

    if (m_forceExceptions || (
        !m_parserContext.addMessage(1, exception))) {
      if (!m_forceExceptions) m_fatalErrors++;
      throwit = true;
    }

    if ((m_outputSequence != null) && (!m_forceExceptions)) {
      try {
        m_outputSequence.notify(ErrorPriority.ERROR, exception);
      } catch (TLException tl) {
        if (!throwit) m_fatalErrors++;
        throwit = true;
      }
    }

    if (throwit) throw exception;
  }

  public final void error(TLException exception) throws TLException {
    exception.promote();

    boolean throwit = false;

    if (m_forceExceptions || (
        !m_parserContext.addMessage(2, exception))) {
      if (!m_forceExceptions) m_fatalErrors++;
      throwit = true;
    }

    if ((m_outputSequence != null) && (!m_forceExceptions)) {
      try {
        m_outputSequence.notify(ErrorPriority.ERROR, exception);
      } catch (TLException tl) {
        if (!throwit) m_fatalErrors++;
        throwit = true;
      }
    }

    if (throwit) throw exception;
  }

  public final void info(TLException exception) throws TLException {
    // Routed through addMessage; priority 8 is not counted as an error.
    if (!addMessage(8, exception)) {
      throw exception;
    }
  }

  public final void debug(TLException exception) throws TLException {
    if (!addMessage(16, exception)) {
      throw exception;
    }
  }

  /**
   * Returns the previous setting so callers can restore it.
   */
  public final boolean forceExceptions(boolean value) {
    boolean old = m_forceExceptions;
    m_forceExceptions = value;
    return old;
  }

  /**
   * Perform post parse tasks like determining document parse success.
   * Currently we're testing ID/IDREF:  anything else?
   */

  public final void postValidate() throws ValidationException {
    // Does nothing when getIDGroup was never called.
    if (m_idGroup != null) {
      m_idGroup.verify(this);
    }
  }

  public final int getFatalErrorCount() {
    return m_fatalErrors;
  }

  /**
   * Enable or disable the IDValidation at parse time.
   *
   * @param enable true|false to turn on or off ID reference identity
   *        constraint validation.
   */

  public final void enableIDValidation( boolean enable ) {
    m_isIDValidationEnabled = enable;
  }

  /**
   * Tests whether or not IDValidations are being performed
   * at parse time.
   *
   * @return true if IDValidations are being performed at parse time,
   *         false otherwise.
   */

  public final boolean isIDValidationEnabled() {
    return m_isIDValidationEnabled;
  }

  /**
   * Add a notation to the context, replacing any notation of the same
   * name.
   * @param notation A valid instance of notation being added.
   */
  public final void addNotation(Notation notation) {
    assert (notation != null) : "ValidationContext::addNotation(): notation" +
    " is null.";
    if (m_notations == null) {
      m_notations = new HashMap();
    }
    m_notations.put(notation.getName(), notation);
  }

  /**
   * Add a namespace mapping at the given depth.
   * @param prefix A const CharArrayReference representing the prefix of
   *               the current namespace.
   * @param namespace A const CharArrayReference representing the namespaceURI
   *               of the current namespace.
   * @param depth  The depth at which to define the namespace: used so that
   *               prefix declarations are scoped correctly.
   */
  public final void mapNamespace(CharArrayReference prefix,
                                 CharArrayReference namespace, int depth) {
    assert namespace != null : "ValidationContext::mapNamespace(): " +
    "namespace is null.";
    // The mapping is stored at depth - 1, e.g. depth 3 stores at 2. A null prefix is passed on as
    // null.
    m_parserContext.getPrefixMapping().put(this,
      (prefix != null) ? prefix.copy(true) : null,
       namespace.copy(true), depth - 1);
  }

  public final void scopeNamespaces(int depth) {
    // The depth is passed on unchanged, unlike mapNamespace, which stores at depth - 1.
    m_parserContext.getPrefixMapping().unwind(this, depth);
  }

  public final ValidationDocument getValidationDocument() {
    return m_validationDocument;
  }

  public final void markStandalone(boolean value) {
    m_isStandalone = value;
  }

  public final boolean isStandalone() {
    return m_isStandalone;
  }

  public final void markIsDTDBased(boolean value) {
    m_isDTDBased = value;
  }

  public final boolean isDTDBased() {
    return m_isDTDBased;
  }

  /**
   * Records the name of the element whose attributes or text are being validated, so that the
   * messages of their types name it; null when none is being validated.
   */
  public final void setElementName(String name) {
    m_elementName = name;
  }

  /**
   * Returns the name of the element whose attributes or text are being validated, or null.
   */
  public final String getElementName() {
    return m_elementName;
  }

}
