// Stand-in for the mobile ads SDK (old interstitial API): every load serves a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        post(() -> adListener.onAdLoaded());
    }

    /**
     * Fires opened and then closed at once; the real ad closes only when the user dismisses it.
     */
    public void show() {
        post(() -> {
            adListener.onAdOpened();
            adListener.onAdClosed();
        });
    }

    private void post(Runnable callback) {
        if (null != adListener) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
