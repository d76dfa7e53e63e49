package com.drabenix.xml.types;

/**
 * Indicate that an numeric overflow occured during a computation.
 */
public class OverflowException extends Exception {
}
