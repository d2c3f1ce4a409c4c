// Stand-in for the Google Mobile Ads SDK, which is not served here: called members only. loadAd
// answers later on the main thread, as the SDK does; show displays nothing but counts the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

  private AdListener listener;
  private boolean loaded;
  private int shown;

  public InterstitialAd(final Context context) {
  }

  /**
   * The id is dropped, so loadAd works without one here; the SDK's loadAd throws
   * IllegalStateException when no ad unit id was set.
   */
  public void setAdUnitId(final String adUnitId) {
  }

  public void setAdListener(final AdListener listener) {
    this.listener = listener;
  }

  /**
   * Always succeeds and ignores the request, while the SDK's load can fail and call
   * onAdFailedToLoad instead.
   */
  public void loadAd(final AdRequest request) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        loaded = true;
        if (listener != null) {
          listener.onAdLoaded();
        }
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    shown++;
  }

  /** How often show was called. */
  public int getShownCount() {
    return shown;
  }
}
