/*
 * Holds minimum and maximum length bounds with fixed flags for the length facet, and serves as the
 * base for the maxLength and minLength facets. A missing bound is marked by INFINITY for the
 * maximum and NEG_INFINITY for the minimum. validate measures the value in list items, octets or
 * code points depending on the type annotation, and reports at most one violated bound. merge
 * narrows these bounds with those of an incoming length-family facet. It reports mixing length
 * with minLength or maxLength, changes to a fixed bound, and restrictions that widen or cross the
 * bounds. All errors go through the context.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.facets.simple.XSDPositiveInteger;
import com.drabenix.xml.types.XSBase64Binary;

// 'length' controls the acceptable lengths of a string type or lists of a list type

public class LengthFacet extends RestrictionFacet
{
    /**
     * MaxLength.CLASS and MinLength.CLASS are the sibling ids that merge and the facet-name
     * helpers tell apart from this one.
     */
    public static final int CLASS = 63;

    protected int m_maxLength;
    protected int m_minLength;

    protected boolean m_isMaxFixed;
    protected boolean m_isMinFixed;

    /**
     * Every bound check tests its sentinel, so an unbounded side never fails a value.
     */
    protected static final int INFINITY     = -1;
    protected static final int NEG_INFINITY = -2;

    protected static final CharArrayReference LENGTH_NAME = new CharString("length");
    protected static final CharArrayReference MAX_LENGTH_NAME = new CharString("maxLength");
    protected static final CharArrayReference MIN_LENGTH_NAME = new CharString("minLength");


    //--- Constructor Section -------------------------------------- 

    public LengthFacet(ValidationContext context, SchemaComponent component,
                       CharArrayReference length, CharArrayReference fixed)
        throws ValidationException
    {
        super(component);

        parseMaxLengthValue(context, length);
        parseMaxLengthFixed(context, fixed);
        
        // A length facet fixes both ends to the same value, so a length of 5 gives min 5 and max
        // 5, with one shared fixed flag.
        m_minLength = m_maxLength;
        m_isMinFixed = m_isMaxFixed;
    }


    protected LengthFacet(SchemaComponent component, int minLength, int maxLength,
                          boolean isMinFixed, boolean isMaxFixed)
    {
        super(component);

        m_minLength = minLength;
        m_maxLength = maxLength;
        m_isMinFixed = isMinFixed;
        m_isMaxFixed = isMaxFixed;
    }


    protected LengthFacet(SchemaComponent component, LengthFacet lengthFacet)
    {
        super(component);
        
        m_minLength = lengthFacet.m_minLength;
        m_isMinFixed = lengthFacet.m_isMinFixed;

        m_maxLength = lengthFacet.m_maxLength;
        m_isMaxFixed = lengthFacet.m_isMaxFixed;
    }
    
    // Interface ValidationFacet ---------------------------------

    public void validate(ValidationContext context, CharArrayReference literal, TypeAnnotation typeAnnotation)
        throws ValidationException
    {
        assert literal != null : "LengthFacet::validate(): length is null.";
        assert typeAnnotation != null : "LengthFacet::validate(): typeAnnotation is null.";

        //
        // Lists are measured in items, base64Binary and hexBinary
        // values in octets; everything else in characters.
        //

        if (typeAnnotation.isListType()) {
            int length = typeAnnotation.getListCount();
            // The minimum is checked first, so a value can report only one violation per call.
            if (m_minLength != NEG_INFINITY && length < m_minLength) {
                listMinLengthInvalid(context, literal, length);
            }
            else if (m_maxLength != INFINITY && length > m_maxLength) {
                listMaxLengthInvalid(context, literal, length);
            }
        }
        else if (typeAnnotation.getBasicType() == 11) { // base64Binary
            // The length comes from the decoded typed value rather than from the literal text.
            XSBase64Binary binaryValue = (XSBase64Binary)typeAnnotation.getTypedValue();
            int length = binaryValue.getComputedLength();
            if (m_minLength != NEG_INFINITY && length < m_minLength) {
                minLengthInvalid(context, literal, length);
            }
            else if (m_maxLength != INFINITY && length > m_maxLength) {
                maxLengthInvalid(context, literal, length);
            }
        }
        else if (typeAnnotation.getBasicType() == 28) { // hexBinary
            // Two hex digits make one octet, so "0A1B" (4 characters) gives 2. An odd count rounds
            // down, so 5 characters also give 2.
            int length = literal.length() >> 1;
            if (m_minLength != NEG_INFINITY && length < m_minLength) {
                minLengthInvalid(context, literal, length);
            }
            else if (m_maxLength != INFINITY && length > m_maxLength) {
                maxLengthInvalid(context, literal, length);
            }
        }
        else {
            // Counts code points, so a surrogate pair counts as one. A letter followed by one
            // supplementary character has a String length of 3 but measures 2.
            int length = (literal != null) ? Character.codePointCount(literal, 0, literal.length()) : 0;
            if (length < m_minLength && m_minLength != NEG_INFINITY) {
                minLengthInvalid(context, literal, length);
            }
            else if (length > m_maxLength && m_maxLength != INFINITY) {
                maxLengthInvalid(context, literal, length);
            }
        }
    }
    

    public boolean merge(ValidationContext context, ValidationFacet facet, boolean compatibility)
        throws ValidationException
    {
        assert facet != null : "LengthFacet::merge(): facet is null";

        switch (facet.getClassId()) {
        // All three ids are handled by mergeLength; the cast holds because the other two ids
        // belong to LengthFacet subclasses.
        case LengthFacet.CLASS:
        case MaxLength.CLASS:
        case MinLength.CLASS:
            mergeLength(context, (LengthFacet)facet);
            break;

        default:
            return false;
        }
        return true;
    }


    public ValidationFacet copy(SchemaComponent component)
    {
        return new LengthFacet(component, this);
    }


    public int getClassId()
    {
        return CLASS;
    }


    public CharArrayReference getName()
    {
        return LENGTH_NAME;
    }


    // Protected ---------------------------------

    protected void parseMaxLengthValue(ValidationContext context, CharArrayReference maxLength)
        throws ValidationException
    {
        // On a parse failure m_maxLength keeps its previous value. The message names "length" or
        // "maxLength" depending on this facet's class id.
        if (maxLength != null) {
            Integer parsed = XSDPositiveInteger.parse(maxLength);
            if (parsed != null) {
                m_maxLength = parsed.intValue();
            }
            else {
                ValidationException exception = 
                    (getClassId() == CLASS) ?
                        SchemaRepresentationConstraint.lengthInvalidValue(getSchemaComponent().toString(), maxLength.toString()) :
                        SchemaRepresentationConstraint.maxLengthInvalidValue(getSchemaComponent().toString(), maxLength.toString());
                context.error(exception);
            }
        }
        else {
            // An absent value is reported as missing rather than invalid.
            ValidationException exception = 
                SchemaRepresentationConstraint.maxLengthMissingValue(getSchemaComponent().toString());
            context.error(exception);
        }
    }


    protected void parseMinLengthValue(ValidationContext context, CharArrayReference minLength)
        throws ValidationException
    {
        if (minLength != null) {
            Integer parsed = XSDPositiveInteger.parse(minLength);
            if (parsed != null) {
                m_minLength = parsed.intValue();
            }
            else {
                ValidationException exception =
                    (getClassId() == CLASS) ?
                        SchemaRepresentationConstraint.lengthInvalidValue(getSchemaComponent().toString(), minLength.toString()) :
                        SchemaRepresentationConstraint.minLengthInvalidValue(getSchemaComponent().toString(), minLength.toString());
                context.error(exception);
            }
        }
        else {
            ValidationException exception =
                SchemaRepresentationConstraint.minLengthMissingValue(getSchemaComponent().toString());
            context.error(exception);
        }
    }
    
    
    protected void parseMaxLengthFixed(ValidationContext context, CharArrayReference maxLengthFixed)
        throws ValidationException
    {
        // A null result means the text was not an acceptable boolean. It is reported under the
        // facet's maximum-side name, and the flag is left as it was.
        Boolean parsed = XSDBoolean.parse(maxLengthFixed, false);
        if (parsed != null) {
            m_isMaxFixed = parsed.booleanValue();
        }
        else {
            ValidationException exception = 
                SchemaRepresentationConstraint.fixedValueInvalid(
                    getSchemaComponent().toString(), getMaxFacetName().toString(), maxLengthFixed.toString());
            context.error(exception);
        }
    }


    protected void parseMinLengthFixed(ValidationContext context, CharArrayReference minLengthFixed)
        throws ValidationException
    {
        Boolean parsed = XSDBoolean.parse(minLengthFixed, false);
        if (parsed != null) {
            m_isMinFixed = parsed.booleanValue();
        }
        else {
            ValidationException exception = 
                SchemaRepresentationConstraint.fixedValueInvalid(
                    getSchemaComponent().toString(), getMinFacetName().toString(), minLengthFixed.toString());
            context.error(exception);
        }
    }
    
    
    protected void listMinLengthInvalid(ValidationContext context, CharArrayReference value, int length)
        throws ValidationException
    {
        // The message carries the measured item count and the minimum it fell below.
        ValidationException exception=
            ValidationConstraint.listLengthInvalid(getSchemaComponent().toString(),
                                              value != null ? value.toString() : "{empty}",
                                              length, m_minLength, context.getElementName());
        context.error(exception);
    }


    protected void listMaxLengthInvalid(ValidationContext context, CharArrayReference value, int length)
        throws ValidationException
    {
        // Same as the list-minimum report, but carries the maximum that was exceeded.
        ValidationException exception=
            ValidationConstraint.listLengthInvalid(getSchemaComponent().toString(),
                                              value != null ? value.toString() : "{empty}",
                                              length, m_maxLength, context.getElementName());
        context.error(exception);     
    }
    

    protected void minLengthInvalid(ValidationContext context, CharArrayReference value, int length)
        throws ValidationException
    {
        ValidationException exception=
            ValidationConstraint.lengthInvalid(getSchemaComponent().toString(),
                                              value != null ? value.toString() : "{empty}",
                                              length, m_minLength, context.getElementName());
        context.error(exception);        
    }
    
    
    protected void maxLengthInvalid(ValidationContext context, CharArrayReference value, int length)
        throws ValidationException
    {
        ValidationException exception=
            ValidationConstraint.lengthInvalid(getSchemaComponent().toString(),
                                              value != null ? value.toString() : "{empty}",
                                              length, m_maxLength, context.getElementName());
        context.error(exception);

    }


    /**
     * This facet is the base and facet is the incoming restriction. Checks run in a fixed order:
     * length against minLength or maxLength, then fixed bounds, then the ordering of the bounds.
     * Bounds are copied only when every check passes.
     */
    protected void mergeLength(ValidationContext context, LengthFacet facet)
        throws ValidationException
    {
        int oldClassId = getClassId();
        int newClassId = facet.getClassId();

        ValidationException exception;

        //
        // First check for length facet.
        //
        
        if (oldClassId == CLASS) {
            if (newClassId == MinLength.CLASS) {
                exception =
                    SchemaComponentConstraint.lengthMinLengthMaxLength(getSchemaComponent().toString(),
                                                                   MIN_LENGTH_NAME.toString(),
                                                                   LENGTH_NAME.toString());
                context.error(exception);
                return;
            }
            else if (newClassId == MaxLength.CLASS) {
                exception =
                    SchemaComponentConstraint.lengthMinLengthMaxLength(getSchemaComponent().toString(),
                                                                   MAX_LENGTH_NAME.toString(),
                                                                   LENGTH_NAME.toString());
                context.error(exception);
                return;
            }
        }
        else if (newClassId == CLASS) {
            if (oldClassId == MinLength.CLASS) {
                exception =
                    SchemaComponentConstraint.lengthMinLengthMaxLength(getSchemaComponent().toString(),
                                                                   LENGTH_NAME.toString(),
                                                                   MIN_LENGTH_NAME.toString());
            }
            else {
                exception =
                    SchemaComponentConstraint.lengthMinLengthMaxLength(getSchemaComponent().toString(),
                                                                   LENGTH_NAME.toString(),
                                                                   MAX_LENGTH_NAME.toString());
            }
            context.error(exception);
        }

        //
        // Now do generic length merge
        //
        
        if (m_isMinFixed) {
            exception =
                SchemaComponentConstraint.fixedFacetModification(getSchemaComponent().toString(),
                                                             getMinFacetName().toString());
            context.error(exception);
        }
        else if (m_isMaxFixed) {
            exception =
                SchemaComponentConstraint.fixedFacetModification(getSchemaComponent().toString(),
                                                             getMaxFacetName().toString());
            context.error(exception);
        }
        else {
            int minLength = facet.m_minLength;
            int maxLength = facet.m_maxLength;
            
            // The incoming minimum may not exceed the current maximum. A current max of 10 against
            // an incoming min of 12 fails here.
            if (minLength > m_maxLength && m_maxLength != INFINITY) {
                exception =
                    SchemaComponentConstraint.minLengthLessThanEqualToMaxLength(getSchemaComponent().toString(),
                                                                            minLength,
                                                                            m_maxLength);
                context.error(exception);
            }
            else if (minLength != NEG_INFINITY && m_minLength > minLength) { 
                exception =
                    SchemaComponentConstraint.minLengthValidRestriction(getSchemaComponent().toString(),
                                                                    minLength,
                                                                    m_minLength);
                context.error(exception);
            }
            else if (m_maxLength != INFINITY && m_maxLength < maxLength) {
                exception =
                    SchemaComponentConstraint.maxLengthValidRestriction(getSchemaComponent().toString(),
                                                                    maxLength,
                                                                    m_maxLength);
                context.error(exception);
            }
            else if (maxLength != INFINITY && m_minLength != NEG_INFINITY && maxLength < m_minLength) {
                exception =
                    SchemaComponentConstraint.minLengthLessThanEqualToMaxLength(getSchemaComponent().toString(),
                                                                            m_minLength,
                                                                            maxLength);
                context.error(exception);
            }
            else {
                // Only bounds the incoming facet actually sets replace the current ones, each
                // together with its fixed flag. With current min 2 and max 10, an incoming facet
                // with min 4 and max INFINITY leaves min 4 and max 10.
                if (minLength != NEG_INFINITY) {
                    m_minLength = minLength;
                    m_isMinFixed = facet.m_isMinFixed;
                }

                if (maxLength != INFINITY) {
                    m_maxLength = maxLength;
                    m_isMaxFixed = facet.m_isMaxFixed;
                }
            }
        }
    }


    private final CharArrayReference getMaxFacetName()
    {
        // For a length facet both the minimum and maximum sides are named "length" in messages.
        return (getClassId() == CLASS) ? LENGTH_NAME : MAX_LENGTH_NAME;
    }


    private final CharArrayReference getMinFacetName()
    {
        return (getClassId() == CLASS) ? LENGTH_NAME : MIN_LENGTH_NAME;
    }

}
