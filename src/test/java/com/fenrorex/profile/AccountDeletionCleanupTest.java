/*
 * Runs AccountDeletionCleanup.deleteAllUserRelatedData for two users and checks what is removed.
 * For "me", the only member of famL, the family document goes, every famL photo document and its
 * stored file go whoever uploaded them, and so do the reactions on those photos and the user
 * document. For "ghost", whose named family does not list it, only the user document goes and
 * famN's member list stays as it was. Photos and reactions of other families must remain.
 */
package com.fenrorex.profile;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.idle;
import static com.fenrorex.TestSupport.put;
import static com.fenrorex.profile.ProfileActivityTest.stored;
import static com.fenrorex.profile.ProfileActivityTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrorex.TestSupport;
import com.fenrorex.data.AccountDeletionCleanup;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountDeletionCleanupTest {

    @Test
    public void lastMemberDeletesFamilyAndItsPhotosUnlistedUserLeavesFamilyAlone() throws Exception {
        TestSupport.startFirebase();
        put("users/me", "familyId", "famL");
        put("families/famL", "members", Collections.singletonList("me"));
        // upload and stored are shared with ProfileActivityTest; stored returns null once the
        // object has been deleted.
        String mineUrl = upload("family_photos/famL/d1/me.jpg");
        String oldUrl = upload("family_photos/famL/d0/gone.jpg");
        put("photos/pMine", "familyId", "famL", "uploadedBy", "me", "imageUrl", mineUrl);
        // Uploaded by someone else, yet still in famL, so it must go with the family.
        put("photos/pOld", "familyId", "famL", "uploadedBy", "gone", "imageUrl", oldUrl);
        put("photos/pOther", "familyId", "famX", "uploadedBy", "bob");
        // r1 reacts to a famL photo and must go; r2 reacts to another family's photo and must
        // stay.
        put("reactions/r1", "photoId", "pOld", "userId", "bob");
        put("reactions/r2", "photoId", "pOther", "userId", "bob");
        // Not in the members list of the family the user document names.
        put("users/ghost", "familyId", "famN");
        put("families/famN", "members", Collections.singletonList("bob"));

        // Both deletions are started before any idling, so their steps interleave on the main
        // looper.
        Task<Void> me = AccountDeletionCleanup.deleteAllUserRelatedData("me");
        Task<Void> ghost = AccountDeletionCleanup.deleteAllUserRelatedData("ghost");
        // A single idle has to be enough for both tasks to complete.
        idle();

        assertTrue(me.isSuccessful() && ghost.isSuccessful());
        assertFalse(doc("families/famL").exists());
        assertFalse(doc("photos/pMine").exists());
        assertFalse(doc("photos/pOld").exists());
        assertFalse(doc("reactions/r1").exists());
        assertNull(stored("family_photos/famL/d1/me.jpg"));
        assertNull(stored("family_photos/famL/d0/gone.jpg"));
        assertTrue(doc("photos/pOther").exists());
        assertTrue(doc("reactions/r2").exists());
        assertFalse(doc("users/me").exists());
        assertFalse(doc("users/ghost").exists());
        // The ghost's deletion must not edit a family that never listed it.
        assertEquals(Arrays.asList("bob"), doc("families/famN").get("members"));
    }
}
