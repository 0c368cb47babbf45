/* Stand-in for the Meta Audience Network SDK, which is not served here: only what the app calls. */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** What every ad of this stand-in does on a load: answers on the main thread after the call returns. */
final class AdLoads {
    private AdLoads() {
    }

    static void answer(Ad ad, String placementId, AdListener listener, Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                if (listener != null)
                    listener.onError(ad, new AdError(1000, "No placement id"));
            } else {
                onLoaded.run();
                if (listener != null)
                    listener.onAdLoaded(ad);
            }
        });
    }
}
