/*
 * Drives in-app marketing end to end against the test server. Campaigns with zipped one-page HTML
 * creatives are published there, fetched into the local marketing database and merged on a later
 * fetch. At session start the matching creative is shown in a dialog fragment whose WebView and
 * window place it at its position. Clicks, impressions and cached payments are sent through
 * background uploaders. The helpers build campaign JSON, start the SDK with an activity in the
 * foreground, and wait on the dialog, the main looper and the uploader, in that order, before
 * asserting.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.MarketingDbHelper;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.internal.marketing.TestMessageListActivity;
import com.dalvomex.standin.StandInMarketing;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MarketingTest extends SdkTestBase {

    /**
     * Handle on the server's marketing side for the current test: it publishes campaigns and
     * creatives and counts queries, downloads and analytics.
     */
    private StandInMarketing market;

    @Before
    public void marketing() {
        market = StandInMarketing.of(server);
    }

    /**
     * A page with one link whose href is a las click URL carrying a shop link. Tests compare the
     * loaded HTML with this exact string, so the creative must be shown unchanged.
     */
    private static String page(String name) {
        return "<html><head></head><body><a href=\"las://click?url=http://shop.example/" + name + "\">" + name
                + "</a></body></html>";
    }

    /**
     * The archive holds a single index.html entry. Closing the ZipOutputStream writes the
     * archive's closing records, so the bytes are read only after the try block ends.
     */
    private static byte[] zip(String page) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(page.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /**
     * Gives phone and tablet the same URL and the same 300x100 size, so either device form finds
     * content and a size.
     */
    private static JSONObject creative(String position, String url) throws Exception {
        JSONObject size = new JSONObject().put("width", 300).put("height", 100);
        return new JSONObject().put("position", position)
                .put("content", new JSONObject().put("phone", new JSONObject().put("url", url))
                        .put("tablet", new JSONObject().put("url", url)))
                .put("size", new JSONObject().put("phone", size).put("tablet", size));
    }

    /** Stores a campaign of one creative, running from 0 to end, for the event, seen by all. */
    private JSONObject campaign(String id, String position, String url, long end, String event) throws Exception {
        // The creative is keyed "creative-" plus the id. A targetPer of 100 with status running
        // makes the campaign apply to every install.
        JSONObject creative = creative(position, url);
        JSONObject campaign = new JSONObject().put("objectId", id).put("title", "Title " + id).put("type", "inapp")
                .put("status", "running").put("start", 0).put("end", end).put("targetPer", 100)
                .put("targetEvent", new JSONArray().put(event))
                .put("creativeList", new JSONObject().put("creative-" + id, creative));
        market.addCampaign(campaign);
        return campaign;
    }

    private JSONObject campaign(String id, String position) throws Exception {
        // Uploads the zipped page and uses end -1 with the session-start event. The tests show
        // such a campaign is displayed, unlike end 1000, which counts as expired.
        return campaign(id, position, market.putCreative(id, zip(page(id))), -1, MarketingHandler.EVENT_NAME_SESSION_START);
    }

    private DalvoMex.Options marketingOptions() {
        DalvoMex.Options options = options();
        options.marketingEnable = true;
        return options;
    }

    /** Starts the SDK with a session strategy and brings an activity to the foreground. */
    private ActivityController<FragmentActivity> foreground() {
        DalvoMex.Options options = marketingOptions();
        // Session auto-tracking makes the resume below begin a session, which raises the
        // session-start event the campaigns target.
        options.autoTrackStrategy = DalvoMex.AUTO_TRACK_SESSION;
        start(options);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        // The display activity is set before start, resume and visible, so the dialog raised by
        // the session start attaches to it.
        MLMarketing.setInAppMessageDisplayActivity(controller.get());
        return controller.start().resume().visible();
    }

    private static MarketingDialogFragment dialogOf(FragmentActivity activity) {
        // The dialog fragment is found by the tag ml_marketing_dialog, and is null once dismissed.
        return (MarketingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ml_marketing_dialog");
    }

    private static Dialog awaitDialog(FragmentActivity activity) {
        waitFor(() -> dialogOf(activity) != null);
        return dialogOf(activity).getDialog();
    }

    private static void dismiss(FragmentActivity activity) {
        dialogOf(activity).dismiss();
        waitFor(() -> dialogOf(activity) == null);
    }

    private static WebView webViewOf(Dialog dialog) {
        // The dialog's WebView is looked up by view id 2.
        return dialog.findViewById(2);
    }

    /** Gives work already under way time to reach the main looper, then runs it. */
    private static void settle() throws InterruptedException {
        // The sleep lets background threads post their results to the main looper. The idle then
        // runs what they posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued tracking, then waits until each entry it cached has been sent. */
    private static void flushAnalytics() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The uploader is read from a private static field. get() on an empty task blocks until
        // that task has run on it.
        ExecutorService uploader = ReflectionHelpers.getStaticField(MarketingEvent.class, "sUploader");
        uploader.submit(() -> { }).get();
    }

    @Test
    public void campaignsAreFetchedStoredAndMergedOnASecondFetch() throws Exception {
        // The campaign exists before start, so the first fetch at start finds it and writes it to
        // the database file.
        JSONObject first = campaign("c1", "top");
        start(marketingOptions());
        waitFor(() -> MLMarketing.getCampaignList().size() == 1);
        assertTrue(context.getDatabasePath(MarketingDbHelper.DATABASE_NAME).exists());
        Campaign stored = MLMarketing.getCampaignList().get(0);
        assertTrue(stored.isValid());
        assertEquals("creative-c1", stored.getTargetCreativeId());

        // Republishes c1 with a new title and adds c2. After the second fetch, c1 keeps its local
        // id and percent while taking the new title, and c2 follows it in the list.
        market.clearCampaigns();
        first.put("title", "New title");
        market.addCampaign(first);
        campaign("c2", "bottom");
        MLMarketing.fetchNewCampaignList();
        waitFor(() -> MLMarketing.getCampaignList().size() == 2);
        Campaign merged = MLMarketing.getCampaignList().get(0);
        assertEquals(stored.getId(), merged.getId());
        assertEquals(stored.getPercent(), merged.getPercent());
        assertEquals("New title", merged.getTitle());
        assertEquals("c2", MLMarketing.getCampaignList().get(1).getObjectId());
        assertNull(MLMarketing.findEvent(MarketingHandler.EVENT_NAME_SESSION_START));
        // Every store query has closed its cursor.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String trace = Arrays.toString(open.getStackTrace());
            assertFalse(trace, String.valueOf(open.getMessage()).contains("Cursor") && trace.contains(".internal.marketing."));
        }
    }

    @Test
    public void sessionStartShowsTheSessionStartCampaignsCreativeInItsPosition() throws Exception {
        campaign("c1", "top");
        FragmentActivity activity = foreground().get();
        Dialog dialog = awaitDialog(activity);
        assertTrue(dialog.isShowing());
        // The creative loads as the exact page, and a top creative sets a negative window y. The
        // creative is downloaded once.
        assertEquals(page("c1"), shadowOf(webViewOf(dialog)).getLastLoadDataWithBaseURL().data);
        assertTrue(dialog.getWindow().getAttributes().y < 0);
        assertEquals("c1", MLMarketing.getTargetCampaignIdForTest());
        assertEquals(1, market.downloads("c1"));
        // The page's close link dismisses the message.
        WebViewClient client = shadowOf(webViewOf(dialog)).getWebViewClient();
        // The page must report finished before the link is handled. The close link is then taken
        // by returning true, and the dismissal runs within a second of looper time.
        client.onPageFinished(webViewOf(dialog), "about:blank");
        assertTrue(client.shouldOverrideUrlLoading(webViewOf(dialog), "las://click?url=las://close"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> dialogOf(activity) == null);
        // Sends the events tracked by this display before the test ends.
        flushAnalytics();
    }

    @Test
    public void aSessionResetsOnlyAfterMoreThanSessionContinueTimeAway() throws Exception {
        campaign("c1", "top");
        ActivityController<FragmentActivity> controller = foreground();
        FragmentActivity activity = controller.get();
        awaitDialog(activity);
        dismiss(activity);

        // Twenty seconds away is not enough to start a new session. Once the server has seen a
        // third query, settle gives any dialog time to appear, and none does.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        controller.restart().resume();
        waitFor(() -> market.queries() == 3);
        settle();
        assertNull(dialogOf(activity));

        // Thirty-one seconds away starts a new session, so the message shows again. The download
        // count stays at 1, so the creative is not fetched a second time.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        controller.restart().resume();
        assertTrue(awaitDialog(activity).isShowing());
        assertEquals(1, market.downloads("c1"));
    }

    @Test
    public void closeBridgeDismissesAndClickAndImpressionReachTheServer() throws Exception {
        campaign("c1", "bottom");
        FragmentActivity activity = foreground().get();
        WebView webView = webViewOf(awaitDialog(activity));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageFinished runs twice, yet exactly two events reach the server: the click's type 0
        // and one type 2 event carrying the creative.
        client.onPageFinished(webView, "about:blank");
        client.onPageFinished(webView, "about:blank");
        client.shouldOverrideUrlLoading(webView, "las://click?url=http://shop.example/c1");
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> market.analytics().size() == 2);
        TreeMap<String, JSONObject> events = new TreeMap<>();
        for (Object sent : market.analytics()) {
            events.put(((JSONObject) sent).getString("eventType"), (JSONObject) sent);
        }
        assertEquals("[0, 2]", events.keySet().toString());
        assertEquals("creative-c1", events.get("2").getString("creative"));
        JSONObject click = events.get("0");
        assertEquals("c1", click.getString("campaignId"));
        assertEquals("Title c1", click.getString("title"));
        assertEquals("creative-c1", click.getString("creative"));
        assertEquals("inapp", click.getString("campaignType"));
        assertEquals(MLInstallation.getCurrentInstallationId(), click.getString("appUserId"));
        // The click event carries exactly nine keys.
        assertEquals(9, click.length());
        // Entries cached together, beside an empty and a broken one, are each sent, and then all removed.
        MLLocalCache cache = ReflectionHelpers.getStaticField(MarketingEvent.class, "sCacheStore");
        // Two entries with empty and unparsable data go into the analytics cache beside the two
        // tracked below. Only the two tracked events are added to the server count (2 + 2 = 4),
        // and pullAll then finds the cache empty.
        for (String data : new String[] {"", "{broken"}) {
            IMLCache.Entry bad = IMLCache.Entry.createEntry(MarketingEvent.MARKETING, "2.0");
            bad.data = data;
            cache.put(bad);
        }
        MarketingMessage again = new MarketingMessage();
        again.setFromCampaign(MLMarketing.getCampaignList().get(0));
        MLMarketing.trackEventWithAction(again, MarketingHandler.EVENT_TYPE_IMPRESSION);
        MLMarketing.trackEventWithAction(again, MarketingHandler.EVENT_TYPE_CLICK);
        flushAnalytics();
        assertEquals(4, market.analytics().size());
        assertNull(cache.pullAll(50));
        // A click on a link of another scheme is taken, not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "las://click?url=shop://c1"));
        // Sends anything tracked by the click on the shop link.
        flushAnalytics();

        // The page's JavaScript interface is registered as las. Its close method is called by
        // reflection, with access forced, and dismisses the dialog like the close link does.
        Object bridge = shadowOf(webView).getJavascriptInterface("las");
        Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> dialogOf(activity) == null);
    }

    @Test
    public void anExpiredCampaignOrOneForAnotherEventShowsNothing() throws Exception {
        // One campaign has an end of 1000, and the other targets a Purchase event. After both
        // fetches nothing is shown, no session-start event is found, and neither creative is
        // downloaded.
        campaign("old", "top", market.putCreative("old", zip(page("old"))), 1000, MarketingHandler.EVENT_NAME_SESSION_START);
        campaign("buy", "top", market.putCreative("buy", zip(page("buy"))), -1, "Purchase");
        FragmentActivity activity = foreground().get();
        waitFor(() -> market.queries() == 2 && MLMarketing.getCampaignList().size() == 2);
        settle();
        assertNull(dialogOf(activity));
        assertNull(MLMarketing.findEvent(MarketingHandler.EVENT_NAME_SESSION_START));
        assertEquals(0, market.downloads("old") + market.downloads("buy"));
    }

    @Test
    public void testMessageListShowsEachStoredCreativeWithItsLabelPageAndPosition() throws Exception {
        // Three campaigns, with a second creative named full added to bottom, make four list rows
        // labelled "title ~ creative id".
        campaign("top", "top");
        campaign("center", "center");
        JSONObject two = campaign("bottom", "bottom");
        two.getJSONObject("creativeList").put("creative-full", creative("full", market.putCreative("full", zip(page("full")))));
        start(marketingOptions());
        waitFor(() -> MLMarketing.getCampaignList().size() == 3);
        // setup() takes the list activity through create, start and resume, so its list fragment
        // is attached before the rows are read.
        ActivityController<TestMessageListActivity> controller = Robolectric.buildActivity(TestMessageListActivity.class).setup();
        TestMessageListActivity activity = controller.get();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment")).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(list.getItemAtPosition(i).toString());
        Collections.sort(labels);
        assertEquals(List.of("Title bottom ~ creative-bottom", "Title bottom ~ creative-full",
                "Title center ~ creative-center", "Title top ~ creative-top"), labels);
        for (int i = 0; i < 4; i++) {
            String label = list.getItemAtPosition(i).toString();
            // The position comes from the label text after its last '-'. For example "Title bottom
            // ~ creative-full" gives full.
            String position = label.substring(label.lastIndexOf('-') + 1);
            list.performItemClick(null, i, i);
            Dialog dialog = awaitDialog(activity);
            assertEquals(page(position), shadowOf(webViewOf(dialog)).getLastLoadDataWithBaseURL().data);
            WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
            ViewGroup.MarginLayoutParams web = (ViewGroup.MarginLayoutParams) webViewOf(dialog).getLayoutParams();
            // Classifies the placement: a negative y means top and a positive y bottom. With y at
            // 0, a left margin on the WebView means center, and none means full.
            String shown = window.y < 0 ? "top" : window.y > 0 ? "bottom" : web.leftMargin > 0 ? "center" : "full";
            assertEquals(position, shown);
            dismiss(activity);
        }
        // A recreated screen keeps its one list.
        assertEquals(1, controller.recreate().get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anEmptyCampaignListOrAMissingCreativeShowsNothing() throws Exception {
        // With no campaigns published, two queries arrive and nothing is shown.
        ActivityController<FragmentActivity> controller = foreground();
        FragmentActivity activity = controller.get();
        waitFor(() -> market.queries() == 2);
        settle();
        assertTrue(MLMarketing.getCampaignList().isEmpty());
        assertNull(dialogOf(activity));

        // This campaign's creative URL points at a path the server never stored. After a new
        // session the download is tried once, and no dialog appears.
        campaign("gone", "top", server.baseUrl() + "/creatives/gone", -1, MarketingHandler.EVENT_NAME_SESSION_START);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        controller.restart().resume();
        waitFor(() -> market.downloads("gone") == 1);
        settle();
        assertNull(dialogOf(activity));

        // A host that answers 404 with no body fails the download without a throw.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 404 with no response body.
        host.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        host.start();
        try {
            FileHandle zip = FileHandles.absolute(new File(context.getCacheDir(), "none.zip"));
            // downloadFile is private and is reached by reflection. It returns false for the 404
            // rather than throwing.
            assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(MLMarketing.marketingHandler, "downloadFile",
                    ClassParameter.from(String.class, "http://127.0.0.1:" + host.getAddress().getPort() + "/none"),
                    ClassParameter.from(FileHandle.class, zip)));
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void aBrokenCachedPaymentIsDroppedAndTheOthersAreSent() throws Exception {
        start(options());
        // Puts an entry with unparsable data into the payment cache before saving a valid payment.
        MLLocalCache cache = ReflectionHelpers.getStaticField(PaymentEvent.class, "sCacheStore");
        IMLCache.Entry broken = IMLCache.Entry.createEntry(PaymentEvent.PAYMENT, "2.0");
        broken.data = "{broken";
        cache.put(broken);
        PaymentEvent.savePayment(new JSONObject().put("amount", 3));
        // A fresh PaymentEvent's onEvent sends the cache. Only the valid payment arrives, as a
        // batch of one, and the cache is then empty.
        ReflectionHelpers.callConstructor(PaymentEvent.class).onEvent(null);
        assertEquals("[[{\"amount\":3}]]", market.analytics().toString());
        assertNull(cache.pullAll(50));
    }
}
