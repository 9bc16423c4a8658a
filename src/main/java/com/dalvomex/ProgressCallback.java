/*
 * Passes progress to done only when it exceeds every earlier value; the error argument is ignored.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class ProgressCallback extends MLCallback<Integer> {

    private Integer maxProgressSoFar = Integer.valueOf(0);

    @Override
    final void internalDone(Integer progress, MLException e) {
        // Reports of 10, 10, 5 and 30 reach done as 10 and 30 only; a first report of 0 never
        // does.
        if (progress.intValue() > maxProgressSoFar.intValue()) {
            maxProgressSoFar = progress;
            done(progress.intValue());
        }
    }

    public abstract void done(int percentDone);

}
