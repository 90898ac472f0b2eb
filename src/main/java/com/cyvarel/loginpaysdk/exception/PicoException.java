/*
 * A checked exception carrying only a message, for request and answer failures.
 */
package com.cyvarel.loginpaysdk.exception;

public class PicoException extends Exception {

    public PicoException(String message) {
        super(message);
    }
}
