/*
 * Null and "" both count as empty; a string of spaces counts as not empty.
 */
package com.pelnetra.dailybrief.util;

public class StringUtils {

  public static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
}
