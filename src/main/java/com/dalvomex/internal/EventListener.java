package com.dalvomex.internal;

/**
 * Receives an SDK event; the argument's type depends on the event.
 */
public interface EventListener {

    /**
     * Each listener must know which event it is registered for to cast args.
     */
    void onEvent(Object args);
}
