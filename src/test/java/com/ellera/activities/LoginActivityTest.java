package com.ellera.activities;

import android.widget.EditText;

import com.ellera.PushServer;
import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: sign in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private String uid;
    private String token;

    private PreferenceUtils prefs() {
        return PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void registerAnn() {
        // Saved under FCM_Token, because this is the value a sign-in writes into the record's
        // fcmid.
        token = FirebaseInstanceId.getInstance().getToken();
        prefs().save(Const.FCM_Token, token);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        TestData.idle();
        // The current user exists only after idle() has completed the create.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A different fcmid gives the sign-in a previous device to notify.
        TestData.user(uid, "Ann", "Lee", "other-device");
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPwd)).setText(password);
        activity.findViewById(R.id.btnSend).performClick();
        // Lets the auth call and the database writes that follow it complete.
        TestData.idle();
        return activity;
    }

    @Test
    public void registeredUserSignsInAndThePreviousDeviceIsTold() throws Exception {
        try (PushServer push = new PushServer()) {
            LoginActivity activity = signIn("ann@example.com", "secret1");

            assertEquals(uid, prefs().get(Const.Pref_userId));
            assertEquals(DashboardScreen.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // The record now names this device instead of "other-device".
            assertEquals(token, TestData.read(Const.UserDB + "/" + uid + "/fcmid").getValue(String.class));

            PushServer.Push p = push.take();
            // The notice goes to the token being replaced, not to this device.
            assertEquals("other-device", p.to);
            assertEquals("1", p.message.getString("type"));
        }
    }

    @Test
    public void accountWithoutARecordStillReachesTheDashboard() {
        // Creating cat leaves no record under UserDB, because TestData.user is not called for this
        // account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cat@example.com", "secret1");
        TestData.idle();
        String catId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        LoginActivity activity = signIn("cat@example.com", "secret1");
        assertEquals(DashboardScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The progress dialog shown during sign-in has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(token, TestData.read(Const.UserDB + "/" + catId + "/fcmid").getValue(String.class));
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() {
        LoginActivity activity = signIn("ann@example.com", "wrong12");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = signIn("ann@example.com", "");
        // An empty password gets its own toast, distinct from the wrong-password one.
        assertEquals("Please Enter Proper Data.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither failed attempt stores a user id.
        assertEquals("", prefs().get(Const.Pref_userId));
    }
}
