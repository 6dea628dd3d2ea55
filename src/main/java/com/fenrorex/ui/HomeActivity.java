/*
 * Home screen showing a time-of-day greeting with the date, today's photo, animated preview
 * avatars, a banner ad, bottom navigation, and buttons to upload, open the family, customize
 * widgets or pin the home-screen widget. HomeViewModel supplies the photo URL and a loading flag;
 * each time loading turns false the in-app widget preview is refreshed and an ACTION_REFRESH
 * broadcast goes to FenroRexWidgetProvider. onStart sends the user to login when no Firebase user
 * is signed in, and onResume recomputes the greeting and calls vm.refresh() again.
 */
package com.fenrorex.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.fenrorex.R;
import com.fenrorex.ads.BannerLoader;
import com.fenrorex.storage.Prefs;
import com.fenrorex.vm.HomeViewModel;
import com.fenrorex.widget.InAppWidgetPreviewBinder;
import com.fenrorex.widget.FenroRexWidgetProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomeActivity extends BaseConnectivityActivity {
    private HomeViewModel vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        BannerLoader.load(findViewById(R.id.adViewHomeBanner));

        MaterialButton btnUpload = findViewById(R.id.btnUpload);
        MaterialButton btnFamily = findViewById(R.id.btnFamily);
        MaterialButton btnAddWidget = findViewById(R.id.btnAddWidget);
        MaterialButton btnMoreLayouts = findViewById(R.id.btnMoreWidgetLayouts);
        ImageView ivToday = findViewById(R.id.ivToday);
        View todayFrame = findViewById(R.id.todayFrame);
        ImageView av1 = findViewById(R.id.av1);
        ImageView av2 = findViewById(R.id.av2);
        ImageView av3 = findViewById(R.id.av3);
        ImageView av4 = findViewById(R.id.av4);
        TextView tvGreeting = findViewById(R.id.tvGreeting);
        TextView tvHint = findViewById(R.id.tvHint);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        NavUtil.bind(this, bottomNav, R.id.nav_home);

        InAppWidgetPreviewBinder.install(this);

        vm = new ViewModelProvider(this).get(HomeViewModel.class);
        // Computed here and again in every onResume, so the greeting follows the clock after the
        // user comes back to the screen.
        updateGreeting(tvGreeting, tvHint);

        btnUpload.setOnClickListener(v -> startActivity(new Intent(this, UploadActivity.class)));
        btnFamily.setOnClickListener(v -> startActivity(new Intent(this, FamilyActivity.class)));
        if (btnMoreLayouts != null) {
            btnMoreLayouts.setOnClickListener(v ->
                    startActivity(new Intent(this, WidgetCustomizeActivity.class)));
        }

        btnAddWidget.setOnClickListener(v -> {
            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(this);
                ComponentName provider = new ComponentName(this, FenroRexWidgetProvider.class);
                // Pinning needs API 26 and a launcher that supports it; otherwise the system
                // widget picker is opened instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && mgr.isRequestPinAppWidgetSupported()) {
                    // The success callback is an ACTION_REFRESH broadcast to the provider, which
                    // the system sends if the pin is accepted.
                    Intent pinToHome = new Intent(this, FenroRexWidgetProvider.class)
                            .setAction(FenroRexWidgetProvider.ACTION_REFRESH);
                    PendingIntent successCallback = PendingIntent.getBroadcast(
                            this,
                            0,
                            pinToHome,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    mgr.requestPinAppWidget(provider, null, successCallback);
                } else {
                    startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK));
                }
            } catch (Throwable ignored) {
                // Silently ignore failures
            }
        });

        vm.getPhotoUrl().observe(this, url -> {
            if (url == null) {
                // Clearing first cancels any pending Glide load, so an earlier request cannot
                // overwrite the default drawable.
                Glide.with(this).clear(ivToday);
                ivToday.setImageResource(R.drawable.profile_photo);
            } else {
                // A non-null URL still prefers the locally saved file; if the stored path no
                // longer exists, the URL is loaded instead.
                String localPath = Prefs.getLastPhotoLocalPath(this);
                File local = localPath != null
                        ? new File(localPath)
                        : null;
                if (local != null && local.exists()) {
                    Glide.with(this)
                            .load(local)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .circleCrop()
                            .into(ivToday);
                } else {
                    Glide.with(this)
                            .load(url)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.profile_photo)
                            .error(R.drawable.profile_photo)
                            .circleCrop()
                            .into(ivToday);
                }
            }
            // The preview is refreshed after every photo change, including a change to null.
            InAppWidgetPreviewBinder.refresh(this);
        });

        startPreviewMotion(av1, av2, av3, av4);

        View tapTarget = todayFrame != null ? todayFrame : ivToday;
        if (tapTarget != null) {
            tapTarget.setOnClickListener(v -> startActivity(new Intent(this, UploadActivity.class)));
        }

        vm.refresh();
        vm.isLoading().observe(this, loading -> {
            // Only a definite false triggers; null and true are ignored, and every finished load,
            // including those started from onResume, sends the broadcast.
            if (loading != null && !loading.booleanValue()) {
                InAppWidgetPreviewBinder.refresh(this);
                sendBroadcast(new Intent(this, FenroRexWidgetProvider.class).setAction(FenroRexWidgetProvider.ACTION_REFRESH));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tvGreeting = findViewById(R.id.tvGreeting);
        TextView tvHint = findViewById(R.id.tvHint);
        updateGreeting(tvGreeting, tvHint);
        if (vm != null) {
            vm.refresh();
        }
        InAppWidgetPreviewBinder.refresh(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so a sign-out elsewhere sends the user to login when this screen
        // returns; finish removes home from the back stack.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private static void updateGreeting(TextView tvGreeting, TextView tvHint) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting;
        // Hours 5–11 give morning, 12–16 afternoon, 17–20 evening, and 21–4 night; for example
        // 20:59 has hour 20 and is evening, 21:00 is night.
        if (hour >= 5 && hour <= 11) {
            greeting = "Good Morning ❤️";
        } else if (hour >= 12 && hour <= 16) {
            greeting = "Good Afternoon ❤️";
        } else if (hour >= 17 && hour <= 20) {
            greeting = "Good Evening ❤️";
        } else {
            greeting = "Good Night ❤️";
        }
        if (tvGreeting != null) {
            tvGreeting.setText(greeting);
        }
        if (tvHint != null) {
            // Formats weekday abbreviation, day number and short month name in the device locale,
            // taken from the same Calendar instant as the greeting.
            String date = new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(calendar.getTime());
            tvHint.setText(date + " • Here is a glimpse of home today.");
        }
    }

    private static void startPreviewMotion(View... views) {
        for (int i = 0; i < views.length; i++) {
            final View view = views[i];
            if (view == null) continue;
            // Even indexes (av1, av3) drift 3 px down and back while odd ones (av2, av4) drift up,
            // so neighbouring avatars move opposite ways.
            final float direction = (i % 2 == 0) ? 1f : -1f;
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, 3f * direction, 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.92f, 1f)
            );
            // Each 1.2 s cycle goes out and back with a slight fade, repeating without end.
            animator.setDuration(1200L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }
}
