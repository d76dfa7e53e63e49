package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An xs:gMonth value kept as characters of the form "--MM" with an optional time zone, parsed
 * lazily into m_offsets, m_month and m_timeZone.
 */
public class XSGMonth extends XSAnyAtomicType {
  //********************************************************************
  //**                      Constants                                **
  //********************************************************************
  static final int MONTH_OFFSET = 0; 
  static final int MONTH_LENGTH = 1;
  static final int TZ_OFFSET    = 2;
  static final int TZ_LENGTH    = 3;
  static final int OFFSETS_LENGTH = 4;

  //********************************************************************
  //**                      Data Members                             **
  //********************************************************************
  private int[] m_offsets;
  /**
   * True only while m_month matches the month digits currently in m_source; parse() and the cast
   * paths reset it so ensureComparable() recomputes it.
   */
  private boolean m_comparable;
  /** Month of the Year. */
  private int m_month;
  /** Time zone in minutes offset from UTC. */
  private int m_timeZone;
  //********************************************************************
  //**                        Constants                               **
  //********************************************************************
  private static final int MINIMUM_LENGTH = 4;
  /**
   * Constructor.
   */
  public XSGMonth(){
    super();
    return;
  } // <init>(): void

  /**
   * Construct a xs:gMonth instance.
   *
   * @param source A source of 'xs:gMonth' lexical information.
   * @param offset Start position of the appropriate part of given source.
   * @param length Length of that part.
   */
  public XSGMonth(char[] source, int offset, int length){
    super(source, offset, length);
    return;
  } // <init>(char[],int,int)

  /**
   * Constructor.
   *
   * @param value Another representation of 'xs:gMonth' data.
   */
  public XSGMonth(CharArrayReference value){
    super(value);
    return;
  } // <init>(CharArrayReference)

 /**
  * Constructor.
  *
  * @param other Another object to copy.
  * @param copy  Whether or not the copy should be a 'deep' copy.
  */
  protected XSGMonth(XSGMonth other, boolean copy){
    super(other, copy);
    return;
  } // <init>(XSGMonth, boolean)

  /**
   * Invalidate the contents of this instance so that it cannot be use for
   * comparison, itemValue, etc.
   */
  protected void makeDirty(){
    super.makeDirty();
    // Invalidate the timezone as well.
    m_timeZone = 0;
    return;
  } // makeDirty(): void

  /**
   * Does the array of characters represented by this value have an explicit
   * time-zone?
   */
  public final boolean hasExplicitTimeZone(){
    if(m_isDirty)
      parse();
    // A 'Z' zone parses to 0, so the offset check is what marks it as explicit.
    return (m_offsets[TZ_OFFSET]!=-1) ||
            (m_timeZone!=0);
  } // hasExplicitTimeZone(): boolean

  /**
   * Make a copy of this object.
   *
   * @param copy Whether or not to call copyValue() recursivly; may be 
   *             ignored by types lacking subvalues.
   * @return     A deep copy of the current value.
   */
  public TypedValue copyValue(boolean copy){
    return new XSGMonth(this,copy);
  } // copyValue(boolean): TypedValue

  /**
   * Compare this value with another 'xs:gMonth'.
   *
   * @param other    The other value to compare against.
   * @return -1 if this value is less than other, 1 if other is less than this,
   *         and 0 if they are equal.
   * @exception TLException Thrown if only one of the two values has an
   *                        explicit time zone.
   */        
  public int compare(TypedValue other) throws TLException {
    assert other != null : "XSGMonth::compare(): typedValue is null.";
    assert other instanceof XSGMonth : "XSGMonth::compare(): typedValue is not a gMonth.";

    XSGMonth xsgMonth = (XSGMonth) other;
    ensureComparable();
    xsgMonth.ensureComparable();

    // compare months
    int valueMonth = xsgMonth.m_month;
    if(m_month<valueMonth)
      return -1;
    if(m_month>valueMonth)
      return 1;

    // If one value has an explicit time zone and the other doesn't,
    // it is indeterminate whether the value is smaller or larger than
    // the other.
    boolean thisHasExplicitTimeZone = hasExplicitTimeZone();
    boolean otherHasExplicitTimeZone = xsgMonth.hasExplicitTimeZone();
    // Reached only when the months are equal; a value with a zone and one without cannot be
    // ordered.
    if(thisHasExplicitTimeZone!=otherHasExplicitTimeZone){
      throw
        ValidityConstraint.nonDeterministicComparison(toString(),
                                                      other.toString());
    } // end if
    int valueTimeZone = xsgMonth.m_timeZone;
    // The order is reversed on purpose: a larger offset means the same local month begins earlier
    // in UTC, so "+05:00" (300) sorts before "Z" (0).
    return m_timeZone<valueTimeZone ? 1 : (m_timeZone>valueTimeZone ? -1 : 0);
  } // compare(TypedValue): int

