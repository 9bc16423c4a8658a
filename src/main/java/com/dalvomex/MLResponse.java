/*
 * Holds the result of one network call: status, reason, size, content type, headers, and either a
 * byte array, an input stream or an MLException. isSuccessful classifies the status. parseResponse
 * decodes the byte array as UTF-8 text and converts it to the requested JSON, string or void type.
 * getResponseAsString gives a short preview of the same bytes for logging. Fields are set only by
 * the constructors, which each fill a different subset and leave the rest null or 0.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MLResponse is the response for the MLRequest, holding the status and data received from network.
 */
public class MLResponse {
    private int statusCode;
    private String reason;

    private int totalSize;
    private String contentType;

    private InputStream inputStream;

    private byte[] data;
    private Map<String, String> headers;

    private MLException exception;


    /**
     * Error-only form: the status stays 0, so isSuccessful returns false, and data, headers and
     * stream stay null.
     */
    public MLResponse(MLException mlException) {
        exception = mlException;
    }

    /**
     * Streamed form: the body is left in the stream and data stays null.
     */
    public MLResponse(InputStream inputStream, int statusCode, String reason, int totalSize,
                      String contentType, Map<String, String> headers) {

        this.inputStream = inputStream;

        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;

        this.headers = headers;
    }

    public MLResponse(byte[] content, int statusCode, String reason, int totalSize,
                      String contentType, Map<String, String> headers) {
        this.data = content;
        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;

        this.headers = headers;
    }

    /**
     * Reason and content type stay null and totalSize stays 0.
     */
    public MLResponse(byte[] content, int statusCode, Map<String, String> headers) {
        this.data = content;
        this.statusCode = statusCode;
        this.headers = headers;

    }

    public MLResponse(int statusCode, String reason, int totalSize, String contentType, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;

        this.headers = headers;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public MLException getException() {
        return exception;
    }


    /**
     * Any 2xx status counts, plus 304 Not Modified; for example 204 and 304 give true, while 301
     * and 404 give false.
     */
    public boolean isSuccessful() {
        return (statusCode >= 200 && statusCode < 300) || statusCode == 304;
    }

    /**
     * Reads only the byte array content. For JSONArray, text that is not an array is reparsed as
     * an object and passed to Validator.validate; a returned MLException is thrown in place of the
     * parse error, otherwise the original JSONException is thrown. Any class other than the four
     * handled ones raises a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    public <T> T parseResponse(Class<T> clazz) throws JSONException, MLException {
        String string;
        try {
            string = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset; Java always supports UTF-8, so this
            // branch is not reached in practice.
            string = new String(data);
        }
        if (clazz == JSONObject.class) {
            return (T) new JSONObject(string);
        } else if (clazz == JSONArray.class) {
            try {
                return (T) new JSONArray(string);
            } catch (JSONException e) {
                JSONObject jsonObject = new JSONObject(string);
                MLException mlException = Validator.validate(jsonObject);
                if (mlException != null) {
                    throw mlException;
                } else {
                    throw e;
                }
            }
        } else if (clazz == String.class) {
            return (T) string;
        } else if (clazz == Void.class) {
            return null;
        } else {
            throw new RuntimeException("Unable to parse response with the specified Class.");
        }
    }

    /**
     * Decodes at most the first 200 bytes, so a 1000-byte body yields only its first 200; a cut
     * through a multi-byte character ends in a replacement character.
     */
    public String getResponseAsString() {
        if (data == null) {
            return null;
        }
        int length = data.length;
        int maxSize = 200;

        if (length > maxSize) {
            length = maxSize;
        }
        try {
            return new String(data, 0, length, "UTF-8");
        } catch (Exception e) {
            return new String(data, 0, length);
        }
    }
}
