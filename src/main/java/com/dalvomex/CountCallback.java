package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Unboxes the count for done, which takes a primitive int.
 */
public abstract class CountCallback extends MLCallback<Integer> {

    @Override
    final void internalDone(Integer count, MLException e) {
        // The count is null on error; -1 stands for it then.
        done(count == null ? -1 : count.intValue(), e);
    }

    public abstract void done(int count, MLException e);
}
