/*
 * Tests the dashboard's third tab, which shows and edits the signed-in user's record. Before each
 * test Ann gets an auth account, whose uid keys her record, and the Profile tab is opened. stored
 * reads a field of that record, field finds an input, and more opens the More popup and taps one
 * of its buttons. The tests cover editing names and birth date, changing the password against the
 * current one and the rules auth applies, and taking a camera photo as the profile image.
 */
package com.ellera.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.activities.DashboardScreen;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the Profile tab of the dashboard shows and edits the signed-in user's record. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewFragmentTest {

    /**
     * The auth uid, which also serves as the key of Ann's record in stored.
     */
    private String uid;
    private DashboardScreen activity;
    private View profile;

    /** Ann has an auth account and a record, is signed in, and has the Profile tab open. */
    @Before
    public void openProfileTab() {
        // secret1 is the password every later check of the stored hash starts from.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        TestData.idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String token = FirebaseInstanceId.getInstance().getToken();
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).save(Const.FCM_Token, token);
        TestData.user(uid, "Ann", "Lee", token);
        TestData.signIn(uid, "Ann Lee");

        activity = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        TestData.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileViewFragment) {
                profile = fragment.getView();
            }
        }
    }

    private String stored(String key) {
        return TestData.read(Const.UserDB + "/" + uid + "/" + key).getValue(String.class);
    }

    private EditText field(int id) {
        return (EditText) profile.findViewById(id);
    }

    /** Taps "More" and then one of the popup's buttons (DialogPlus puts them in the decor view). */
    private void more(int button) {
        profile.findViewById(R.id.txt_header_right).performClick();
        TestData.idle();
        activity.findViewById(button).performClick();
        TestData.idle();
    }

    @Test
    public void editSavesNamesAndBirthDate() {
        assertEquals("Ann", field(R.id.firstName).getText().toString());
        assertEquals("Lee", field(R.id.lastName).getText().toString());
        // The fields start read-only; the popup's camera button switches the form to editing and
        // labels the button Save.
        assertFalse(field(R.id.firstName).isEnabled());

        more(R.id.camera);
        assertEquals("Save", ((Button) profile.findViewById(R.id.saveProfile)).getText().toString());
        field(R.id.firstName).setText("Anna");
        field(R.id.lastName).setText("Berg");
        field(R.id.birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker counts months from 0, so 1990, 4, 17 is saved as 17-05-1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        profile.findViewById(R.id.saveProfile).performClick();
        TestData.idle();

        assertEquals("Anna", stored("firstname"));
        assertEquals("Berg", stored("lastname"));
        assertEquals("17-05-1990", stored("birthdate"));
        // Saving makes the fields read-only again.
        assertFalse(field(R.id.firstName).isEnabled());
    }

    @Test
    public void changePasswordChecksTheCurrentOne() {
        // The popup's gallery button opens the password change fields.
        more(R.id.gallery);
        View save = profile.findViewById(R.id.saveProfile);
        field(R.id.etCurrentPwd).setText("wrong1");
        field(R.id.etNewPwd).setText("newpass1");
        field(R.id.etConfirmPwd).setText("newpass1");
        save.performClick();
        TestData.idle();
        // A wrong current password is refused with a toast, and the stored hash, built from
        // password and email, stays the same.
        assertEquals("Your Current Password is Wrong...", ShadowToast.getTextOfLatestToast());
        assertEquals(Utility.hashPassword("secret1", "ann@example.com"), stored("password"));

        // Auth refuses a weak password: the record keeps the old one and the user is told.
        field(R.id.etCurrentPwd).setText("secret1");
        field(R.id.etNewPwd).setText("abc");
        field(R.id.etConfirmPwd).setText("abc");
        save.performClick();
        TestData.idle();
        assertEquals("Password too short.", ShadowToast.getTextOfLatestToast());
        assertEquals(Utility.hashPassword("secret1", "ann@example.com"), stored("password"));

        // More is opened again before the valid attempt.
        more(R.id.gallery);
        field(R.id.etCurrentPwd).setText("secret1");
        field(R.id.etNewPwd).setText("newpass1");
        field(R.id.etConfirmPwd).setText("newpass1");
        save.performClick();
        TestData.idle();
        // Success changes both the record's hash and the auth account: signing in with newpass1
        // returns the same uid.
        assertEquals(Utility.hashPassword("newpass1", "ann@example.com"), stored("password"));
        Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "newpass1");
        TestData.idle();
        assertTrue(signIn.isSuccessful());
        assertEquals(uid, signIn.getResult().getUser().getUid());
    }

    @Test
    public void cameraPhotoBecomesTheProfileImage() throws Exception {
        TestData.forgetFileProviderRoots();
        // The camera permission is granted before the tap so the capture intent is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        more(R.id.camera);
        // Tapping the image opens the popup, whose camera button then starts the capture.
        profile.findViewById(R.id.profile_image).performClick();
        TestData.idle();
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera app writes the photo to the output it was given and returns no data.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file takes the last segment of the output uri as its name in the activity's files
        // directory.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getLastPathSegment()))) {
            out.write(new byte[]{1, 2, 3});
        }
        // A null data intent comes back, so the photo can only be found through the output uri.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        TestData.idle();
        // profileImg holds a uri whose path is a file of the three written bytes.
        assertEquals(3, new File(Uri.parse(stored("profileImg")).getPath()).length());
    }
}
