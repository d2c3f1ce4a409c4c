/*
 * Keeps the consent choices as booleans in one private preferences file, reached through the
 * application context so that any Context finds the same file. GDPRManager reads each key with its
 * own default, and saveSettings writes them all in one edit.
 */
package com.tortavio.gdpr_lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the consent settings, all in one preferences file of the application context,
 * so every activity and dialog sees the same values.
 */
public class SharedPrefsUtils {

  public static final String KEY_ANALYTICS        = "KEY_ANALYTICS";
  public static final String KEY_CHOICE_MADE      = "KEY_CHOICE_MADE";
  public static final String KEY_CRASH_REPORTS    = "KEY_CRASH_REPORTS";
  public static final String KEY_PAID_VERSION     = "KEY_PAID_VERSION";
  public static final String KEY_PERSONALIZED_ADS = "KEY_PERSONALIZED_ADS";

  private static final String PREFS_NAME = "gdpr_settings";

  public static SharedPreferences getPreferences(final Context context) {

    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static boolean getBoolean(final Context context, final String key, final boolean defaultValue) {

    // The default is returned only when the key was never written; a saved false stays false.
    return getPreferences(context).getBoolean(key, defaultValue);
  }

  /**
   * False when nothing is saved.
   */
  public static boolean isPaidVersion(final Context context) {

    return getBoolean(context, KEY_PAID_VERSION, false);
  }

  /**
   * Saves the four choices and marks that a choice was made.
   */
  public static void saveSettings(final Context context,
                                  final boolean analytics,
                                  final boolean crashReports,
                                  final boolean personalizedAds,
                                  final boolean paidVersion) {

    // One editor and one commit write all five values together, so KEY_CHOICE_MADE is never true
    // without the choices beside it. commit writes synchronously, so a read right after it sees
    // the values.
    getPreferences(context).edit()
      .putBoolean(KEY_ANALYTICS, analytics)
      .putBoolean(KEY_CRASH_REPORTS, crashReports)
      .putBoolean(KEY_PERSONALIZED_ADS, personalizedAds)
      .putBoolean(KEY_PAID_VERSION, paidVersion)
      .putBoolean(KEY_CHOICE_MADE, true)
      .commit();
  }
}
