/*
 * Shows other app users from a Firebase user node, and device contacts who are not yet users, in
 * two lists switched by a radio group. onCreate loads contacts if READ_CONTACTS is granted or asks
 * for it, then getUserData attaches lasting listeners to the user and friend-request nodes. The
 * user listener refills userDataList, calls syncContact to drop contacts that match a user's
 * email, and dismisses the progress dialog, whose dismiss listener creates or refreshes the user
 * adapter. sendRequest, called by the adapter through OnFriendRequestSend, either opens a chat or
 * writes a friend-request status and sends a push notification. onDestroy removes both listeners.
 */
package com.ellera.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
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
import com.ellera.adapter.ContactAdapter;
import com.ellera.adapter.UserListAdapter;
import com.ellera.interfaces.OnFriendRequestSend;
import com.ellera.model.ContactModel;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the adapter's request callback, the radio group's listener and the search listener, so
 * all three are wired by passing this.
 */
public class UserListActivity extends AppCompatActivity implements OnFriendRequestSend, RadioGroup.OnCheckedChangeListener, SearchView.OnQueryTextListener {
    ImageView header_ivback,header_ivAttachment;
    TextView txt_header_left,header_txtName,txt_header_right;
    SearchView mSearchlist;
    RecyclerView userRecycler,contactRecycler;
    UserListAdapter adapter;
    ContactAdapter contactAdapter;
    RadioGroup radioGroup;
    RadioButton btnUser,btnContact;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userListDB,friendListDB;
    private ValueEventListener requestListener,userListener;
    ProgressDialog pDialog;
    /**
     * The user and request lists are cleared and refilled in place by the listeners rather than
     * reassigned, and notifyDataSetChanged is the refresh signal used afterwards.
     */
    List<UserData> userDataList=new ArrayList<>();
    List<FriendRequestModel> friendRequestModelList=new ArrayList<>();
    List<ContactModel> contactModelArrayList=new ArrayList<>();
    final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 5;
    /**
     * Matched in onRequestPermissionsResult to tell this activity's contacts request apart from
     * others.
     */
    private final int PERMISSION_REQUEST_CODE=555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        initHeader();
        // When the permission is granted, contacts load now; otherwise they load in
        // onRequestPermissionsResult, which also calls syncContact because user data may have
        // arrived by then.
        if(isPermissionAllowed(Manifest.permission.READ_CONTACTS)) {
            contactModelArrayList = Utility.getAllContacts(this);
        }
        else
            requestPermission(Manifest.permission.READ_CONTACTS);
        // clear all notifications
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only chat ones.
        notificationManager.cancelAll();

        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userListDB=mFirebaseInstance.getReference(Const.UserDB);
        friendListDB=mFirebaseInstance.getReference(Const.FriendRequestDB);

        mSearchlist = findViewById(R.id.mSearchlist);
        mSearchlist.setVisibility(View.VISIBLE);
        mSearchlist.setOnQueryTextListener(this);

        userRecycler = findViewById(R.id.userList);
        userRecycler.setLayoutManager(new LinearLayoutManager(this));
        contactRecycler = findViewById(R.id.contactList);
        contactRecycler.setLayoutManager(new LinearLayoutManager(this));

        radioGroup=findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        btnUser=findViewById(R.id.btnUser);
        btnContact=findViewById(R.id.btnContact);
        btnUser.setText("All Users");
        btnContact.setText("Contacts");

        // Non-cancelable, so the screen stays blocked from getUserData's show until a listener
        // delivers user data or either read is cancelled.
        pDialog=new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setTitle("Getting Users...");
        // Firebase delivers callbacks on the main thread, so no dismissal can happen before the
        // dismiss listener below is set within this same onCreate.
        getUserData();
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // The adapter is built once with the shared user and request lists; any later
                    // dismissal only refreshes it.
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        adapter=new UserListAdapter(UserListActivity.this,userDataList,friendRequestModelList,UserListActivity.this);
                        userRecycler.setAdapter(adapter);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when the given permission is currently granted.
     */
    private boolean isPermissionAllowed(String android) {
        if (ContextCompat.checkSelfPermission(this,
                android) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            return false;
        }
        return true;
    }

