/*
 * Sets up process-wide state when the app starts: a shared online/offline LiveData, night mode
 * from saved preferences, ads, periodic widget refresh work, the family messaging subscription and
 * a nickname cache fetch. attachBaseContext creates the LiveData first, then onCreate seeds it
 * with the measured connection state and registers a network callback that keeps it current. When
 * that value flips, the callback also broadcasts a widget refresh. The class also supplies
 * WorkManager's configuration.
 */
package com.fenrorex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.NetworkStatus;
import com.fenrorex.widget.FenroRexWidgetProvider;

/**
 * Application class used for lightweight process-wide initialization.
 */
public class FenroRexApp extends Application implements androidx.work.Configuration.Provider {

    /** Best-effort device connectivity; created in attachBaseContext. */
    private static MutableLiveData<Boolean> sNetworkOnline;

    /**
     * Returns null before attachBaseContext has run; between then and onCreate, observers see the
     * initial true.
     */
    public static LiveData<Boolean> networkOnline() {
        return sNetworkOnline;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Reuses an existing instance so observers already attached to it keep receiving updates.
        if (sNetworkOnline == null) {
            sNetworkOnline = new MutableLiveData<>(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure here is swallowed, so startup continues without ads.
        try {
            MobileAds.initialize(this);
        } catch (Throwable ignored) {}
        // Apply saved dark-mode preference before any activity is created.
        AppCompatDelegate.setDefaultNightMode(
                Prefs.isDarkMode(this)
                        ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);
        if (sNetworkOnline != null) {
            sNetworkOnline.setValue(NetworkStatus.isConnected(this));
        }
        NetworkStatus.registerDefaultNetworkCallback(this, online -> {
            if (sNetworkOnline == null) {
                return;
            }
            Boolean prev = sNetworkOnline.getValue();
            sNetworkOnline.setValue(online);
            // Refreshes widgets only on a change from a known previous value: previous true and
            // now false sends the broadcast, while true followed by true does not.
            if (prev != null && prev != online) {
                sendWidgetRefreshBroadcast();
            }
        });
        com.fenrorex.worker.WidgetRefreshWork.schedulePeriodic(this);
        com.fenrorex.fcm.FamilyMessagingSync.syncFamilyTopicSubscription(this);
        try {
            // The nickname fetch needs a signed-in user and a non-blank saved family id, which is
            // trimmed before use; any exception is ignored so startup is not interrupted.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                String familyId = Prefs.getFamilyId(this);
                if (familyId != null && !familyId.trim().isEmpty()) {
                    SnapRepository.getInstance().fetchMemberNicknamesAndCache(
                            getApplicationContext(), familyId.trim());
                }
            }
        } catch (Throwable ignored) {}
    }

    private void sendWidgetRefreshBroadcast() {
        // When connectivity changes, also refresh widgets.
        try {
            Intent intent = new Intent(this, FenroRexWidgetProvider.class)
                    .setAction(FenroRexWidgetProvider.ACTION_REFRESH);
            sendBroadcast(intent);
        } catch (Throwable ignored) {}
    }

    /**
     * Raises WorkManager's minimum log level to INFO for work run through this provider.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }
}
