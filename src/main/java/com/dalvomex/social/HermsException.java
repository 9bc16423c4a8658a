package com.dalvomex.social;

/**
 * Error reported to an {@link EventListener} when a social action fails.
 */
public class HermsException extends Exception {

    /**
     * Only a message is kept, because there is no constructor that takes a cause.
     */
    public HermsException(String message) {
        super(message);
    }
}
