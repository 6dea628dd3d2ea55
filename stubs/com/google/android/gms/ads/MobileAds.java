// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds):
// a plain "no ad" service, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context) {
        // Nothing to start: this stand-in never serves ads.
    }
}
