/*
 * Routes between the app's top-level screens. One helper restarts the app at LoginActivity in a
 * fresh task. The other wires a bottom navigation bar so each known item opens its screen, reusing
 * an instance already in the task.
 */
package com.fenrorex.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.fenrorex.R;

public class NavUtil {

    /**
     * NEW_TASK with CLEAR_TASK leaves LoginActivity as the root of the task, so Back cannot return
     * to a screen from before.
     */
    public static void goToLoginClearingTask(Activity activity){
        Intent i = new Intent(activity, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finishAffinity();
    }

    public static void bind(Activity activity, BottomNavigationView bottomNav, int selectedId){
        if (bottomNav == null) return;

        // The current item is marked before the listener is attached, so this selection starts no
        // navigation.
        bottomNav.setSelectedItemId(selectedId);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == selectedId) return true;

            Class<?> target;
            if (id == R.id.nav_home) {
                target = HomeActivity.class;
            } else if (id == R.id.nav_upload) {
                target = UploadActivity.class;
            } else if (id == R.id.nav_family) {
                target = FamilyActivity.class;
            } else if (id == R.id.nav_profile) {
                target = ProfileActivity.class;
            } else {
                // Unknown item IDs return false, so the bar keeps its current selection.
                return false;
            }

            Intent i = new Intent(activity, target);
            // An instance already in the task is brought forward instead of stacked again, and the
            // 0, 0 transition removes the animation.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            activity.overridePendingTransition(0, 0);
            return true;
        });
    }
}
