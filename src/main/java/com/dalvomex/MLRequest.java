/*
 * Describes one HTTP call, assembled through a fluent Builder: callers set URL, method, headers,
 * body and timeouts on Builder, and build() passes them into an MLRequest with final fields. Body
 * turns a JSON object, a JSON array or a string map into a text payload with a matching content
 * type. The request exposes that payload as a string, as UTF-8 bytes or as a fresh stream. Method
 * holds the integer codes that are stored in the method field and mapped back to names by
 * getMethodAsString.
 */
package com.dalvomex;

import android.net.Uri;

import com.dalvomex.utils.MLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MLRequest represents a http request, which holds some parameters for the request such as headers,url,etc,
 */
public class MLRequest {

    //20s
    private static int DEFAULT_TIME_OUT = 20 * 1000;

    /**
     * Null when no body was set on the builder; getBody, getBodyStream and getBodyAsString then
     * return null.
     */
    private final Body body;
    private final URL url;
    /**
     * Normally one of the Method codes, but any int the builder received is stored as is.
     */
    private final int method;
    /**
     * The map object the builder held at build time, not a copy, so headers added to the builder
     * after build() also show up here.
     */
    private final Map<String, String> headers;
    private final int readTimeout, connectTimeout;

    /**
     * Protected, so requests are made through Builder or a subclass; no argument is checked, so a
     * null url passes through.
     */
    protected MLRequest(Body body, URL url, int method, Map<String, String> headers, int connectTimeout, int readTimeout) {
        this.body = body;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public Body getBody() {
        return body;
    }

    /**
     * Wraps a new in-memory stream around the UTF-8 bytes on each call, so every caller reads the
     * body from the start.
     */
    public InputStream getBodyStream() {
        if (body == null) {
            return null;
        }
        return new ByteArrayInputStream(body.asBytes());
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }


    public int getMethod() {
        return method;
    }

    /**
     * Maps the stored code back to its HTTP verb; for example method 1 gives "POST", and a value
     * such as 7 set through method(int) gives "UNKNOWN".
     */
    public String getMethodAsString() {
        switch (method) {
            case Method.GET:
                return "GET";
            case Method.DELETE:
                return "DELETE";
            case Method.POST:
                return "POST";
            case Method.PUT:
                return "PUT";
            default:
                return "UNKNOWN";
        }
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public URL getUrl() {
        return url;
    }

    public String getBodyAsString() {
        if (body == null) {
            return null;
        }
        return body.asString();
    }

    /**
     * Starts as a GET with no URL, no body, an empty mutable header map and both timeouts at
     * DEFAULT_TIME_OUT.
     */
    public static class Builder {

        private URL url;
        private int method = MLRequest.Method.GET;

        private Map<String, String> headers = new HashMap<String, String>();
        private int readTimeout = DEFAULT_TIME_OUT;
        private int connectTimeout = DEFAULT_TIME_OUT;
        private Body body;

        public Builder() {
        }

        public Builder(URL url) {
            this();
            this.url = url;
        }

        /**
         * Unlike url(String), this constructor lets the checked MalformedURLException reach the
         * caller.
         */
        public Builder(String url) throws MalformedURLException {
            this(new URL(url));
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /**
         * Wraps the checked exception for a malformed URL in a RuntimeException, so the call can
         * stay in a fluent chain.
         */
        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        public Builder method(int method) {
            this.method = method;
            return this;
        }

        public Builder get() {
            return method(MLRequest.Method.GET);
        }

        public Builder post() {
            return method(MLRequest.Method.POST);
        }

        public Builder delete() {
            return method(MLRequest.Method.DELETE);
        }

        public Builder put() {
            return method(MLRequest.Method.PUT);
        }


        /**
         * Replaces the whole map and keeps the caller's map, so later addHeader calls write into
         * that caller-owned map.
         */
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Merges into the current map, so a key that is already present takes the new value.
         */
        public Builder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Builder body(Body body) {
            this.body = body;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Sets the connect and read timeouts to the same value; for example timeout(5000) leaves
         * both at 5000.
         */
        public Builder timeout(int timeout) {
            this.connectTimeout = timeout;
            this.readTimeout = timeout;
            return this;
        }


        /**
         * Can be called more than once, and every request built this way shares this builder's
         * header map and body object.
         */
        public MLRequest build() {
            return new MLRequest(body, url, method, headers, connectTimeout, readTimeout);
        }
    }

    /**
     * Holds the payload text, its content type and a length; the no-argument constructor, or a
     * null source, leaves data and content type null and the length at 0.
     */
    public static class Body {

        protected static final String PROTOCOL_CHARSET = "utf-8";
        private static final String PROTOCOL_CONTENT_TYPE =
                String.format("application/json; charset=%s", PROTOCOL_CHARSET);
        private static final String FORM_CONTENT_TYPE =
                String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

        private String contentType;
        private int contentLength;
        private String data;

        public Body() {
        }

        /**
         * The text comes from MLUtils.getString, while the length is the byte count of the
         * object's own toString.
         */
        public Body(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            data = MLUtils.getString(jsonObject);
            contentType = PROTOCOL_CONTENT_TYPE;
            contentLength = jsonObject.toString().getBytes().length;
        }

        public Body(JSONArray jsonArray) {
            if (jsonArray == null) {
                return;
            }
            data = MLUtils.getString(jsonArray);
            contentType = PROTOCOL_CONTENT_TYPE;
            contentLength = jsonArray.toString().getBytes().length;
        }

        /**
         * For example {a=1, b=x y} gives "a=1&b=x%20y" with the form content type, with pairs in
         * the map's iteration order; an empty map gives "" and length 0.
         */
        public Body(Map<String, String> body) {
            if (body == null) {
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            Set<Map.Entry<String, String>> entries = body.entrySet();

            for (Map.Entry<String, String> entry : entries) {
                // Keys and values are URL-encoded, so "&" or "=" inside a value stays in it; a null
                // value is written as "null".
                stringBuilder.append(Uri.encode(entry.getKey())).append("=")
                        .append(Uri.encode(entry.getValue())).append("&");
            }
            //delete the last &
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            data = stringBuilder.toString();
            contentType = FORM_CONTENT_TYPE;
            contentLength = data.getBytes().length;
        }

        public static Body from(JSONObject jsonObject) {
            return new Body(jsonObject);
        }

        public static Body from(JSONArray jsonArray) {
            return new Body(jsonArray);
        }

        public static Body from(Map<String, String> body) {
            return new Body(body);
        }

        public String asString() {
            return data;
        }

        /**
         * Encodes the stored text as UTF-8; the checked exception cannot occur for this standard
         * charset, so it is rethrown unchecked to keep it out of the method signature.
         */
        public byte[] asBytes() {
            try {
                return data.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Integer codes stored in MLRequest.method; getMethodAsString converts them back to verb
     * names.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }
}
