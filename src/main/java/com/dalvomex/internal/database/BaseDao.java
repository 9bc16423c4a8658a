/*
 * Declares the row-to-entity and entity-to-columns conversions that each concrete DAO must supply.
 */
package com.dalvomex.internal.database;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class BaseDao<T extends BaseEntity> {

	protected abstract T mapRow(Cursor cursor);

	protected abstract ContentValues assemble(T entity);
}
