/*
 * Parses the restricted XPath used by identity constraint selectors and fields into a KeyPattern.
 * A caller runs initialize, then parseSelector and parseField, then associate, which hands the
 * pattern to the constraint and clears it. initialize must therefore run again before the next
 * pattern is parsed. A path is an optional leading ".//" followed by '/'-separated steps. Each
 * step is '.' or a name test, and alternatives are separated by '|'. Name tests are resolved
 * through the in-scope prefixes and the context's name table. Parse failures are reported as
 * errors and mark the pattern as rejected rather than escaping to the caller.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.ValidationException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.key.IdentityConstraint;
import com.drabenix.validation.key.KeyPattern;

import java.text.ParseException;

public class RestrictedXPathParser {
    protected final ValidationContext m_validationContext;
    /**
     * Set by initialize and nulled by associate, so a parse call made between associate and the
     * next initialize dereferences null.
     */
    protected KeyPattern m_keyPattern;
    /**
     * A single view shared by all parses, retargeted onto the current buffer and repositioned over
     * each prefix or local name before it is looked up.
     */
    protected final CharArraySequence m_sequence;
    /**
     * Set when a selector or field of the current pattern is rejected.
     */
    protected boolean m_isRejected;
    /**
     * Serves as both namespace and local name for a bare '*', and as the local name for
     * "prefix:*".
     */
    private static final CharArrayReference ANY = new CharString("*");
    private static final char[] ATTRIBUTE_AXIS = "attribute::".toCharArray();
    private static final char[] CHILD_AXIS = "child::".toCharArray();

    public RestrictedXPathParser(ValidationContext validationContext) {
        assert (validationContext != null) : "RestrictedXPathParser::initialize(): validationContext is null.";
        this.m_validationContext = validationContext;
        // Starts with no array; every use retargets it first.
        this.m_sequence = new CharArraySequence(null, 0, 0);
    }

    public final void initialize() {
        this.m_keyPattern = new KeyPattern();
        this.m_isRejected = false;
    }

    /**
     * Paths separated by '|' each start a new selector alternative. Only whitespace may follow the
     * last path; anything else, or a failed parse, is reported once through the validation context.
     */
    public void parseSelector(CharArrayReference value) throws ValidationException {
        assert (value != null) : "RestrictedXPathParser::parseSelector(): selector is null.";
        int offset = 0;
        // offset and end are absolute indexes into the backing array. For example, a reference at
        // offset 10 with length 5 is scanned from 10 up to, but not including, 15.
        char[] buffer = value.getArray();
        offset += value.getOffset();
        int end = offset + value.getLength();
        try {
            // Each alternative opens its own selector before its path is parsed, so every step
            // goes into the selector just opened. For "a | b/c", one selector receives "a" and a
            // second receives "b/c".
            this.m_keyPattern.newSelector();
            offset = this.parsePath(true, buffer, offset, end);
            while (true) {
                while (offset < end && CharacterClasses.isWhitespace(buffer[offset])) {
                    ++offset;
                }
                if (offset >= end) {
                    return;
                }
                if (buffer[offset] == '|') {
                    this.m_keyPattern.newSelector();
                    ++offset;
                    offset = this.parsePath(true, buffer, offset, end);
                    continue;
                }
                // Any other character after a path, such as the "b" in "a b", fails the whole
                // value.
                throw new ParseException("Path", offset);
            }
        } catch (ParseException exception) {
            // Rejection is recorded before the error is reported, so associate still returns false
            // even if the report does not throw.
            this.m_isRejected = true;
            this.m_validationContext.error(SchemaComponentConstraint.selectorValueOk(value.toString()));
        }
    }

    public void parseField(int select, CharArrayReference value) throws ValidationException {
        assert (value != null) : "RestrictedXPathParser::parseSelector(): field is null.";
        int offset = 0;
        char[] buffer = value.getArray();
        offset += value.getOffset();
        int end = offset + value.getLength();
        try {
            // The same select value is passed to every '|' alternative of this field.
            this.m_keyPattern.newKeyField(select);
            offset = this.parsePath(false, buffer, offset, end);
            while (true) {
                while (offset < end && CharacterClasses.isWhitespace(buffer[offset])) {
                    ++offset;
                }
                if (offset >= end) {
                    return;
                }
                if (buffer[offset] == '|') {
                    this.m_keyPattern.newKeyField(select);
                    ++offset;
                    // parseField works like parseSelector, but it passes false, which lets its
                    // steps name attributes with '@' or "attribute::".
                    offset = this.parsePath(false, buffer, offset, end);
                    continue;
                }
                throw new ParseException("Path", offset);
            }
        } catch (ParseException exception) {
            this.m_isRejected = true;
            this.m_validationContext.error(SchemaComponentConstraint.fieldsValueOk(value.toString()));
        }
    }

    /**
     * @return false if a selector or field was rejected, so the constraint is not to be used.
     */
    public final boolean associate(IdentityConstraint constraint) {
        assert (constraint != null) : "RestrictedXPathParser::associate(): identityConstraint is null.";
        assert (this.m_keyPattern != null) : "RestrictedXPathParser::associate(): m_keyPattern is null.";
        constraint.associate(this.m_keyPattern);
        this.m_keyPattern = null;
        // The pattern is handed over even when it was rejected; only the return value tells the
        // caller not to use it.
        return !this.m_isRejected;
    }

    protected int parsePath(boolean forSelector, char[] buffer, int offset, int end) throws ParseException {
        while (offset < end && CharacterClasses.isWhitespace(buffer[offset])) {
            ++offset;
        }
        // a leading ".//" selects descendants
        if (offset < end && buffer[offset] == '.') {
            ++offset;
            if (offset < end && buffer[offset] == '/') {
                ++offset;
                if (offset < end && buffer[offset] == '/') {
                    this.m_keyPattern.matchDescendant();
                    ++offset;
                }
            } else {
                // A '.' that is not followed by '/' is put back so that parseStep reads it as a
                // self step. This includes a path that is just ".".
                --offset;
            }
        }
        // At least one step is required: an empty or blank path reaches parseNameTest with nothing
        // left and throws.
        offset = this.parseStep(forSelector, buffer, offset, end);
        do {
            while (offset < end && CharacterClasses.isWhitespace(buffer[offset])) {
                ++offset;
            }
            // A '/' must be followed by a step, so "a//b" fails because the second '/' is not a
            // name start.
            if (offset >= end || buffer[offset] != '/') break;
            ++offset;
            offset = this.parseStep(forSelector, buffer, offset, end);
        } while (true);
        return offset;
    }

    protected int parseStep(boolean forSelector, char[] buffer, int offset, int end) throws ParseException {
        while (offset < end && CharacterClasses.isWhitespace(buffer[offset])) {
            ++offset;
        }
        // A self step consumes only the dot and adds nothing to the pattern.
        if (offset < end && buffer[offset] == '.') {
            return offset + 1;
        }
        return this.parseNameTest(forSelector, buffer, offset, end);
    }

    protected int parseNameTest(boolean forSelector, char[] buffer, int offset, int end) throws ParseException {
        PrefixMapping mapping;
        CharArrayReference namespace;
        assert (buffer != null) : "RestrictedXPathParser::parseNameTest(): array is null.";
        assert (offset >= 0 && offset < buffer.length) : "RestrictedXPathParser::parseNameTest(): start out of range.";
        boolean isAttribute = false;
        // Attribute steps are recognized only in fields. In a selector, "@a" fails because '@' is
        // not a name start.
        if (!forSelector) {
            isAttribute = offset < end && buffer[offset] == '@';
            if (isAttribute) {
                ++offset;
            } else if (end - offset >= ATTRIBUTE_AXIS.length && Strings.equalsSubsequence(buffer, offset, offset + ATTRIBUTE_AXIS.length, ATTRIBUTE_AXIS)) {
                isAttribute = true;
                offset += ATTRIBUTE_AXIS.length;
            }
        }
        // An optional "child::" is skipped. It is not looked for after an attribute marker.
        if (!isAttribute && end - offset >= CHILD_AXIS.length && Strings.equalsSubsequence(buffer, offset, offset + CHILD_AXIS.length, CHILD_AXIS)) {
            offset += CHILD_AXIS.length;
        }
        // Start of the name, from which the prefix and local part are later sliced.
        int mark = offset;
        QNameTable table = this.m_validationContext.getNameTable();
        if (offset < end) {
            if (buffer[offset] == '*') {
                this.m_keyPattern.select(isAttribute, table.get(ANY, ANY));
                // Only the '*' is consumed; whatever follows is checked by parsePath.
                return offset + 1;
            }
            if (CharacterClasses.isLegalNameStart(buffer[offset])) {
                int colon;
                colon = -1;
                // The scan treats ':' as a name character, records its position, and rejects a
                // second colon. For "p:ab/c", mark is 0, colon is 1, and the scan stops at 4, on
                // the '/'.
                while (++offset < end && CharacterClasses.isNameCharacter(buffer[offset])) {
                    if (buffer[offset] != ':') continue;
                    if (colon >= 0) {
                        throw new ParseException("NameTest", offset);
                    }
                    colon = offset;
                }
                mapping = this.m_validationContext.getInScopePrefixes();
                // "prefix:*" matches any local name in the prefix's namespace
                if (colon == offset - 1) {
                    if (offset < end && buffer[offset] == '*') {
                        this.m_sequence.retarget(buffer);
                        this.m_sequence.reposition(mark, colon - mark);
                        namespace = mapping.get(this.m_sequence);
                        // A prefix with no in-scope binding fails, and the error carries the
                        // prefix text.
                        if (namespace == null) {
                            throw new ParseException(this.m_sequence.toString(), mark);
                        }
                        this.m_keyPattern.select(isAttribute, table.get(namespace, ANY));
                        return offset + 1;
                    }
                    throw new ParseException("NameTest", offset);
                }
                if (colon >= 0) {
                    this.m_sequence.retarget(buffer);
                    this.m_sequence.reposition(mark, colon - mark);
                    namespace = mapping.get(this.m_sequence);
                    if (namespace == null) {
                        throw new ParseException(this.m_sequence.toString(), mark);
                    }
                    // The local part runs from just past the colon to the scan end. For "p:ab", it
                    // starts at 2 and has length 4 - 1 - 1 = 2.
                    this.m_sequence.reposition(colon + 1, offset - colon - 1);
                    this.m_keyPattern.select(isAttribute, table.get(namespace, this.m_sequence));
                    return offset;
                }
                this.m_sequence.retarget(buffer);
                this.m_sequence.reposition(mark, offset - mark);
                namespace = null;
                // unprefixed element names take the default namespace, attributes take none
                if (!isAttribute) {
                    namespace = mapping.get(null);
                }
                this.m_keyPattern.select(isAttribute, table.get(namespace, this.m_sequence));
                return offset;
            }
        }
        // Reached when the step is empty or starts with a character that is neither '*' nor a
        // legal name start.
        throw new ParseException("NameTest", offset);
    }
}
