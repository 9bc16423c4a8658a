/*
 * Exercises social features: WeChat sharing through WechatShareProvider and WechatShareItem, the
 * OAuthDialog web login flow with its FlowResultHandler, and the authData that anonymous login
 * stores. The listener field appends one string per EventListener callback to events, so tests can
 * check the order of outcomes. The handler helper plays the same role for OAuthDialog by storing a
 * map in an AtomicReference. The dialog tests drive the WebView through Robolectric shadows and
 * call its WebViewClient directly.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalvomex.external.social.common.OAuthDialog;
import com.dalvomex.social.EventListener;
import com.dalvomex.social.HermsException;
import com.dalvomex.social.thirdparty.auth.WechatAuthProvider;
import com.dalvomex.social.thirdparty.param.ShareItem;
import com.dalvomex.social.thirdparty.param.WechatShareItem;
import com.dalvomex.social.thirdparty.platform.Platform;
import com.dalvomex.social.thirdparty.share.WechatShareProvider;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SocialTest extends SdkTestBase {

    /**
     * Gets one entry per listener callback, in call order. The field is created fresh for each
     * test instance.
     */
    private final List<String> events = new ArrayList<>();

    private final EventListener listener = new EventListener() {
        public void onSuccess() { events.add("success"); }
        public void onCancel() { events.add("cancel"); }
        // Errors keep their message, so an unexpected error shows up in a failed list comparison.
        public void onError(HermsException e) { events.add("error " + e.getMessage()); }
    };

    @Test
    public void wechatShareWithoutWeChatInstalledToastsAndCancels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WechatShareProvider provider = new WechatShareProvider(activity, new Platform("wx-app-1"));
        // isSupported is false here, and each of the three share calls below then reports cancel
        // and shows a toast instead of sharing.
        assertFalse(provider.isSupported(activity));
        provider.shareItem(new ShareItem("hello", null, false), listener);
        provider.shareImage(image().getPath(), listener);
        provider.shareImageWithCircle(image().getPath(), listener);
        assertEquals(Arrays.asList("cancel", "cancel", "cancel"), events);
        // Only the text of the most recent toast is checked.
        assertEquals("请先安装微信!", ShadowToast.getTextOfLatestToast());
        // The request itself is handed to the WeChat API, which keeps the listener for the answer.
        provider.shareItem(new WechatShareItem(new ShareItem("hi", null, false)).asMessage(), listener);
        assertSame(listener, WechatAuthProvider.eventListener);
    }

    @Test
    public void wechatShareItemCarriesTextImageAndTimeline() throws Exception {
        // Text alone with the flag set to true becomes a WXTextObject sent to the timeline scene.
        SendMessageToWX.Req text = new WechatShareItem(new ShareItem("hello", null, true)).asMessage();
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene);

        String path = image().getPath();
        // With an image path the message carries a WXImageObject, and the text becomes its
        // description. The false flag selects the session scene.
        SendMessageToWX.Req captioned = new WechatShareItem(new ShareItem("look", path, false)).asMessage();
        assertEquals(path, ((WXImageObject) captioned.message.mediaObject).imagePath);
        assertEquals("look", captioned.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneSession, captioned.scene);

        // The image-only constructor with true also targets the timeline.
        SendMessageToWX.Req circle = new WechatShareItem(path, true).asImageMessage();
        assertEquals(path, ((WXImageObject) circle.message.mediaObject).imagePath);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, circle.scene);
    }

    @Test
    public void oauthDialogHandsCallbackParametersToItsHandlerAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        // The arguments are the parameter names to take from the callback URL, the page to open
        // first, the callback URL prefix, and the handler.
        OAuthDialog dialog = new OAuthDialog(activity, Arrays.asList("code", "state", "scope"),
                "https://auth.example/authorize", "https://app.example/cb?", handler(result));
        dialog.show();
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("https://auth.example/authorize", shadowOf(webView).getLastLoadedUrl());
        // Other pages of the flow stay in the dialog's own WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://auth.example/login");
        assertEquals("https://auth.example/login", shadowOf(webView).getLastLoadedUrl());
        assertTrue(dialog.isShowing());

        // A callback URL hands each listed name to onFinish and closes the dialog. scope is absent
        // from the query, so it maps to null.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://app.example/cb?code=abc&state=s1");
        Map<String, String> expected = new HashMap<>();
        expected.put("code", "abc");
        expected.put("state", "s1");
        expected.put("scope", null);
        // HashMap equality counts a key with a null value, so the expected map has to contain
        // scope explicitly.
        assertEquals(expected, result.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingOAuthDialogReportsCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        // A null list of parameter names is accepted here because this test only cancels.
        OAuthDialog dialog = new OAuthDialog(activity, null, "https://auth.example/a", "https://app.example/cb?",
                handler(result));
        dialog.show();
        dialog.cancel();
        // The cancel outcome is awaited while the main looper runs, instead of being read straight
        // away.
        waitFor(() -> result.get() != null);
        assertEquals("cancel", result.get().get("outcome"));
        assertFalse(dialog.isShowing());

        // The reference is reset so the second cancel has to store a new map.
        result.set(null);
        dialog.show();
        // The first ImageView in the dialog's view tree is clicked, and this cancels the dialog
        // just like cancel() does.
        find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        assertEquals("cancel", result.get().get("outcome"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anonymousLoginSendsTheProvidersAuthData() throws Exception {
        DalvoMex.Options options = options();
        // Automatic anonymous login is off, so the user here is created by the explicit
        // loginInBackground call.
        options.enableAnonymousUser = false;
        start(options);
        AtomicReference<MLUser> user = new AtomicReference<>();
        MLAnonymousUtils.loginInBackground(new LogInCallback() {
            public void done(MLUser u, com.dalvomex.exception.MLException e) {
                assertEquals(null, e);
                user.set(u);
            }
        });
        MLUser loggedIn = await(user);
        assertTrue(MLAnonymousUtils.isLinked(loggedIn));
        JSONObject stored = server.object("_User", loggedIn.getObjectId());
        // The server record keeps the anonymous id under authData.anonymous. Only its length is
        // checked, not its value.
        String id = stored.getJSONObject("authData").getJSONObject("anonymous").getString("id");
        assertEquals(36, id.length());
    }

    /**
     * Cancel and error each store a one-entry map under "outcome", so cancelConfirmations can be
     * told apart from the parameter maps that onFinish stores.
     */
    private static OAuthDialog.FlowResultHandler handler(AtomicReference<Map<String, String>> result) {
        return new OAuthDialog.FlowResultHandler() {
            public void onFinish(Map<String, String> params) { result.set(params); }
            public void onError(int errorCode, String description, String failingUrl) {
                result.set(java.util.Collections.singletonMap("outcome", "error " + errorCode));
            }
            public void onCancel() { result.set(java.util.Collections.singletonMap("outcome", "cancel")); }
        };
    }

    private File image() throws Exception {
        // Every call writes to the same file name, so each call overwrites the previous file.
        File file = new File(context.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        return file;
    }

    /**
     * Depth-first pre-order search. It returns the view itself if the type matches, otherwise the
     * first match among the children in index order, otherwise null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
