/*
 * Checked ScopeException subtype carrying only a message, catchable apart from its siblings.
 */
package com.jalnotix.android.Exception;

public class PhoneUsedException extends ScopeException {
    
    private static final long serialVersionUID = 248719407192784111L;

    public PhoneUsedException(String msg) {
        super(msg);
    }
}
