package com.drabenix.util.log;

/**
 * The priorities of errors and messages.
 */
public final class ErrorPriority extends Priority {

    /** An error after which the work stops. */
    public static final Priority FATAL = new ErrorPriority(1, "fatal");

    /** An error after which the work may go on. */
    public static final Priority ERROR = new ErrorPriority(2, "error");

    /** A warning. */
    public static final Priority WARNING = new ErrorPriority(4, "warning");

    /** A piece of information. */
    public static final Priority INFO = new ErrorPriority(8, "info");

    private ErrorPriority(int code, String name) {
        super(code, name);
    }
}
