// Stand-in for the Google Mobile Ads SDK, which is not served here: called members only.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The application code passed to initialize is ignored here, while the SDK uses it to identify the
 * app.
 */
public class MobileAds {

  /** The real SDK connects to the ad service; the stand-in has nothing to set up. */
  public static void initialize(final Context context, final String applicationCode) {
  }
}
