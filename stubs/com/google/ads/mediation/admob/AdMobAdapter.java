// Stand-in for the Google Mobile Ads SDK's AdMob adapter, which is not served here: a marker class
// that keys an ad request's network extras.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the SDK's AdMobAdapter, which is a working mediation adapter.
 */
public class AdMobAdapter {
}
