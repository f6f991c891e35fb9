/*
 * Robolectric tests for AndroidCameraApi. Each test builds the activity, picks an entry from its
 * option dialog, and then plays the camera app by feeding a result back to the capture intent the
 * activity started. Each test then checks what the activity hands back to its caller. In the photo
 * case the test first writes bytes to the file behind the FileProvider output URI, so the returned
 * path can be matched by file size.
 */
package com.ellera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellera.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the camera app's capture comes back as the "filepath" of the "bundle" extra. */
@RunWith(RobolectricTestRunner.class)
public class AndroidCameraApiTest {

    /**
     * Runs before each activity builds a FileProvider URI. Without it, the cached roots would
     * still point at an earlier test's files directory.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestData.forgetFileProviderRoots();
    }

    /** Opens the screen and picks an option (0 Photo, 1 Video) from its dialog. */
    private AndroidCameraApi choose(int option) {
        // setup() takes the activity through create, start and resume, which is when the option
        // dialog is shown. That dialog is then the latest AlertDialog.
        AndroidCameraApi camera = Robolectric.buildActivity(AndroidCameraApi.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        // Runs the work posted by the click, so the capture intent has been started before the
        // caller reads it.
        TestData.idle();
        return camera;
    }

    @Test
    public void photoFromTheCameraAppComesBackAsFilepath() throws Exception {
        AndroidCameraApi camera = choose(0);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera app writes the photo to the FileProvider URI: files/<name> of the app.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.ellera.provider/files/" + output.getLastPathSegment(), output.toString());
        try (OutputStream out = new FileOutputStream(new File(camera.getFilesDir(), output.getLastPathSegment()))) {
            // Writes three bytes, which the final length check expects.
            out.write(new byte[]{1, 2, 3});
        }
        // The result carries an empty Intent, as a camera app does when it writes to EXTRA_OUTPUT.
        // The activity must therefore fall back on its own output file.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getBundleExtra("bundle").getString("filepath");
        assertTrue(path.endsWith(".jpg"));
        // A length of 3 proves the returned path is the very file the fake camera wrote.
        assertEquals(3, new File(path).length());
    }

    @Test
    public void videoGivesAnMp4AndCancelGivesNoFile() {
        AndroidCameraApi camera = choose(1);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // No file is written for video, so only the extension of the returned path is checked.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(shadowOf(camera).getResultIntent().getBundleExtra("bundle").getString("filepath").endsWith(".mp4"));

        // choose() builds a fresh activity, and the latest dialog is that activity's new one.
        AndroidCameraApi cancelled = choose(0);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
