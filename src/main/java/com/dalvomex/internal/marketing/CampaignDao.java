/*
 * Stores Campaign objects in the campaign table and reads rows back as CampaignEntity values.
 * Writes flatten a campaign through assemble(Campaign), then try an insert that falls back to an
 * update keyed on campaignId. Reads run a query and pass each row through mapRow. Every method
 * gets its database from the MarketingDbHelper given to the constructor, except the
 * single-campaign insertOrUpdate. That one uses the caller's database, so a batch can share one
 * transaction.
 */
package com.dalvomex.internal.marketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvomex.internal.database.BaseDao;
import com.dalvomex.internal.database.NotNullContentValues;

import java.util.ArrayList;
import java.util.List;

public class CampaignDao extends BaseDao<CampaignEntity> {

    private MarketingDbHelper dbHelper;

    public CampaignDao(MarketingDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes every campaign row; the event table is untouched.
     */
    public void clearForTest() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("campaign", null, null);
    }

    /**
     * campaignId is UNIQUE, so for an existing campaign the ignored insert returns -1 and the row
     * is updated in place instead. The return value differs by path. After an insert it is the new
     * row id; after an update it is the number of rows changed.
     */
    public long insertOrUpdate(SQLiteDatabase db, Campaign campaign) {
        ContentValues values = assemble(campaign);

        long rowId;
        String[] whereArgs = {campaign.getObjectId()};
        rowId = db.insertWithOnConflict("campaign", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) {
            return db.update("campaign", values, "campaignId = ? ",
                    whereArgs);
        } else {
            return rowId;
        }
    }

    /**
     * All campaigns are written in one transaction. If any write throws, setTransactionSuccessful
     * is skipped and endTransaction rolls back the whole batch.
     */
    public void insertOrUpdate(List<Campaign> campaigns) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Campaign campaign : campaigns) {
                insertOrUpdate(db, campaign);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CampaignEntity> findAll() {
        List<CampaignEntity> campaigns = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db
                .query("campaign", null, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                campaigns.add(mapRow(cursor));
            }
        } finally {
            cursor.close();
        }

        return campaigns;
    }

    /**
     * Fetches the stored rows for the given campaigns with one IN query on objectId. A null or
     * empty list returns an empty result without opening the database.
     */
    public List<CampaignEntity> findAll(List<Campaign> dbCampaign) {
        List<CampaignEntity> campaigns = new ArrayList<>();
        if (null == dbCampaign || dbCampaign.isEmpty()) {
            return campaigns;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder head = new StringBuilder();
        String[] selectionArgs = new String[dbCampaign.size()];
        int index = 0;
        // Appends one placeholder per campaign, then drops the trailing comma. For three campaigns
        // "(?,?,?," becomes "(?,?,?)", and the ids are bound in the same order.
        head.append("(");
        for (Campaign campaign : dbCampaign) {
            head.append("?");
            head.append(",");
            // String.valueOf turns a null objectId into the text "null" rather than a null
            // argument.
            selectionArgs[index++] = String.valueOf(campaign.getObjectId());
        }
        head.deleteCharAt(head.length() - 1);
        head.append(")");

        Cursor cursor = db.query("campaign", null, "campaignId IN " + head.toString(), selectionArgs, null, null,
                null);
        try {
            while (cursor.moveToNext()) {
                campaigns.add(mapRow(cursor));
            }
        } finally {
            cursor.close();
        }

        return campaigns;
    }

    /**
     * Reads columns by name, so it depends on the names created in MarketingDbHelper. The
     * arguments to create follow its parameter list, which is not the column order.
     */
    @Override
    protected CampaignEntity mapRow(Cursor cursor) {
        String creativeId = cursor.getString(cursor.getColumnIndex("creativeId"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String objectId = cursor.getString(cursor.getColumnIndex("campaignId"));
        long start = cursor.getLong(cursor.getColumnIndex("start"));
        long end = cursor.getLong(cursor.getColumnIndex("end"));
        String scheduling = cursor.getString(cursor.getColumnIndex("scheduling"));
        int targetPer = cursor.getInt(cursor.getColumnIndex("targetPer"));
        String metaData = cursor.getString(cursor.getColumnIndex("metaData"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        int visibility = cursor.getInt(cursor.getColumnIndex("visibility"));
        String targetEvent = cursor.getString(cursor.getColumnIndex("targetEvent"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        int percent=cursor.getInt(cursor.getColumnIndex("percent"));
        return CampaignEntity.create(id, objectId, targetPer, creativeId, start, end,
                metaData, scheduling, title, type, visibility, targetEvent, percent, status);
    }

    @Override
    protected ContentValues assemble(CampaignEntity entity) {
        NotNullContentValues values = new NotNullContentValues();
        values.putStringIfNotNull("campaignId", entity.getObjectId());
        values.putStringIfNotNull("creativeId", entity.getCreativeId());
        values.putLongIfNotNull("start", entity.getStart());
        values.putLongIfNotNull("end", entity.getEnd());
        values.putStringIfNotNull("scheduling", entity.getScheduling());
        values.putIntIfNotNull("targetPer", entity.getTargetPer());
        values.putStringIfNotNull("metaData", entity.getMetaData());
        values.putStringIfNotNull("title", entity.getTitle());
        values.putStringIfNotNull("type", entity.getType());
        values.putStringIfNotNull("status",entity.getStatus());
        values.putIntIfNotNull("visibility", entity.getVisibility());
        values.putStringIfNotNull("targetEvent", entity.getTargetEvent());
        values.putIntIfNotNull("percent",entity.getPercent());
        return values.getValues();
    }

    /**
     * Builds the same column set as the entity overload, but from a parsed Campaign. The target
     * creative id goes to creativeId, and the JSON fields are stored as text. The long and int
     * values box to non-null, so those columns are always written. Only string columns can be left
     * out, which keeps the existing value on update and leaves the column null on insert.
     */
    protected ContentValues assemble(Campaign campaign) {
		NotNullContentValues values = new NotNullContentValues();
		values.putStringIfNotNull("campaignId", campaign.getObjectId());
		values.putStringIfNotNull("creativeId", campaign.getTargetCreativeId());
		values.putLongIfNotNull("start", campaign.getStart());
		values.putLongIfNotNull("end", campaign.getEnd());
		values.putStringIfNotNull("scheduling", campaign.getScheduling());
		values.putIntIfNotNull("targetPer", campaign.getTargetPer());
		values.putStringIfNotNull("metaData", campaign.getMetaDataString());
		values.putStringIfNotNull("title", campaign.getTitle());
		values.putStringIfNotNull("type", campaign.getType());
		values.putStringIfNotNull("status", campaign.getStatus());
		values.putIntIfNotNull("visibility", campaign.getVisibility());
		values.putStringIfNotNull("targetEvent", campaign.getTargetEventString());
		values.putIntIfNotNull("percent", campaign.getPercent());
		return values.getValues();
	}
}
