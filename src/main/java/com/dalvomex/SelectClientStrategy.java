package com.dalvomex;

class SelectClientStrategy {

  /**
   * Read nowhere: newClient always returns a new MLVolleyClient.
   */
  static boolean testFeature = false;

  public MLClient newClient() {
    return new MLVolleyClient();
  }

}
