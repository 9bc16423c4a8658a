/*
 * Splits a (count, size) pair result into a three-argument done call.
 */
package com.dalvomex;

import androidx.core.util.Pair;

import com.dalvomex.exception.MLException;

/**
 * Adapts a pair result to done(fileCount, totalSize, e).
 */
public abstract class GetUsageCallback extends MLCallback<Pair<Integer, Long>> {
    @Override
    final void internalDone(Pair<Integer, Long> result, MLException e) {
        if (e == null) {
            done(result.first, result.second, null);
        } else {
            // On error both numbers are -1, so they must not be read as real counts.
            done(-1, -1, e);
        }
    }

    public abstract void done(int fileCount, long totalSize, MLException e);
}
