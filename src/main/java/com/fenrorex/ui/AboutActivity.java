package com.fenrorex.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.fenrorex.R;

/**
 * Shows the about text and the installed version, and opens the terms and privacy pages in a
 * browser.
 */
public class AboutActivity extends BaseConnectivityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.about_title));
        }

        TextView tvVersionLine = findViewById(R.id.tvVersionLine);
        MaterialButton btnOpenTerms = findViewById(R.id.btnOpenTerms);
        MaterialButton btnOpenPrivacy = findViewById(R.id.btnOpenPrivacy);

        tvVersionLine.setText(getString(R.string.about_version_line, versionName()));
        btnOpenTerms.setOnClickListener(v -> openUrl(getString(R.string.terms_url)));
        btnOpenPrivacy.setOnClickListener(v -> openUrl(getString(R.string.privacy_url)));
    }

    /**
     * The versionName of the installed package, or "?" when the package manager has none.
     */
    private String versionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name != null ? name : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. When no app can handle it, a toast says so.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.about_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
