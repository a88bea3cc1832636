/*
 * Checked base exception carrying only a message; the email and phone exceptions extend it.
 */
package com.jalnotix.android.Exception;

public class ScopeException extends Exception {
    
    private static final long serialVersionUID = 248719407192784111L;

    public ScopeException(String msg) {
        super(msg);
    }


}
