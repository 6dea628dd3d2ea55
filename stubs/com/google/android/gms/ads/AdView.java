// Stand-in for the Google Mobile Ads SDK banner view (com.google.android.gms.ads.AdView): a real
// layout view that answers every request with "no ad", so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad to fill: the banner shows nothing.
    }
}
