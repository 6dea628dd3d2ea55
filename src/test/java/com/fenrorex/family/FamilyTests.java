package com.fenrorex.family;

import static com.fenrorex.TestSupport.ref;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** What the family tests share: users and families on the Firestore stand-in. */
final class FamilyTests {

    private FamilyTests() {}

    /** A fresh process, as TestSupport starts it. */
    static void start() {
        TestSupport.startFirebase();
    }

    /** Signs in by phone ("+1 555-01nn": no six digits in a row, so the code is read from the log) and names the user. */
    static String user(int n, String name) {
        String uid = TestSupport.signInPhone("+1 555-01" + (n < 10 ? "0" + n : n));
        Map<String, Object> u = new HashMap<>();
        u.put("name", name);
        ref("users/" + uid).set(u, SetOptions.merge());
        TestSupport.idle();
        return uid;
    }

    /** Writes families/{code} with these members, the first one admin, and binds each user to it. */
    static void family(String code, String... members) {
        Map<String, Object> f = new HashMap<>();
        f.put("familyId", code);
        f.put("members", Arrays.asList(members));
        f.put("adminUid", members[0]);
        ref("families/" + code).set(f);
        Map<String, Object> bind = new HashMap<>();
        bind.put("familyId", code);
        for (String m : members) ref("users/" + m).set(bind, SetOptions.merge());
        TestSupport.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String str(Activity a, int id, Object... args) {
        return a.getString(id, args);
    }

    /** Lays the member list out and returns row i. */
    static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvMembers);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.getLayoutManager().findViewByPosition(i);
    }

    static int rowCount(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rvMembers)).getAdapter().getItemCount();
    }
}
