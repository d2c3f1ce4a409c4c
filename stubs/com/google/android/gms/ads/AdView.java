// Stand-in for the Google Mobile Ads SDK, which is not served here: called members only. It shows
// no ad; it keeps the last request it was asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

  private AdRequest request;

  /**
   * The attributes only reach View here; the SDK's AdView reads its ad size and ad unit id from
   * them.
   */
  public AdView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(final AdRequest request) {
    this.request = request;
  }

  /** The request of the last loadAd, or null before any. */
  public AdRequest getRequest() {
    return request;
  }

  /**
   * pause, resume and destroy do nothing here; in the SDK they pause, resume and release the ad.
   */
  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
