package com.dalvomex;

/**
 * A sink for log lines; MLLog sends every line to a chain of them.
 */
public interface LogNode {

    /**
     * tr is null when there is no stack trace to log.
     */
    void println(int priority, String tag, String msg, Throwable tr);
}