  /**
   * Get the value of this month when represented as an integer.
   *
   * @return The value of this month as an integer.
   */
  public final int getMonth(){
    if(m_isDirty) parse();
    int offset = m_offsets[MONTH_OFFSET];
    return SimpleIntParser.parseInt(m_source, offset, m_offsets[MONTH_LENGTH]);
  } // getMonth()

  /**
   * Attach the given integer to the month part of this value.
   *
   * @param month The instance to attach to the month digits.
   */
  public final void getMonth(XSInteger month){
    if(m_isDirty) parse();
    int offset = m_offsets[MONTH_OFFSET];
    month.attach(m_source, offset, m_offsets[MONTH_LENGTH]);
  } // getMonth()

  /**
   * Get the time zone.
   * @param timezone is an empty instance, in which to place the time
   * zone info. For all invalid and empty values, we get back an empty
   * time zone.
   */
  public final void getTimezone(XSDayTimeDuration timezone) {
      if (isEmpty()) {
          timezone.makeEmpty();
      } else if (hasExplicitTimeZone()) {
          DateHelper.attachTimezone(timezone, m_source, m_offsets[TZ_OFFSET]);
      } else {
          // no timezone, return empty timezone
          timezone.makeEmpty();
      }
  }

  /**
   * Parse the data.
   */
  protected void parse(){
    // prepare the offset map for parsing
    ensureOffsets();

    // Offsets into a string representation of a 'xs:gMonth'.  These are:
    int cur = leftTrim()+2; // skip the 2 leading '-'
    // end is exclusive, one past the last non-blank character.
    final int end = rightTrim()+1; // trim trailing whitespace

    // get the month
    m_offsets[MONTH_OFFSET] = cur;
    m_offsets[MONTH_LENGTH] = 2; // fixed size
    cur += 2; // skip the month

    // get the timezone if it exists
    if (cur < end) {
        // skip the 2 leading '-'
        if (cur < end-1 &&
            m_source[cur]=='-' &&
            m_source[cur+1]=='-') {
            cur += 2;
        }
        
        if (cur < end) {
            m_offsets[TZ_OFFSET] = cur;
            m_offsets[TZ_LENGTH] = end-cur;    
            computeTimeZone();
        } else {
          m_offsets[TZ_OFFSET] = -1;
          m_offsets[TZ_LENGTH] = 0;
          m_timeZone = 0;
        }
    } else {
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = 0;
      m_timeZone = 0;
    }

    m_isDirty = false;

    // The month offsets may have moved, so m_month must be recomputed before it is next used.
    m_comparable = false;
  } // parse(): void

