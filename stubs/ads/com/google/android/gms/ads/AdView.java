/* Stand-in for the Google Mobile Ads (AdMob) SDK, which is not served here: only what the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: loads with a unit id, then shows a plain "Ad" placeholder of its size. */
public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Answers on the main thread after the call returns: loaded with a unit id, failed without. */
    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            boolean ok = adUnitId != null && !adUnitId.isEmpty();
            if (ok) {
                setText("Ad");
                setBackgroundColor(Color.LTGRAY);
                setTextColor(Color.BLACK);
            }
            if (adListener != null) {
                if (ok)
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(new LoadAdError(1, "No ad unit id"));
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        setText("");
    }
}
