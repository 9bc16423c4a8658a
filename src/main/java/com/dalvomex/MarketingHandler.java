/*
 * Handler that picks a campaign when an event message arrives, downloads the campaign's creative
 * as a zip, unpacks it and shows it in a dialog fragment; it also records click and impression
 * messages as marketing analytics. EVENT messages go to findMatchedCampaign, which saves the
 * chosen campaign for that event and passes a MarketingMessage to showMarketingMessageIfAvailable.
 * The download and unzip run on a one-thread executor, and the dialog is then posted back to this
 * handler's looper. Zip files and html folders are named by the MD5 of the creative URL, so the
 * same URL reuses the same files, and nothing is shown until setFragmentManager has been called.
 */
package com.dalvomex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.Creative;
import com.dalvomex.internal.marketing.EventEntity;
import com.dalvomex.internal.marketing.MarketingMessage;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class MarketingHandler extends Handler {

    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    /**
     * One thread, so downloads and unzips run one at a time and downloadSeen is only touched from
     * this thread.
     */
    private ExecutorService service = Executors.newFixedThreadPool(1);

    /**
     * The default strategy skips a download when the URL was already fetched or its zip file
     * already exists.
     */
    private int downloadStrategy = DOWNLOAD_WHEN_APP_OPEN_STRATEGY;

    private static final String TAG = "ML[MarketingHandler]";

    private static final int DEFAULT_TIMEOUT = 15 * 1000;
    private static final String TAG_DIALOG = "ml_marketing_dialog";
    private static final String ZIP_DIR_NAME = "marketing_zip";
    private static final String HTML_DIR_NAME = "marketing_html";

    private static final String FIELD_EVENT_TYPE = "eventType";
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_CAMPAIGN_ID = "campaignId";
    private static final String FIELD_APP_VERSION = "appVersion";
    private static final String FIELD_OS_VERSION = "osVersion";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_APP_USER_ID = "appUserId";
    private static final String FIELD_CREATIVE = "creative";
    private static final String FIELD_CAMPAIGN_TYPE = "campaignType";

    static final int DOWNLOAD_EVERYTIME_STRATEGY = 100;
    static final int DOWNLOAD_WHEN_APP_OPEN_STRATEGY = 200;

    static final int APP_OPEN = 1000;
    static final int EVENT = 1001;

    static final String EVENT_NAME_SESSION_START = "Session Start";

    static final int EVENT_TYPE_UNDEFINED = 100;
    static final int EVENT_TYPE_CLICK = 0;
    static final int EVENT_TYPE_IMPRESSION = 2;
    static final int EVENT_TYPE_SEND = 3;

    /**
     * Base folders in the cache dir; getTargetZipFile and getTargetHtmlDir add the MD5 of a
     * creative URL beneath them.
     */
    private FileHandle zipDir = DalvoMex.getSubCacheDir(ZIP_DIR_NAME);
    private FileHandle htmlDir = DalvoMex.getSubCacheDir(HTML_DIR_NAME);

    private FragmentManager fragmentManager;

    /**
     * Object id of the last campaign chosen by findMatchedCampaign, written on the looper thread
     * and read through getTargetCampaignId.
     */
    private String targetCampaignId;


    /**
     * Keys are creative URLs fetched successfully under DOWNLOAD_WHEN_APP_OPEN_STRATEGY during
     * this handler's life; each value repeats its key.
     */
    private Map<String, String> downloadSeen = new HashMap<String, String>();

    public MarketingHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns false when the zip does not exist or any IO error occurs, closing included.
     * Directory entries become folders, and file entries are streamed from the current entry into
     * a file under targetDir. An entry whose resolved path falls outside targetDir, such as one
     * named "../x", is logged and skipped rather than written.
     */
    static public boolean decompressFile(FileHandle zipFile, FileHandle targetDir){
        if (!zipFile.exist()) return false;
        ZipInputStream inputStream = null;
        try{
            inputStream = new ZipInputStream(zipFile.getInputStream());
            for (ZipEntry entry = inputStream.getNextEntry(); entry!= null; entry = inputStream.getNextEntry()) {
                File baseDir = new File(targetDir.getFile().getAbsolutePath());
                if (!isInsideDir(baseDir, new File(baseDir, entry.getName()))) {
                    MLLog.e(TAG, "Skip zip entry outside target dir: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    FileHandles.absolute(targetDir, entry.getName()).mkDirs();
                } else {
                    // Only the root target folder is created here before the entry is written.
                    File targetFile = new File(targetDir.getFile().getAbsolutePath());
                    targetFile.mkdirs();
                    FileUtils.copyTo(inputStream, FileHandles.absolute(new File(targetFile, entry.getName())).getOutputStream());
                    inputStream.closeEntry();
                }
            }
        } catch (IOException ioE){
            MLLog.e(TAG, ioE);
            return false;
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, so ".." parts are resolved first; adding the separator stops a
     * base of "/c/html" from matching "/c/html2/a".
     */
    private static boolean isInsideDir(File baseDir, File candidate) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = candidate.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    void queueMessage(Message msg){
        sendMessage(msg); //Handler.sendMessage()
    }

    @Override
    public void handleMessage(Message msg) {
        MLLog.i(TAG, "Handle message " + msg.what + " - " + msg.obj);

        // For EVENT, obj holds the event name. For click and impression, obj holds a
        // MarketingMessage, and msg.what is logged as text, so a click is logged as "0" and an
        // impression as "2". Any other what value is ignored.
        switch (msg.what){
            case EVENT:
                List<Campaign> savedCampaignList = MLMarketing.getCampaignList();
                if (savedCampaignList == null || savedCampaignList.isEmpty()) return;
                findMatchedCampaign(savedCampaignList, (String)msg.obj);

                break;
            case EVENT_TYPE_CLICK:
            case EVENT_TYPE_IMPRESSION:
                log(((MarketingMessage)msg.obj).getFromCampaign(), ""+msg.what);
                break;
        }
    }

    /**
     * Looks up the campaign stored for this event, collects the valid campaigns that match it,
     * picks one, stores that pick for the event and starts showing its target creative.
     */
    private void findMatchedCampaign(List<Campaign> campaignList, String event){
        EventEntity eventEntity = MLMarketing.findEvent(event);
        String previousMatchedCampaignId = null;
        if(eventEntity != null) previousMatchedCampaignId = eventEntity.getCampaignId();
        MLLog.i(TAG, "PreviousMatchedCampaignId is " + previousMatchedCampaignId);

        List<Campaign> matchedCampaignList = new ArrayList<Campaign>();

        // When the previously stored campaign is valid and matches again, the list is cut down to
        // that one campaign and the loop stops, so the earlier pick is kept.
        for(Campaign item : campaignList){
            if(item.isValid() && item.matchesEvent(event)){
                matchedCampaignList.add(item);
                // the campaign matched last time for this event wins over all others
                if(previousMatchedCampaignId!=null && previousMatchedCampaignId.equals(item.getObjectId())){
                    matchedCampaignList.clear();
                    matchedCampaignList.add(item);
                    break;
                }
            }
        }
        if(matchedCampaignList.isEmpty()) return;

        // pick one of the matched campaigns at random
        Campaign result = matchedCampaignList.get(new Random().nextInt(matchedCampaignList.size()));
        if(result == null) return;
        if(eventEntity == null) eventEntity = new EventEntity();

        // Saving the pick makes the next call for the same event choose the same campaign while it
        // stays valid and still matches.
        eventEntity.setCampaignId(result.getObjectId());
        eventEntity.setEventId(event);
        MLMarketing.updateEvent(eventEntity);

        targetCampaignId = result.getObjectId();
        showMarketingMessageIfAvailable(createMarketingMessage(result, result.getTargetCreative()));
    }

    /**
     * Runs on the service thread and stops at the first failed step: download, then unzip, then
     * display.
     */
    void showMarketingMessageIfAvailable(final MarketingMessage marketingMessage){
        service.execute(new Runnable() {
            @Override
            public void run() {

                if (!downloadMessageIfNeeded(marketingMessage)) return;

                FileHandle zipFile = getTargetZipFile(marketingMessage);
                FileHandle htmlDir = getTargetHtmlDir(marketingMessage);

                if(!decompressFile(zipFile,htmlDir)) return;

                // The unpacked archive is expected to hold index.html at its root.
                marketingMessage.setHtmlPath(htmlDir.getFile().getAbsolutePath()+"/index.html");
                displayCampaign(marketingMessage);

            }
        });
    }

    /**
     * Tablet devices get the creative's tablet URL and size, other devices the phone URL and size;
     * the position is the same either way.
     */
    private MarketingMessage createMarketingMessage(Campaign campaign, Creative creative){
        MarketingMessage m = new MarketingMessage();
        m.setFromCampaign(campaign);
        m.setCampaignId(campaign.getObjectId());
        m.setLocation(creative.getPosition());
        if(DeviceInfo.isTabletDevice(DalvoMex.getApplicationContext())) {
            m.setUrl(creative.getTabletUrl());
            m.setWidth(creative.getTabletWidth());
            m.setHeight(creative.getTabletHeight());
        } else {
            m.setUrl(creative.getPhoneUrl());
            m.setWidth(creative.getPhoneWidth());
            m.setHeight(creative.getPhoneHeight());
        }
        return m;
    }

    /**
     * Does nothing without a FragmentManager or while a dialog with TAG_DIALOG is already present,
     * so only one message shows at a time. It is called from the service thread, so showing the
     * dialog is posted to the handler's looper.
     */
    private void displayCampaign(final MarketingMessage m){
        if (fragmentManager == null)return;
        Fragment dialog = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (dialog != null) return;
        post(new Runnable() {
            @Override
            public void run() {
                MarketingDialogFragment.newInstance(m).show(fragmentManager, TAG_DIALOG);  //这句话就是打开dialog的方法

                // Running pending transactions at once adds the fragment right away, so the next
                // findFragmentByTag check sees it.
                fragmentManager.executePendingTransactions();
            }
        });
    }

    /**
     * Builds one JSON record from the campaign, device and installation and hands it to
     * MarketingEvent.saveCampaign for caching and upload. Returns without logging when analytics
     * is disabled. A JSONException from any put is turned into an unchecked error by
     * encodeJsonError and thrown.
     */
    private void log(Campaign campaign, String eventType){
        if(!DalvoMex.sOptions.analyticsEnable) return;
        JSONObject object = new JSONObject();

        try {
            object.put(FIELD_UUID, MLUtils.getUUID());
        } catch (JSONException e){
            throw MLExceptionHandler.encodeJsonError(FIELD_UUID, e);
        }

        try {
            object.put(FIELD_CAMPAIGN_ID, campaign.getObjectId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CAMPAIGN_ID, e);
        }

        try {
            object.put(FIELD_APP_VERSION, ManifestInfo.getAppVersion(DalvoMex.getApplicationContext()));
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_APP_VERSION, e);
        }

        try {
            object.put(FIELD_OS_VERSION, DeviceInfo.getOSVersion());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_OS_VERSION, e);
        }

        try {
            object.put(FIELD_TITLE, campaign.getTitle());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_TITLE, e);
        }

        try {
            object.put(FIELD_APP_USER_ID, MLInstallation.getCurrentInstallationId());
        } catch (JSONException e){
            throw MLExceptionHandler.encodeJsonError(FIELD_CAMPAIGN_ID, e);
        }

        try {
            object.put(FIELD_CREATIVE, campaign.getTargetCreativeId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CREATIVE, e);
        }

        try {
            object.put(FIELD_CAMPAIGN_TYPE, campaign.getType());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_CAMPAIGN_TYPE, e);
        }

        try {
            object.put(FIELD_EVENT_TYPE, eventType);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(FIELD_EVENT_TYPE, e);
        }

        MarketingEvent.saveCampaign(object);
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    /**
     * Dismisses the fragment under TAG_DIALOG only when it is a MarketingDialogFragment;
     * otherwise, or without a FragmentManager, nothing happens.
     */
    public void dismissCurrentInAppMessage() {
        if (fragmentManager == null) return;
        Fragment oldFragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (oldFragment == null || !(oldFragment instanceof MarketingDialogFragment)) {
            return;
        }

        ((MarketingDialogFragment) oldFragment).dismiss();
    }


    //是否下载传入的所有campaigns,下载的话底下传入的map会记下谁被下载过了
    private boolean downloadMessageIfNeeded(final MarketingMessage marketingMessage) {
        // Under DOWNLOAD_WHEN_APP_OPEN_STRATEGY, a URL already in downloadSeen or an existing zip
        // returns true with no network call. A successful download records the URL, and a failed
        // one removes it. Any other strategy downloads every time and writes over the same zip
        // file.
        FileHandle zipFile = getTargetZipFile(marketingMessage);

        if(downloadStrategy == DOWNLOAD_WHEN_APP_OPEN_STRATEGY){
            //download_when_app_open_strategy
            if(downloadSeen.containsKey(marketingMessage.getUrl()) || zipFile.exist()) return true;
            if(downloadFile(marketingMessage.getUrl(), zipFile)){
                downloadSeen.put(marketingMessage.getUrl(), marketingMessage.getUrl());
                return true;
            } else {
                downloadSeen.remove(marketingMessage.getUrl());
                return false;
            }
        }

        return downloadFile(marketingMessage.getUrl(), zipFile);
    }

    private boolean downloadFile(String url, FileHandle file){
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            if(!url.startsWith("http")) {
                url = "http://" + url;
            }
            URL httpUrl = new URL(url);
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                in = urlConnection.getErrorStream();
                byte[] b = new byte[1024];
                int len;
                StringBuilder sb = new StringBuilder();
                // The error stream can be null, in which case the loop is skipped and the error
                // message is built from an empty body.
                while (in != null && (len = in.read(b)) > 0) {
                    sb.append(new String(b, 0, len));
                }

                MLServerException exception = MLExceptionHandler.apiError(sb.toString());
                exception.setHttpStatusCode(urlConnection.getResponseCode());
                MLLog.e(TAG, exception.getMessage());
                return false;
            } else {
                in = urlConnection.getInputStream();
            }
            FileUtils.copyTo(in, file.getOutputStream());
        } catch (IOException exception) {
            MLLog.e(TAG, exception.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exception) {
                    //ignored
                }
            }

            // The stream and connection are released in finally on success, on a non-200 status
            // and on an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return true;
    }

    /**
     * The same URL always maps to the same folder, so unpacking again writes into that folder.
     */
    private FileHandle getTargetHtmlDir(MarketingMessage marketingMessage){
        return FileHandles.absolute(htmlDir, Md5.encode(marketingMessage.getUrl()));
    }

    private FileHandle getTargetZipFile(MarketingMessage marketingMessage){
        return FileHandles.absolute(zipDir, Md5.encode(marketingMessage.getUrl()));
    }

    /**
     * Null until findMatchedCampaign has chosen a campaign.
     */
    String getTargetCampaignId() {
        return targetCampaignId;
    }

}
