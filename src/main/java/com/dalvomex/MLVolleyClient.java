package com.dalvomex;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.util.Map;

/**
 * Blocking client on Volley. The request runs straight on a BasicNetwork in the calling thread, and
 * the MLResponse carries the HTTP status and headers; an error status still gives a response, so
 * the caller reads the server's error body. Only a failure with no reply at all throws.
 */
class MLVolleyClient extends MLClient<Request<NetworkResponse>, NetworkResponse> {

    private static final String TAG = "ML[MLVolleyClient]";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * One network is shared by every client and thread. HurlStack opens a connection for each
     * request.
     */
    private static final BasicNetwork sNetwork = new BasicNetwork(new HurlStack());

    @Override
    public MLResponse execute(MLRequest request) throws MLException {
        NetworkResponse response;
        try {
            response = sNetwork.performRequest(getRequest(request));
        } catch (VolleyError e) {
            // Volley reports an error status as a VolleyError. When it carries a reply, that reply
            // is returned like any other so the caller can read the error body.
            if (e.networkResponse != null) {
                response = e.networkResponse;
            } else if (e instanceof TimeoutError) {
                // A timeout with no reply at all gives a TIMEOUT MLException, not a server
                // exception.
                throw MLExceptionHandler.timeoutError();
            } else {
                MLLog.e(TAG, "Request to " + request.getUrl() + " failed.", e);
                throw new MLServerException(e);
            }
        }
        return getResponse(response);
    }

    /**
     * The timeout is awaitTimeout when it is set, else the request's own read timeout; timeouts
     * are retried retryTimes times.
     */
    @Override
    Request<NetworkResponse> getRequest(MLRequest request) {
        VolleyRequest volleyRequest = new VolleyRequest(request);
        // For example, with awaitTimeout 0 and a read timeout of 15000, each try waits 15000 ms.
        int timeout = awaitTimeout > 0 ? awaitTimeout : request.getReadTimeout();
        // A negative retryTimes counts as 0. A backoff of 0f keeps the timeout the same on every
        // retry.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, Math.max(retryTimes, 0), 0f));
        // No caching, so every call goes to the network.
        volleyRequest.setShouldCache(false);
        return volleyRequest;
    }

    @Override
    MLResponse getResponse(NetworkResponse response) throws MLException {
        Map<String, String> headers = response.headers;
        String contentType = headers == null ? null : headers.get("Content-Type");
        // Null data becomes an empty array, so the length is 0 and not a NullPointerException.
        byte[] data = response.data == null ? new byte[0] : response.data;
        return new MLResponse(data, response.statusCode, null, data.length, contentType, headers);
    }

    /**
     * Carries an MLRequest's method (0 GET, 1 POST, 2 PUT, 3 DELETE, the same codes as Volley),
     * headers and body.
     */
    private static class VolleyRequest extends Request<NetworkResponse> {

        private final MLRequest request;

        VolleyRequest(MLRequest request) {
            super(request.getMethod(), request.getUrl().toString(), null);
            this.request = request;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // With null headers, Volley's default headers are used.
            return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
        }

        /**
         * The body's own type, else JSON.
         */
        @Override
        public String getBodyContentType() {
            MLRequest.Body body = request.getBody();
            return body != null && body.getContentType() != null ? body.getContentType() : JSON_CONTENT_TYPE;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            MLRequest.Body body = request.getBody();
            // A body whose string form is null sends no body at all.
            return body == null || body.asString() == null ? null : body.asBytes();
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            // execute() does not call this. It uses the NetworkResponse from BasicNetwork as is.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        }

        /**
         * Never called: the request goes to BasicNetwork directly, not through a RequestQueue,
         * and execute() returns the response itself.
         */
        @Override
        protected void deliverResponse(NetworkResponse response) {
        }
    }
}
