package com.dalvomex.social.thirdparty.platform;

/**
 * A third-party platform the app is registered with, identified by the app id it was given there.
 */
public class Platform {

    private final String appId;

    /**
     * appId is stored as given, and null is not rejected.
     */
    public Platform(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
