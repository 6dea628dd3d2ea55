/*
 * Requests a default banner ad into a view, ignoring a null view and swallowing any load
 * exception.
 */
package com.fenrorex.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class BannerLoader {

    private BannerLoader() {}

    public static void load(AdView adView) {
        if (adView == null) {
            return;
        }
        try {
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable ignored) {}
    }
}
