package com.fenrorex.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.fenrorex.FenroRexApp;
import com.fenrorex.R;

/**
 * Base of the app's screens. While {@link FenroRexApp#networkOnline()} reports false, an offline
 * banner is shown on top of the content; it is hidden again once the device is back online.
 */
public class BaseConnectivityActivity extends AppCompatActivity {

    @Nullable private View offlineBanner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveData<Boolean> online = FenroRexApp.networkOnline();
        if (online != null) {
            online.observe(this, this::applyNetworkState);
        }
    }

    /**
     * Each new content view gets the banner added over it, unless its layout already includes one.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        offlineBanner = findViewById(R.id.networkOfflineBanner);
        if (offlineBanner == null) {
            ViewGroup content = findViewById(android.R.id.content);
            offlineBanner = getLayoutInflater().inflate(R.layout.view_network_offline_banner, content, false);
            content.addView(offlineBanner);
        }
        LiveData<Boolean> online = FenroRexApp.networkOnline();
        applyNetworkState(online != null ? online.getValue() : null);
    }

    /**
     * Only an explicit false shows the banner; an unknown state keeps it hidden.
     */
    private void applyNetworkState(@Nullable Boolean online) {
        if (offlineBanner == null) return;
        offlineBanner.setVisibility(Boolean.FALSE.equals(online) ? View.VISIBLE : View.GONE);
    }
}
