/*
 * Builds two lists for the signed-in user, accepted friends and incoming pending requests, by
 * matching user records against friend-request records. Each listener refills its own source list
 * and then calls showData, which rebuilds the joined lists in place and either creates the two
 * adapters or notifies them. The request adapter calls back into sendRequest to write a new status
 * and, on acceptance, to push a notification to the sender. The radio buttons switch which list is
 * visible, and the header's Sync Contacts action opens the user list screen.
 */
package com.ellera.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.adapter.FriendRequestAdapter;
import com.ellera.adapter.FriendsListAdapter;
import com.ellera.interfaces.OnFriendRequestSend;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows friends and incoming requests in two lists switched by radio buttons. Both lists come from
 * joining user records with friend-request records, and each source is kept live by its own
 * listener until onDestroy removes it.
 */
public class FriendsListActivity extends Activity implements OnFriendRequestSend,RadioGroup.OnCheckedChangeListener {
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userDetailDB,friendListDB;
    /**
     * Kept so onDestroy can remove the same listeners that onCreate attached.
     */
    private ValueEventListener requestListener,userListener;
    RecyclerView friendRecycler,requestRecycler;
    FriendRequestAdapter friendRequestAdapter;
    FriendsListAdapter friendsListAdapter;
    ImageView header_ivback,header_ivAttachment;
    TextView txt_header_left,header_txtName,txt_header_right;
    RadioGroup radioGroup;
    RadioButton btnUser,btnContact;
    /**
     * Every user record from the latest user-table snapshot.
     */
    List<UserData> userDataList = new ArrayList<>();
    /**
     * Users who sent a pending request to the current user; the request adapter holds this list,
     * so it is cleared and refilled, never replaced.
     */
    List<UserData> userRequestList = new ArrayList<>();
    /**
     * Users whose ids are in friendsId; the friends adapter holds this list by reference, so it is
     * only changed in place.
     */
    List<UserData> friendList = new ArrayList<>();
    /**
     * For each accepted request involving the current user, the id of the other side.
     */
    ArrayList<String> friendsId = new ArrayList<>();
    /**
     * Pending requests addressed to the current user, filled by the request listener.
     */
    List<FriendRequestModel> friendRequestList = new ArrayList<>();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userDetailDB = mFirebaseInstance.getReference(Const.UserDB);
        friendListDB = FirebaseDatabase.getInstance().getReference(Const.FriendRequestDB);
        initHeader();
        friendRecycler = (RecyclerView)findViewById(R.id.userList);
        requestRecycler = (RecyclerView)findViewById(R.id.contactList);
        friendRecycler.setLayoutManager(new LinearLayoutManager(this));
        requestRecycler.setLayoutManager(new LinearLayoutManager(this));
        radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
        // Which list shows first is decided by the layout, because onCheckedChanged runs only when
        // the checked button changes.
        radioGroup.setOnCheckedChangeListener(this);
        btnUser=(RadioButton)findViewById(R.id.btnUser);
        btnContact=(RadioButton)findViewById(R.id.btnContact);
        btnUser.setText("Friends");
        btnContact.setText("Request");
        // Each callback delivers the whole request table; only records involving the current user
        // are kept.
        requestListener = friendListDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both lists are rebuilt from scratch because every snapshot holds the full table,
                // not just the change.
                friendsId.clear();
                friendRequestList.clear();
                for(DataSnapshot ds:dataSnapshot.getChildren()){
                    try {
                        FriendRequestModel friendRequestModel = ds.getValue(FriendRequestModel.class);
                        // status 2: accepted friendship, status 1: pending request
                        if(friendRequestModel.getStatus()==2){
                            // The current user's id is compared ignoring case; whichever side
                            // matches, the other side's id becomes a friend.
                            if(friendRequestModel.getFromid().equalsIgnoreCase(PreferenceUtils.getInstance(FriendsListActivity.this).get(Const.Pref_userId))) {
                                friendsId.add(friendRequestModel.getToid());
                            }
                            else  if(friendRequestModel.getToid().equalsIgnoreCase(PreferenceUtils.getInstance(FriendsListActivity.this).get(Const.Pref_userId))) {
                                friendsId.add(friendRequestModel.getFromid());
                            }
                        }else if(friendRequestModel.getStatus()==1) {
                            if(friendRequestModel.getToid().equalsIgnoreCase(PreferenceUtils.getInstance(FriendsListActivity.this).get(Const.Pref_userId))){
                                friendRequestList.add(friendRequestModel);
                            }
                        }
                    }
                    catch (Exception e){
                        // A child that fails to map or lacks a field is logged and skipped, so one
                        // bad record does not stop the rest.
                        e.printStackTrace();
                    }
                }
                // Joins with whatever the user listener has loaded so far; if users have not
                // arrived yet the joined lists stay empty until that listener calls showData.
                showData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        userListener = userDetailDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first because each snapshot holds the whole user table.
                userDataList.clear();
                for(DataSnapshot ds:dataSnapshot.getChildren()){
                    try {
                        userDataList.add(ds.getValue(UserData.class));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                showData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        friendListDB.removeEventListener(requestListener);
        userDetailDB.removeEventListener(userListener);
    }
    /**
     * Matches each user's id against every pending request's fromid and every friend id, so U
     * users, R requests and F friend ids cost U×(R+F) comparisons. A user who sent two pending
     * requests is added twice.
     */
    private void showData(){
        userRequestList.clear();
        friendList.clear();
        if(userDataList!=null && friendRequestList!=null && friendsId!=null){
            for(int i=0;i<userDataList.size();i++){
                UserData data=userDataList.get(i);
                for(int j=0;j<friendRequestList.size();j++){
                    FriendRequestModel model=friendRequestList.get(j);
                    if(data.getId().equals(model.getFromid())){
                        userRequestList.add(data);
                    }
                }
                for(int k=0;k<friendsId.size();k++){
                    if(data.getId().equals(friendsId.get(k))){
                        friendList.add(data);
                    }
                }
            }
        }
        // Adapters are made on the first call and only notified afterwards, since they hold
        // references to these same lists.
        if(friendRequestAdapter!=null){
            friendRequestAdapter.notifyDataSetChanged();
        }
        else {
            friendRequestAdapter = new FriendRequestAdapter(this, userRequestList,friendRequestList,this);
            requestRecycler.setAdapter(friendRequestAdapter);
        }
        if(friendsListAdapter!=null){
            friendsListAdapter.notifyDataSetChanged();
        }
        else {
            friendsListAdapter = new FriendsListAdapter(this, friendList);
            friendRecycler.setAdapter(friendsListAdapter);
        }
    }
    private void initHeader(){
        header_ivback=(ImageView)findViewById(R.id.header_ivback);
        header_ivAttachment=(ImageView)findViewById(R.id.header_ivAttachment);
        txt_header_left=(TextView)findViewById(R.id.txt_header_left);
        header_txtName=(TextView)findViewById(R.id.header_txtName);
        txt_header_right=(TextView)findViewById(R.id.txt_header_right);
        header_ivback.setVisibility(View.VISIBLE);
        header_ivAttachment.setVisibility(View.GONE);
        txt_header_left.setVisibility(View.GONE);
        header_ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back starts a new dashboard and closes this screen instead of returning to an
                // earlier one.
                startActivity(new Intent(FriendsListActivity.this,DashboardScreen.class));
                finish();
            }
        });
        header_txtName.setText("Friend List");
        txt_header_right.setText("Sync Contacts");
        txt_header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FriendsListActivity.this,UserListActivity.class));
            }
        });
    }
    @Override
    public void sendRequest(String fromId,final String requestId,final String status, final String senderName, final String notifivationKey) {
        Map<String,Object> map = new HashMap<>();
        map.put("status",Integer.parseInt(status));
        // Only the status field of the child at requestId changes; its other fields are left as they
        // are.
        friendListDB.child(requestId).updateChildren(map);
        // Reads the sender's record once to put their unread count in the notification; it does
        // not wait for the status write above.
        userDetailDB.child(fromId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    UserData userData = dataSnapshot.getValue(UserData.class);
                    // Only an accepted request (status 2) notifies the sender; other statuses just
                    // update the record.
                    if (status.equals("2")) {
                        Utility.sendNotification(FriendsListActivity.this,
                                notifivationKey, "ElleRa", PreferenceUtils.getInstance(FriendsListActivity.this)
                                        .get(Const.Pref_userName) + " accept your Friend Request", "3",userData.getUnread() + "");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // If the read is cancelled, an accepted request still notifies the sender,
                    // with an unread count of 0.
                    if (status.equals("2")) {
                        Utility.sendNotification(FriendsListActivity.this,
                                notifivationKey, "ElleRa", PreferenceUtils.getInstance(FriendsListActivity.this)
                                        .get(Const.Pref_userName) + " accept your Friend Request", "3", 0+"");
                    }
                }
        });
    }
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
           // The selected button turns white and shows its list while the other list is hidden, so
           // the two are never visible together.
           if(i==R.id.btnUser){
            btnUser.setTextColor(ContextCompat.getColor(this,R.color.white));
            btnContact.setTextColor(ContextCompat.getColor(this,R.color.black));
            friendRecycler.setVisibility(View.VISIBLE);
            requestRecycler.setVisibility(View.GONE);
        }
       else if(i==R.id.btnContact) {
           btnContact.setTextColor(ContextCompat.getColor(this, R.color.white));
           btnUser.setTextColor(ContextCompat.getColor(this, R.color.black));
           friendRecycler.setVisibility(View.GONE);
           requestRecycler.setVisibility(View.VISIBLE);
       }
    }

    @Override
    public void onBackPressed() {
        // Same as the header's back arrow: a new dashboard is started and this screen finishes.
        startActivity(new Intent(FriendsListActivity.this,DashboardScreen.class));
        finish();
    }
}
