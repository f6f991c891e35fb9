/*
 * Robolectric tests for ChatListScreen, run against the in-process database and a PushServer. The
 * first test walks one exchange. Ann opens the chat from her friends list, a blank message is
 * dropped, and a real one is stored, raises Bob's unread count and sends exactly one push. Bob
 * then opens the chat as a notification would, which marks the message read, and Ann's reopened
 * chat shows the read tick. The second test checks that only the pair's messages show, ordered by
 * message_time, and that new ones appear live. The helpers read rows through the list adapter and
 * identify tick icons by resource id.
 */
package com.ellera.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellera.PushServer;
import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.model.MessagesModel;
import com.ellera.model.UserData;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: one-to-one chat, opened from the friends list. */
@RunWith(RobolectricTestRunner.class)
public class ChatListScreenTest {

    /**
     * While a chat is open, ChatListScreen keeps the partner's id under Const.ChatUserID. The test
     * reads it to see it set on open and cleared on destroy.
     */
    private String chatUserId() {
        return PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).get(Const.ChatUserID);
    }

    /** The first message's row as the screen's list adapter builds it. */
    private View row(ChatListScreen chat) {
        ListView list = (ListView) chat.findViewById(R.id.lvChatMessages);
        // Passing no convertView makes the adapter inflate a fresh row, so the ListView does not
        // need to be laid out.
        return list.getAdapter().getView(0, null, list);
    }

    private int tick(View row) {
        ImageView tick = (ImageView) row.findViewById(R.id.imageViewmessageTicks);
        // Tells the ticks apart by the resource their drawable was built from, for example
        // R.mipmap.ic_send_msg against R.mipmap.ic_read_msg.
        return shadowOf(tick.getDrawable()).getCreatedFromResId();
    }

    private void send(ChatListScreen chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        // Sending posts database work to the main looper. Idling lets it finish before any reads.
        TestData.idle();
    }

    @Test
    public void friendsChatSendsReadsAndTicks() throws Exception {
        TestData.user("a", "Ann", "Lee", "token-a");
        TestData.user("b", "Bob", "Ray", "token-b");
        // Status 2 is the accepted state, which is what puts Bob on Ann's friends list.
        TestData.request("r1", "a", "b", 2);
        TestData.signIn("a", "Ann");

        FriendsListActivity friends = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        TestData.idle();
        RecyclerView friendList = (RecyclerView) friends.findViewById(R.id.userList);
        // A RecyclerView creates no child rows until it is measured and laid out. The 480x800 box
        // is enough room for the first row.
        friendList.measure(0, 0);
        friendList.layout(0, 0, 480, 800);
        friendList.getChildAt(0).findViewById(R.id.llMain).performClick();
        // This same intent is reused later to reopen the chat as Ann.
        Intent open = shadowOf(friends).getNextStartedActivity();
        assertEquals(ChatListScreen.class.getName(), open.getComponent().getClassName());

        String id;
        // The server only lives through Ann's part, so any push sent after it closes would fail
        // rather than be queued.
        try (PushServer push = new PushServer()) {
            ActivityController<ChatListScreen> controller = Robolectric.buildActivity(ChatListScreen.class, open).setup();
            ChatListScreen chat = controller.get();
            TestData.idle();
            assertEquals("Bob Ray", ((TextView) chat.findViewById(R.id.header_txtName)).getText().toString());
            assertEquals("b", chatUserId());

            // A whitespace-only message must store nothing and send nothing within the one-second
            // wait.
            send(chat, "   ");
            assertFalse(TestData.read(Const.MessageDB).getChildren().iterator().hasNext());
            assertTrue(push.isQuiet());

            send(chat, "Hi Bob");
            // MessageDB was empty before this send, so its first child is the message just sent.
            DataSnapshot saved = TestData.read(Const.MessageDB).getChildren().iterator().next();
            id = saved.getKey();
            MessagesModel message = saved.getValue(MessagesModel.class);
            assertEquals(id, message.getId());
            assertEquals("a", message.getFromid());
            assertEquals("b", message.getToid());
            assertEquals(1, message.getMessage_type());
            assertEquals("Hi Bob", message.getMessage_text());
            assertFalse(message.isMessage_status());
            // message_time is stored in seconds, and a 60-second margin absorbs test slowness.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - message.getMessage_time()) < 60);
            assertEquals("", ((EditText) chat.findViewById(R.id.etMessage)).getText().toString());
            // TestData.user seeds unread at 0, so one send must make it 1.
            assertEquals(1, TestData.read(Const.UserDB + "/b").getValue(UserData.class).getUnread());

            PushServer.Push p = push.take();
            assertEquals("token-b", p.to);
            // Every push field is a string: type "2" for a chat message, body "sender: text", and
            // badge "1" matching Bob's new unread count.
            assertEquals("2", p.message.getString("type"));
            assertEquals("Ann: Hi Bob", p.message.getString("body"));
            assertEquals("1", p.message.getString("badge"));
            assertEquals("a", p.message.getString("fromid"));

            // Bob has not read the message yet, so Ann's row shows the sent tick.
            assertEquals(R.mipmap.ic_send_msg, tick(row(chat)));
            // Driving the activity through destroy must reset ChatUserID to "".
            controller.pause().stop().destroy();
            assertEquals("", chatUserId());
        }

        // Bob opens the chat from a notification (no name): a left bubble, then marked read.
        TestData.signIn("b", "Bob");
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), ChatListScreen.class)
                .putExtra("toID", "a").putExtra("name", "");
        ChatListScreen bobChat = Robolectric.buildActivity(ChatListScreen.class, fromPush).setup().get();
        TestData.idle();
        assertEquals("Ann Lee", ((TextView) bobChat.findViewById(R.id.header_txtName)).getText().toString());
        View bobRow = row(bobChat);
        // The mask keeps only the horizontal part of the gravity. START marks a received,
        // left-aligned bubble.
        assertEquals(Gravity.START, ((LinearLayout) bobRow).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals("Hi Bob", ((TextView) bobRow.findViewById(R.id.textViewMessage)).getText().toString());
        // A second idle lets the read-marking write land before message_status is read.
        TestData.idle();
        assertTrue(TestData.read(Const.MessageDB + "/" + id).getValue(MessagesModel.class).isMessage_status());

        // Back in Ann's chat the bubble shows the read tick.
        TestData.signIn("a", "Ann");
        // Reopened with Ann signed in again, using the intent the friends list produced.
        ChatListScreen annChat = Robolectric.buildActivity(ChatListScreen.class, open).setup().get();
        TestData.idle();
        assertEquals(R.mipmap.ic_read_msg, tick(row(annChat)));
    }

    @Test
    public void showsOnlyThePairOldestFirst() {
        TestData.user("b", "Bob", "Ray", "token-b");
        TestData.signIn("a", "Ann");
        // m1 is later by time but inserted first, so the expected order proves sorting by
        // message_time. m3 and m4 involve user c and must be left out.
        putMessage("m1", "a", "b", "second", 200);
        putMessage("m2", "b", "a", "first", 100);
        putMessage("m3", "c", "a", "other chat", 150);
        putMessage("m4", "a", "c", "other chat", 160);

        ChatListScreen chat = Robolectric.buildActivity(ChatListScreen.class,
                new Intent().putExtra("toID", "b").putExtra("name", "Bob Ray")).setup().get();
        TestData.idle();
        ListView list = (ListView) chat.findViewById(R.id.lvChatMessages);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first", text(list, 0));
        assertEquals("second", text(list, 1));

        // Live: a new message from the partner shows at once.
        putMessage("m5", "b", "a", "third", 300);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("third", text(list, 2));
    }

    private static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString();
    }

    private static void putMessage(String id, String from, String to, String text, long time) {
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("fromid", from);
        message.put("toid", to);
        message.put("message_type", 1);
        message.put("message_text", text);
        // Small made-up times are enough here, because only their order matters.
        message.put("message_time", time);
        message.put("message_status", false);
        TestData.put(Const.MessageDB + "/" + id, message);
    }
}
