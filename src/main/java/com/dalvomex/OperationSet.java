/*
 * Replaces a field with a fixed value: encoding passes the value and strategy to MLEncoder,
 * applying ignores the old value, and merging drops any earlier pending operation so the latest
 * set wins.
 */
package com.dalvomex;

import org.json.JSONException;

class OperationSet implements FieldOperation {

  private Object value;

  OperationSet(Object value) {
    this.value = value;
  }

  @Override
  public Object encode(MLObjectEncodingStrategy strategy) throws JSONException {
    return MLEncoder.encode(value, strategy);
  }

  @Override
  public Object apply(Object oldValue, MLObject object, String key) {
    return value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public FieldOperation mergeWithPrevious(FieldOperation previous) {
    return this;
  }
}
