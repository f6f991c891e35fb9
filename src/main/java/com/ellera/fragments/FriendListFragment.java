/*
 * Shows a searchable list of the other users and lets the current user chat with them or send and
 * answer friend requests. onCreateView opens the user and friend request database nodes, starts
 * loading both lists and wires the search box. Typing three or more characters builds a fresh
 * adapter from the filtered users plus the request list. The adapter calls back into sendRequest,
 * which either opens a chat or writes a request record and then pushes a notification to the other
 * user. The live friend request listener runs from onCreateView until onDestroyView.
 */
package com.ellera.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.activities.ChatListScreen;
import com.ellera.adapter.UserListAdapter;
import com.ellera.interfaces.OnFriendRequestSend;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListFragment extends Fragment implements OnFriendRequestSend {

    View rootView;
    RecyclerView userList;
    EditText etSearchUser;
    /**
     * Filled by the single user read; search copies matches out of it, so adapters never hold this
     * list itself.
     */
    List<UserData> userDataList = new ArrayList<>();
    /**
     * Handed directly to every adapter. When the live listener clears and refills it and then
     * notifies, the displayed request states update in place.
     */
    List<FriendRequestModel> friendRequestModelList = new ArrayList<FriendRequestModel>();

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userListDB;
    private DatabaseReference friendListDB;
    /**
     * Kept so onDestroyView can detach the listener added in getUserData.
     */
    private ValueEventListener friendListListener;

    TextView txtCancel;

    UserListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dash_friend_fragment_view, container, false);


        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();

        userListDB = mFirebaseInstance.getReference(Const.UserDB);
        friendListDB = mFirebaseInstance.getReference(Const.FriendRequestDB);

        // Runs before any adapter exists. Adapter stays null until the first search, so the
        // listeners skip their notify calls until then.
        getUserData();
        userList = (RecyclerView) rootView.findViewById(R.id.userList);
        userList.setLayoutManager(new LinearLayoutManager(getActivity()));

        etSearchUser = (EditText) rootView.findViewById(R.id.etSearchUser);
        txtCancel = (TextView) rootView.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires onTextChanged with length 0, which is below the search
                // threshold, so the list keeps its last results.
                etSearchUser.setText("");
                Utility.hideKeyBoard(getView(), getActivity());
            }
        });

        etSearchUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searching starts at three characters: "jo" does nothing, while "joh" filters.
                // Each qualifying keystroke replaces the adapter.
                if (s.length() > 2) {
                    try {
                        adapter = new UserListAdapter(getActivity(), searchUser(userDataList, s.toString()), friendRequestModelList, FriendListFragment.this);
                        userList.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // friendListDB and friendListListener are both set in onCreateView, so this detach
        // requires that onCreateView ran first.
        friendListDB.removeEventListener(friendListListener);
        super.onDestroyView();
    }

    /**
     * An empty status opens a chat with toId and name as extras. Any other status writes the
     * request and then notifies the other user's fcmID. Status "1" creates a full record from the
     * current user to toId, other statuses update only the status field, and only "1" and "2" send
     * a push.
     */
    @Override
    public void sendRequest(String toId, String reqID, final String status, String name, final String fcmID) {

        if (status.equals("")) {
            startActivity(new Intent(getActivity(), ChatListScreen.class).putExtra("toID", toId).putExtra("name", name));
        } else {


            if (reqID.equals("")) {
                // push().getKey() makes a new unique child key on the client without writing
                // anything, so a fresh request gets its own node.
                reqID = friendListDB.push().getKey();
            }


            switch (status) {
                case "1":
                    FriendRequestModel friendRequestModel = new FriendRequestModel();
                    friendRequestModel.setFromid(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId));
                    friendRequestModel.setToid(toId);
                    friendRequestModel.setId(reqID);
                    // status must be a numeric string here and at the update below, or
                    // Integer.parseInt throws.
                    friendRequestModel.setStatus(Integer.parseInt(status));
                    friendListDB.child(reqID).setValue(friendRequestModel);
                    break;
                default:
                    Map<String, Object> map = new HashMap<>();
                    map.put("status", Integer.parseInt(status));
                    friendListDB.child(reqID).updateChildren(map);
                    break;
            }
            // A single read of the target user's record supplies the unread count sent along with
            // the push.
            userListDB.child(toId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try {
                        // If the user node holds no data, getValue returns null, getUnread throws,
                        // and the catch below sends no push.
                        UserData data = dataSnapshot.getValue(UserData.class);


                        switch (status) {
                            case "1":

                                Utility.sendNotification(getActivity(), fcmID, "ElleRa",
                                        PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userName) + " send you Friend Request",
                                        "3",""+data.getUnread());
                                break;

                            case "2":

                                Utility.sendNotification(getActivity(), fcmID, "ElleRa",
                                        PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userName) + " accept your Friend Request",
                                        "3",""+data.getUnread());

                                break;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {


                    switch (status) {
                        case "1":

                            Utility.sendNotification(getActivity(), fcmID, "ElleRa",
                                    PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userName) + " send you Friend Request",
                                    "3","0");
                            break;

                        case "2":

                            Utility.sendNotification(getActivity(), fcmID, "ElleRa",
                                    PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userName) + " accept your Friend Request",
                                    "3","0");

                            break;
                    }



                }
            });


        }
    }


    private void getUserData() {

        // Live listener: every change under the friend request node reloads the whole list. It is
        // removed with the view.
        friendListListener = friendListDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Clearing first makes each snapshot replace the whole list. A child that fails to
                // map is logged and skipped, while the rest are still added.
                friendRequestModelList.clear();
                for (DataSnapshot snapShot : dataSnapshot.getChildren()) {
                    try {
                        friendRequestModelList.add(snapShot.getValue(FriendRequestModel.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Every user's record but the current user's own is loaded here, and search filters this
        // list.
        userDataList.clear();
        // Only the first read is used; users added later appear only after the view is created
        // again.
        userListDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    // Each child's key is compared with the stored user id, which removes the
                    // current user from the list.
                    for (DataSnapshot snapShot : dataSnapshot.getChildren())
                        if (!snapShot.getKey().equals(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)))
                            userDataList.add(snapShot.getValue(UserData.class));
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The toast needs an attached activity to supply a context.
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Keeps users whose first name, last name or email contains the query as a case-sensitive
     * substring. For example, "Ann" matches "Annie" but not "anna". A null field throws, and the
     * catch in onTextChanged then leaves the current list as it is.
     */
    private List<UserData> searchUser(List<UserData> dataList, String query) {
        List<UserData> userList = new ArrayList<>();

        for (int i = 0; i < dataList.size(); i++) {

            if (dataList.get(i).getFirstname().contains(query) || dataList.get(i).getLastname().contains(query) ||
                    dataList.get(i).getEmail().contains(query)) {
                userList.add(dataList.get(i));
            }

        }
        return userList;

    }


}
