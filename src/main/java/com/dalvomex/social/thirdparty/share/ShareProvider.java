package com.dalvomex.social.thirdparty.share;

import android.app.Activity;
import android.content.Context;

import com.dalvomex.social.EventListener;
import com.dalvomex.social.thirdparty.param.ShareItem;
import com.dalvomex.social.thirdparty.platform.Platform;

/**
 * Base for sharing through a third-party app from an activity.
 */
public abstract class ShareProvider {

    protected Activity activity;

    /**
     * The platform argument is not stored here, so subclasses that need it must keep it
     * themselves.
     */
    public ShareProvider(Activity activity, Platform platform) {
        this.activity = activity;
    }

    public abstract void shareItem(ShareItem item, EventListener eventListener);

    public abstract void shareImage(String imagePath, EventListener eventListener);

    /**
     * This takes its own Context, so it can still be called after dispose has cleared the
     * activity.
     */
    public abstract boolean isSupported(Context context);

    /**
     * Drops the activity so a kept provider does not leak it; the provider is unusable afterwards.
     */
    public void dispose() {
        activity = null;
    }
}
