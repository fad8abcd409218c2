// Stand-in for the Google Mobile Ads SDK's AdListener, which is not served.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdLoaded() {}

    public void onAdClicked() {}

    public void onAdImpression() {}
}
