package com.dalvomex;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.marketing.Campaign;
import com.dalvomex.internal.marketing.CampaignDao;
import com.dalvomex.internal.marketing.CampaignEntity;
import com.dalvomex.internal.marketing.Creative;
import com.dalvomex.internal.marketing.EventDao;
import com.dalvomex.internal.marketing.EventEntity;
import com.dalvomex.internal.marketing.MarketingDbHelper;
import com.dalvomex.internal.marketing.MarketingMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app marketing: keeps the campaign list from the server in the local store and shows the
 * campaign matched to an event over the activity set by setInAppMessageDisplayActivity.
 */
public final class MLMarketing {

    private static final String TAG = "ML[MLMarketing]";

    public enum InAppMessageDismissButtonLocation {
        LEFT, RIGHT
    }

    /**
     * Must be set before the methods that queue or show messages, since they use it without a null
     * check.
     */
    static MarketingHandler marketingHandler;

    private static CampaignDao campaignDao;
    private static EventDao eventDao;
    /**
     * Held weakly, so this static field does not keep a finished activity alive.
     */
    private static WeakReference<FragmentActivity> displayActivity;

    private MLMarketing() {
    }

    /**
     * Opens the campaign store and fetches the current campaign list.
     */
    static void initialize(Context context) {
        // Uses the application context, so the store never holds on to an activity.
        MarketingDbHelper dbHelper = new MarketingDbHelper(context.getApplicationContext());
        campaignDao = new CampaignDao(dbHelper);
        eventDao = new EventDao(dbHelper);
        // The DAOs are set first, because saving the fetched list needs campaignDao.
        fetchNewCampaignList();
    }

    /**
     * Fetches a new campaign list, then hands the "Session Start" event to the handler, which
     * matches it against the stored campaigns whether or not the fetch succeeded.
     */
    static void triggerSessionStart() {
        fetchCampaignList(MarketingHandler.EVENT_NAME_SESSION_START);
    }

    static void fetchNewCampaignList() {
        fetchCampaignList(null);
    }

