/* Stand-in for the Meta Audience Network SDK, which is not served here: only what the app calls. */
package com.facebook.ads;

import android.content.Context;

/** A native ad: loads with a placement id; its headline is plain text. */
public class NativeAd implements Ad {
    private final String placementId;
    private String headline;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeAdLoadConfig config) {
        AdLoads.answer(this, placementId, config.listener, () -> headline = "Ad");
    }

    public String getAdHeadline() {
        return headline;
    }

    @Override
    public void destroy() {
        headline = null;
    }

    public static class NativeAdLoadConfig {
        private final NativeAdListener listener;

        private NativeAdLoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoadConfig build() {
            return new NativeAdLoadConfig(listener);
        }
    }
}
