/*
 * Checks DashboardScreen for a signed-in user whose record's fcmid matches this device's token.
 * The screen must show three tabs named Chat, Friends and Profile, store the full name from the
 * record in Pref_userName, and start nothing but a permission request. The test then changes fcmid
 * in the database. It expects exactly one start of LoginActivity, a finishing screen, and a
 * cleared user id and name, while the FCM token pref is kept.
 */
package com.ellera.activities;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the dashboard's tabs, and the logout when the account is used on another device. */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreenTest {

    @Test
    public void showsThreeTabsAndLogsOutWhenAnotherDeviceTakesOver() {
        PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The same token is saved locally and as the record's fcmid, so the screen sees them
        // match.
        prefs.save(Const.FCM_Token, token);
        TestData.user("u1", "Ann", "Lee", token);
        // With an empty name, the dashboard fills Pref_userName from the record, giving "Ann Lee".
        TestData.signIn("u1", "");

        ActivityController<DashboardScreen> controller = Robolectric.buildActivity(DashboardScreen.class).setup();
        // Coming back to the dashboard, e.g. from another screen, keeps one watch on the record.
        controller.pause().resume();
        DashboardScreen activity = controller.get();
        TestData.idle();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Chat", tabs.getTabAt(0).getText());
        assertEquals("Friends", tabs.getTabAt(1).getText());
        assertEquals("Profile", tabs.getTabAt(2).getText());
        assertEquals("Ann Lee", prefs.get(Const.Pref_userName));
        // The only screen started while the token matches is the permission request.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // TestData.put idles the looper, so the record watch has already reacted by the next line.
        TestData.put(Const.UserDB + "/u1/fcmid", "other-device");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals("", prefs.get(Const.Pref_userId));
        assertEquals("", prefs.get(Const.Pref_userName));
        // Logout clears only the user's own prefs, and the device token survives.
        assertEquals(token, prefs.get(Const.FCM_Token));
    }
}