    private static void fetchCampaignList(final String event) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                Command command = MarketingCommandCreator.constructFindCampaigns(new MLCallback<List<Campaign>>() {
                    @Override
                    void internalDone(List<Campaign> campaigns, MLException e) {
                        // On failure, the stored list is left as it is.
                        if (e != null) {
                            MLLog.e(TAG, "Unable to fetch the campaign list: " + e.getMessage());
                        } else {
                            saveCampaigns(campaigns);
                        }
                        // Only a session start passes an event; a plain fetch queues nothing.
                        if (event != null) {
                            marketingHandler.queueMessage(marketingHandler.obtainMessage(MarketingHandler.EVENT, event));
                        }
                    }
                });
                // The result is stored on this background thread.
                command.callbackOn(null);
                command.execute();
            }
        });
    }

    /**
     * A campaign seen before keeps its stored percent and creative, so whether this installation
     * sees it stays the same across fetches; a new one rolls a percent in [0, 100) and picks one of
     * its creatives at random. It is visible when the percent is below its targetPer.
     */
    private static void saveCampaigns(List<Campaign> campaigns) {
        Map<String, CampaignEntity> stored = new HashMap<>();
        // Stored entities indexed by object id, for lookup while the new list is processed.
        for (CampaignEntity entity : campaignDao.findAll(campaigns)) {
            stored.put(entity.getObjectId(), entity);
        }
        Random random = new Random();
        for (Campaign campaign : campaigns) {
            CampaignEntity entity = stored.get(campaign.getObjectId());
            // Example: with targetPer 30, a roll from 0 to 29 makes the campaign visible, so about
            // 30 in 100 installations see it.
            int percent = entity == null ? random.nextInt(100) : entity.getPercent();
            campaign.setPercent(percent);
            campaign.setVisibility(percent < campaign.getTargetPer()
                    ? Campaign.VISIBLE_BY_THE_INSTALLATION : Campaign.INVISIBLE_BY_THE_INSTALLATION);
            // If the stored creative id is no longer in the campaign, this gives null and a new
            // creative is drawn below.
            Creative creative = entity == null ? null : findCreative(campaign, entity.getCreativeId());
            // A campaign without creatives keeps a null target creative.
            if (creative == null && campaign.hasCreativeList()) {
                List<Creative> creatives = campaign.getCreativeList();
                creative = creatives.get(random.nextInt(creatives.size()));
            }
            campaign.setTargetCreative(creative);
        }
        // Percent, visibility and creative are all set before the write, so they are stored
        // together.
        campaignDao.insertOrUpdate(campaigns);
    }

    /**
     * The stored campaigns, each with its target creative and marked valid when it is visible to
     * this installation, has a creative and is running now.
     */
    static List<Campaign> getCampaignList() {
        List<Campaign> campaigns = new ArrayList<>();
        // One timestamp for the whole loop, so every campaign is judged against the same moment.
        long now = System.currentTimeMillis();
        for (CampaignEntity entity : campaignDao.findAll()) {
            Campaign campaign;
            try {
                // A row whose metadata does not parse is logged and skipped; the remaining rows
                // still load.
                campaign = Campaign.fromJSON(new JSONObject(entity.getMetaData()));
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to parse the stored campaign " + entity.getObjectId(), e);
                continue;
            }
            // The locally stored id, percent, visibility and creative take precedence over the
            // fetched metadata.
            campaign.setId(entity.getId());
            campaign.setPercent(entity.getPercent());
            campaign.setVisibility(entity.getVisibility());
            campaign.setTargetCreative(findCreative(campaign, entity.getCreativeId()));
            campaign.setIsValid(campaign.getVisibility() == Campaign.VISIBLE_BY_THE_INSTALLATION
                    && campaign.hasTargetCreative() && campaign.isDuringStartAndEnd(now));
            campaigns.add(campaign);
        }
        return campaigns;
    }

    private static Creative findCreative(Campaign campaign, String creativeId) {
        // Returns null when no creative was stored or the campaign has no creatives.
        if (creativeId == null || !campaign.hasCreativeList()) {
            return null;
        }
        for (Creative creative : campaign.getCreativeList()) {
            if (creativeId.equals(creative.getObjectId())) {
                return creative;
            }
        }
        return null;
    }

    /**
     * Needs initialize to have run; eventDao is null before then.
     */
    static EventEntity findEvent(String event) {
        return eventDao.find(event);
    }

    static void updateEvent(EventEntity eventEntity) {
        eventDao.insertOrUpdate(eventEntity);
    }

    /**
     * Queues a click (0) or an impression (2) of the message for the analytics log.
     */
    static void trackEventWithAction(MarketingMessage message, int action) {
        marketingHandler.queueMessage(marketingHandler.obtainMessage(action, message));
    }

    /**
     * Messages are shown over this activity until clearInAppMessageDisplayActivity; call it from
     * onResume.
     */
    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
        // activity must not be null; its fragment manager is read right away.
        displayActivity = new WeakReference<>(activity);
        marketingHandler.setFragmentManager(activity.getSupportFragmentManager());
    }

    /**
     * Dismisses the message shown over the display activity and stops showing messages; call it
     * from onPause.
     */
    public static void clearInAppMessageDisplayActivity() {
        // Skips the dismiss when there is no display activity or it has already been collected.
        if (displayActivity != null && displayActivity.get() != null) {
            marketingHandler.dismissCurrentInAppMessage();
        }
        displayActivity = null;
        marketingHandler.setFragmentManager(null);
    }

    static void displayMessageForTest(MarketingMessage message) {
        marketingHandler.showMarketingMessageIfAvailable(message);
    }

    /**
     * Empties both stores; needs initialize to have run first.
     */
    static void clearForTest() {
        campaignDao.clearForTest();
        eventDao.clearForTest();
    }

    static String getTargetCampaignIdForTest() {
        return marketingHandler.getTargetCampaignId();
    }
}
