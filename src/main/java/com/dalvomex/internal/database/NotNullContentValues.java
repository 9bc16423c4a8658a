/*
 * Wraps a ContentValues that gets a column only when its value passes a check. Strings must pass
 * MLUtils.isNotNullAndNotEmpty, and boxed numbers must be non-null.
 */
package com.dalvomex.internal.database;

import android.content.ContentValues;

import com.dalvomex.utils.MLUtils;

public class NotNullContentValues {

	private ContentValues values = new ContentValues();

	public void putStringIfNotNull(String columnName, String value) {
		if (MLUtils.isNotNullAndNotEmpty(value)) {
			values.put(columnName, value);
		}
	}

	public void putLongIfNotNull(String columnName, Long value) {
		if (null == value) {
			return;
		}
		values.put(columnName, value);
	}

	public void putIntIfNotNull(String columnName, Integer value) {
		if (null == value) {
			return;
		}
		values.put(columnName, value);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public ContentValues getValues() {
		return values;
	}
}
