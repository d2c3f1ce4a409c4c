// Stand-in for the Google Mobile Ads SDK, which is not served here: called members only.
package com.google.android.gms.ads;

/**
 * Not abstract here, unlike the SDK's AdListener, which is abstract.
 */
public class AdListener {

  public void onAdLoaded() {
  }
}
