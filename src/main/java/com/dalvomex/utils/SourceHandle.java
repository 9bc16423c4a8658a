package com.dalvomex.utils;

import com.dalvomex.exception.MLException;

import java.io.IOException;

/**
 * A source that can be read whole, as text or bytes. The try* forms return null instead of
 * throwing.
 */
public abstract class SourceHandle {

    /**
     * Reports transfer progress in percent; returning false aborts the transfer.
     */
    public interface ProgressCallback {
        boolean onProgress(int percent);
    }

    public abstract String readString() throws MLException, IOException;

    /**
     * Null stands for any failure, so the cause of the failure is lost.
     */
    public abstract String tryReadString();

    public abstract byte[] readBytes() throws MLException, IOException;

    /**
     * Null stands for any failure, as in tryReadString.
     */
    public abstract byte[] tryReadBytes();
}
