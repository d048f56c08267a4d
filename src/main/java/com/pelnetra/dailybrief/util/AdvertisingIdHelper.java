/*
 * Asks Play services' blocking client for the advertising id and logs any failure as a warning,
 * turning it into an empty string so callers get no exception.
 */
package com.pelnetra.dailybrief.util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelnetra.dailybrief.App;

public class AdvertisingIdHelper {

  private static final String TAG = AdvertisingIdHelper.class.getSimpleName();

  /**
   * The Google advertising id, or an empty string where Google Play services can't answer (or on
   * the main thread, where the client refuses).
   */
  public static String getAdvertisingId() {
    try {
      return AdvertisingIdClient.getAdvertisingIdInfo(App.getContext()).getId();
    } catch (Exception e) {
      Logger.warn(TAG, "getAdvertisingId: " + e);
      return "";
    }
  }
}
