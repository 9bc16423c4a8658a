/*
 * Shows a marketing message as an HTML page in a WebView, inside a retained dialog fragment with a
 * close button and slide animations chosen by the message location. newInstance stores the
 * message, and onCreateDialog builds a MarketingDialog. That dialog reads the size, location and
 * HTML path from the message, reads the HTML file, builds views, animations and the window layout,
 * then loads the HTML. When the page finishes, the client injects a viewport meta tag sized to the
 * screen, reveals the container, plays the enter animation and tracks one impression. Links go
 * through handleUrl, which tracks clicks and opens intents or closes the dialog. The static
 * dismiss-button location and image are shared by every instance.
 */
package com.dalvomex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MarketingDialogFragment extends DialogFragment {

    public static final String TAG = "ML[MarketingDialogFragment]";

    /**
     * View id given to the close button.
     */
    private static final int CLOSE_BUTTON_ID = 1;
    /**
     * View id of the web view, used as the anchor when the close button is aligned to the web
     * view's right edge.
     */
    private static final int WEB_VIEW_ID = 2;

    /**
     * Name under which MarketingJavaScriptHandler is exposed to page script, so the page can call
     * las.close().
     */
    private static final String SCHEMA = "las";

    private final AtomicBoolean exitAnimatable = new AtomicBoolean(true);
    /**
     * Cleared by the first onPageFinished, so the enter animation plays at most once even if the
     * page finishes loading again.
     */
    private final AtomicBoolean enterAnimatable = new AtomicBoolean(true);

    private MarketingMessage marketingMessage;
    private MarketingDialog marketingDialog;

    /**
     * Static, so one setting applies to every fragment; it is read when the views are set up and
     * on every close-button draw.
     */
    private static MLMarketing.InAppMessageDismissButtonLocation dismissButtonLocation = MLMarketing.InAppMessageDismissButtonLocation.RIGHT;

    /**
     * Static and shared: when non-null, the close button is sized 40dp instead of 30dp and this
     * image is drawn in place of the generated circle.
     */
    private static Bitmap dismissButtonImage;

    /**
     * The message is set on the field rather than put in the arguments Bundle, so it lives only as
     * long as this instance; onCreate retains the instance for that reason.
     */
    public static MarketingDialogFragment newInstance(MarketingMessage marketingMessage) {
        MarketingDialogFragment fragment = new MarketingDialogFragment();
        fragment.marketingMessage = marketingMessage;
        return fragment;
    }

    static void setDismissButtonLocation(MLMarketing.InAppMessageDismissButtonLocation location) {
        dismissButtonLocation = location;
    }

    /**
     * The previous image is recycled before it is replaced, so a caller must not keep drawing a
     * bitmap it has already handed over here.
     */
    static void setDismissButtonImage(Bitmap bitmap) {
        if (dismissButtonImage != null) {
            dismissButtonImage.recycle();
        }
        dismissButtonImage = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the marketingMessage field across configuration changes,
        // since it is not saved in any Bundle.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field so that handleUrl, the web view client and the JavaScript
        // handler can reach its views and metrics.
        marketingDialog = new MarketingDialog(getActivity());
        return marketingDialog;
    }

    public boolean handleUrl(String paramUrl) {
        MLLog.d(TAG, "Handle paramUrl: " + paramUrl);
        if (!paramUrl.startsWith("las://click")) {
            return false;
        }

        int idx = paramUrl.indexOf("=");
        String url = paramUrl.substring(idx + 1, paramUrl.length());
        MLMarketing.trackEventWithAction(marketingMessage, MarketingHandler.EVENT_TYPE_CLICK);
        if (url.startsWith("http")) {
            return handleHttpRequest(url);
        }
        if (url.startsWith("http")) {
            return handleHttpRequest(url);
        } else {
            // The close target dismisses only on the first close request; any other non-http
            // target goes to handleSchema.
            if (!"las://close".equals(url)) {
                handleSchema(url);
            } else if (exitAnimatable.getAndSet(false)) {
                marketingDialog.dismissWithAnimation();
            }
        }
        return true;
    }


    /**
     * Opens the link in an app that can view it, such as a browser. When no activity resolves the
     * intent it returns false, which handleUrl passes back to the WebView.
     */
    private boolean handleHttpRequest(final String url) {
        MLLog.d(TAG, "HandleHttpRequest " + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager manager = getActivity().getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, 0);
        if (resolveInfo.isEmpty()) {
            return false;
        }
        getActivity().startActivity(intent);
        return true;
    }

    /**
     * Opens a custom-scheme link in whichever app claims it. When the lasAction query parameter is
     * missing or empty, a click event is tracked here too.
     */
    private boolean handleSchema(final String url) {
        MLLog.d(TAG, "HandleSchema " + url);
        final Uri uri = Uri.parse(url);

        String action = uri.getQueryParameter("lasAction");
        if (TextUtils.isEmpty(action)) {
            MLMarketing.trackEventWithAction(marketingMessage, MarketingHandler.EVENT_TYPE_CLICK);
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);

        // If no installed activity resolves the URI, nothing is started.
        if (resolveInfo.isEmpty()) {
            return false;
        } else {
            // NEW_TASK starts the target app in its own task rather than on top of the current
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            return true;
        }
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when the view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the listener stops the framework from treating the view teardown of a
            // retained fragment as a user dismissal.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The close button layout on the popup view.
     */
    class CloseButton extends View {
        private final float centerX;
        private final float centerY;
        private final float offset;
        private final Paint shadowInnerPaint;
        private final Paint shadowOuterPaint;
        private final Paint paint;
        private final float radius, innerRadius, strokeWidth;

        private Bitmap bitmap;

        /**
         * Pre-renders the close glyph into a 26dp square bitmap: a black disc of radius 13dp
         * centred at (13dp, 13dp), then a white ring, then a white X. At density 2 the bitmap is
         * 52px, the radius is 26px, the stroke is 5px and the ring radius is 23.5px, so the ring's
         * outer edge meets the disc edge.
         */
        CloseButton(final Context context) {
            super(context);
            setId(CLOSE_BUTTON_ID);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // BlurMaskFilter, used by both shadow paints, is not drawn on hardware-accelerated
                // canvases, so this view renders in software.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            float density = getResources().getDisplayMetrics().density;
            centerX = 13 * density;
            centerY = 13 * density;
            radius = 13 * density;

            offset = 5 * density;

            strokeWidth = 2.5f * density;

            // Pulling the ring in by half the stroke width keeps the stroke inside the disc.
            innerRadius = radius - 0.5f * strokeWidth;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowInnerPaint.setMaskFilter(new BlurMaskFilter(radius - density, BlurMaskFilter.Blur.INNER));
            shadowOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowOuterPaint.setMaskFilter(new BlurMaskFilter(2f * density, BlurMaskFilter.Blur.OUTER));

            {
                // Sizes are in dp and rounded to pixels by adding 0.5. At density 1.5 the view is
                // 45px without a custom image and 60px with one.
                float size = dismissButtonImage == null ? 30 : 40;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (size * density + 0.5f), (int) (size * density + 0.5f));
                setLayoutParams(lp);
                int bitmapSize = (int) (26 * density + 0.5f);
                bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            }

            //init
            Canvas canvas = new Canvas(bitmap);
            {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
            {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(centerX, centerY, innerRadius, paint);
            }
            {
                // The X arms run 5dp from the centre each way, drawn with a thicker 4.5dp stroke
                // than the ring.
                paint.setStrokeWidth(4.5f * density);
                canvas.drawLine(centerX - offset, centerY - offset, centerX + offset, centerY + offset, paint);
                canvas.drawLine(centerX - offset, centerY + offset, centerX + offset, centerY - offset, paint);
            }
        }

        /**
         * With a custom image, it is drawn at x = (height - width) / 2, so a 40x60 image starts at
         * x = 10 and sits centred in a square as wide as its height. Otherwise a blurred shadow
         * disc is drawn shifted right by 3dp and down by 1dp, and then the glyph bitmap is drawn
         * at x = 4dp. With the button on the left, both shifts shrink to 1dp and 0.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float density = getResources().getDisplayMetrics().density;
            if (dismissButtonImage != null) {
                Bitmap bitmap = dismissButtonImage;
                canvas.drawBitmap(bitmap, (bitmap.getHeight() - bitmap.getWidth()) / 2.0f, 0, paint);
            } else {
                // After release() the generated bitmap is gone, and nothing is drawn.
                if (this.bitmap == null) {
                    return;
                }

                float offsetX = 3 * density;
                float x = 4 * density;
                if (dismissButtonLocation == MLMarketing.InAppMessageDismissButtonLocation.LEFT) {
                    offsetX = density;
                    x = 0;
                }

                canvas.drawCircle(centerX + offsetX, centerY + density, radius - density, shadowInnerPaint);
                canvas.drawCircle(centerX + offsetX, centerY + density, radius - density, shadowOuterPaint);

                canvas.drawBitmap(bitmap, x, 0, paint);
            }
        }

        /**
         * Called from the dialog's onStop. Only the generated bitmap is freed; the shared custom
         * image is left alone.
         */
        public void release() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

    }

    /**
     * WebView configured for a transparent, non-scrolling banner. Page script can reach the close
     * handler, and link clicks go through handleUrl.
     */
    class MarketingWebView extends WebView {
        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public MarketingWebView(Context context) {
            super(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            this.setLayoutParams(params);

            this.setBackgroundColor(Color.TRANSPARENT);
            // Initial scale 1 together with the wide viewport lets the injected viewport meta tag
            // decide how the page is scaled.
            this.setInitialScale(1);
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(false);
            this.setWebViewClient(new MarketingWebViewClient(getActivity()));
            WebSettings settings = this.getSettings();
            settings.setJavaScriptEnabled(true);
            this.addJavascriptInterface(new MarketingJavaScriptHandler(), SCHEMA);
            settings.setUseWideViewPort(true);
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process, not just this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && TestUtils.isTest()) {
                MarketingWebView.setWebContentsDebuggingEnabled(true);
            }
        }

        /**
         * Sizes the page viewport once the HTML loads, then reveals and animates the dialog.
         */
        class MarketingWebViewClient extends WebViewClient {

            private Activity activity;

            /**
             * Stays true until the first onPageFinished, so an impression is tracked once per
             * client even if the page finishes again.
             */
            private boolean firstView;

            MarketingWebViewClient(Activity activity) {
                this.activity = activity;
                this.firstView = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is offered to handleUrl first; a false result lets the WebView
                // load the URL itself.
                return handleUrl(url);
            }

            /**
             * mMetrics is already filled here, because adjustLayout runs before the HTML is
             * loaded. For a centred message, 10dp is reserved on each side.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DisplayMetrics metrics = marketingDialog.mMetrics;

                int margin = 0;
                if (marketingMessage.getLocation().equals("center")) {
                    // Worked example at density 3 on 1080x1920: the margin is 30px, doubled by the
                    // shift to 60px.
                    margin = (int) (MarketingDialog.MARGIN * metrics.density + 0.5f) << 1;
                }

                // Continuing the example: the short side caps width at 1020px and the long side
                // caps height at 1860px. A 320x480 message gives 960x1440px, which is 320x480 in
                // dips once divided back by density.
                int horizontalMax = Math.min(metrics.widthPixels, metrics.heightPixels) - margin;
                int verticalMax = Math.max(metrics.widthPixels, metrics.heightPixels) - margin;
                int horizontalPx = Math.min(horizontalMax, (int) (marketingDialog.width * metrics.density + 0.5f));
                int verticalPx = Math.min(verticalMax, (int) (marketingDialog.height * metrics.density + 0.5f));

                float horizontalDip = horizontalPx / metrics.density;
                float verticalDip = verticalPx / metrics.density;

                // The viewport tag is appended after load with the computed size in dips, and user
                // zoom is disabled.
                view.loadUrl(String.format("javascript:(function() {"
                        + "  var viewportNode = document.createElement('meta');"
                        + "  viewportNode.name    = 'viewport';"
                        + "  viewportNode.content = 'width=%f, height=%f, user-scalable=no, minimum-scale=.25, maximum-scale=1';"
                        + "  viewportNode.id      = 'metatag';"
                        + "  document.getElementsByTagName('head')[0].appendChild(viewportNode);"
                        + "})()", horizontalDip, verticalDip));
                // The container starts GONE in setUpViews and is shown only once the page has
                // loaded and its viewport is set.
                marketingDialog.container.setVisibility(View.VISIBLE);
                if (enterAnimatable.getAndSet(false)) {
                    marketingDialog.enterWithAnimation();
                }
                if (this.firstView) {
                    this.firstView = false;
                    MLMarketing.trackEventWithAction(marketingMessage, MarketingHandler.EVENT_TYPE_IMPRESSION);
                }
            }
        }

    }

    private class MarketingJavaScriptHandler {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void close() {
            MLLog.d(TAG, "close");
            marketingDialog.dismissWithAnimation();
        }
    }

    /**
     * Window that hosts the container, web view and close button. Its constructor must run its
     * steps in order, and it bails out early on missing input.
     */
    class MarketingDialog extends Dialog {

        /**
         * Margin in dp around a centred message and beside the close button.
         */
        private static final int MARGIN = 10;

        private RelativeLayout container;
        private RelativeLayout dialogLayout;
        private MarketingWebView webView;
        private TranslateAnimation animCenterIn, animTopIn, animBottomIn, animFullIn;
        private TranslateAnimation animCenterOut, animTopOut, animBottomOut, animFullOut;
        private String location;
        private float width;
        private float height;
        /**
         * Display metrics filled by adjustLayout and read again by the web view client after the
         * page loads.
         */
        private DisplayMetrics mMetrics;
        private CloseButton closeButton;

        private String htmlPath;
        private String html;

        /**
         * Top and bottom banners are at most 360dp wide.
         */
        private static final int MAX_BANNER_WIDTH_DIP = 360;

        /**
         * If there is no message, the dialog dismisses at once and builds no views. The order of
         * the stages matters. adjustLayout needs the layout params set up in setUpViews, and the
         * HTML is loaded last so that onPageFinished finds mMetrics and the container already in
         * place.
         */
        public MarketingDialog(final Context context) {
            super(context);

            MLLog.d(TAG, "A new MarketingDialog is created.");

            if (marketingMessage == null) {
                dismiss();
                return;
            }
            MLLog.d(TAG, "Display " + marketingMessage.getFromCampaign().getTitle() + " : " + marketingMessage.getFromCampaign().getTargetCreativeId());

            //Stage 1: process the arguments
            processArguments();

            // at least, we should have a html data.
            if (htmlPath == null) {
                // A missing path or unreadable file leaves the dialog without views. Dismissal is
                // posted to DalvoMex.workerThread instead of being called inside the constructor.
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        MarketingDialog.this.dismiss();
                    }
                });
                return;
            } else {
                File file = new File(htmlPath);
                this.html = FileHandles.absolute(file).tryReadString();
                if (html == null) {
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            MarketingDialog.this.dismiss();
                        }
                    });
                    return;
                }
            }
            //Stage 2: set up the views
            setUpViews();

            //Stage 3: create animations
            createAnimations();

            //Stage 4: adjust the layout
            adjustLayout();

            // With no base URL or MIME type given, the HTML is loaded as a string from the file
            // contents.
            webView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
        }

        /**
         * Every animation lasts 500ms and moves only vertically, by whole multiples of the
         * container's own height. Top slides in from one height above; the other locations slide
         * in from one height below. Each exit reverses its entry.
         */
        private void createAnimations() {
            // Center
            animCenterIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            animCenterIn.setDuration(500);

            animCenterOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animCenterOut.setDuration(500);

            // Top
            animTopIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            animTopIn.setDuration(500);

            animTopOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            animTopOut.setDuration(500);

            // Bottom
            animBottomIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            animBottomIn.setDuration(500);

            animBottomOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animBottomOut.setDuration(500);

            // Fullscreen
            animFullIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            animFullIn.setDuration(500);

            animFullOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animFullOut.setDuration(500);

            // When any exit animation ends the dialog is dismissed; an exception from dismiss is
            // logged rather than thrown.
            Animation.AnimationListener outListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        MLLog.e(TAG, e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            };

            animCenterOut.setAnimationListener(outListener);
            animTopOut.setAnimationListener(outListener);
            animBottomOut.setAnimationListener(outListener);
            animFullOut.setAnimationListener(outListener);

            // Entry animations need no callback, so they get a listener that does nothing.
            Animation.AnimationListener ignoreListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            };
            animCenterIn.setAnimationListener(ignoreListener);
            animTopIn.setAnimationListener(ignoreListener);
            animBottomIn.setAnimationListener(ignoreListener);
            animFullIn.setAnimationListener(ignoreListener);
        }

        /**
         * Despite the names, horizontalDip and verticalDip here are pixels. At density 3 on
         * 1080x1920, the 360dp cap is 1080px, so horizontalDip is 1080. A 320x50 banner has ratio
         * 0.15625, giving a top or bottom window of 1080x169px. Width must be non-zero, since it
         * divides height.
         */
        private void adjustLayout() {
            WindowManager windowManager = getActivity().getWindowManager();
            mMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(mMetrics);

            float ratio = height / width;
            float maxBannerWidth = MAX_BANNER_WIDTH_DIP * mMetrics.density;
            float horizontalDip = Math.min(maxBannerWidth, Math.min(mMetrics.widthPixels, mMetrics.heightPixels));
            float verticalDip = ratio * horizontalDip;

            Window window = getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // NOT_TOUCH_MODAL lets touches outside the dialog window reach the windows behind it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            // A centred message fills the screen. With margin 30px and a 320x480 message, the web
            // view becomes (min(1020, 960) + 60) by (960 * 1.5 + 60), that is 1020x1500px.
            if ("center".equals(location)) {
                window.setLayout(mMetrics.widthPixels, mMetrics.heightPixels);
                int margin = (int) (MARGIN * mMetrics.density + 0.5f);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                lp.width = (int) Math.min(horizontalDip - (margin << 1), (int) (width * mMetrics.density + 0.5f)) + (margin << 1);
                lp.height = (int) (Math.min(horizontalDip - (margin << 1), (int) (width * mMetrics.density + 0.5f)) * ratio) + (margin << 1);
                lp.setMargins(margin, margin, margin, margin);
                webView.setLayoutParams(lp);
                webView.requestLayout();

                lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                // A negative right margin moves the close button out past the web view's right
                // edge by one margin.
                lp.setMargins(0, 0, -margin, 0);
                closeButton.setLayoutParams(lp);
                closeButton.requestLayout();
            } else if ("full".equals(location)) {
                window.setLayout(mMetrics.widthPixels, mMetrics.heightPixels);
            } else if ("top".equals(location)) {
                // A top banner is given a negative y and a bottom banner a positive one. Both skip
                // dimming, so the activity behind stays fully visible.
                wlp.y = -268435455;
                wlp.dimAmount = 0;
                window.setLayout((int) horizontalDip, (int) (verticalDip + 0.5f));
            } else if ("bottom".equals(location)) {
                wlp.y = 268435455;
                wlp.dimAmount = 0;
                window.setLayout((int) horizontalDip, (int) (verticalDip + 0.5f));
            } else {
                // An unrecognised location closes the dialog and skips the fullscreen flag.
                dismiss();
                return;
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //read the parameters from the marketing message.
        private void processArguments() {
            location = marketingMessage.getLocation();
            width = marketingMessage.getWidth();
            height = marketingMessage.getHeight();
            htmlPath = marketingMessage.getHtmlPath();
        }

        /**
         * A GONE container holds a centred layout with the web view and then the close button. The
         * close button is added last so it draws on top. Unless its location is RIGHT, the button
         * keeps the default top-left position. requestWindowFeature must come before
         * setContentView.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void setUpViews() {
            container = new RelativeLayout(getContext());
            {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                container.setLayoutParams(rlp);
                container.setVisibility(View.GONE);
            }
            dialogLayout = new RelativeLayout(getContext());
            {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                dialogLayout.setLayoutParams(rlp);
                container.addView(dialogLayout);
            }

            webView = new MarketingWebView(getContext());
            webView.setId(WEB_VIEW_ID);
            // Debugging is also switched on here when TestUtils.isDebug() is set, alongside the
            // isTest check in the web view itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && TestUtils.isDebug()) {
                MarketingWebView.setWebContentsDebuggingEnabled(true);
            }
            dialogLayout.addView(webView);

            closeButton = new CloseButton(getContext());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first close request animates; later clicks do nothing.
                    if (exitAnimatable.getAndSet(false)) {
                        dismissWithAnimation();
                    }
                }
            });

            if (dismissButtonLocation == MLMarketing.InAppMessageDismissButtonLocation.RIGHT) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
                closeButton.setLayoutParams(rlp);
            }
            dialogLayout.addView(closeButton);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(container);
        }

        /**
         * Posted to the main looper because the JavaScript handler can call this from a background
         * thread. For an unknown location no animation starts, so the out listener never dismisses
         * the dialog.
         */
        private void dismissWithAnimation() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String location = MarketingDialogFragment.this.marketingMessage.getLocation();
                    if ("center".equals(location)) {
                        container.startAnimation(animCenterOut);
                    } else if ("full".equals(location)) {
                        container.startAnimation(animFullOut);
                    } else if ("top".equals(location)) {
                        container.startAnimation(animTopOut);
                    } else if ("bottom".equals(location)) {
                        container.startAnimation(animBottomOut);
                    }
                }
            });
        }

        /**
         * Called from onPageFinished on the UI thread, and only once because of enterAnimatable.
         */
        private void enterWithAnimation() {
            String location = MarketingDialogFragment.this.marketingMessage.getLocation();
            if ("center".equals(location)) {
                container.startAnimation(animCenterIn);
            } else if ("full".equals(location)) {
                container.startAnimation(animFullIn);
            } else if ("top".equals(location)) {
                container.startAnimation(animTopIn);
            } else if ("bottom".equals(location)) {
                container.startAnimation(animBottomIn);
            }
        }

        /**
         * Frees the generated button bitmap, and destroys the web view after detaching it. Either
         * may be null if the constructor returned early.
         */
        @Override
        protected void onStop() {
            if (closeButton != null) {
                closeButton.release();
            }
            if (webView != null) {
                dialogLayout.removeView(webView);
                webView.destroy();
            }
            super.onStop();
        }

        /**
         * Back is always consumed; it starts the exit animation only on the first close request,
         * so the dialog never closes without animating.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (exitAnimatable.getAndSet(false)) {
                    dismissWithAnimation();
                }
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

    }

}
