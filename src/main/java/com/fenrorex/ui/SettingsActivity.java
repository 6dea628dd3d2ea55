/*
 * Settings screen with a dark-mode switch and a notifications switch, each starting from its Prefs
 * value and saving every change there. A dark-mode change also sets the app-wide night mode at
 * once; a notifications change is stored before FamilyMessagingSync is asked to resync the family
 * topic subscription.
 */
package com.fenrorex.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.fenrorex.R;
import com.fenrorex.fcm.FamilyMessagingSync;
import com.fenrorex.storage.Prefs;

public class SettingsActivity extends BaseConnectivityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The action bar can be absent under some themes, so the up arrow and title are set only
        // when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.settings_title));
        }

        SwitchMaterial swDark = findViewById(R.id.switchDarkMode);
        SwitchMaterial swNotif = findViewById(R.id.switchNotifications);
        // Each switch is set before its listener is attached, so showing the stored value does not
        // write it back or trigger a resync.
        if (swDark != null) {
            swDark.setChecked(Prefs.isDarkMode(this));
            swDark.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.setDarkMode(this, isChecked);
                AppCompatDelegate.setDefaultNightMode(
                        isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            });
        }
        if (swNotif != null) {
            swNotif.setChecked(Prefs.isNotificationsEnabled(this));
            swNotif.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.setNotificationsEnabled(this, isChecked);
                FamilyMessagingSync.syncFamilyTopicSubscription(getApplicationContext());
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
