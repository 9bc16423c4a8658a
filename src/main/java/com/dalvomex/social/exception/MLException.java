package com.dalvomex.social.exception;

/**
 * Thrown while building a social request, for example a share message the client would reject.
 */
public class MLException extends Exception {

    /**
     * This is a different class from the com.dalvomex.exception.MLException that HttpHandle
     * throws.
     */
    public MLException(String message) {
        super(message);
    }
}
