/*
 * Checked exception holding only a message, declared by most client operations for failed
 * requests.
 */
package com.jalnotix.client.Exception;

public class PantoClientException extends Exception{
    private static final long serialVersionUID = 6571686532691908677L;

    public PantoClientException(String message) {
        super(message);
    }
}
