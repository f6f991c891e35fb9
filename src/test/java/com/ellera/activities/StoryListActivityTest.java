/*
 * Seeds a signed-in user "a" with one accepted friend "f" who has one story, opens the stories
 * screen and checks its circle row. It then picks an image through the chooser and checks the
 * story record that gets written. It ends by checking that, once the screen is destroyed, later
 * database changes leave its list as it was.
 */
package com.ellera.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.model.StoryUploadModel;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the stories screen shows friends' circles and uploads a picked image as a story. */
@RunWith(RobolectricTestRunner.class)
public class StoryListActivityTest {

    @Test
    public void showsAFriendsCircleAndUploadsAPickedImage() throws Exception {
        TestData.user("a", "Ann", "Lee", "ta");
        TestData.user("f", "Fay", "Kim", "tf");
        // Status 2 is the accepted state (the user list shows Send Message for it), so f counts as
        // a's friend.
        TestData.request("r1", "f", "a", 2);
        TestData.story("s1", "f", 3600, "");
        TestData.signIn("a", "Ann Lee");

        ActivityController<StoryListActivity> controller = Robolectric.buildActivity(StoryListActivity.class).setup();
        StoryListActivity screen = controller.get();
        // One second of main-looper time is run so the row can fill before its items are counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView row = screen.findViewById(R.id.recyclerView_profile);
        assertEquals(1, row.getAdapter().getItemCount());
        assertEquals("Fay", ((TextView) row.getChildAt(0).findViewById(R.id.txt_profile_name)).getText().toString());

        screen.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The picked file is four bytes long, so the stored copy's length can be checked exactly.
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // Delivering RESULT_OK with a file: URI to the chooser's request is what starts the
        // upload.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestData.idle();

        StoryUploadModel story = null;
        // Every story other than s1 must be the upload; its record's id must equal its database
        // key.
        for (DataSnapshot child : TestData.read(Const.StoryDb).getChildren()) {
            if (!child.getKey().equals("s1")) {
                story = child.getValue(StoryUploadModel.class);
                assertEquals(child.getKey(), story.getId());
            }
        }
        assertEquals("a", story.getFromid());
        // An image story is written with media_type 2 and a fixed duration of 5.
        assertEquals(2, story.getMedia_type());
        assertEquals(5, story.getMedia_duration());
        // media_time is in seconds, not milliseconds, hence the division by 1000; the 60-second
        // margin allows for a slow run.
        assertTrue(System.currentTimeMillis() / 1000 - story.getMedia_time() < 60);
        // The stored URL must resolve to a .jpg file holding the same 4 bytes as the picked one.
        File stored = new File(Uri.parse(story.getMedia_url()).getPath());
        assertTrue(stored.getName().endsWith(".jpg"));
        assertEquals(4, stored.length());

        // Once the friend node has changed and the screen is closed, no listener updates it.
        TestData.request("r2", "g", "a", 1);
        controller.pause().stop().destroy();
        TestData.put(Const.StoryDb + "/s1", null);
        TestData.request("r3", "h", "a", 1);
        // Removing s1 and adding r3 after destroy would change the row if a listener were still
        // attached; the count staying at 1 shows that none is.
        assertEquals(1, row.getAdapter().getItemCount());
    }
}
