package com.ellera.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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

/** Job 15: ProfileScreen shows the user of the "userID" extra and uploads a picked image. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    private ProfileScreen open(String userID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileScreen.class).putExtra("userID", userID);
        ProfileScreen activity = Robolectric.buildActivity(ProfileScreen.class, intent).setup().get();
        TestData.idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryPickOnAnotherUsersProfileSetsOwnImage() throws IOException {
        TestData.user("u1", "Ann", "Lee", "t1");
        TestData.user("u2", "Bob", "Ray", "t2");
        TestData.signIn("u1", "Ann Lee");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ProfileScreen activity = open("u2");
        assertEquals("Bob", text(activity, R.id.firstName));
        assertEquals("Ray", text(activity, R.id.lastName));

        activity.findViewById(R.id.profile_image).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(image);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestData.idle();

        String profileImg = TestData.read(Const.UserDB + "/u1/profileImg").getValue(String.class);
        File stored = new File(Uri.parse(profileImg).getPath());
        assertTrue(stored.getPath().contains("firebase-storage/" + Const.ProfileStorage));
        assertTrue(Arrays.equals(image, Files.readAllBytes(stored.toPath())));
        assertEquals(profileImg, PreferenceUtils.getInstance(activity).get(Const.Pref_userProfile));
        assertNull(TestData.read(Const.UserDB + "/u2/profileImg").getValue(String.class));
    }

    @Test
    public void emptyExtraShowsOwnRecordReadOnly() {
        TestData.user("u1", "Ann", "Lee", "t1");
        TestData.signIn("u1", "Ann Lee");

        ProfileScreen activity = open("");
        assertEquals("Ann", text(activity, R.id.firstName));
        assertFalse(activity.findViewById(R.id.firstName).isEnabled());
        assertFalse(activity.findViewById(R.id.saveProfile).isShown());
    }
}
