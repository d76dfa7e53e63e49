package com.drabenix.error;

/**
 * Something that carries a message for the user: the type that the parser
 * contexts receive in <CODE>addMessage(int, TLMessageEnabled)</CODE>.
 */
public interface TLMessageEnabled {

    /**
     * @return the text of the message.
     */
    public String getMessage();
}
