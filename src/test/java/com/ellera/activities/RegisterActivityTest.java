/*
 * Drives registration end to end from the login screen: openFromLogin clicks the register button
 * and builds RegisterActivity from the intent it started, and fill types the five text fields. The
 * first test picks a birthdate through the dialog, submits, and checks the stored user record, the
 * user id saved in preferences and the move to the dashboard. The second submits mismatched
 * passwords and checks that nothing is written or opened.
 */
package com.ellera.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.model.UserData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: register from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private PreferenceUtils prefs() {
        return PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The assertion fails the test early if the register button starts anything other than
     * RegisterActivity, before that intent is used to build the screen.
     */
    private RegisterActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    private void fill(RegisterActivity activity, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.edit_text_first_name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.edit_text_last_name)).setText("Lee");
        ((EditText) activity.findViewById(R.id.edit_text_emailid)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.ed_password)).setText(password);
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText(confirm);
    }

    @Test
    public void filledFormMakesTheAccountAndOpensDashboard() {
        // Kept in preferences by the token refresh on install.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is saved before the screen opens because the test later expects the stored
        // record's fcmid to equal it.
        prefs().save(Const.FCM_Token, token);
        RegisterActivity activity = openFromLogin();
        fill(activity, "secret1", "secret1");

        activity.findViewById(R.id.birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar eighteenYearsAgo = Calendar.getInstance();
        eighteenYearsAgo.add(Calendar.YEAR, -18);
        // The picker may not offer dates later than eighteen years before today, so an under-age
        // birthdate cannot be chosen.
        assertTrue(picker.getDatePicker().getMaxDate() <= eighteenYearsAgo.getTimeInMillis());
        picker.updateDate(2000, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // January is month 0 in Calendar, so updateDate(2000, JANUARY, 15) is shown as zero-padded
        // day-month-year: 15-01-2000.
        assertEquals("15-01-2000", ((EditText) activity.findViewById(R.id.birthdate)).getText().toString());

        activity.findViewById(R.id.btn_submit).performClick();
        TestData.idle();

        // The new user's id comes from preferences, so the record's path UserDB/uid and its id
        // field must both agree with the saved id.
        String uid = prefs().get(Const.Pref_userId);
        UserData user = TestData.read(Const.UserDB + "/" + uid).getValue(UserData.class);
        assertEquals(uid, user.getId());
        assertEquals("Ann", user.getFirstname());
        assertEquals("Lee", user.getLastname());
        assertEquals("ann@example.com", user.getEmail());
        // The stored password is not the plain text but Utility.hashPassword of the password and
        // the email, so the check recomputes it from the same two inputs.
        assertEquals(Utility.hashPassword("secret1", "ann@example.com"), user.getPassword());
        assertEquals("15-01-2000", user.getBirthdate());
        assertEquals(token, user.getFcmid());
        // A new user starts with an unread counter of 0 stored under its own node.
        assertEquals(Integer.valueOf(0), TestData.read(Const.UserDB + "/" + uid + "/unread").getValue(Integer.class));
        assertEquals(DashboardScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Registering also finishes the form screen rather than leaving it under the dashboard.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differentPasswordsAreRefused() {
        RegisterActivity activity = openFromLogin();
        fill(activity, "secret1", "secret2");
        ((EditText) activity.findViewById(R.id.birthdate)).setText("15-01-2000");
        activity.findViewById(R.id.btn_submit).performClick();
        TestData.idle();

        // The mismatch is shown as an error on the confirm field.
        assertEquals("Password is not Matched",
                ((EditText) activity.findViewById(R.id.ed_confirm_password)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty UserDB and an empty saved id show the refusal comes before any write.
        assertNull(TestData.read(Const.UserDB).getValue(Object.class));
        assertEquals("", prefs().get(Const.Pref_userId));
    }
}
