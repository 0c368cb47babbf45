/* Stand-in for the Google Mobile Ads (AdMob) SDK, which is not served here: only what the app calls. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
