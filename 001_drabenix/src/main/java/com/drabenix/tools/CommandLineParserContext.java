package com.drabenix.tools;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.ParserOptions;
import com.drabenix.xml.types.XSBoolean;

public class CommandLineParserContext extends DefaultParserContext {

    /**
     * Constructs a parser context with a new name table that reports
     * messages to System.err.
     */
    public CommandLineParserContext() {
        super(new QNameTable());
    }

    /**
     * Constructs a parser context using the given name table that reports
     * messages to System.err.
     */
    public CommandLineParserContext(QNameTable names) {
        super(names);
    }

    /**
     * Constructs a parser context with a new name table that reports
     * messages to System.err and reads relative URIs against the given
     * base URI.
     */
    public CommandLineParserContext(String baseURI) {
        super(new QNameTable(), baseURI);
    }

    /**
     * Prints the given message, prefixed by its priority, to System.err.
     * Returns <code>false</code> for fatal messages.
     *
     * @param message The error message.
     */
    public final boolean addMessage(int priority, TLMessageEnabled message) {
        // The label is printed first, so an unknown priority throws before any part of the message
        // reaches System.err.
        preamble(priority);
        System.err.println(message.getMessage());
        // priority 1 is fatal
        return priority != 1;
    }

    // ParserOptions methods

    /** Returns the value of the specified parser feature. */
    public CharArrayReference getOption(QName feature) {

        assert feature != null : "DefaultParserContext::getOption(): option is null.";
        // Only line-number tracking is switched on. Every other feature reads as unset and returns
        // null.
        if (feature.equals(ParserOptions.TRACK_LINE_NUMBERS))           return XSBoolean.TRUE;
        return null;
    }

    // -------------------------------------------------------
    // Private methods
    // -------------------------------------------------------

    /** Prints the label of the given priority to System.err. */
    private void preamble(int priority) {

        switch(priority) {
        case 1:
            System.err.print("[fatal]: ");
            break;
        case 2:
            System.err.print("[error]: ");
            break;
        case 4:
            System.err.print("[warning]: ");
            break;
        case 16:
            System.err.print("[debug]: ");
            break;
        default:
            // Only priorities 1, 2, 4 and 16 have labels; any other value is rejected instead of
            // being printed unlabelled.
            throw new RuntimeException("unknown priority");
        }
    }
}
