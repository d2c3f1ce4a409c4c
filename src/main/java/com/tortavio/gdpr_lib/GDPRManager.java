/*
 * Decides whether to ask for ad and tracking consent, and carries the answer back to the app.
 * start checks the default locale's country against a fixed list, then checks the saved choice
 * flag. Inside the area with no choice saved, it opens a consent dialog through showDialog.
 * Otherwise it calls the listener at once. The dialog later calls saveSettings, which writes
 * through SharedPrefsUtils and then calls the listener kept by start or showDialog; the getters
 * read those saved values and, while nothing is saved, allow only outside the area.
 */
package com.tortavio.gdpr_lib;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The one consent manager of the process. It asks for consent inside the GDPR area and tells the
 * kept listener once the consent state is known.
 */
public class GDPRManager {

  /**
   * Told when the consent state is known: at start, or when the dialog saves a choice (showUI).
   */
  public interface GDPRListener {

    void onConsentChange(boolean showUI, boolean needConsent, boolean nonPersonalizedAds);
  }

  // The European Economic Area (the 27 EU members, Iceland, Liechtenstein, Norway) and the UK.
  private static final List<String> GDPR_COUNTRIES = Arrays.asList(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
    "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
    "IS", "LI", "NO", "GB");

  /**
   * Created lazily by instance(); the synchronized getter keeps two threads from each making one.
   */
  private static GDPRManager instance;

  /**
   * Replaced on every start or showDialog call; saveSettings calls whichever listener was set
   * last.
   */
  public GDPRListener listener;

  public static synchronized GDPRManager instance() {

    if (instance == null) {
      instance = new GDPRManager();
    }
    return instance;
  }

  /**
   * True when the device's country, that of the default locale, is in the GDPR area.
   */
  public boolean needGDPR(final Context context) {

    // Only the default locale decides. For example, a de-DE locale gives DE, which is listed,
    // while en-US gives US, which is not. Upper-casing with Locale.US keeps the result the same
    // under locales with special case rules.
    return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
  }

  /**
   * Opens the dialog inside the GDPR area while no choice is saved; otherwise tells the listener
   * at once.
   */
  public void start(final Context context,
                    final FragmentManager fragmentManager,
                    final boolean admob,
                    final boolean ga,
                    final boolean firebase,
                    final boolean crashlytics,
                    final GDPRListener listener) {

    this.listener = listener;
    // A saved choice skips the dialog on later starts, even inside the area.
    if (needGDPR(context) && !SharedPrefsUtils.getBoolean(context, SharedPrefsUtils.KEY_CHOICE_MADE, false)) {
      showDialog(fragmentManager, admob, ga, firebase, crashlytics, listener);
    } else {
      // showUI is false because no dialog ran. Example, en-US with nothing saved: needGDPR is
      // false and isPersonalizedAds falls back to true, so the call is (false, false, false).
      listener.onConsentChange(false, needGDPR(context), !isPersonalizedAds(context));
    }
  }

  /**
   * Shows the dialog that names the services when any is on, else the plain one. A dialog that is
   * already showing, such as one restored with its activity, is not shown twice.
   */
  public void showDialog(final FragmentManager fragmentManager,
                         final boolean admob,
                         final boolean ga,
                         final boolean firebase,
                         final boolean crashlytics,
                         final GDPRListener listener) {

    this.listener = listener;
    final DialogFragment dialogFragment;
    final String tag;
    // Any single service flag picks the detailed dialog; only when all four are false is the plain
    // one used.
    if (admob || ga || firebase || crashlytics) {
      dialogFragment = GDPR2DialogFragment.instance(admob, ga, firebase, crashlytics);
      tag = GDPR2DialogFragment.FRAGMENT_TAG;
    } else {
      dialogFragment = GDPRDialogFragment.instance();
      tag = GDPRDialogFragment.FRAGMENT_TAG;
    }
    // The fragment is built before this check, but it is shown only when none with that tag is
    // already attached.
    if (fragmentManager.findFragmentByTag(tag) == null) {
      dialogFragment.show(fragmentManager, tag);
    }
  }

  /**
   * The saved choice; with none saved, allowed outside the GDPR area only.
   */
  public boolean isPersonalizedAds(final Context context) {

    // Inside the area with nothing saved this returns false, so ads stay non-personalized until
    // the user chooses.
    return SharedPrefsUtils.getBoolean(context, SharedPrefsUtils.KEY_PERSONALIZED_ADS, !needGDPR(context));
  }

  public boolean isAnalyticsAllowed(final Context context) {

    return SharedPrefsUtils.getBoolean(context, SharedPrefsUtils.KEY_ANALYTICS, !needGDPR(context));
  }

  public boolean isCrashReportsAllowed(final Context context) {

    return SharedPrefsUtils.getBoolean(context, SharedPrefsUtils.KEY_CRASH_REPORTS, !needGDPR(context));
  }

  /**
   * Saves the dialog's choices and tells the kept listener.
   */
  public void saveSettings(final Context context,
                           final boolean analytics,
                           final boolean crashReports,
                           final boolean personalizedAds,
                           final boolean paidVersion) {

    // The choice is saved before the listener runs, so a listener that reads the getters sees the
    // new values.
    SharedPrefsUtils.saveSettings(context, analytics, crashReports, personalizedAds, paidVersion);
    if (listener != null) {
      // showUI true marks a change made in the dialog; the third argument is the inverse of the
      // personalized-ads choice just saved.
      listener.onConsentChange(true, needGDPR(context), !personalizedAds);
    }
  }
}
