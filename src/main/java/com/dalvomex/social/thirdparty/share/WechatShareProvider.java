/*
 * Shares content and images through the WeChat open SDK. The constructor creates an IWXAPI for the
 * platform's app id and registers it. Every share method first checks that WeChat is installed and
 * new enough. If not, it shows a toast asking the user to install WeChat and calls onCancel.
 * Otherwise it builds a WechatShareItem request and sends it; an MLException while building is
 * passed to onError as a HermsException. Sending stores the listener in a static field of
 * WechatAuthProvider, and dispose releases the API object, so no share call may follow dispose.
 */
package com.dalvomex.social.thirdparty.share;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dalvomex.social.EventListener;
import com.dalvomex.social.HermsException;
import com.dalvomex.social.exception.MLException;
import com.dalvomex.social.thirdparty.auth.WechatAuthProvider;
import com.dalvomex.social.thirdparty.param.ShareItem;
import com.dalvomex.social.thirdparty.param.WechatShareItem;
import com.dalvomex.social.thirdparty.platform.Platform;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享
 */
public class WechatShareProvider extends ShareProvider {

    private IWXAPI iwxapi;

    public WechatShareProvider(Activity activity, Platform platform) {
        super(activity, platform);
        iwxapi = WXAPIFactory.createWXAPI(activity, platform.getAppId(), true);
        iwxapi.registerApp(platform.getAppId());
    }

    @Override
    public void shareItem(ShareItem item, final EventListener eventListener) {
        if (!isSupported(activity)) {
            Toast.makeText(activity, "请先安装微信!", Toast.LENGTH_SHORT).show();
            // Returning after onCancel means the listener gets exactly one callback when WeChat is
            // missing or too old.
            eventListener.onCancel();
            return;
        }

        try {
            WechatShareItem wechatShareItem = new WechatShareItem(item);
            SendMessageToWX.Req message = wechatShareItem.asMessage();
            shareItem(message, eventListener);
        } catch (MLException e) {
            eventListener.onError(new HermsException(e.getMessage()));
        }
    }

    @Override
    public void shareImage(String imagePath, EventListener eventListener) {
        if (!isSupported(activity)) {
            Toast.makeText(activity, "请先安装微信!", Toast.LENGTH_SHORT).show();
            eventListener.onCancel();
            return;
        }

        try {
            // The only difference from shareImageWithCircle is the false passed as
            // WechatShareItem's second argument.
            WechatShareItem wechatShareItem = new WechatShareItem(imagePath, false);
            SendMessageToWX.Req message = wechatShareItem.asImageMessage();
            shareItem(message, eventListener);
        } catch (MLException e) {
            eventListener.onError(new HermsException(e.getMessage()));
        }
    }

    public void shareImageWithCircle(String imagePath, EventListener eventListener) {
        if (!isSupported(activity)) {
            Toast.makeText(activity, "请先安装微信!", Toast.LENGTH_SHORT).show();
            eventListener.onCancel();
            return;
        }

        try {
            // Passes true as the second argument, where shareImage passes false.
            WechatShareItem wechatShareItem = new WechatShareItem(imagePath, true);
            SendMessageToWX.Req message = wechatShareItem.asImageMessage();
            shareItem(message, eventListener);
        } catch (MLException e) {
            eventListener.onError(new HermsException(e.getMessage()));
        }
    }

    public void shareItem(SendMessageToWX.Req request, EventListener eventListener) {
        // The listener lives in a static field shared with WechatAuthProvider, so each send
        // overwrites the listener of any earlier request.
        WechatAuthProvider.eventListener = eventListener;
        iwxapi.sendReq(request);
    }

    @Override
    public void dispose() {
        super.dispose();
        // After this, isSupported and every share call would dereference a null API object.
        iwxapi = null;
    }

    /**
     * The context argument is not used; the check relies only on the IWXAPI built in the
     * constructor.
     */
    @Override
    public boolean isSupported(Context context) {
        // The client API level reported by WeChat is compared with the level of its open SDK.
        return iwxapi.isWXAppInstalled() && iwxapi.getWXAppSupportAPI() >= Build.SDK_INT;
    }
}
