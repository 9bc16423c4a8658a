package com.dalvomex;

class SelectClientStrategy {

  /**
   * Has no effect here, because newClient always returns MLVolleyClient.
   */
  static boolean testFeature = false;

  public MLClient newClient() {
    return new MLVolleyClient();
  }

}
