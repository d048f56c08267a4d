/*
 * Turns incoming push data messages into a local notification and reports token refreshes.
 * onMessageReceived copies the data map into a JSONObject, reads the optional title, url,
 * viewtracker and clicktracker keys with fallbacks, and pings any view tracker at once. It passes
 * the rest to NotificationHelper, which stores the url and the click tracker for MainActivity to
 * act on when the notification is tapped.
 */
package com.pelnetra.dailybrief.fcm;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnetra.dailybrief.util.AdvertisingIdHelper;
import com.pelnetra.dailybrief.util.Logger;
import com.pelnetra.dailybrief.util.TrackingApi;

import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {

  private static final String TAG = FirebaseMessageService.class.getSimpleName();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Logger.debug(TAG, "data: " + remoteMessage.getData().toString());
    try {
      Map<String, String> params = remoteMessage.getData();
      // Any exception while reading keys or showing the notification is caught below and only
      // printed, so that message produces no notification.
      JSONObject object = new JSONObject(params);

      // Used when a key is missing: a fixed title, and empty strings, which MainActivity's extra
      // handling skips.
      String notificationTitle = "Daily Brief";
      if(object.has("title")){
        notificationTitle = object.getString("title");
        Logger.warn(TAG, "title: " + notificationTitle);
      }
      String notificationBodyUrl = "";
      if(object.has("url")){
        notificationBodyUrl = object.getString("url");
        Logger.warn(TAG, "url: " + notificationBodyUrl);
      }
      if(object.has("viewtracker")){
        String viewTrackers = object.getString("viewtracker");
        Logger.warn(TAG, "VIEW TRACKERS: " + viewTrackers);
        TrackingApi.sendPing(viewTrackers);
      }
      String clickTracker = "";
      if(object.has("clicktracker")){
        clickTracker = object.getString("clicktracker");
        Logger.warn(TAG, "VIEW TRACKERS: " + clickTracker);
      }
      NotificationHelper.showNotification(notificationTitle, clickTracker, notificationBodyUrl);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token: " + token);
    // Sends the package name, a fixed version string, the current time in epoch seconds, OS and
    // device details, the new token and the advertising ID.
    TrackingApi.sendUser(
        this.getPackageName(),
        "1.0.2",
        System.currentTimeMillis()/1000, //epoch
        android.os.Build.VERSION.SDK_INT,
        android.os.Build.VERSION.RELEASE,
        Build.MANUFACTURER,
        Build.MODEL,
        token, // fcm token,
        AdvertisingIdHelper.getAdvertisingId()//google advertising ID
    );
  }

}
