/*
 * An MLException that always carries the TIMEOUT code and the message "Timeout.".
 */
package com.dalvomex.exception;

public class MLTimeoutException extends MLException {

    public MLTimeoutException() {
        super(TIMEOUT, "Timeout.");
    }
}
