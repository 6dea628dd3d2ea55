package com.fenrorex.worker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrorex.data.SnapRepository;
import com.fenrorex.widget.FenroRexWidgetProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Background widget refresh: re-caches today's photo through SnapRepository, then tells the
 * widget provider to redraw. Runs every 30 minutes and on demand (for example after a push).
 */
public class WidgetRefreshWork extends Worker {

    private static final String TAG = "WidgetRefreshWork";
    private static final String PERIODIC_WORK_NAME = "fenrorex_widget_refresh_periodic";
    private static final String IMMEDIATE_WORK_NAME = "fenrorex_widget_refresh_now";

    /** How long doWork waits for the repository's callback before broadcasting anyway. */
    private static final long REFRESH_TIMEOUT_SECONDS = 30L;

    public WidgetRefreshWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * KEEP leaves an already scheduled periodic refresh (and its timing) as it is, so calling this
     * on every app start schedules it once.
     */
    public static void schedulePeriodic(@NonNull Context context) {
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(WidgetRefreshWork.class, 30, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * REPLACE drops a pending immediate refresh for this newer one, so the latest request wins.
     */
    public static void enqueueImmediate(@NonNull Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetRefreshWork.class).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        CountDownLatch latch = new CountDownLatch(1);
        SnapRepository.getInstance().refreshTodayPhotoAndCache(context, ok -> latch.countDown());
        try {
            // On timeout the widget still redraws from whatever is cached.
            if (!latch.await(REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "widget refresh timed out before its callback");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent i = new Intent(context, FenroRexWidgetProvider.class);
        i.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
        context.sendBroadcast(i);
        return Result.success();
    }
}
