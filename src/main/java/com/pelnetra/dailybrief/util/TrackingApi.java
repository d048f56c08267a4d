/*
 * Builds URL-encoded forms and sends them with HttpURLConnection to addresses under serverUrl.
 * sendPing and sendUser each start a new thread and drop the result. InstallReferrerTask calls
 * form and send directly from its own background thread and uses the boolean they return.
 * serverUrl is a mutable static, which the tests point at a local server before any report goes
 * out.
 */
package com.pelnetra.dailybrief.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports to the tracking server: tracker pings, the device with its push token, and the install
 * referrer (InstallReferrerTask).
 */
public class TrackingApi {

  private static final String TAG = TrackingApi.class.getSimpleName();

  public static final String STATUS_OK    = "ok";
  public static final String STATUS_RESET = "reset";

  /**
   * The tracking server's address, on the site's own host.
   */
  public static String serverUrl = "https://news.example/tracking/";

  /**
   * Requests the tracker URL, off the main thread.
   */
  public static void sendPing(String url) {
    new Thread(() -> send(url, null)).start();
  }

  /**
   * Sends the device and its push token, off the main thread.
   */
  public static void sendUser(String packageName, String version, long time, int sdk,
      String release, String manufacturer, String model, String token, String advertisingId) {
    String body = form("package", packageName, "version", version, "time", time, "sdk", sdk,
        "release", release, "manufacturer", manufacturer, "model", model, "token", token,
        "advertising_id", advertisingId);
    new Thread(() -> send(serverUrl + "user", body)).start();
  }

  /**
   * Names and values, URL-encoded as a form.
   */
  static String form(Object... namesAndValues) {
    StringBuilder form = new StringBuilder();
    try {
      // Arguments must come in name-value pairs. Names are appended as they are, and values pass
      // through String.valueOf and URLEncoder, so a null value becomes "null" and a space becomes
      // "+".
      for (int i = 0; i < namesAndValues.length; i += 2) {
        form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
            .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this only turns the checked exception into an
      // unchecked one.
      throw new IllegalStateException(e);
    }
    return form.toString();
  }

  /**
   * Requests the URL, a POST of the form where there is one. True when the server answers 2xx.
   */
  static boolean send(String url, String form) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // setDoOutput makes HttpURLConnection send a POST; without a form the request stays a GET,
      // as for tracker pings.
      if (form != null) {
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
          body.write(form.getBytes("UTF-8"));
        }
      }
      int code = connection.getResponseCode();
      connection.disconnect();
      Logger.debug(TAG, "send: [" + url + "] answered " + code);
      // Integer division keeps the hundreds digit: 204 gives 2 and counts as sent, while 302 or
      // 500 don't.
      return code / 100 == 2;
    } catch (IOException e) {
      Logger.warn(TAG, "send: [" + url + "] failed: " + e);
      return false;
    }
  }
}
