/*
 * Tests FriendsListActivity on seeded users and FriendRequests rows. Status 1 is a pending
 * request, shown only to its receiver in contactList with Accept and decline buttons. Accepting
 * writes status 2 and sends a type "3" push to the requester, and declining writes 0. With status
 * 2 the other user appears in userList whichever side sent the request. Rows are counted only
 * after a forced layout, because a RecyclerView adds child views only during layout. The tests
 * also cover header navigation and check that a destroyed screen stops following requests.
 */
package com.ellera.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ellera.PushServer;
import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: friends and incoming requests, from the Chat tab's "All Friend". */
@RunWith(RobolectricTestRunner.class)
public class FriendsListActivityTest {

    @Before
    public void seed() {
        TestData.signIn("me", "Ann Lee");
        TestData.user("me", "Ann", "Lee", "tok-me");
        TestData.user("bob", "Bob", "Stone", "tok-bob");
    }

    /** Lays the list out and returns its rows. */
    static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private FriendsListActivity open() {
        FriendsListActivity activity = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    @Test
    public void acceptedRequestBecomesAFriendToChatWith() throws Exception {
        // A pending request from bob to me, so bob is not a friend yet and userList starts empty.
        TestData.request("r1", "bob", "me", 1);
        FriendsListActivity activity = open();
        assertEquals(0, rows(activity, R.id.userList).getChildCount());

        // btnContact switches the screen to the incoming request list.
        activity.findViewById(R.id.btnContact).performClick();
        RecyclerView requests = rows(activity, R.id.contactList);
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(1, requests.getChildCount());
        View row = requests.getChildAt(0);
        assertEquals("Bob Stone", text(row, R.id.txt_user_name));
        assertEquals("Accept", text(row, R.id.btn_invite));

        try (PushServer push = new PushServer()) {
            row.findViewById(R.id.btn_invite).performClick();
            TestData.idle();
            // Within the server's lifetime, accepting must send one push to bob's token naming me
            // as the sender.
            PushServer.Push p = push.take();
            assertEquals("tok-bob", p.to);
            assertEquals("3", p.message.getString("type"));
            assertEquals("me", p.message.getString("fromid"));
        }
        // Accepting rewrites the same request with status 2.
        assertEquals(2, (int) TestData.read(Const.FriendRequestDB + "/r1/status").getValue(Integer.class));
        // Laid out again, the accepted request has left the request list.
        assertEquals(0, rows(activity, R.id.contactList).getChildCount());

        activity.findViewById(R.id.btnUser).performClick();
        RecyclerView friends = rows(activity, R.id.userList);
        assertEquals(1, friends.getChildCount());
        // Clicking the friend row opens ChatListScreen with bob's id as "toID".
        friends.getChildAt(0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatListScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("toID"));
    }

    @Test
    public void declineAndListRules() {
        TestData.user("cat", "Cat", "Moss", "tok-cat");
        TestData.user("dan", "Dan", "Reed", "tok-dan");
        TestData.request("r1", "bob", "me", 1);
        // r2 is accepted and sent by me, so cat counts as a friend. r3 is pending and sent by me,
        // so dan shows nowhere. Only r1 is left to answer.
        TestData.request("r2", "me", "cat", 2);
        TestData.request("r3", "me", "dan", 1);
        FriendsListActivity activity = open();

        // A friendship I started counts; a request I sent is not mine to answer.
        RecyclerView friends = rows(activity, R.id.userList);
        assertEquals(1, friends.getChildCount());
        assertEquals("Cat Moss", text(friends.getChildAt(0), R.id.txt_user_name));
        RecyclerView requests = rows(activity, R.id.contactList);
        assertEquals(1, requests.getChildCount());

        requests.getChildAt(0).findViewById(R.id.btn_decline).performClick();
        TestData.idle();
        // Declining writes status 0. Afterwards the request list is empty and the friend list
        // still holds only cat.
        assertEquals(0, (int) TestData.read(Const.FriendRequestDB + "/r1/status").getValue(Integer.class));
        assertEquals(0, rows(activity, R.id.contactList).getChildCount());
        assertEquals(1, rows(activity, R.id.userList).getChildCount());
    }

    @Test
    public void headerOpensUsersAndBackReturnsToDashboard() {
        ActivityController<FriendsListActivity> controller = Robolectric.buildActivity(FriendsListActivity.class).setup();
        TestData.idle();
        FriendsListActivity activity = controller.get();
        // The header's right text opens UserListActivity.
        activity.findViewById(R.id.txt_header_right).performClick();
        assertEquals(UserListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back starts DashboardScreen explicitly and finishes this screen.
        activity.findViewById(R.id.header_ivback).performClick();
        assertEquals(DashboardScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The closed list no longer follows requests.
        controller.destroy();
        TestData.request("r1", "bob", "me", 1);
        // The request is seeded after destroy, so a zero count shows the request listener was
        // removed.
        assertEquals(0, rows(activity, R.id.contactList).getChildCount());
    }
}
