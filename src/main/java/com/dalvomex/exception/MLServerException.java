/*
 * Carries a server or connection failure as an MLException with an extra HTTP status. The
 * constructors without a code use CONNECTION_FAILED. Those without a statusCode leave
 * httpStatusCode at 0 unless setHttpStatusCode is called later.
 */
package com.dalvomex.exception;

public class MLServerException extends MLException {

    protected int httpStatusCode;

    public MLServerException(Throwable e, int statusCode) {
        super(e);
        // super(e) sets code to OTHER_CAUSE, so it is overwritten here; the same happens at the
        // next Throwable constructor.
        this.code = MLException.CONNECTION_FAILED;
        this.httpStatusCode = statusCode;
    }

    public MLServerException(Throwable e) {
        super(e);
        this.code = MLException.CONNECTION_FAILED;
    }

    public MLServerException(String msg, int statusCode) {
        super(MLException.CONNECTION_FAILED, msg);
        this.httpStatusCode = statusCode;
    }

    public MLServerException(String msg) {
        super(MLException.CONNECTION_FAILED, msg);
    }

    public MLServerException(int code, String msg, int statusCode) {
        super(code, msg);
        this.httpStatusCode = statusCode;
    }

    public MLServerException(int code, String msg) {
        super(code, msg);
    }

    public MLServerException() {
        // Delegates to the String constructor, so the code is CONNECTION_FAILED and the status
        // stays 0.
        this("connection failed");
    }

    public void setHttpStatusCode(int statusCode) {
        this.httpStatusCode = statusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
