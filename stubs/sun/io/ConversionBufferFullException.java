// Stand-in for the JDK's sun.io.ConversionBufferFullException (removed since Java 8).
package sun.io;

import java.io.CharConversionException;

/**
 * Thrown by {@link CharToByteConverter#convert} when the output array is full
 * before every character is converted.
 */
public class ConversionBufferFullException extends CharConversionException {

    /**
     * Creates the exception.
     *
     * @param message the message.
     */
    public ConversionBufferFullException(String message) {
        super(message);
    }
}
