package com.dalvomex.exception;

/**
 * A failed reply that carries no error the SDK can read.
 */
public class MLUndefinedException extends MLException {

    public MLUndefinedException() {
        // Uses the message-only MLException constructor, so its code comes from there.
        super("Undefined exception.");
    }
}
