/*
 * Builds and posts the push notification, whose tap opens MainActivity with the target URL and the
 * click tracker as extras. showNotification gets a channel id from createNotificationChannel. On
 * Android O and above, that method registers a high-importance channel; on older versions it only
 * returns the id, which the builder does not use there.
 */
package com.pelnetra.dailybrief.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelnetra.dailybrief.App;
import com.pelnetra.dailybrief.R;
import com.pelnetra.dailybrief.activities.MainActivity;

public class NotificationHelper {

  public static final CharSequence CHANNEL_NAME = "Channel Daily Brief";

  /**
   * Runs for every notification; creating a channel with an id that already exists does not add a
   * second channel.
   */
  private static String createNotificationChannel() {
    String id = "daily_brief_channel_id";
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(id, CHANNEL_NAME, importance);
      channel.setDescription("Description of channel for Daily Brief");
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager =
          App.getContext().getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
      return channel.getId();
    }
    return id;
  }

  public static void showNotification(String title, String notificationTracker,
      String bodyUrl) {


    NotificationManager mNotificationManager =
        (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(App.getContext(), MainActivity.class);

    notificationIntent.putExtra("notification_click",bodyUrl);
    notificationIntent.putExtra("click_tracker",notificationTracker);


    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Because the request code is always 0 and FLAG_UPDATE_CURRENT is set, each notification
    // updates the extras of the same PendingIntent instead of creating another.
    PendingIntent intent = PendingIntent.getActivity(App.getContext(), 0,
        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getContext(),
        createNotificationChannel())
        .setSmallIcon(R.drawable.ic_logo_notification)
        .setLargeIcon(BitmapFactory.decodeResource(App.getContext().getResources(),
            R.mipmap.ic_launcher))
        .setContentTitle(title)
        .setContentText("Daily Brief")
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(intent);

    // The fixed id 1 makes each new notification replace any that is still shown, so at most one
    // is visible.
    mNotificationManager.notify(1, mBuilder.build());

  }

}
