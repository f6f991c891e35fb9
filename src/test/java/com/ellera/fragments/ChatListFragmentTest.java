/*
 * Robolectric tests of the dashboard's Chat tab: the chat list built from message records, its
 * unread counts and badge broadcasts, the pending friend request count, the stories row, story
 * upload from the camera, and logout. The setup saves the instance-id token, creates Ann as user a
 * and signs her in, and registers a launcher that resolves the badge intent action. Each test
 * seeds its data first and then calls openChatTab, which idles the main looper for three seconds
 * because the rows arrive two seconds late. launcherBadge and badgeBroadcasts read back the
 * broadcasts the application has sent.
 */
package com.ellera.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.AndroidCameraApi;
import com.ellera.activities.ChatListScreen;
import com.ellera.activities.DashboardScreen;
import com.ellera.activities.LoginActivity;
import com.ellera.model.StoryUploadModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the Chat tab of the dashboard, its chat list and its stories row. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    private final PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
    private String token;
    /**
     * Kept so a test can pause and resume the dashboard.
     */
    private ActivityController<DashboardScreen> controller;
    private DashboardScreen dashboard;
    /**
     * The root view of ChatListFragment, set by openChatTab; it stays null if that fragment is not
     * attached.
     */
    private View tab;

    @Before
    public void signIn() {
        // The same token goes into preferences and into Ann's record; the logout test expects the
        // record's copy to be cleared and the preference to stay.
        token = FirebaseInstanceId.getInstance().getToken();
        prefs.save(Const.FCM_Token, token);
        TestData.user("a", "Ann", "Lee", token);
        TestData.signIn("a", "Ann Lee");
        // A launcher that takes badge counts.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        // Registers the launcher as the target of BADGE_COUNT_UPDATE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    /** The count of the last badge broadcast. */
    private static int launcherBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast backwards, so the latest badge_count wins; it fails if
        // no broadcast carries one.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        throw new AssertionError("no badge");
    }

    private static int badgeBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts only broadcasts with a badge_count extra, so CHANGE_BADGE broadcasts are not
            // counted.
            count += intent.hasExtra("badge_count") ? 1 : 0;
        }
        return count;
    }

    /** Opens the dashboard on its Chat tab and lets the lists load (rows come 2 s later). */
    private void openChatTab() {
        controller = Robolectric.buildActivity(DashboardScreen.class).setup();
        dashboard = controller.get();
        settle();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatListFragment) {
                tab = fragment.getView();
            }
        }
        // The dashboard's own permission request.
        shadowOf(dashboard).getNextStartedActivity();
    }

    private static void settle() {
        // Three seconds covers the two-second delay before the rows show.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void message(String id, String from, String to, int type, String text, boolean read) {
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("fromid", from);
        message.put("toid", to);
        message.put("message_type", type);
        message.put("message_text", text);
        // The time is a fixed base plus the id's number, so m6 gets 1600000000 + 6 and a higher id
        // is always later; every id must be one letter followed by digits, or parseInt throws.
        message.put("message_time", 1600000000L + Integer.parseInt(id.substring(1)));
        message.put("message_status", read);
        TestData.put(Const.MessageDB + "/" + id, message);
    }

    /** The chat row of the named partner. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares the full shown name, first and last, and searches only the children that
            // have been laid out.
            if (name.equals(text(list.getChildAt(i), R.id.txtUserName))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachPartnerAndOpensTheChatLoweringUnread() {
        TestData.user("b", "Bob", "Ray", "tb");
        TestData.user("c", "Cid", "Poe", "tc");
        // Ann's stored unread total is 3, and the launcher badge shows that same number.
        TestData.put(Const.UserDB + "/a/unread", 3);
        message("m1", "b", "a", 1, "Hi Ann", false);
        message("m2", "b", "a", 1, "Are you there?", false);
        message("m3", "a", "b", 1, "Yes", true);
        message("m4", "c", "a", 2, "", true);
        // Eli replied after the user's message.
        TestData.user("e", "Eli", "Fox", "te");
        message("m5", "a", "e", 1, "Hi Eli", false);
        message("m6", "e", "a", 1, "Lunch today?", false);
        openChatTab();

        RecyclerView list = tab.findViewById(R.id.chatList);
        // There is one row per partner, whatever the number of messages: Bob, Cid and Eli give
        // three.
        assertEquals(3, list.getAdapter().getItemCount());
        // A row shows the latest message in either direction, here Eli's m6, which comes after
        // Ann's m5.
        assertEquals("Lunch today?", text(row(list, "Eli Fox"), R.id.txtMsg));
        assertEquals(3, launcherBadge());
        View bob = row(list, "Bob Ray");
        assertEquals("Yes", text(bob, R.id.txtMsg));
        // Only Bob's unread messages to Ann count: m1 and m2 give 2, while m3 was sent by Ann.
        assertEquals("2", text(bob, R.id.txtMsgCount));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.txtMsgCount).getVisibility());
        View cid = row(list, "Cid Poe");
        // Cid's type 2 message with an empty text is shown as "image", and with nothing unread the
        // count is hidden.
        assertEquals("image", text(cid, R.id.txtMsg));
        assertEquals(View.GONE, cid.findViewById(R.id.txtMsgCount).getVisibility());

        bob.performClick();
        TestData.idle();
        // Opening Bob's chat lowers the stored total by his two unread messages: 3 - 2 = 1.
        assertEquals(1, (int) TestData.read(Const.UserDB + "/a/unread").getValue(Integer.class));
        Intent chat = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ChatListScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("b", chat.getStringExtra("toID"));
        assertEquals("Bob Ray", chat.getStringExtra("name"));
    }

    @Test
    public void reloadsKeepCountsAndLogoutKeepsOnlyTheToken() {
        TestData.user("f", "Fay", "Kim", "tf");
        // Ann and Fay share a request with status 2, the status that makes Fay's stories show in
        // the third test.
        TestData.request("r1", "a", "f", 2);
        // Two requests to the user are pending; one the user sent and one declined are not.
        TestData.request("r2", "g", "a", 1);
        TestData.request("r3", "h", "a", 1);
        TestData.request("r4", "a", "i", 1);
        TestData.request("r5", "j", "a", 0);
        message("m1", "f", "a", 1, "Hi", false);
        openChatTab();
        RecyclerView stories = tab.findViewById(R.id.recyclerView_profile);
        assertEquals(0, stories.getAdapter().getItemCount());
        TextView requests = tab.findViewById(R.id.txtRequestCount);
        assertEquals(View.VISIBLE, requests.getVisibility());
        // Only r2 and r3 are pending and addressed to Ann, which gives "2".
        assertEquals("2", requests.getText().toString());

        // Back from a chat, a story posted meanwhile comes in with the push's broadcast.
        controller.pause().resume();
        settle();
        // A story posted after the resume.
        TestData.story("s1", "f", 60, "");
        settle();
        // The story alone does not reach the row; it appears only after the CHANGE_BADGE
        // broadcast.
        assertEquals(0, stories.getAdapter().getItemCount());
        dashboard.sendBroadcast(new Intent("CHANGE_BADGE"));
        settle();
        assertEquals(1, stories.getAdapter().getItemCount());
        RecyclerView list = tab.findViewById(R.id.chatList);
        // The reloads add nothing to the counts: Fay's one unread message still shows 1, and the
        // requests still show 2.
        assertEquals("1", text(row(list, "Fay Kim"), R.id.txtMsgCount));
        assertEquals("2", requests.getText().toString());
        // After the resume and the broadcast, a sent message still refreshes the list once.
        int badges = badgeBroadcasts();
        message("m2", "a", "f", 1, "Hello", true);
        settle();
        // One refresh means exactly one more badge broadcast.
        assertEquals(badges + 1, badgeBroadcasts());

        // The left header button logs out.
        tab.findViewById(R.id.txt_header_left).performClick();
        TestData.idle();
        // Logout clears fcmid in the record and the user id in preferences, keeps the token, opens
        // LoginActivity and finishes the dashboard.
        assertEquals("", TestData.read(Const.UserDB + "/a/fcmid").getValue(String.class));
        assertEquals("", prefs.get(Const.Pref_userId));
        assertEquals(token, prefs.get(Const.FCM_Token));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void storiesRowShowsFriendsAndDeletesStoriesPastADay() {
        TestData.user("f", "Fay", "Kim", "tf");
        // A status 2 request from Fay to Ann makes Fay a friend, whose stories appear in the row.
        TestData.request("r1", "f", "a", 2);
        TestData.story("s1", "f", 3600, "");
        // 26 * 3600 is 26 hours, past the one day named by the test; s1, at 3600, is one hour.
        TestData.story("s2", "f", 26 * 3600, "gs://com.ellera.appspot.com/stories/old.jpg");
        openChatTab();

        RecyclerView stories = tab.findViewById(R.id.recyclerView_profile);
        // The row shows Fay once; s2's record is deleted while s1's stays.
        assertEquals(1, stories.getAdapter().getItemCount());
        assertEquals("Fay", text(stories.getChildAt(0), R.id.txt_profile_name));
        assertNotNull(TestData.read(Const.StoryDb + "/s1").getValue(Object.class));
        assertNull(TestData.read(Const.StoryDb + "/s2").getValue(Object.class));
    }

    @Test
    public void addStoryUploadsTheCameraImage() throws IOException {
        openChatTab();
        // The permissions are granted before the click so that it starts the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        tab.findViewById(R.id.img_select_media).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(AndroidCameraApi.class.getName(), camera.intent.getComponent().getClassName());

        File photo = new File(dashboard.getFilesDir(), "123.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        Bundle bundle = new Bundle();
        // The result carries the photo's path under filepath, inside a Bundle extra named bundle.
        bundle.putString("filepath", photo.getAbsolutePath());
        shadowOf(dashboard).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
        TestData.idle();

        // Reads the first story record, which is the only one this test creates.
        DataSnapshot record = TestData.read(Const.StoryDb).getChildren().iterator().next();
        StoryUploadModel story = record.getValue(StoryUploadModel.class);
        assertEquals(record.getKey(), story.getId());
        assertEquals("a", story.getFromid());
        // The saved image story has type 2, duration 5 and a time in seconds within a minute of
        // now.
        assertEquals(2, story.getMedia_type());
        assertEquals(5, story.getMedia_duration());
        assertTrue(System.currentTimeMillis() / 1000 - story.getMedia_time() < 60);
        // The media url's path names a stored file holding the three bytes written above.
        File stored = new File(Uri.parse(story.getMedia_url()).getPath());
        assertEquals(3, stored.length());
    }
}