  /**
   * Validate a string given in (this's) lexical space as a value of 'xs:gMonth'.
   *
   * @return Whether or not the value held by this object is valid.
   */
  public boolean validate(){
    m_isDirty = false;
    m_comparable = false;
    ensureOffsets();

    // -1 means the source holds nothing but blanks.
    int pos = leftTrim();
    if(pos==-1){
      return false;
    }

    int end = rightTrim()+1;

    // Must have at least MINIMUM_LENGTH chars.
    if (end-pos < MINIMUM_LENGTH) {
      return false;
    }

    // Every month starts with two hyphens.
    if(m_source[pos++]!='-') { return false; }
    if(m_source[pos++]!='-') { return false; }

    // check that we have 2 digits for the month
    m_offsets[MONTH_OFFSET] = pos;
    while(pos<end && CharacterClasses.isDigit(m_source[pos])){
      pos++;
    } // end while
    // Exactly two digits are required; "--5" and "--123" are rejected.
    if(pos-m_offsets[MONTH_OFFSET]!=2){
      return false;
    }
    // make sure that the month is a valid one
    m_offsets[MONTH_LENGTH] = 2;
    if (!DateHelper.validateMonth(m_source, m_offsets[MONTH_OFFSET],m_offsets[MONTH_LENGTH])) {
      return false;
    }    

    // get the timezone if it exists
    if (pos < end) {
          // skip the 2 leading '-'
          if (pos < end-1 &&
            m_source[pos]=='-' &&
            m_source[pos+1]=='-') {
            pos += 2;
        }
        // On failure pos stays put, so the final pos==end check rejects the value.
        if(DateHelper.validateTimeZone(m_source, pos, end-pos, m_offsets, TZ_OFFSET)){
          pos += m_offsets[TZ_LENGTH];
        }
    } else {
          m_offsets[TZ_OFFSET] = -1;
          m_offsets[TZ_LENGTH] = 0;
    }
  
    // Any character left over after the month and zone makes the value invalid.
    if(pos==end) computeTimeZone();
    return pos==end;
  } // validate(): boolean

  /**
   * Set the value of this object to be the same as some other instance of the
   * same type but from a different core.
   *
   * @param other The other value to copy.
   */
  protected void castAttach(AbstractTypedValue other, boolean copy){
    super.castAttach(other, copy);

    // A dirty or empty result holds no parsed fields worth copying; they will be parsed later.
    if(m_isDirty || isEmpty()) return;

    // Given other is an 'xs:gMonth' in another core, and the base attachment 
    // worked, copy the parsed fields from the other.
    XSGMonth otherXSGMonth = (XSGMonth) other;
    m_comparable = otherXSGMonth.m_comparable;
    m_month = otherXSGMonth.m_month;
    m_timeZone = otherXSGMonth.m_timeZone;

    // Prepare for parsing.
    ensureOffsets();

    // Fix-up the offsets.
    int offsetAdj = m_offset - otherXSGMonth.m_offset;
    m_offsets[MONTH_OFFSET] = otherXSGMonth.m_offsets[MONTH_OFFSET] + offsetAdj;
    m_offsets[MONTH_LENGTH] = otherXSGMonth.m_offsets[MONTH_LENGTH];
    m_offsets[TZ_OFFSET] = check(otherXSGMonth.m_offsets[TZ_OFFSET], offsetAdj);
    m_offsets[TZ_LENGTH] = otherXSGMonth.m_offsets[TZ_LENGTH];
  } // castAttach(AbstractTypedValue,boolean): void

  /**
   * Cast this object to another type.
   *
   * @param other The value from which to construct the type.
   * @exception TLException Thrown if other cannot be converted into a value
   *                        of this's type, cannot compare built-in types
   *                        with user-defined types, or if there has been an
   *                        internal invariant failure.
   */
  public void castFrom(TypedValue other) throws TLException {
    ensureOffsets();

    int typeId = other.getTypeId();

    switch (typeId) {
    // string-like types
    case 1:
    case 2:
    case 4:
    case 20:
    case 21:
    case 29:
    case 30:
    case 31:
    case 34:
    case 36:
    case 37:
    case 39:
    case 40:
    case 43:
    case 48:
    case 50:
    case 57:
    case 58:
      {
        // We can simply attach the information since all the strings can be
        //cast to gMonth without any validation.  And, any string value that is
        //invalid for casting to a gMonth will be caught in the "if
        //(m_isDirty && !validate())" check below.
        attach(other.getArray(), other.getOffset(), other.getLength());
        break;
      }
    case 14: {
      // cast from date keeping only the month and the timezone
      XSDate castedValue = (XSDate)other;
      if (castedValue.m_isDirty) {
        castedValue.parse();
      }
      
      // Offsets 2 and 3 locate the date's month, and 6 and 7 its time zone.
      castWithTimezone(castedValue.m_source,
                       castedValue.m_offsets[2],
                       castedValue.m_offsets[3],
                       castedValue.m_offsets[6],
                       castedValue.m_offsets[7]);

      break;
    }
    case 15: {
      // cast from datetime keeping only the month and the timezone
      XSDateTime castedValue = (XSDateTime)other;
      if (castedValue.m_isDirty) {
        castedValue.parse();
      }
      
      castWithTimezone(castedValue.m_source,
                       castedValue.m_offsets[2],
                       castedValue.m_offsets[3],
                       castedValue.m_offsets[14],
                       castedValue.m_offsets[15]);

      break;
    }
    case 24:
      {
        XSGMonth castedValue = (XSGMonth) other;
        if (castedValue.m_isDirty) {
          castedValue.parse();
        }
        // do a shallow copy of the monthly values
        castAttach(castedValue, false);
        break;
      }
    default:
      illegalCast(other);
    }

    // If no exception has been thrown and the state is dirty, validate it.
    if (!isEmpty()) {
      if (m_isDirty && !validate()) {
        invalidCast(other);
      }
      validateExtended();
    }
   } // castFrom(TypedValue): void

