package com.ellera.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellera.R;
import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.DashboardScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 13: the Friends tab of the dashboard searches the loaded users. */
@RunWith(RobolectricTestRunner.class)
public class FriendListFragmentTest {

    private static RecyclerView rows(View root) {
        RecyclerView list = root.findViewById(R.id.userList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void threeCharactersSearchAndCancelClears() {
        TestData.signIn("me", "Ann Lee");
        PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).save(Const.FCM_Token, "tok-me");
        TestData.user("me", "Ann", "Lee", "tok-me");
        DashboardScreen dashboard = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        TestData.idle();
        TabLayout tabs = dashboard.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        TestData.idle();
        View root = null;
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FriendListFragment) {
                root = fragment.getView();
            }
        }
        EditText search = root.findViewById(R.id.etSearchUser);

        search.setText("Lee");
        RecyclerView users = rows(root);
        assertEquals(1, users.getChildCount());
        assertEquals("Ann Lee", text(users.getChildAt(0), R.id.txt_user_name));
        assertEquals("Add Friend", text(users.getChildAt(0), R.id.btn_invite));

        // Two characters leave the last results; three search again (name or email).
        search.setText("Xy");
        assertEquals(1, rows(root).getChildCount());
        search.setText("Xyz");
        assertEquals(0, rows(root).getChildCount());
        search.setText("ann@");
        assertEquals(1, rows(root).getChildCount());

        root.findViewById(R.id.txtCancel).performClick();
        assertEquals("", search.getText().toString());
    }
}
