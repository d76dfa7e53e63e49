package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;

/**
 * TypeContext provides contextual information
 * necessary to perform built-in type operations.
 *
 */

public interface TypeContext {

	/**
	 * Returns a BufferAllocator.
	 */
	public BufferAllocator getBufferAllocator();

	/**
	 * Returns the current date. It updates the
	 * year, month and day of the given value.
	 *
	 * Note: The finite representation of a date
	 * ensures that no more than one date and time
	 * can occur during a single evaluation.
	 */
	public XSDate getCurrentDate(XSDate currentDate);

    /**
     * Returns the current time. It updates the
     * hour, minute, second and fractional second
	 * parts of the given value.
     *
	 * Note: The finite representation of a date
	 * ensures that no more than one date and time
	 * can occur during a single evaluation.
     */
	public XSTime getCurrentTime(XSTime currentTime);

    /**
     * Returns the current dateTime. It updates the
	 * year, month, day, hour, minute, second and
     * fractional second parts of the given value.
     *
	 * Note: The finite representation of a date
	 * ensures that no more than one date and time
	 * can occur during a single evaluation.
     */
	public XSDateTime getCurrentDateTime(XSDateTime currentDateTime);

	/**
	 * Returns the current timezone. The timezone
	 * information may not be readily availble, in which
	 * case <code>timezone</code> is still updated,
	 * but without any signficant data (day = hour = minute = 0).
	 */
	public XSDayTimeDuration getCurrentTimezone(XSDayTimeDuration timezone);

    /**
     * Resolves the given URI and returns the resolution result. 
     */
    public CharArrayReference resolve(CharArrayReference uri)
	    throws TLException ;
    
    /**
     * Returns the current number of significant digits
     * to use for computation or serialization purposes.
     */
	public int getSignificantDigits () throws TLException;
}
