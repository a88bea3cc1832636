/*
 * Unchecked exception that the shared utilities throw to reject missing or malformed input.
 */
package com.jalnotix.shared.exception;

public class BadRequestException extends RuntimeException {

	private static final long serialVersionUID = 962081558159217367L;
	
	public BadRequestException(String message) {
        super(message);
    }
}
