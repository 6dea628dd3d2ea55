/*
 * Checks the widget cache rules kept in Prefs and read back by SnapRepository. The first two tests
 * write a reactor list of '|'-separated entries (uid, '+'-joined types, name) and patch one
 * member's types. The third signs in a phone user and checks each customize policy. Only the third
 * test needs a signed-in user, so it alone starts Firebase.
 */
package com.fenrorex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrorex.TestSupport;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget cache rules: reactor-list patching and the customize policy check. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void classicPatchReplacesTheMembersTypesOnly() {
        // The empty entry between '||' and u2's missing name show how the patch cleans the list:
        // the empty entry is dropped and u2 gets the name "Member". Ann's comma inside her name
        // must survive.
        Prefs.setWidgetReactors(app, "u1,heart+laugh,Ann, Jr.||u2,pray|u3,,Cy");
        // The uid is trimmed before matching, so " u2 " finds u2.
        assertTrue(Prefs.patchWidgetReactorType(app, " u2 ", "laugh"));
        assertEquals("u1,heart+laugh,Ann, Jr.|u2,laugh,Member|u3,,Cy", Prefs.getWidgetReactors(app));

        assertFalse(Prefs.patchWidgetReactorType(app, "u9", "heart"));
        assertFalse(Prefs.patchWidgetReactorType(app, " ", "heart"));
        assertEquals("u1,heart+laugh,Ann, Jr.|u2,laugh,Member|u3,,Cy", Prefs.getWidgetReactors(app));

        Prefs.setWidgetReactors(app, null);
        assertFalse(Prefs.patchWidgetReactorType(app, "u1", "heart"));
    }

    @Test
    public void redesignedPatchPutsTheNewTypeFirstOnce() {
        // The blank type and the second heart must both be dropped, so the list keeps each type
        // once.
        Prefs.setWidgetReactors(app, "u1,heart+laugh+ +heart+pray,Ann|u2,,Bob");
        assertTrue(Prefs.patchWidgetReactorTypesPrepend(app, "u1", "heart"));
        assertEquals("u1,heart+laugh+pray,Ann|u2,,Bob", Prefs.getWidgetReactors(app));
        assertTrue(Prefs.patchWidgetReactorTypesPrepend(app, "u2", " pray "));
        assertEquals("u1,heart+laugh+pray,Ann|u2,pray,Bob", Prefs.getWidgetReactors(app));
        assertFalse(Prefs.patchWidgetReactorTypesPrepend(app, "u1", " "));
        assertFalse(Prefs.patchWidgetReactorTypesPrepend(app, "u9", "laugh"));

        // The list stops once it passes 120 characters.
        StringBuilder many = new StringBuilder("t0");
        // Builds the types t0 through t39, joined by '+', which is far more than 120 characters.
        for (int i = 1; i < 40; i++) many.append("+t").append(i);
        Prefs.setWidgetReactors(app, "u1," + many + ",Ann");
        Prefs.patchWidgetReactorTypesPrepend(app, "u1", "heart");
        String types = Prefs.getWidgetReactors(app).split(",")[1];
        // The bounds 121 to 125 require the type that crosses 120 characters to be kept and every
        // later one to be dropped.
        assertTrue(types.startsWith("heart+t0+t1+") && types.length() > 120 && types.length() < 126);
    }

    @Test
    public void customizePolicyAllowsTheAdminAllOrListedMembers() {
        TestSupport.startFirebase();
        String me = TestSupport.signInPhone("+1 555 010 0003");
        SnapRepository repo = SnapRepository.getInstance();
        Prefs.setWidgetCustomizePolicyCache(app, "admin_only", me);
        // Under admin_only, the check passes only when the argument is the signed-in user's uid.
        assertTrue(repo.canCustomizeWidget(app, me));
        assertFalse(repo.canCustomizeWidget(app, "u2"));
        Prefs.setWidgetCustomizePolicyCache(app, "all", null);
        assertTrue(repo.canCustomizeWidget(app, "u2"));
        Prefs.setWidgetCustomizePolicyCache(app, "members", "u3| " + me);
        // The member list names the signed-in user after a space, so the check passes even though
        // the argument is u2.
        assertTrue(repo.canCustomizeWidget(app, "u2"));
        Prefs.setWidgetCustomizePolicyCache(app, "members", "u3");
        assertFalse(repo.canCustomizeWidget(app, "u2"));
        Prefs.setWidgetCustomizePolicyCache(app, "members", null);
        assertFalse(repo.canCustomizeWidget(app, "u2"));

        FirebaseAuth.getInstance().signOut();
        Prefs.setWidgetCustomizePolicyCache(app, "all", null);
        // With no one signed in, even the "all" policy refuses.
        assertFalse(repo.canCustomizeWidget(app, null));
    }
}
