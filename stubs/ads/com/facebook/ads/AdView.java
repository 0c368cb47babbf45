/* Stand-in for the Meta Audience Network SDK, which is not served here: only what the app calls. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: loads with a placement id, then shows a plain "Ad" placeholder. */
public class AdView extends TextView implements Ad {
    private final String placementId;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setGravity(Gravity.CENTER);
        setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * This stub never contacts a network; it answers on the main looper with a grey "Ad"
     * placeholder, unlike Audience Network, which requests a real ad from its servers.
     */
    public void loadAd(AdViewLoadConfig config) {
        if (destroyed)
            return;
        AdLoads.answer(this, placementId, config.listener, () -> {
            setText("Ad");
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.BLACK);
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        setText("");
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
