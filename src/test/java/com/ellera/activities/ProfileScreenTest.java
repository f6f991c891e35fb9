/*
 * Tests ProfileScreen. The screen shows the user named by the "userID" extra, or the signed-in
 * user when the extra is empty, and lets the signed-in user replace their own picture. In-process
 * storage keeps uploads as files under a firebase-storage directory, so the tests compare bytes by
 * reading the file behind the saved profileImg URI. Gallery picks land under Const.ProfileStorage
 * and camera shots under Const.ImageStorage. Either way, the URI goes into the signed-in user's
 * profileImg and into Pref_userProfile. A pick with no file behind it must still close the
 * progress dialog.
 */
package com.ellera.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: ProfileScreen shows the user of the "userID" extra and uploads a picked or taken image. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    private ActivityController<ProfileScreen> open(String userID) {
        // Names the component explicitly and passes the user to show under "userID".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileScreen.class).putExtra("userID", userID);
        ActivityController<ProfileScreen> controller = Robolectric.buildActivity(ProfileScreen.class, intent).setup();
        TestData.idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryPickOnAnotherUsersProfileSetsOwnImage() throws IOException {
        TestData.user("u1", "Ann", "Lee", "t1");
        TestData.user("u2", "Bob", "Ray", "t2");
        TestData.signIn("u1", "Ann Lee");
        // Granted up front, so the picker starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ProfileScreen activity = open("u2").get();
        assertEquals("Bob", text(activity, R.id.firstName));
        assertEquals("Ray", text(activity, R.id.lastName));
        // On someone else's profile the fields are disabled and the save button is hidden.
        assertFalse(activity.findViewById(R.id.firstName).isEnabled());
        assertFalse(activity.findViewById(R.id.saveProfile).isShown());

        activity.findViewById(R.id.profile_image).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the gallery, and the screen wraps the pick in a chooser.
        shadowOf(options).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        // These bytes are compared byte for byte with the stored upload.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(image);
        }
        // The picked image comes back as a file URI in the result data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestData.idle();

        String profileImg = TestData.read(Const.UserDB + "/u1/profileImg").getValue(String.class);
        // profileImg is a URI whose path is the local copy kept by in-process storage.
        File stored = new File(Uri.parse(profileImg).getPath());
        assertTrue(stored.getPath().contains("firebase-storage/" + Const.ProfileStorage));
        assertTrue(Arrays.equals(image, Files.readAllBytes(stored.toPath())));
        assertEquals(profileImg, PreferenceUtils.getInstance(activity).get(Const.Pref_userProfile));
        // Only the signed-in user's record changes, and the viewed user u2 still has no
        // profileImg.
        assertNull(TestData.read(Const.UserDB + "/u2/profileImg").getValue(String.class));
    }

    @Test
    public void emptyExtraShowsOwnRecordEditableUntilClosed() {
        TestData.user("u1", "Ann", "Lee", "t1");
        TestData.signIn("u1", "Ann Lee");

        // An empty extra shows the signed-in user's own record with editable fields and a save
        // button.
        ActivityController<ProfileScreen> controller = open("");
        ProfileScreen activity = controller.get();
        assertEquals("Ann", text(activity, R.id.firstName));
        assertTrue(activity.findViewById(R.id.firstName).isEnabled());
        assertTrue(activity.findViewById(R.id.saveProfile).isShown());

        controller.destroy();
        TestData.put(Const.UserDB + "/u1/firstname", "Zoe");
        // After destroy, a change to the record no longer reaches the field.
        assertEquals("Ann", text(activity, R.id.firstName));
    }

    @Test
    public void cameraPhotoBecomesOwnImageAndAPickWithoutFileEndsTheUpload() throws Exception {
        // The camera option builds a FileProvider URI under this test's new files directory.
        TestData.forgetFileProviderRoots();
        TestData.user("u1", "Ann", "Lee", "t1");
        TestData.signIn("u1", "Ann Lee");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileScreen activity = open("").get();

        activity.findViewById(R.id.profile_image).performClick();
        // Item 1 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The camera app writes the photo to the given output and returns no data.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 4, 5};
        // Written where the camera app would write, at files/<last path segment of the output
        // URI>.
        Files.write(new File(activity.getFilesDir(), output.getLastPathSegment()).toPath(), image);
        // Null data, as from a camera app, makes the screen read its own output file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        TestData.idle();

        String profileImg = TestData.read(Const.UserDB + "/u1/profileImg").getValue(String.class);
        File stored = new File(Uri.parse(profileImg).getPath());
        assertTrue(stored.getPath().contains("firebase-storage/" + Const.ImageStorage));
        assertTrue(Arrays.equals(image, Files.readAllBytes(stored.toPath())));
        assertEquals(profileImg, PreferenceUtils.getInstance(activity).get(Const.Pref_userProfile));
        // The upload's progress dialog is closed once the URI is saved.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.profile_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        // Even with no file to upload, the progress dialog must not stay open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
