/*
 * Lists one row per creative of every stored campaign and lets a tap display that row's message.
 * onCreate reads all campaign entities from the marketing database and parses each entity's JSON
 * metadata into a Campaign. It then builds one MarketingMessage per creative, sized and addressed
 * for a tablet or a phone. Entities whose metadata fails to parse are skipped. Tapping a row hands
 * its message to TestUtils.displayMarketingMessage and shows a toast naming it.
 */
package com.dalvomex.internal.marketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.dalvomex.DalvoMex;
import com.dalvomex.TestUtils;
import com.dalvomex.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMessageFragment extends ListFragment {

    private MessageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MarketingDbHelper marketingDbHelper = new MarketingDbHelper(getActivity());
        CampaignDao campaignDao = new CampaignDao(marketingDbHelper);
        List<CampaignEntity> campaignEntities = campaignDao.findAll();

        List<MarketingMessage> messageList = new ArrayList<>();
        for (CampaignEntity entity : campaignEntities) {
            // This parse is used only to walk the creative list; null means the metadata was not
            // valid JSON.
            Campaign campaign = createCampaign(entity);
            if (null != campaign) {
                if (null != campaign.getCreativeList()) {
                    for (Creative creative : campaign.getCreativeList()) {
                        // Each message gets a campaign object of its own, targeting its creative.
                        messageList.add(createMarketingMessage(createCampaign(entity), creative));
                    }
                }
            }
        }
        adapter = new MessageAdapter(getActivity(), messageList);
        setListAdapter(adapter);
    }

    /**
     * Prints the stack trace and returns null on a JSONException, so every caller has to check for
     * null.
     */
    private Campaign createCampaign(CampaignEntity entity) {
        try {
            return Campaign.fromJSON(new JSONObject(entity.getMetaData()));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MarketingMessage item = adapter.getItem(position);
        TestUtils.displayMarketingMessage(item);
        // The toast text comes from MarketingMessage.toString, so it reads "title ~ objectId" for
        // these messages.
        Toast.makeText(getActivity(), "downloading " + item, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the creative as the campaign's target before attaching the campaign, which is what lets
     * the row label show the creative's id. The position is stored lowercased through setLocation.
     */
    private MarketingMessage createMarketingMessage(Campaign campaign, Creative creative) {
        MarketingMessage message = new MarketingMessage();
        campaign.setTargetCreative(creative);
        message.setFromCampaign(campaign);
        message.setCampaignId(campaign.getObjectId());
        message.setLocation(creative.getPosition());

        // Tablets get the creative's tablet URL and size; every other device gets the phone
        // values.
        if (DeviceInfo.isTabletDevice(DalvoMex.getApplicationContext())) {
            message.setUrl(creative.getTabletUrl());
            message.setWidth(creative.getTabletWidth());
            message.setHeight(creative.getTabletHeight());
        } else {
            message.setUrl(creative.getPhoneUrl());
            message.setWidth(creative.getPhoneWidth());
            message.setHeight(creative.getPhoneHeight());
        }

        return message;
    }

    class MessageAdapter extends ArrayAdapter<MarketingMessage> {

        public MessageAdapter(Context context, List<MarketingMessage> objects) {
            // Resource and text view ids are 0 because getView inflates its own row layout instead
            // of relying on ArrayAdapter's default view.
            super(context, 0, 0, objects);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored; the lint annotation
            // silences the view-holder warning this triggers.
            View view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView textView = view.findViewById(android.R.id.text1);
            MarketingMessage message = getItem(position);
            textView.setText(message.toString());
            return view;
        }
    }
}
