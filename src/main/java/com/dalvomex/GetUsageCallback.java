package com.dalvomex;

import androidx.core.f.d_2;

import com.dalvomex.exception.MLException;

/**
 * Adapts a pair result to done(duration, timestamp, e).
 */
public abstract class GetUsageCallback extends MLCallback<d_2<Integer, Long>> {
    @Override
    final void internalDone(d_2<Integer, Long> result, MLException e) {
        if (e == null) {
            done(result.a, result.b, null);
        } else {
            // On error both values are -1.
            done(-1, -1, e);
        }
    }

    public abstract void done(int duration, long timestamp, MLException e);
}
