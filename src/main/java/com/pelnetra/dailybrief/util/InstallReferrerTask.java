/*
 * Runs one referrer report on AsyncTask's background thread and finishes on the main thread.
 * doInBackground builds the form and posts it to serverUrl plus "referrer". onPostExecute then
 * clears the flag kept in UtmPreferences.
 */
package com.pelnetra.dailybrief.util;

import android.os.AsyncTask;

import com.android.installreferrer.api.ReferrerDetails;

/**
 * Sends the install referrer with its status to the tracking server. Once a STATUS_OK send is
 * answered the first-launch flag is cleared, so later launches send STATUS_RESET.
 */
public class InstallReferrerTask extends AsyncTask<Void, Void, Boolean> {

  private final ReferrerDetails details;
  private final String          status;

  public InstallReferrerTask(String status) {
    this(null, status);
  }

  public InstallReferrerTask(ReferrerDetails details, String status) {
    this.details = details;
    this.status = status;
  }

  @Override
  protected Boolean doInBackground(Void... none) {
    // Without details only the status goes, e.g. "status=reset"; with details the referrer and
    // both timestamps, in seconds, follow it.
    String form = details == null ? TrackingApi.form("status", status)
        : TrackingApi.form("status", status, "referrer", details.getInstallReferrer(),
            "click_time", details.getReferrerClickTimestampSeconds(),
            "install_time", details.getInstallBeginTimestampSeconds());
    return TrackingApi.send(TrackingApi.serverUrl + "referrer", form);
  }

  @Override
  protected void onPostExecute(Boolean sent) {
    // A failed send leaves the flag set, so the next launch tries again; a reset send never
    // touches the flag.
    if (sent && TrackingApi.STATUS_OK.equals(status)) {
      UtmPreferences.setFirstLaunch(false);
    }
  }
}
