/*
 * Runs a browser-based OAuth step in a dialog. A WebView loads requestUrl and follows each
 * redirect itself. When a URL starting with callbackUrl is reached, it copies the query parameters
 * named in keys into a map, closes, and passes the map to FlowResultHandler.onFinish. Load errors
 * go to onError, and the cancel listener and close button go to onCancel. The shared canceled flag
 * stops onFinish and onError after a cancel. onCreate, which runs when the dialog is first shown,
 * builds the views and progress dialog that every callback relies on.
 */
package com.dalvomex.external.social.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthDialog extends Dialog {
    private RelativeLayout container;
    private final String requestUrl;
    private final String callbackUrl;
    private WebView webView;
    private ImageView closeImage;
    private ProgressDialog progressDialog;
    private FlowResultHandler flowResultHandler;
    /**
     * Set by the cancel listener and the close button; checked before onFinish or onError is
     * reported.
     */
    private boolean canceled;
    private Context context;
    /**
     * Names of query parameters copied from the callback URL; null or empty gives an empty map.
     */
    private List<String> keys;

    public OAuthDialog(Context context, List<String> keys, String requestUrl, String callbackUrl,
                       final FlowResultHandler flowResultHandler) {
        super(context);
        this.context = context;
        this.requestUrl = requestUrl;
        this.callbackUrl = callbackUrl;
        this.flowResultHandler = flowResultHandler;
        this.keys = keys;
        // Relies on webView and progressDialog, which are only created in onCreate.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                canceled = true;
                webView.stopLoading();
                flowResultHandler.onCancel();
                progressDialog.dismiss();
                OAuthDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The progress dialog is a separate window, so it is closed here to keep it from outliving
        // this dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        // Stays GONE until the first onPageFinished reveals it, so only the loading dialog shows
        // during the first load.
        container.setVisibility(View.GONE);
        // Both views must exist before the rule below can refer to the web view's id. The close
        // image is added after the web view, so it is drawn on top of it.
        createCloseImage();
        setUpWebView();
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
        closeImage.setLayoutParams(closeLayoutParams);
        container.addView(closeImage);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container);
        // The width is stretched to the screen width only for an Activity context, and the
        // window's current height is kept.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Window window = getWindow();
            window.setLayout(metrics.widthPixels, window.getAttributes().height);
        }
    }

    private void createCloseImage() {
        closeImage = new ImageView(getContext());
        closeImage.setOnClickListener(new View.OnClickListener() {
            // Dismisses the dialog before reporting the cancel, and sets canceled as a cancel does.
            public void onClick(View v) {
                canceled = true;
                webView.stopLoading();
                OAuthDialog.this.dismiss();
                flowResultHandler.onCancel();
            }
        });
        closeImage.setImageResource(android.R.drawable.btn_dialog);
        // Shown only once a page has finished loading.
        closeImage.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        webView = new WebView(getContext());
        // A generated id is needed so the close image's ALIGN_RIGHT rule in onCreate can refer to
        // this view.
        webView.setId(View.generateViewId());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(getWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading starts during onCreate while the view is invisible; onPageFinished makes it
        // visible.
        webView.loadUrl(requestUrl);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.INVISIBLE);
        container.addView(webView);
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matched by prefix. Every '#' is stripped before parsing. Example: a callback URL
                // whose query is code=abc&state=s, with keys code and state, gives {code=abc,
                // state=s}; a key absent from the query maps to null.
                if (url.startsWith(callbackUrl)) {
                    Uri uri = Uri.parse(url.replace("#", ""));
                    Map<String, String> result = new HashMap<String, String>();
                    if (keys != null && keys.size() > 0) {
                        for (String key : keys) {
                            result.put(key, uri.getQueryParameter(key));
                        }
                    }
                    // Both dialogs close before the result is reported, and the report is skipped
                    // if the flow was already cancelled.
                    progressDialog.dismiss();
                    OAuthDialog.this.dismiss();
                    if (!canceled) {
                        flowResultHandler.onFinish(result);
                    }
                    return true;
                } else {
                    // Any other URL is loaded in this same WebView, and returning true tells the
                    // WebView the app handled it.
                    view.loadUrl(url);
                }
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error ends the flow: loading stops, both dialogs close, and the error
                // is reported unless cancelled.
                view.stopLoading();
                progressDialog.dismiss();
                OAuthDialog.this.dismiss();
                if (!canceled) {
                    flowResultHandler.onError(errorCode, description, failingUrl);
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every page start, redirects included, so the spinner covers each hop
                // while the web view is hidden.
                progressDialog.show();
                webView.setVisibility(View.INVISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reveals the page, the close button and, the first time, the container.
                webView.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.VISIBLE);
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Receives the flow's outcome: the parameter map, a WebView load error, or a cancel.
     */
    public interface FlowResultHandler {
        void onFinish(Map<String, String> params);

        void onError(int errorCode, String description, String failingUrl);

        void onCancel();
    }


}
