package com.dalvomex;

/**
 * Told when the current user changes (MLUser.saveCurrentUser).
 */
public interface LifecycleListener {
    /**
     * No argument is passed; the listener must look up the new current user itself.
     */
    void onUpdate();
}
