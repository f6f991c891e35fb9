/*
 * Opens the dashboard with Ann signed in as me, switches to its second tab and drives the Friends
 * search field. The test checks which users are listed, what each row's invite button reads, and
 * that tapping Add Friend both writes a request and sends a push. rows forces a 1080 by 1920
 * layout on the list so its children exist before they are counted, and row is borrowed from
 * UserListActivityTest.
 */
package com.ellera.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellera.PushServer;
import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.DashboardScreen;
import com.ellera.model.FriendRequestModel;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ellera.activities.UserListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: the Friends tab of the dashboard searches the loaded users. */
@RunWith(RobolectricTestRunner.class)
public class FriendListFragmentTest {

    private static RecyclerView rows(View root) {
        RecyclerView list = root.findViewById(R.id.userList);
        // A RecyclerView adds child views only during layout, so without measure and layout
        // getChildCount would return 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsOtherUsersWithTheirRequestStateAndSendsARequest() throws Exception {
        TestData.signIn("me", "Ann Lee");
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).save(Const.FCM_Token, "tok-me");
        TestData.user("me", "Ann", "Lee", "tok-me");
        TestData.user("bob", "Bob", "Stone", "tok-bob");
        TestData.user("cat", "Cat", "Moss", "tok-cat");
        TestData.user("dan", "Dan", "Reed", "tok-dan");
        // me has already asked cat, and dan has asked me, both with status 1; these give the
        // Cancel and Accept labels.
        TestData.request("r1", "me", "cat", 1);
        TestData.request("r2", "dan", "me", 1);
        DashboardScreen dashboard = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        TestData.idle();
        TabLayout tabs = dashboard.findViewById(R.id.tabLayout);
        // Tab index 1 holds FriendListFragment, whose root view is found among the dashboard's
        // fragments.
        tabs.getTabAt(1).select();
        TestData.idle();
        View root = null;
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FriendListFragment) {
                root = fragment.getView();
            }
        }
        EditText search = root.findViewById(R.id.etSearchUser);

        // Every user's email matches; the signed-in user is not listed.
        search.setText("example");
        RecyclerView users = rows(root);
        // The three rows are Bob, Cat and Dan.
        assertEquals(3, users.getChildCount());
        assertNull(row(users, "Ann Lee"));
        assertEquals("Add Friend", text(row(users, "Bob Stone"), R.id.btn_invite));
        assertEquals("Cancel", text(row(users, "Cat Moss"), R.id.btn_invite));
        assertEquals("Accept", text(row(users, "Dan Reed"), R.id.btn_invite));

        // PushServer captures the pushes sent inside the block, and try-with-resources closes it
        // even when an assertion fails.
        try (PushServer push = new PushServer()) {
            row(users, "Bob Stone").findViewById(R.id.btn_invite).performClick();
            TestData.idle();
            PushServer.Push p = push.take();
            assertEquals("tok-bob", p.to);
            // Type 3 is the friend-request push, the same type the receiver test posts for a
            // request.
            assertEquals("3", p.message.getString("type"));
        }
        boolean sent = false;
        // Looks for the request to bob, and sent keeps the result for the last one found.
        for (DataSnapshot request : TestData.read(Const.FriendRequestDB).getChildren()) {
            FriendRequestModel model = request.getValue(FriendRequestModel.class);
            if (model.getToid().equals("bob")) {
                sent = "me".equals(model.getFromid()) && model.getStatus() == 1;
            }
        }
        assertTrue(sent);

        // Two characters leave the last results; three search again.
        search.setText("Bo");
        // "Bo" has two characters and keeps the three rows; "Sto" matches only Bob Stone; "Ann"
        // matches only the signed-in user, who is never listed, so no rows remain.
        assertEquals(3, rows(root).getChildCount());
        search.setText("Sto");
        assertEquals(1, rows(root).getChildCount());
        search.setText("Ann");
        assertEquals(0, rows(root).getChildCount());

        // Cancel empties the search field.
        root.findViewById(R.id.txtCancel).performClick();
        assertEquals("", search.getText().toString());
    }
}
