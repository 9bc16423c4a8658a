/*
 * Static logging facade that filters each message by level against DalvoMex.getLogLevel and
 * forwards the rest to a replaceable LogNodeDecorator, by default one wrapping a ConsoleLogNode.
 * Overloads without a tag use LOG_TAG, and t shows a short toast with the application context
 * instead of logging.
 */
package com.dalvomex;

import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

public final class MLLog {

  private static final String     LOG_TAG   = "ML[MLLog]";

  static boolean                  DEBUG     = false;

  /**
   * Replaceable through setWrapper; every later log call goes to the new decorator.
   */
  private static LogNodeDecorator decorator = new LogNodeDecorator(new ConsoleLogNode());

  public static void setWrapper(LogNodeDecorator wrapper) {
    decorator = wrapper;
  }

  static boolean shouldShow(int level, String tag) {
    // The tag is ignored and only the level decides; levels are android.util.Log constants from
    // VERBOSE lowest to ERROR highest, so a log level of Log.WARN lets only w and e through.
    return level >= DalvoMex.getLogLevel();
  }

  public static void t(String s) {
    Toast.makeText(DalvoMex.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
  }

  public static void d(String message) {
    // The same check repeats inside d(tag, message) with the same level, so the outcome is
    // unchanged.
    if (shouldShow(Log.DEBUG, LOG_TAG)) {
      d(LOG_TAG, message);
    }
  }

  public static void d(String tag, String message) {
    if (shouldShow(Log.DEBUG, tag)) {
      decorator.println(Log.DEBUG, tag, message, null);
    }
  }

  public static void d2(String tag, String message, Object... args) {
    if (shouldShow(Log.DEBUG, tag)) {
      // Example: d2(tag, "sent", 1, "a") prints "sent ~ [1, a]".
      decorator.println(Log.DEBUG, tag, message + " ~ " + Arrays.toString(args), null);
    }
  }

  public static void e(String message) {
    if (shouldShow(Log.ERROR, LOG_TAG)) {
      e(LOG_TAG, message);
    }
  }

  public static void e(String tag, String message) {
    if (shouldShow(Log.ERROR, tag)) {
      decorator.println(Log.ERROR, tag, message, null);
    }
  }

  public static void e(String message, Throwable throwable) {
    // The throwable is passed on to the decorator together with the message.
    e(LOG_TAG, message, throwable);
  }

  public static void e(String tag, String message, Throwable throwable) {
    if (shouldShow(Log.ERROR, tag)) {
      decorator.println(Log.ERROR, tag, message, throwable);
    }
  }

  public static void i(String message) {
    if (shouldShow(Log.INFO, LOG_TAG)) {
      i(LOG_TAG, message);
    }
  }

  public static void i(String tag, String message) {
    if (shouldShow(Log.INFO, tag)) {
      decorator.println(Log.INFO, tag, message, null);
    }
  }


  public static void v(String message) {
    if (shouldShow(Log.VERBOSE, LOG_TAG)) {
      v(LOG_TAG, message);
    }
  }

  public static void v(String tag, String message) {
    if (shouldShow(Log.VERBOSE, tag)) {
      decorator.println(Log.VERBOSE, tag, message, null);
    }
  }

  public static void w(String message) {
    if (shouldShow(Log.WARN, LOG_TAG)) {
      w(LOG_TAG, message);
    }
  }

  public static void w(String tag, String message) {
    if (shouldShow(Log.WARN, tag)) {
      decorator.println(Log.WARN, tag, message, null);
    }
  }

}
