package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

public class XSAnyAtomicType extends XSAnySimpleType {

	// 1E6
  private static final double MAX_BOUNDARY_TO_CONVERT_TO_INTEGER = 1000000.0;
	// 1E-6
  private static final double MIN_BOUNDARY_TO_CONVERT_TO_INTEGER = 0.000001;

    public XSAnyAtomicType () {
        super();
    }

    public XSAnyAtomicType (char source[], int offset, int length) {
        super (source, offset, length);
    }

    public XSAnyAtomicType (CharArrayReference value) {
        super (value);
    }

    /**
     * Special constructor meant to be called from base classes
     * that have more data to initialize (as part of a deep copy
     * or binary value for instance).
     */
    protected XSAnyAtomicType (String lexical) {
        super (lexical);
    }

    protected XSAnyAtomicType (XSAnyAtomicType anyAtomicType, boolean sharing) {
        super (anyAtomicType, sharing);
    }

    /**
     * (Deep pool allocation) Initialize this object.
     */
    protected void initialize () {
        m_typeId = 3;
    }

    public TypedValue copyValue (boolean sharing) {
        return new XSAnyAtomicType (this, sharing);
    }

    /**
     * Overrides attachNumeric()
     * so that if the value falls in a range that's
     * <em>not</em> xs:anyAtomicType's canonical form,
     * we use a regular lexical representation.(Here we
     * produce a 'regular lexical representation', not
     * a canonical form since some of these numerics
     * will need to get their lexical representation if
     * stringified, which can cause loss of precision.
     * But this is one step in the right direction since
     * we are not showing anymore the exponent portion.
     */
    protected void attachNumeric(XSNumeric value, double valueAsDouble)
        throws TLException
    {
        // cache double value
        double absValueOfDouble = Math.abs(valueAsDouble);

        // Only magnitudes in [1E-6, 1E6) are written as decimals, e.g. 0.5 or 123456.0. Values
        // such as 1000000.0, 0.0000005 and 0 take the else branch. There the value is attached and
        // then replaced by its canonical text, e.g. 1.0E7. That order is required because
        // inCanonicalForm writes into this object.
        if ((absValueOfDouble >= MIN_BOUNDARY_TO_CONVERT_TO_INTEGER) && (absValueOfDouble < MAX_BOUNDARY_TO_CONVERT_TO_INTEGER)) {
            boolean hasSignificatDigitsPastDecimal = false;
            XSDecimal decimalValue = new XSDecimal();
            // The double is turned into an XSDecimal only so its digits can be read. The second
            // argument is false.
            decimalValue.castFromFloat(value, false);
          
            // loop through decimal's fractional value
            // to figure out if we have significat
            // digits past the decimal point
            for (int i = decimalValue.getFractionalOffset();
                 i < decimalValue.getFractionalOffset() + decimalValue.getFractionalLength();
                 i++) {
                // Any non-'0' fractional digit means the fraction must be kept, e.g. 2.5 stays
                // "2.5".
                if (decimalValue.m_source[i] != '0') {
                    hasSignificatDigitsPastDecimal = true;
                    break;
                }
            } // for (int i= ...
          
            // does the decimal value have exponents?
            if ((hasSignificatDigitsPastDecimal) ||
                ((decimalValue.getExponentLength() != -1) &&
                 (decimalValue.getExponentLength() != 0))) {
                  // An exponent length of -1 or 0 means no exponent. Otherwise the full decimal
                  // text is kept, as when there is a real fraction.
                  castAttach (decimalValue, false);
            } else {
                // Only integer digits remain, so 42.0 is written as "42". The chars come from the
                // decimal's own array.
                attach(decimalValue.m_source,
                       decimalValue.getIntegerOffset(),
                       decimalValue.getIntegerLength());
            }
        } else {
            // we're in exponential range so just use default
            // serialization behavior
            castAttach (value, false);
            // then put value to canonical form so we get
            // the 1.0E7 we need
            value.inCanonicalForm(this);
        }
    } // attachNumeric()
} // class XSAnyAtomicType
