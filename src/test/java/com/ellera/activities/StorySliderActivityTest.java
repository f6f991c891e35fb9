/*
 * Exercises the story viewer reached by tapping a circle on the dashboard's Chat tab: the
 * signed-in user "a" has an accepted link to friend "f", stories are seeded with small PNG files,
 * and openCircle starts the viewer with the intent the dashboard sends. Playback is driven by
 * advancing the paused main looper in exact steps, while image loading runs off it, so awaitImage
 * polls in real time. Tests read the database back to check which stories "a" has read, reported
 * as spam or deleted.
 */
package com.ellera.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.fragments.ChatListFragment;
import com.ellera.model.StorySpamModel;
import com.ellera.model.StoryUploadModel;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the story viewer, opened from a circle of the Chat tab's stories row. */
@RunWith(RobolectricTestRunner.class)
public class StorySliderActivityTest {

    @Before
    public void signIn() {
        // The device token goes both into preferences and into a's user record, so the two match
        // when the dashboard starts.
        String token = FirebaseInstanceId.getInstance().getToken();
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).save(Const.FCM_Token, token);
        TestData.user("a", "Ann", "Lee", token);
        TestData.user("f", "Fay", "Kim", "tf");
        TestData.request("r1", "a", "f", 2);
        TestData.signIn("a", "Ann Lee");
    }

    /** A small PNG in storage; its file: URI, as getDownloadUrl hands it out. */
    private static String storedImage(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/stories/" + name);
        file.getParentFile().mkdirs();
        // ImageIO writes a real 8×8 PNG the image loader can decode; mkdirs comes first because
        // the folders must exist before the file can be written.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file).toString();
    }

    /** Taps the own circle or the first friend's circle on the Chat tab and opens the viewer. */
    private static StorySliderActivity openCircle(boolean own) {
        DashboardScreen dashboard = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        // Three seconds of looper time let the Chat tab fill its stories row before a circle is
        // tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Discards whatever the dashboard started during setup, so the next read returns the
        // viewer's intent.
        shadowOf(dashboard).getNextStartedActivity();
        View tab = null;
        // The Chat tab is found by type among the attached fragments; if none matches, tab stays
        // null and the lookup below throws.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatListFragment) {
                tab = fragment.getView();
            }
        }
        RecyclerView row = tab.findViewById(R.id.recyclerView_profile);
        (own ? tab.findViewById(R.id.img_profile) : row.getChildAt(0).findViewById(R.id.profile_image)).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        return Robolectric.buildActivity(StorySliderActivity.class, intent).setup().get();
    }

    /** Waits for the image loader to show the story, which starts its 5 s. */
    private static void awaitImage(StorySliderActivity slider) throws InterruptedException {
        ImageView image = slider.findViewById(R.id.fullscreen_content);
        // Polls for up to 1000 × 10 ms, about 10 seconds of real time, idling between sleeps so
        // load callbacks can reach the view.
        for (int i = 0; i < 1000 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            TestData.idle();
        }
        assertNotNull(image.getDrawable());
    }

    private static boolean readByMe(String id) {
        StoryUploadModel story = TestData.read(Const.StoryDb + "/" + id).getValue(StoryUploadModel.class);
        // A story counts as read by "a" only when media_read exists and lists "a"; a null list
        // means nobody has viewed it.
        return story.getMedia_read() != null && story.getMedia_read().contains("a");
    }

    /** Taps the action icon and the dialog's delete/report text. */
    private static void act(StorySliderActivity slider) {
        slider.findViewById(R.id.txt_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same text is clicked for both actions: reporting on a friend's story and deleting on
        // the user's own.
        dialog.findViewById(R.id.txt_alert_text).performClick();
        TestData.idle();
    }

    @Test
    public void friendsStoriesPlayInTurnAndAreMarkedRead() throws Exception {
        // s1, s2 and s3 are expected to play in that order; s3's file: URI names no file, so its
        // load fails.
        TestData.story("s1", "f", 10800, storedImage("s1.png"));
        TestData.story("s2", "f", 7200, storedImage("s2.png"));
        TestData.story("s3", "f", 3600, "file:///missing.png");
        StorySliderActivity slider = openCircle(false);
        assertEquals("Fay", ((TextView) slider.findViewById(R.id.txt_profile_name)).getText().toString());
        // One progress bar is built per story, three here.
        assertEquals(3, ((ViewGroup) slider.findViewById(R.id.lnr_progressbar)).getChildCount());

        awaitImage(slider);
        // s1 is marked read once its image shows, while s2 is not yet.
        assertTrue(readByMe("s1"));
        assertFalse(readByMe("s2"));

        // A brief tap between two bar ticks neither holds the story nor queues another advance.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1045));
        View image = slider.findViewById(R.id.fullscreen_content);
        // The touch lands 1045 ms into s1's 5 s, and 1045 + 3955 = 5000 ms, so s2 is read at the
        // next check only if the tap neither held nor rescheduled the timer.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3955));
        assertTrue(readByMe("s2"));
        awaitImage(slider);
        // One second into s2, s3 has not started and the viewer is still open.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(readByMe("s3"));
        assertFalse(slider.isFinishing());

        // s3 fails to load; its 5 s still run out and the slider closes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four more seconds bring s2 to 5 s, so s3 starts and is marked read even though its image
        // never loads.
        assertTrue(readByMe("s3"));
        View loading = slider.findViewById(R.id.progressBar);
        // Waits up to about 10 s of real time for the failed load to hide the spinner before
        // running out s3's time.
        for (int i = 0; i < 1000 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            TestData.idle();
        }
        // Five seconds then exhaust s3 and, with no story left, the viewer finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(slider.isFinishing());
    }

    @Test
    public void closesWithoutStoriesAndPausesSafely() {
        // Built with no intent extras, the viewer has no stories to show.
        ActivityController<StorySliderActivity> controller = Robolectric.buildActivity(StorySliderActivity.class).setup();
        TestData.idle();
        assertTrue(controller.get().isFinishing());
        // Pausing after the viewer has already finished must not throw.
        controller.pause();
    }

    @Test
    public void reportsAFriendsStoryOnceAndDeletesOwnStory() throws Exception {
        TestData.story("s1", "f", 60, storedImage("s1.png"));
        String own = storedImage("s3.png");
        TestData.story("s3", "a", 60, own);

        StorySliderActivity friends = openCircle(false);
        act(friends);
        // A second report of s1 by "a" still leaves a userid list of one entry, so a user counts
        // once per story.
        act(friends);
        StorySpamModel spam = TestData.read("Story_Spam/s1").getValue(StorySpamModel.class);
        assertEquals("s1", spam.getStoryid());
        assertEquals(Collections.singletonList("a"), spam.getUserid());

        StorySliderActivity mine = openCircle(true);
        // For an own story, deleting removes the record and its stored file and closes the viewer.
        act(mine);
        assertNull(TestData.read(Const.StoryDb + "/s3").getValue(Object.class));
        assertFalse(new File(Uri.parse(own).getPath()).exists());
        assertTrue(mine.isFinishing());
    }
}
