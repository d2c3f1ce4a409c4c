// Stand-in for the Google Mobile Ads SDK, which is not served here: called members only.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

  private final Map<Class<?>, Bundle> networkExtras;

  private AdRequest(final Map<Class<?>, Bundle> networkExtras) {
    this.networkExtras = networkExtras;
  }

  /** The extras given to the builder for that adapter class, or null. */
  public Bundle getNetworkExtrasBundle(final Class<?> adapterClass) {
    return networkExtras.get(adapterClass);
  }

  public static class Builder {

    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    /**
     * Takes any class here, while the SDK's builder takes only classes extending
     * MediationExtrasReceiver; getNetworkExtrasBundle has the same bound in the SDK.
     */
    public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras) {
      networkExtras.put(adapterClass, extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(new HashMap<>(networkExtras));
    }
  }
}
