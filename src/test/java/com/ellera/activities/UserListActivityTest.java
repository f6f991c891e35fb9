/*
 * Tests the user list screen: it lists every user except the signed-in one, labels each row's
 * button from the friend requests between them, filters by a search query, and shows device
 * contacts who are not users. FakeContacts answers contacts queries with two fixed people, and
 * most tests grant READ_CONTACTS first because the screen asks for it during setup; the last test
 * refuses it. Rows are found by name through row, and a sent request is checked both in the
 * database and in the push that PushServer catches.
 */
package com.ellera.activities;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;

import com.ellera.PushServer;
import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.model.FriendRequestModel;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.ellera.activities.FriendsListActivityTest.rows;
import static com.ellera.activities.FriendsListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: every other user with a request button, search, and the device contacts. */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    /** A contacts provider with two people: Bob, who is a user by his email, and Zed. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, so each added row must have one value per
            // requested column or MatrixCursor throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // Contact rows carry an id, a display name and a null third column; the ids link
                // them to the phone and email queries below.
                cursor.addRow(new Object[]{"1", "Bob S", null});
                cursor.addRow(new Object[]{"2", "Zed", null});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // args[0] is the contact id from the selection: contact 1 gets 555-0101 and any
                // other contact gets 555-0102.
                cursor.addRow(new Object[]{"1".equals(args[0]) ? "555-0101" : "555-0102"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "1".equals(args[0])) {
                cursor.addRow(new Object[]{"bob@example.com"});
            }
            // Any other URI also gets an empty cursor rather than null.
            return cursor;
        }

        /**
         * Only query has behaviour; this and the remaining overrides return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void seed() {
        TestData.signIn("me", "Ann Lee");
        TestData.user("me", "Ann", "Lee", "tok-me");
        // Bob is the one other user every test starts with.
        TestData.user("bob", "Bob", "Stone", "tok-bob");
    }

    private UserListActivity open() {
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    /** The row of the named user. */
    public static View row(RecyclerView list, String name) {
        // Only attached child views are searched, so a user whose row is not laid out also gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.txt_user_name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void usersShowTheirRequestStateAndAddFriendSendsARequest() throws Exception {
        // Contacts access is granted first; the last test shows that a refusal closes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestData.user("cat", "Cat", "Moss", "tok-cat");
        TestData.user("dan", "Dan", "Reed", "tok-dan");
        TestData.user("eve", "Eve", "Hall", "tok-eve");
        // Status 1 is pending and 2 accepted: r1 was sent by me, r2 was sent to me, and r3 is
        // accepted.
        TestData.request("r1", "me", "cat", 1);
        TestData.request("r2", "dan", "me", 1);
        TestData.request("r3", "eve", "me", 2);
        UserListActivity activity = open();

        RecyclerView users = rows(activity, R.id.userList);
        // Four rows, for bob, cat, dan and eve; the signed-in user is left out.
        assertEquals(4, users.getChildCount());
        assertNull(row(users, "Ann Lee"));
        assertEquals("Add Friend", text(row(users, "Bob Stone"), R.id.btn_invite));
        assertEquals("Cancel", text(row(users, "Cat Moss"), R.id.btn_invite));
        assertEquals("Accept", text(row(users, "Dan Reed"), R.id.btn_invite));
        assertEquals(View.VISIBLE, row(users, "Dan Reed").findViewById(R.id.btn_decline).getVisibility());
        assertEquals("Send Message", text(row(users, "Eve Hall"), R.id.btn_invite));

        // PushServer is closed by try-with-resources even when an assertion inside fails.
        try (PushServer push = new PushServer()) {
            row(users, "Bob Stone").findViewById(R.id.btn_invite).performClick();
            TestData.idle();
            PushServer.Push p = push.take();
            assertEquals("tok-bob", p.to);
            // The push goes to Bob's stored token with type "3", the type that opens the user list
            // when the app starts from a notification.
            assertEquals("3", p.message.getString("type"));
            // A later change to Bob's record sends no second push.
            TestData.put(Const.UserDB + "/bob/unread", 7);
            TestData.idle();
            // A quiet server after the unread change shows the push is sent once, not on each
            // later change to Bob's record.
            assertTrue(push.isQuiet());
        }
        FriendRequestModel sent = null;
        for (DataSnapshot request : TestData.read(Const.FriendRequestDB).getChildren()) {
            FriendRequestModel model = request.getValue(FriendRequestModel.class);
            // The new request is found by its recipient; its id must equal its database key.
            if (model.getToid().equals("bob")) {
                sent = model;
                assertEquals(request.getKey(), model.getId());
            }
        }
        assertEquals("me", sent.getFromid());
        assertEquals(1, sent.getStatus());
        // Bob's row is looked up again and now reads Cancel, as for any pending request sent by
        // me.
        assertEquals("Cancel", text(row(rows(activity, R.id.userList), "Bob Stone"), R.id.btn_invite));

        // Eve's accepted request makes the button a chat shortcut that carries her id as toID.
        row(users, "Eve Hall").findViewById(R.id.btn_invite).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatListScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("eve", chat.getStringExtra("toID"));
    }

    @Test
    public void searchByNameNarrowsTheList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestData.user("cat", "Cat", "Moss", "tok-cat");
        UserListActivity activity = open();
        SearchView search = activity.findViewById(R.id.mSearchlist);

        // "sto" matches Bob Stone but not Cat Moss, which shows the match ignores letter case.
        search.setQuery("sto", false);
        RecyclerView users = waitForRows(activity, 1);
        assertEquals("Bob Stone", text(users.getChildAt(0), R.id.txt_user_name));

        // Clearing the query brings back both other users.
        search.setQuery("", false);
        waitForRows(activity, 2);
    }

    /** The filter runs on its own thread and publishes on the main looper. */
    private static RecyclerView waitForRows(UserListActivity activity, int count) throws Exception {
        // Polls for up to 500 × 10 ms, about 5 s of real time, idling so the published result can
        // reach the list.
        for (int i = 0; i < 500 && rows(activity, R.id.userList).getChildCount() != count; i++) {
            Thread.sleep(10);
            TestData.idle();
        }
        RecyclerView users = rows(activity, R.id.userList);
        assertEquals(count, users.getChildCount());
        return users;
    }

    @Test
    public void contactsTabListsContactsWhoAreNotUsers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers FakeContacts under the contacts authority, so the screen's contact queries
        // read its two people.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        UserListActivity activity = open();

        activity.findViewById(R.id.btnContact).performClick();
        RecyclerView contacts = rows(activity, R.id.contactList);
        assertEquals(View.VISIBLE, contacts.getVisibility());
        // Bob S is dropped because his email belongs to a user, which leaves only Zed.
        assertEquals(1, contacts.getChildCount());
        assertEquals("Zed", text(contacts.getChildAt(0), R.id.txt_user_name));
        // The phone numbers appear in a list's text form, so a single number shows as [555-0102].
        assertEquals("[555-0102]", text(contacts.getChildAt(0), R.id.txt_user_email));
    }

    @Test
    public void refusedContactsAccessClosesWithAToast() {
        ActivityController<UserListActivity> controller = Robolectric.buildActivity(UserListActivity.class).setup();
        TestData.idle();
        UserListActivity activity = controller.get();
        // Without a grant, setup asks for READ_CONTACTS as the first requested permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result closes the screen and explains why in a toast.
        assertTrue(activity.isFinishing());
        assertEquals("Please Grant Permission to read Contacts", ShadowToast.getTextOfLatestToast());

        // The closed screen no longer follows users.
        controller.destroy();
        TestData.user("cat", "Cat", "Moss", "tok-cat");
        // Bob is the only other user seeded, so a count still at 1 shows cat was not added.
        assertEquals(1, rows(activity, R.id.userList).getChildCount());
    }
}
