/*
 * Wraps one interstitial ad so a caller's follow-up action runs after the ad is dismissed, fails
 * to show or fails to load. The inFlight flag is shared by the load callback, the content callback
 * and the show catch path, and each clears it before running the action.
 */
package com.fenrorex.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialGate {

    /**
     * Set from the start of a load until dismissal or a failure; a second showThen call during
     * that time skips the ad.
     */
    private boolean inFlight;

    /**
     * Loads and shows an interstitial, then runs {@code after} once it is dismissed or fails to
     * load or show. If a previous call is still in flight, runs {@code after} at once.
     */
    public void showThen(Activity activity, String unitId, Runnable after) {
        if (inFlight) {
            after.run();
            return;
        }
        inFlight = true;
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        done();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        done();
                    }

                    // The guard keeps the action from running twice, for example when show threw
                    // and the catch branch already cleared the flag and ran it.
                    private void done() {
                        if (!inFlight) {
                            return;
                        }
                        inFlight = false;
                        after.run();
                    }
                });
                // A throwing show is treated like a failed show, so the caller still proceeds.
                try {
                    ad.show(activity);
                } catch (Throwable ignored) {
                    inFlight = false;
                    after.run();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                inFlight = false;
                after.run();
            }
        });
    }

    public Boolean isInFlight() {
        return inFlight;
    }
}
