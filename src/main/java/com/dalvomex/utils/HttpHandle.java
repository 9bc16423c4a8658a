package com.dalvomex.utils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One blocking HTTP exchange over HttpURLConnection, set up with fluent calls. A reply outside
 * 2xx is thrown as MLServerException (the server's errorCode when the body holds one) carrying
 * the HTTP status.
 */
public class HttpHandle {

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final int BUFFER_SIZE = 4096;

    private final String url;
    private String method;
    /**
     * Headers accumulate across calls, and a later map overwrites the same keys.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private String contentType;
    private int connectTimeout;
    private int readTimeout;

    public HttpHandle(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public HttpHandle method(String method) {
        this.method = method;
        return this;
    }

    public HttpHandle headers(Map<String, String> headers) {
        if (headers != null) {
            // A null map adds nothing.
            this.headers.putAll(headers);
        }
        return this;
    }

    /**
     * Sent as Content-Type, over any Content-Type in the headers.
     */
    public HttpHandle contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpHandle jsonContentType() {
        return contentType(JSON_CONTENT_TYPE);
    }

    /**
     * In ms; zero or less keeps the platform default.
     */
    public HttpHandle connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpHandle readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Sends the body (none when null) and returns the whole reply body.
     */
    public byte[] doRequest(InputStream body) throws IOException, MLException {
        return upload(body, null);
    }

    /**
     * Streams the body with progress and returns the reply body, or null when the callback
     * aborted the upload.
     */
    public byte[] upload(InputStream body, SourceHandle.ProgressCallback callback)
            throws IOException, MLException {
        HttpURLConnection connection = open();
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode treats available() as the whole body size, so the body must be
                // exactly total bytes long. A value of 0 or less falls back to chunked mode.
                int total = body.available();
                if (total > 0) {
                    connection.setFixedLengthStreamingMode(total);
                } else {
                    // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
                    connection.setChunkedStreamingMode(0);
                }
                OutputStream out = connection.getOutputStream();
                // On abort or failure the stream is left to disconnect() below.
                if (!copy(body, Collections.singletonList(out), total, callback)) {
                    return null;
                }
                // The request body must be complete before checkStatus reads the response code.
                out.close();
            }
            // This throws for a status outside 2xx before any reply body is read.
            checkStatus(connection);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                // With a total of 0 and no callback, nothing is reported and the copy always
                // finishes.
                copy(in, Collections.<OutputStream>singletonList(reply), 0, null);
            } finally {
                in.close();
            }
            return reply.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the reply body to every stream, with progress when the length is known, and closes
     * the streams.
     */
    public void transferTo(List<OutputStream> outputs, SourceHandle.ProgressCallback callback)
            throws IOException, MLException {
        HttpURLConnection connection = open();
        try {
            checkStatus(connection);
            InputStream in = connection.getInputStream();
            try {
                // getContentLength returns -1 when the length is unknown, which turns progress
                // reporting off.
                copy(in, outputs, connection.getContentLength(), callback);
            } finally {
                in.close();
            }
        } finally {
            // The outputs are closed on success and on failure alike, so the caller must not reuse
            // them.
            for (OutputStream out : outputs) {
                out.close();
            }
            connection.disconnect();
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (connectTimeout > 0) {
            connection.setConnectTimeout(connectTimeout);
        }
        if (readTimeout > 0) {
            connection.setReadTimeout(readTimeout);
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // This is set after the headers map so that it replaces any Content-Type given there.
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        return connection;
    }

    private static void checkStatus(HttpURLConnection connection) throws IOException, MLException {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) {
            return;
        }
        // The body stays "" when the server sent no error body, so apiError always gets a string.
        String body = "";
        InputStream error = connection.getErrorStream();
        if (error != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                copy(error, Collections.<OutputStream>singletonList(data), 0, null);
            } finally {
                error.close();
            }
            // The error body is decoded as UTF-8 whatever charset the server declares.
            body = data.toString("UTF-8");
        }
        MLServerException exception = MLExceptionHandler.apiError(body);
        exception.setHttpStatusCode(status);
        throw exception;
    }

    /**
     * Copies in to every output, reporting each new percent of total (when total > 0). Returns
     * false when the callback aborts.
     */
    private static boolean copy(InputStream in, List<OutputStream> outputs, long total,
                                SourceHandle.ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        // The value -1 makes the first chunk always report, even at 0%.
        int lastPercent = -1;
        int len;
        while ((len = in.read(buffer)) != -1) {
            for (OutputStream out : outputs) {
                out.write(buffer, 0, len);
            }
            done += len;
            if (callback != null && total > 0) {
                // The multiplication happens in long before dividing. For example, 150 of 600
                // bytes gives 25. A chunk that jumps several percent reports only the last one.
                int percent = (int) (done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    if (!callback.onProgress(percent)) {
                        // On abort, the outputs are neither flushed nor closed here.
                        return false;
                    }
                }
            }
        }
        for (OutputStream out : outputs) {
            out.flush();
        }
        return true;
    }
}
