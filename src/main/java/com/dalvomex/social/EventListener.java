package com.dalvomex.social;

/**
 * Receives the outcome of a social action such as a share: exactly one of the methods is called.
 */
public interface EventListener {

    void onSuccess();

    void onCancel();

    /**
     * Failures come as HermsException, not as either MLException class.
     */
    void onError(HermsException e);
}
