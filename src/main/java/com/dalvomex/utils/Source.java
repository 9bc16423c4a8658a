package com.dalvomex.utils;

/**
 * Entry point for remote sources.
 */
public final class Source {

    private Source() {
    }

    /**
     * A GET handle on the URL; the fluent setters change the method, headers and timeouts.
     */
    public static HttpHandle fromURL(String url) {
        // Every call builds a new handle, so settings never carry over between calls.
        return new HttpHandle(url, "GET");
    }
}
