/*
 * Robolectric tests that seed chat messages from Bob to the signed-in Ann, open ChatListScreen on
 * their conversation, and tap parts of a message row to check which Intent or dialog each message
 * type leads to. The setup method creates Bob and signs Ann in before every test. In each test,
 * receive writes the message records first, openChat then builds the screen, and click inflates
 * one row through the list's adapter and clicks a view inside it. One test covers image, video,
 * location and contact messages; the other covers a stored document that is downloaded and then
 * handed to another app.
 */
package com.ellera.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.activities.ChatListScreen;
import com.ellera.activities.ImageViewerActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: tapping the messages of a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageAdapterTest {

    /**
     * Set by openChat and read by click, so every click must come after openChat.
     */
    private ChatListScreen chat;

    @Before
    public void signIn() throws Exception {
        TestData.forgetFileProviderRoots();
        // Bob is user b and Ann the signed-in user a, so every message written by receive, from b
        // to a, is incoming for her.
        TestData.user("b", "Bob", "Ray", "token-b");
        TestData.signIn("a", "Ann");
    }

    /** A message from Bob to Ann; time orders the rows. */
    private void receive(String id, int type, String text, String url, long time) {
        // The time value sets the row order: the tests give m1..m4 the times 1..4, which makes
        // them rows 0..3.
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("fromid", "b");
        message.put("toid", "a");
        message.put("message_type", type);
        message.put("message_text", text);
        message.put("message_url", url);
        message.put("message_time", time);
        message.put("message_status", true);
        TestData.put(Const.MessageDB + "/" + id, message);
    }

    private void openChat() {
        // Passes the same extras, toID and name, that the Chat tab sends when a chat row is
        // tapped, as ChatListFragmentTest checks.
        chat = Robolectric.buildActivity(ChatListScreen.class,
                new Intent().putExtra("toID", "b").putExtra("name", "Bob Ray")).setup().get();
        TestData.idle();
    }

    /** Clicks a view of the row at position and returns what it started. */
    private Intent click(int position, int viewId) {
        ListView list = (ListView) chat.findViewById(R.id.lvChatMessages);
        // Asks the adapter for a fresh row, with no view to reuse, instead of reading the list's
        // children, so the row exists even though the ListView is never laid out.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(viewId).performClick();
        TestData.idle();
        // Returns null when the click started no activity, as with the contact message, which
        // shows a dialog instead.
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void mediaMessagesOpenTheirViewers() {
        // Type 2 is an image whose text holds the photo url, and that url is what the image viewer
        // receives.
        receive("m1", 2, "http://example.com/photo.jpg", "", 1);
        // For type 3 the text holds a thumbnail url and message_url holds the clip; only the clip
        // url reaches the video intent.
        receive("m2", 3, "http://example.com/thumb.jpg", "http://example.com/clip.mp4", 2);
        // Type 5 carries an address, which becomes the query of a geo uri with spaces encoded, so
        // "Main Street 1" turns into q=Main%20Street%201.
        receive("m3", 5, "Main Street 1", "", 3);
        // Type 4 joins a name and a number with &, so "Carl&12345" is split into Carl and 12345
        // for the contact insert.
        receive("m4", 4, "Carl&12345", "", 4);
        openChat();

        Intent image = click(0, R.id.leftbubbleContainer);
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("img", image.getStringExtra("type"));
        assertEquals("http://example.com/photo.jpg", image.getStringExtra("imgUrl"));

        Intent video = click(1, R.id.leftbubbleContainer);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("http://example.com/clip.mp4"), video.getData());
        assertEquals("video/*", video.getType());

        Intent map = click(2, R.id.leftbubbleContainer);
        assertEquals(Uri.parse("geo:0,0?q=Main%20Street%201"), map.getData());
        // Setting the package pins the map intent to one maps app instead of offering a chooser.
        assertEquals("com.google.android.apps.maps", map.getPackage());

        // A contact message starts nothing directly; the add-to-contact button in its dialog
        // starts the insert.
        assertEquals(null, click(3, R.id.leftbubbleContainer));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnAddtocontact).performClick();
        Intent contact = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Carl", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("12345", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The button both starts the insert and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void documentIsDownloadedAndOpenedThroughTheFileProvider() throws Exception {
        // A real file is uploaded to Storage first so the message can carry a working download
        // url.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.pdf");
        Files.write(source.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        StorageReference report = FirebaseStorage.getInstance().getReference().child("docs/report.pdf");
        report.putFile(Uri.fromFile(source));
        TestData.idle();
        Task<Uri> url = report.getDownloadUrl();
        TestData.idle();
        // The download url task has finished by this point, so getResult does not throw.
        String stored = url.getResult().toString();
        // Type 6 is a document, and both the text and the url hold its download url.
        receive("m1", 6, stored, stored, 1);
        openChat();

        Intent open = click(0, R.id.btnDownload);
        // The copy is named after the last segment of the stored path, so docs/report.pdf is saved
        // as report.pdf.
        File copy = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.ellera.provider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/report.pdf"));
        assertEquals("application/*", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
