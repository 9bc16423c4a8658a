/*
 * Contract for a pending change to one field: encode it for a request, apply it to the old value,
 * merge it with an earlier change, or read its value.
 */
package com.dalvomex;

import org.json.JSONException;

/**
 * 字段操作
 */
interface FieldOperation {
  Object encode(MLObjectEncodingStrategy objectEncoder) throws JSONException;

  Object apply(Object oldValue, MLObject object, String key);

  FieldOperation mergeWithPrevious(FieldOperation previous);

  Object getValue();
}
