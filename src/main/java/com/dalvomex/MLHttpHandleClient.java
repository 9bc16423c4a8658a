/*
 * Sends an MLRequest through an HttpHandle, retrying failed attempts, and wraps the raw response
 * bytes in an MLResponse. execute builds the handle once, and internalExecute reuses it for each
 * retry, reading the request body stream again on every attempt.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.HttpHandle;

import java.io.IOException;

class MLHttpHandleClient extends MLClient<HttpHandle, byte[]> {

    private static final String TAG = "ML[MLHttpHandleClient]";

    @Override
    public MLResponse execute(MLRequest ext)
            throws MLException {
        return getResponse(internalExecute(ext, getRequest(ext), 0));
    }

    /**
     * Maps the numeric request method to its HTTP verb; any value outside MLRequest.Method throws
     * IllegalArgumentException.
     */
    private String getMethod(int method) {
        switch (method) {
            case MLRequest.Method.GET:
                return "GET";
            case MLRequest.Method.POST:
                return "POST";
            case MLRequest.Method.PUT:
                return "PUT";
            case MLRequest.Method.DELETE:
                return "DELETE";
            default:
                break;
        }

        throw new IllegalArgumentException("Method is not allowed.");
    }

    @Override
    HttpHandle getRequest(MLRequest request) {
        // Both the connect and the read timeout take the inherited awaitTimeout; when there is no
        // body, the content type defaults to JSON.
        HttpHandle handle = new HttpHandle(request.getUrl().toString(), getMethod(request.getMethod()));
        handle.connectTimeout(awaitTimeout).readTimeout(awaitTimeout)
                .headers(request.getHeaders());
        if (request.getBody() != null) {
            handle.contentType(request.getBody().getContentType());
        } else {
            handle.jsonContentType();
        }
        return handle;
    }

    @Override
    MLResponse getResponse(byte[] object) throws MLException {
        // The other two MLResponse arguments are always -1 and null here.
        return new MLResponse(object, -1, null);
    }

    /**
     * times counts the attempts that have already failed, so there are retryTimes + 1 attempts in
     * all: with retryTimes 2, attempts run at times 0, 1 and 2, and the third failure is thrown.
     * MLException is rethrown as is, while IOException is wrapped in MLServerException.
     */
    private byte[] internalExecute(MLRequest request, HttpHandle handle, int times)
            throws MLException {
        try {
            return handle.doRequest(request.getBodyStream());
        } catch (MLException e) {
            if (times >= retryTimes) {
                throw e;
            } else {
                return  internalExecute(request, handle, times + 1);
            }
        } catch (IOException e) {

            if (times >= retryTimes) {
                throw new MLServerException(e);
            } else {
                return  internalExecute(request, handle, times + 1);
            }
        }
    }
}
