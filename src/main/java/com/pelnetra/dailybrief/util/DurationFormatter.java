/*
 * Shows a millisecond count as seconds with three decimals and a dot, whatever the device locale.
 */
package com.pelnetra.dailybrief.util;

import java.util.Locale;

public class DurationFormatter {

  /**
   * A duration in milliseconds shown in seconds, e.g. 1234 -> "1.234 s".
   */
  public static String formatSeconds(long millis) {
    return String.format(Locale.US, "%.3f s", millis / 1000.0);
  }
}
