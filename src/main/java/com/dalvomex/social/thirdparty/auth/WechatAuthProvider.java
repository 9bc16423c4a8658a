package com.dalvomex.social.thirdparty.auth;

import com.dalvomex.social.EventListener;

/**
 * WeChat answers requests through the app's WXEntryActivity, which has no reference to the sender,
 * so the listener of the pending request is kept here for it to report to.
 */
public class WechatAuthProvider {

    /**
     * There is one static slot, so a newer request replaces the listener of an older one.
     */
    public static EventListener eventListener;
}
