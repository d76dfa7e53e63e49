/*
 * Holds the defaults declared on a schema document, resolves the per-component attribute values
 * against them, and parses block, final, use and boolean values into flags. The form, target
 * namespace, block and final settings are fields that the setters fill and the spec and form
 * methods read back when a component gives no value of its own. A context built from a parent
 * inherits that parent's effective target namespace as its fallback. Bad form and use values are
 * reported through the validation context and the default is kept. Bad block, final and boolean
 * values throw ParseException instead.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;

import java.text.ParseException;

public class SchemaContext {
    public static final CharString QUALIFIED = new CharString("qualified");
    public static final CharString UNQUALIFIED = new CharString("unqualified");
    private boolean m_isElementFormQualified;
    private boolean m_isAttributeFormQualified;
    private CharArrayReference m_targetNamespace;
    private int m_blockDefault;
    private int m_finalDefault;
    /**
     * Captured once in the constructor, so the parent's target namespace must already be set when
     * the child context is built.
     */
    private final CharArrayReference m_defaultTargetNamespace;
    private static final String[] TRUE = new String[]{"true", "1"};
    private static final String[] FALSE = new String[]{"false", "0"};
    private static final String USE_OPTIONAL = "optional";
    private static final String USE_PROHIBITED = "prohibited";
    private static final String USE_REQUIRED = "required";
    private static final String EXTENSION = "extension";
    private static final String RESTRICTION = "restriction";
    private static final String SUBSTITUTION = "substitution";
    private static final String UNION = "union";
    private static final String LIST = "list";
    private static final String ALL = "#all";

    public SchemaContext() {
        this.m_isElementFormQualified = false;
        this.m_isAttributeFormQualified = false;
        this.m_targetNamespace = null;
        this.m_blockDefault = 0;
        this.m_finalDefault = 0;
        this.m_defaultTargetNamespace = null;
    }

    public SchemaContext(SchemaContext parent) {
        assert (parent != null) : "SchemaContext(): schemaContext is null.";
        this.m_isElementFormQualified = false;
        this.m_isAttributeFormQualified = false;
        this.m_targetNamespace = null;
        this.m_blockDefault = 0;
        this.m_finalDefault = 0;
        this.m_defaultTargetNamespace = parent.getTargetNamespace();
    }

    public void setBlockDefault(CharArrayReference value) throws ParseException {
        // Parsed as for an element, so "substitution" is accepted in the default.
        this.m_blockDefault = SchemaContext.parseBlock(value, true);
    }

    public void setFinalDefault(CharArrayReference value) throws ParseException {
        this.m_finalDefault = SchemaContext.parseFinal(value);
    }

    /**
     * With no local value, the block default is returned even for a non-element, and that default
     * may include the substitution flag.
     */
    public int blockSpec(CharArrayReference value, boolean isElement) throws ParseException {
        if (value != null) {
            return SchemaContext.parseBlock(value, isElement);
        }
        return this.m_blockDefault;
    }

    public int finalSpec(CharArrayReference value) throws ParseException {
        if (value != null) {
            return SchemaContext.parseFinal(value);
        }
        return this.m_finalDefault;
    }

    /**
     * A null value leaves the current setting unchanged. An invalid value is reported and also
     * leaves it unchanged.
     */
    public void setElementForm(ValidationContext validationContext, CharArrayReference value) throws ValidationException {
        if (value != null) {
            if (value.equals(QUALIFIED)) {
                this.m_isElementFormQualified = true;
            } else if (value.equals(UNQUALIFIED)) {
                this.m_isElementFormQualified = false;
            } else {
                validationContext.error(SchemaComponentConstraint.invalidElementFormDefault(value.toString()));
            }
        }
    }

    public void setAttributeForm(ValidationContext validationContext, CharArrayReference value) throws ValidationException {
        if (value != null) {
            if (value.equals(QUALIFIED)) {
                this.m_isAttributeFormQualified = true;
            } else if (value.equals(UNQUALIFIED)) {
                this.m_isAttributeFormQualified = false;
            } else {
                validationContext.error(SchemaComponentConstraint.invalidAttributeFormDefault(value.toString()));
            }
        }
    }

    public final void setTargetNamespace(CharArrayReference targetNamespace) {
        // Passing null clears this context's own namespace, so getTargetNamespace falls back to
        // the parent's again.
        this.m_targetNamespace = targetNamespace != null ? targetNamespace.copy(true) : null;
    }

    public final CharArrayReference getTargetNamespace() {
        return this.m_targetNamespace != null ? this.m_targetNamespace : this.m_defaultTargetNamespace;
    }

    /**
     * A local value overrides the schema default. An invalid local value is reported, and the
     * default is returned as if no value had been given.
     */
    public final boolean elementForm(ValidationContext validationContext, CharArrayReference local) throws ValidationException {
        if (local != null) {
            if (local.equals(QUALIFIED)) {
                return true;
            }
            if (local.equals(UNQUALIFIED)) {
                return false;
            }
            validationContext.error(SchemaComponentConstraint.invalidElementForm(local.toString()));
        }
        return this.m_isElementFormQualified;
    }

    public final boolean attributeForm(ValidationContext validationContext, CharArrayReference local) throws ValidationException {
        if (local != null) {
            if (local.equals(QUALIFIED)) {
                return true;
            }
            if (local.equals(UNQUALIFIED)) {
                return false;
            }
            validationContext.error(SchemaComponentConstraint.invalidAttributeForm(local.toString()));
        }
        return this.m_isAttributeFormQualified;
    }

    /**
     * Returns 1 when use is absent or "optional", 2 for "prohibited" and 3 for "required". An
     * unrecognized value is reported and 1 is returned.
     */
    public final int interpretUse(ValidationContext validationContext, CharArrayReference use) throws ValidationException {
        int minOccur = 1;
        if (use != null) {
            if (use.equals(USE_OPTIONAL)) {
                minOccur = 1;
            } else if (use.equals(USE_PROHIBITED)) {
                minOccur = 2;
            } else if (use.equals(USE_REQUIRED)) {
                minOccur = 3;
            } else {
                validationContext.error(SchemaComponentConstraint.invalidAttributeUse(use.toString()));
            }
        }
        return minOccur;
    }

    public final boolean isTargetNamespaceInherited() {
        // True only when this context declares no namespace of its own but was given one by its
        // parent.
        return this.m_targetNamespace == null && this.m_defaultTargetNamespace != null;
    }

    private static int parseFinal(CharArrayReference value) throws ParseException {
        int flags;
        flags = 0;
        if (value == null) {
            flags = 0;
        } else if (value.equals(ALL)) {
            // "#all" sets all four bits, 1 | 2 | 4 | 8 = 15. It must match the whole value, since
            // no whitespace is trimmed here.
            flags = 15;
        } else {
            int end = 0;
            int length = value.length();
            // space separated list of tokens
            for (int start = 0; start < length; ++start) {
                if (value.charAt(start) == ' ') continue;
                end = start + 1;
                while (end < length && value.charAt(end) != ' ') {
                    ++end;
                }
                if (Strings.equalsSubsequence(value, start, end, EXTENSION)) {
                    flags |= 1;
                } else if (Strings.equalsSubsequence(value, start, end, RESTRICTION)) {
                    flags |= 2;
                } else if (Strings.equalsSubsequence(value, start, end, UNION)) {
                    flags |= 4;
                } else if (Strings.equalsSubsequence(value, start, end, LIST)) {
                    flags |= 8;
                } else {
                    // The error offset is the start of the unrecognized token. "#all" mixed with
                    // other tokens is also rejected here.
                    throw new ParseException(value.toString(), start);
                }
                // Jumps to the space after the token; the loop's ++start then moves past it.
                start = end;
            }
        }
        return flags;
    }

    private static int parseBlock(CharArrayReference value, boolean isElement) throws ParseException {
        int flags;
        flags = 0;
        if (value == null) {
            flags = 0;
        } else {
            int start = 0;
            int end = value.length();
            // Surrounding whitespace is trimmed only for the "#all" test, which yields 16 | 32 |
            // 64 = 112.
            while (start < end && CharacterClasses.isWhitespace(value.charAt(start))) {
                ++start;
            }
            while (end > start && CharacterClasses.isWhitespace(value.charAt(end - 1))) {
                --end;
            }
            if (Strings.equalsSubsequence(value, start, end, ALL)) {
                flags = 16 | 32 | 64;
            } else {
                int length = value.length();
                end = 0;
                // space separated list of tokens
                for (; start < length; ++start) {
                    if (value.charAt(start) == ' ') continue;
                    end = start + 1;
                    while (end < length && value.charAt(end) != ' ') {
                        ++end;
                    }
                    if (Strings.equalsSubsequence(value, start, end, EXTENSION)) {
                        flags |= 0x10;
                    } else if (Strings.equalsSubsequence(value, start, end, RESTRICTION)) {
                        flags |= 0x20;
                    } else if (isElement && Strings.equalsSubsequence(value, start, end, SUBSTITUTION)) {
                        flags |= 0x40;
                    } else {
                        throw new ParseException(value.toString(), start);
                    }
                    start = end;
                }
            }
        }
        return flags;
    }

    /**
     * Accepts exactly "true", "1", "false" or "0", with no trimming. An absent value returns
     * defaultValue, and anything else throws with offset 0.
     */
    public static boolean parseBoolean(CharArrayReference value, boolean defaultValue) throws ParseException {
        boolean isSet = defaultValue;
        if (value != null) {
            if (value.equals(TRUE[0]) || value.equals(TRUE[1])) {
                isSet = true;
            } else if (value.equals(FALSE[0]) || value.equals(FALSE[1])) {
                isSet = false;
            } else {
                throw new ParseException(value.toString(), 0);
            }
        }
        return isSet;
    }
}
