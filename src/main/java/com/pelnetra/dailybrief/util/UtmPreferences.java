/*
 * Keeps one boolean in the private "utm" SharedPreferences file, which reads true while the key is
 * missing. apply updates the in-memory value at once and writes to disk later.
 */
package com.pelnetra.dailybrief.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnetra.dailybrief.App;

/**
 * Whether the install referrer is still to be sent: true until cleared.
 */
public class UtmPreferences {

  private static final String FIRST_LAUNCH = "first_launch";

  private static SharedPreferences preferences() {
    return App.getContext().getSharedPreferences("utm", Context.MODE_PRIVATE);
  }

  public static boolean isFirstLaunch() {
    return preferences().getBoolean(FIRST_LAUNCH, true);
  }

  public static void setFirstLaunch(boolean firstLaunch) {
    preferences().edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
  }
}
