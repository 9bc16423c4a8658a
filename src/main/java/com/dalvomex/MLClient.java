/*
 * Base for network clients that convert an MLRequest into a library-specific request and a library
 * response back into an MLResponse. newClient picks the concrete subclass through
 * SelectClientStrategy.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

abstract public class MLClient<ExternalRequest, ExternalResponse> {
    protected int awaitTimeout = -1;
    protected int retryTimes;
    static SelectClientStrategy selectClientStrategy = new SelectClientStrategy();

    {
        // These values are copied from the global options each time a client is created.
        awaitTimeout = DalvoMex.sOptions.apiTimeout;
        retryTimes = DalvoMex.sOptions.retryTimes;
    }

    public int awaitTimeout() {
        return awaitTimeout;
    }

    public int retryTimes() {
        return retryTimes;
    }

    abstract ExternalRequest getRequest(MLRequest request);

    abstract MLResponse getResponse(ExternalResponse response) throws MLException;

    abstract public MLResponse execute(MLRequest request) throws MLException;

    static public MLClient newClient() {
        return selectClientStrategy.newClient();
    }
}
