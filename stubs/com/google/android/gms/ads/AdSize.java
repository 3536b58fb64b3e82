// Stand-in for the mobile ads SDK: only what this project calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(50);
    }
}
