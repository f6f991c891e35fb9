/*
 * Checks that a token refresh saves the current instance-id token in preferences, and writes it
 * into a user's record only once that user is signed in. The first refresh runs with no one signed
 * in and must leave the record's old fcmid in place. After signIn, the same refresh replaces
 * fcmid, and other fields such as firstname keep their values.
 */
package com.ellera.firebaseservices;

import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 18: a refreshed token is kept and written to the signed-in user's record. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseIDServiceTest {

    @Test
    public void refreshedTokenIsKeptAndWrittenForTheSignedInUser() {
        PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        TestData.user("u1", "Ann", "Lee", "old-token");
        FirebaseIDService service = Robolectric.buildService(FirebaseIDService.class).create().get();

        // No one is signed in yet, so only the preference changes.
        service.onTokenRefresh();
        TestData.idle();
        assertEquals(token, prefs.get(Const.FCM_Token));
        assertEquals("old-token", TestData.read(Const.UserDB + "/u1/fcmid").getValue(String.class));

        TestData.signIn("u1", "Ann Lee");
        service.onTokenRefresh();
        TestData.idle();
        assertEquals(token, TestData.read(Const.UserDB + "/u1/fcmid").getValue(String.class));
        assertEquals("Ann", TestData.read(Const.UserDB + "/u1/firstname").getValue(String.class));
    }
}
