/* Stand-in for the Google Mobile Ads (AdMob) SDK, which is not served here: only what the app calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
