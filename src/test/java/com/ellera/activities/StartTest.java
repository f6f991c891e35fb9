/*
 * Checks the launch path: SplashActivity waits, then starts SplashScreen, which finishes at once
 * and routes by the saved user id and by the notification "type" extra. routeFromSplashScreen
 * builds SplashScreen with a given intent, asserts it is finishing and returns the intent it
 * started. Each test seeds preferences first, since routing reads them while the screen is set up.
 */
package com.ellera.activities;

import android.content.Intent;
import android.os.Looper;

import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: start at the launcher activity and route to the right screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private PreferenceUtils prefs() {
        return PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Every route ends the splash, so the helper fails any case where SplashScreen stays open.
     */
    private Intent routeFromSplashScreen(Intent intent) {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, intent).setup();
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void newUserReachesLoginAfterTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Nothing is started during setup; the move to SplashScreen waits on the main looper.
        assertEquals(null, next);

        // Advancing the paused main looper by 3 seconds runs the delayed start; with no saved user
        // id, SplashScreen then routes to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        assertEquals(LoginActivity.class.getName(), routeFromSplashScreen(next).getComponent().getClassName());
    }

    @Test
    public void storedUserOpensDashboard() {
        // A saved user id alone is enough to skip login.
        prefs().save(Const.Pref_userId, "u1");
        Intent next = routeFromSplashScreen(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        assertEquals(DashboardScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutNoticeClearsAllButTheToken() {
        prefs().save(Const.Pref_userId, "u1");
        prefs().save(Const.Pref_userName, "Ann");
        prefs().save(Const.FCM_Token, "token-1");
        // Type "1" signs the user out: login opens and the user id and name are cleared, while the
        // FCM token is kept.
        Intent next = routeFromSplashScreen(new Intent().putExtra("type", "1"));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", prefs().get(Const.Pref_userId));
        assertEquals("", prefs().get(Const.Pref_userName));
        assertEquals("token-1", prefs().get(Const.FCM_Token));
    }

    @Test
    public void notificationTypesOpenTheirScreens() {
        Intent chat = routeFromSplashScreen(new Intent().putExtra("type", "2").putExtra("fromid", "u2"));
        assertEquals(ChatListScreen.class.getName(), chat.getComponent().getClassName());
        // The sender id from the "fromid" extra is passed on as "toID", the chat partner.
        assertEquals("u2", chat.getStringExtra("toID"));

        // Type "3" needs no other extra and opens the user list.
        Intent users = routeFromSplashScreen(new Intent().putExtra("type", "3"));
        assertEquals(UserListActivity.class.getName(), users.getComponent().getClassName());

        // Any other type routes as a plain start does.
        Intent login = routeFromSplashScreen(new Intent().putExtra("type", "4"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