  /**
   * Get the hash code for this value.  It is based solely on getMonth().
   *
   * @return The hash code for this value, based on getMonth().
   */
  public final int hashCode(){
    // Only the month is used, so values that compare equal always share a hash; values differing
    // only in zone collide.
    return getMonth();
  } // hashCode(): int

  /**
   * Compare this value against another xs:gMonth without checking whether
   * only one of them has an explicit time zone.
   *
   * @return -1, 0 or 1 depending on whether this value is less than, equal
   *         to, or greater than the value it was compared against.
   */
  public final int safeCompare(XSGMonth other) {
    ensureComparable();
    other.ensureComparable();
    
    // compare months
    int otherMonth = other.m_month;
    if(m_month<otherMonth) return -1;
    if(m_month>otherMonth) return 1;
    
    // Then compare timezones.
    int otherTimeZone = other.m_timeZone;
    // Same ordering as compare(), but a value without a zone is treated like one with a zero
    // offset.
    return m_timeZone<otherTimeZone ? 1 : (m_timeZone>otherTimeZone ? -1 : 0);
  }

  public byte[] toNativeBytes() {
    try {
        ensureComparable();
        
        // A month of 1 to 12 and a zone offset in minutes both fit in a short; the month is
        // written first, then the zone.
        NativeShort lMonth = new NativeShort((short)m_month);
        NativeShort lTimeZone = new NativeShort((short)m_timeZone);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(lMonth.getCanonicalForm());
        bos.write(lTimeZone.getCanonicalForm());
        bos.flush();
        
        return bos.toByteArray();
    }
    catch (IOException exc) {
        // really impossible except in memory overflow
        assert false: "XSGMonth::toNativeBytes- Internal Error - Overflowed.";
        // Reached only if the stream throws, which the assertion treats as impossible.
        return null;
    }


  }
  /**
   * Build this value from a month taken from another source and an 
   * optional timezone (tzOffset of -1 means none).
   */
  private void castWithTimezone(char[] monthSource, int monthOffset, int monthLength,
                               int tzOffset, int tzLength) {

    // '--' + month, followed by the timezone if any
    allocate(MINIMUM_LENGTH+Math.max(0,tzLength));
    
    int cur = m_offset; // start at the beginning
    m_source[cur++] = '-';
    m_source[cur++] = '-';
    // The month is assumed to be two characters, matching MINIMUM_LENGTH.
    System.arraycopy(monthSource, monthOffset, m_source, cur, monthLength);
    m_offsets[MONTH_OFFSET] = cur;
    m_offsets[MONTH_LENGTH] = monthLength;
    cur += monthLength;

    if (tzOffset == -1) {
        m_offsets[TZ_OFFSET] = -1;
        m_offsets[TZ_LENGTH] = 0;
    } else {
        System.arraycopy(monthSource, tzOffset, m_source, cur,
                         tzLength);
        m_offsets[TZ_OFFSET] = cur;  
        m_offsets[TZ_LENGTH] = tzLength;
    }

    computeTimeZone();
    m_isDirty = false;
    m_comparable = false;
  }

  /**
   * Set m_timeZone from the zone characters located by m_offsets.
   */
  private void computeTimeZone(){
    m_timeZone = DateHelper.getTimezoneOffset(m_source, m_offsets[TZ_OFFSET]);
  }

