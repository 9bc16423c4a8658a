/*
 * Persists event rows that link an eventId to a campaignId, and looks them up by eventId. Writes
 * use the same ignore-then-update pattern as CampaignDao. Reads map rows into EventEntity through
 * mapRow.
 */
package com.dalvomex.internal.marketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvomex.internal.database.BaseDao;
import com.dalvomex.internal.database.NotNullContentValues;

public class EventDao extends BaseDao<EventEntity> {

    private MarketingDbHelper dbHelper;

    public EventDao(MarketingDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes every event row; campaigns are untouched.
     */
    public void clearForTest() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("event", null, null);
    }

    public long insertOrUpdate(EventEntity eventEntity) {
        return insertOrUpdate(dbHelper.getWritableDatabase(), eventEntity);
    }

    /**
     * Both eventId and campaignId are UNIQUE, so a conflict on either one makes the insert return
     * -1. The fallback update is keyed on eventId alone and returns the count of rows changed, not
     * a row id.
     */
    public long insertOrUpdate(SQLiteDatabase db, EventEntity eventEntity) {
        ContentValues values = assemble(eventEntity);

        long rowId;
        String[] whereArgs = {eventEntity.getEventId()};
        rowId = db.insertWithOnConflict("event", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1) {
            return db.update("event", values, "eventId = ? ",
                    whereArgs);
        } else {
            return rowId;
        }
    }

    /**
     * Returns the row for eventId, or null when the id is null or not found. The UNIQUE column
     * allows at most one match.
     */
    public EventEntity find(String eventId) {
        if (null == eventId) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {eventId};


        Cursor cursor = db.query("event", null, "eventId"
                        + " = ?", selectionArgs, null, null,
                null);

        try {
            if(cursor.moveToNext()) {
                return mapRow(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    @Override
    protected EventEntity mapRow(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        String campaignId = cursor.getString(cursor.getColumnIndex("campaignId"));

        return EventEntity.create(id, eventId, campaignId);
    }

    @Override
    protected ContentValues assemble(EventEntity entity) {
        // An id rejected by NotNullContentValues is left out, so that column is null on insert and
        // unchanged on update.
        NotNullContentValues values = new NotNullContentValues();
        values.putStringIfNotNull("eventId", entity.getEventId());
        values.putStringIfNotNull("campaignId", entity.getCampaignId());
        return values.getValues();
    }
}
