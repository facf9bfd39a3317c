/*
 * Gives whole days between a millisecond timestamp and now, in either direction; 36 hours gives 1.
 */
package com.quavarix.t9.utils;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

  public static long calculateDaysToNow(long date) {
    long diff = Math.abs(System.currentTimeMillis() - date);
    return TimeUnit.MILLISECONDS.toDays(diff);
  }
}
