package com.drabenix.xml.parser.io;

/**
 * The input ended before the reading of an entity was done; what was read
 * up to then stays usable.
 */
public class TruncatedStreamException extends com.drabenix.parser.io.TruncatedStreamException {
}
