/*
 * Checked ScopeException subtype with only a message, catchable on its own.
 */
package com.jalnotix.android.Exception;

public class EmailUsedException extends ScopeException {
    
    private static final long serialVersionUID = 6571686532691908677L;

    public EmailUsedException(String msg) {
        super(msg);
    }
}