  /**
   * Set the type id given to the super type for this type.
   */
  protected void initialize(){
    // Must match the case 24 that castFrom() uses for xs:gMonth sources.
    m_typeId = 24;
    return;
  } // initialize(): void

 /**
  * Attach this instance to the given calendar.
  *
  * @param calendar An instantiation of GregorianCalendar that represents a
  *                 point in time that this instance should be attached to.
  *                 Note that a null value means empty.
  */
  public final void attach(Calendar calendar){
    // Clear or empty?
    if(calendar ==null)
      makeEmpty(); // Empty.
    else {
      // Get the offset from UTC in minutes
      int offset = (calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET))/60000;
      // '--' + month, followed by 'Z' or a +hh:mm timezone
      allocate(MINIMUM_LENGTH + (offset==0 ? 1 : 6));
      // Set the previously representation so that the lazy-parse does not
      // occur twice.
      // month starts at 1
      m_month = calendar.get(Calendar.MONTH)+1;
      // Set before marking clean, so hasExplicitTimeZone() and compare() need no parse.
      m_timeZone = offset;
      m_isDirty = false;
      // Marshall the month, now that this instance is no longer dirty.
      ensureOffsets();
      char[] arr = getArray();
      // Starts one before the value because every write pre-increments.
      int offset2 = getOffset()-1;

      // the stared '--'
      arr[++offset2] = '-';
      arr[++offset2] = '-';
      arr[++offset2] = (char)((m_month/10)+'0');
      m_offsets[MONTH_OFFSET] = offset2;
      m_offsets[MONTH_LENGTH] = 2;
      arr[++offset2] = (char)((m_month%10)+'0');
      // The zone always starts right after the two month digits.
      m_offsets[TZ_OFFSET] = offset2+1;

      // timezone
      if(m_timeZone==0){
        arr[++offset2] = 'Z';
        m_offsets[TZ_LENGTH] = 1;
      }else{ // non Z timezone
        m_offsets[TZ_LENGTH] = 6; 
        boolean signed = m_timeZone<0 ? true : false;
        int offsetTemp = (signed==true) ? -m_timeZone : m_timeZone;
        arr[++offset2] = (signed==true) ? '-' : '+';
        // -330 becomes '-' then 5 hours and 30 minutes, written "-05:30".
        int hours = offsetTemp/60;
        int minutes = offsetTemp%60;
        arr[++offset2] = (char)((hours/10)+'0');
        arr[++offset2] = (char)((hours%10)+'0');
        arr[++offset2] = ':';
        arr[++offset2] = (char)((minutes/10)+'0');
        arr[++offset2] = (char)((minutes%10)+'0');
      }
    } // end else
  } // attach

 /**
  * Return a representation of this instance as a Calendar instance.
  */
  public final GregorianCalendar getCalendar(){
    ensureComparable();
    int theOffset = -1;
    // -1 is passed when there is no zone; otherwise minutes become milliseconds, e.g. 60 gives
    // 3600000.
    if(m_offsets[TZ_OFFSET]!=-1) { theOffset = m_timeZone * 60000; }
    GregorianCalendar value = XSGDay.getMidnight(theOffset);
    // Day 1 is valid in every month; a leftover day such as 31 combined with February would roll
    // over in a lenient calendar.
    value.set(Calendar.DAY_OF_MONTH, 1);
    value.set(Calendar.MONTH, m_month-1);
    return value;
  } // getCalendar()

 /**
  * Force the instance to be parsed so that we can manipulate it.
  */
  private void ensureComparable(){
    if(m_isDirty) { parse(); }
    if(!m_comparable){
      int offset = m_offsets[MONTH_OFFSET];
      // Reads the two digits directly, relying on them having been validated.
      m_month = ((m_source[offset]-'0')*10) + 
                 (m_source[offset+1]-'0');
      m_comparable = true;
    }
  } // ensureComparable()

 /**
  * Check to see if the offsets array is initialized.
  */
  protected void ensureOffsets(){
    // Allocated lazily and then reused across parses.
    if(m_offsets==null)
      m_offsets = new int[OFFSETS_LENGTH];
    return;
  } // ensureOffsets(): void

}