    private void requestPermission(final String... att) {
        ActivityCompat.requestPermissions(this, att, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // Only the first result is checked because a single permission is requested; on
                // denial the activity finishes and a toast explains why.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactModelArrayList = Utility.getAllContacts(this);
                    syncContact();
                }
                else {
                    finish();
                    Toast.makeText(this,"Please Grant Permission to read Contacts",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    // removes contacts that already are app users
    private void syncContact(){
        // Both lists must be non-empty; otherwise nothing is removed and the contact adapter is
        // not created here.
        if(contactModelArrayList!=null && contactModelArrayList.size()>0) {
            if(userDataList!=null && userDataList.size()>0){
                for(int i=0;i<contactModelArrayList.size();i++){
                    for(int j=0;j<userDataList.size();j++){
                        // Matches when a user's email appears in the contact's communications; the
                        // first matching user is enough, hence the break.
                        if(contactModelArrayList.get(i).getCommunications().contains(userDataList.get(j).getEmail())){
                            contactModelArrayList.remove(i);
                            // Steps back after removal so the element that shifted into index i is
                            // checked next. Example: contacts [A, B] with A matching gives i = -1,
                            // then the loop's i++ makes it 0, which is now B.
                            i--;
                            break;
                        }
                    }
                }
                // Created on the first successful sync, refreshed on later ones.
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                } else {
                    contactAdapter = new ContactAdapter(this, contactModelArrayList);
                    contactRecycler.setAdapter(contactAdapter);
                }
            }
        }
    }

    /**
     * Sets up the shared header so only the back icon and the "Users" title show; the back icon
     * just finishes, unlike onBackPressed.
     */
    private void initHeader() {
        header_ivback = (ImageView) findViewById(R.id.header_ivback);
        header_ivAttachment = (ImageView) findViewById(R.id.header_ivAttachment);
        txt_header_left = (TextView) findViewById(R.id.txt_header_left);
        header_txtName = (TextView) findViewById(R.id.header_txtName);
        txt_header_right = (TextView) findViewById(R.id.txt_header_right);

        header_ivback.setVisibility(View.VISIBLE);
        header_ivAttachment.setVisibility(View.GONE);
        txt_header_left.setVisibility(View.GONE);
        txt_header_right.setVisibility(View.GONE);

        header_ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        header_txtName.setText("Users");
    }

    @Override
    public void sendRequest(String id, String requestID, String status,String name, String token) {
        // An empty status means no request action is needed and the chat screen opens for the
        // chosen user.
        if(status.equals("")){
            startActivity(new Intent(UserListActivity.this,ChatListScreen.class)
            .putExtra("toID",id).putExtra("name",name));
        }
        else {
            // An empty request id means no record exists yet, so a new push key is generated under
            // the friend-request node.
            if(requestID.equals("")){
                requestID=friendListDB.push().getKey();
            }
            // Status "1" writes a full new request from the stored current user id to id; any
            // other status only updates the status field of the existing record.
            if (status.equals("1")) {
                FriendRequestModel model = new FriendRequestModel();
                model.setFromid(PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userId));
                model.setToid(id);
                model.setId(requestID);
                model.setStatus(Integer.parseInt(status));
                friendListDB.child(requestID).setValue(model);
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("status", Integer.parseInt(status));
                friendListDB.child(requestID).updateChildren(map);
            }
            // One read of the target user to get the unread count sent with the notification;
            // being a single read, nothing needs removing later.
            userListDB.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        UserData model = dataSnapshot.getValue(UserData.class);
                        // Only statuses "1" and "2" send notifications; other values update the
                        // database silently.
                        switch (status) {
                            case "1":
                                // If the user node is missing, model is null, the exception is
                                // caught and no notification is sent.
                                Utility.sendNotification(UserListActivity.this, token, "ElleRa", PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userName) + " send you Friend Request", "3", "" + model.getUnread());
                                break;
                            case "2":
                                Utility.sendNotification(UserListActivity.this, token, "ElleRa", PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userName) + " accept your Friend Request", "3", "" + model.getUnread());
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a failed read the same notifications go out with an unread count of "0".
                    switch (status) {
                        case "1":
                            Utility.sendNotification(UserListActivity.this, token, "ElleRa", PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userName) + " send you Friend Request", "3", "0");
                            break;
                        case "2":
                            Utility.sendNotification(UserListActivity.this, token, "ElleRa", PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userName) + " accept your Friend Request", "3", "0");

                            break;
                    }
                }
            });

        }
    }

    /**
     * Shows the dialog, then attaches two lasting listeners whose references are kept for
     * onDestroy.
     */
    private void getUserData(){
        pDialog.show();
        requestListener = friendListDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Each snapshot holds the whole node, so the list is rebuilt from scratch
                    // rather than merged.
                    friendRequestModelList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        friendRequestModelList.add(snapshot.getValue(FriendRequestModel.class));
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled request read also dismisses the dialog, so the user adapter can be
                // created before any user data arrives.
                pDialog.dismiss();
            }
        });

        userListener = userListDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rebuilt on every change, keeping every user except the one whose id equals the
                // stored current user id.
                userDataList.clear();
                for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                    try {
                        // Each child is parsed inside its own try, so a child that fails to parse
                        // or has no id is skipped while the rest still load.
                        if (!snapshot.getValue(UserData.class).getId().equals(PreferenceUtils.getInstance(UserListActivity.this).get(Const.Pref_userId))) {
                            userDataList.add(snapshot.getValue(UserData.class));
                        }
                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Runs after every user snapshot so contacts are filtered against the latest
                // users; filtering only removes, so contacts dropped earlier are not restored.
                syncContact();
                pDialog.dismiss();
                Log.e("UserData","data : "+userDataList.size());

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal needs the exact listener objects saved in getUserData; otherwise they would keep
        // firing after the activity is gone.
        friendListDB.removeEventListener(requestListener);
        userListDB.removeEventListener(userListener);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to FriendsListActivity by starting it explicitly, then finishes this
        // screen.
        startActivity(new Intent(this,FriendsListActivity.class));
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Shows the chosen list, hides the other and marks the selected button with white text.
        switch (checkedId){
            case R.id.btnUser:
                btnUser.setTextColor(ContextCompat.getColor(this,R.color.white));
                btnContact.setTextColor(ContextCompat.getColor(this,R.color.black));
                userRecycler.setVisibility(View.VISIBLE);
                contactRecycler.setVisibility(View.GONE);
                break;
            case R.id.btnContact:
                btnContact.setTextColor(ContextCompat.getColor(this,R.color.white));
                btnUser.setTextColor(ContextCompat.getColor(this,R.color.black));
                userRecycler.setVisibility(View.GONE);
                contactRecycler.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        try {
            // Filters only the user list; if the adapter is not yet created, the null access is
            // caught and the query is ignored.
            adapter.getFilter().filter(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
