package com.ellera.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.activities.AndroidCameraApi;
import com.ellera.activities.ChatListScreen;
import com.ellera.activities.FriendsListActivity;
import com.ellera.activities.LoginActivity;
import com.ellera.activities.StoryListActivity;
import com.ellera.activities.StorySliderActivity;
import com.ellera.adapter.DashChatAdapter;
import com.ellera.adapter.RecyclerViewProfileStoryAdapter;
import com.ellera.interfaces.OnViewClicked;
import com.ellera.interfaces.recyclerViewStoryItemLitsener;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.MessagesModel;
import com.ellera.model.StoryHelperModel;
import com.ellera.model.StorySpamModel;
import com.ellera.model.StoryUploadModel;
import com.ellera.model.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Dashboard showing friends' stories in a horizontal row, the current user's own story circle, and
 * the chat list of everyone the user has messaged.
 */
public class ChatListFragment extends Fragment implements View.OnClickListener, recyclerViewStoryItemLitsener, OnViewClicked {

    private static final String TAG = StoryListActivity.class.getSimpleName();
    private static final int PICK_IMAGE_REQUEST = 123;
    private static final int GET_CAMERA_PERMISSION = 1;
    RecyclerView chatList;
    DashChatAdapter adapter;
    private CircleImageView img_profile;
    private CircleImageView img_select_media;
    private CircleImageView img_select_media_second;
    private LinearLayout lnr_select_media;
    private RecyclerView recyclerViewProfile;
    private RecyclerViewProfileStoryAdapter mAdapter;
    private Context mContext;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userMsgsDB, userDetailDB, mDatabase;
    HashMap<String, String> messageDetailsHashMap = new HashMap<>();
    ArrayList<HashMap<String, String>> messageDetailsArrayList = new ArrayList<>();
    List<String> userIdList = new ArrayList<>();
    List<UserData> userDataList = new ArrayList<>();
    List<UserData> userRequestList = new ArrayList<>();
    List<String> friendRequestList = new ArrayList<>();
    List<MessagesModel> messagesModelsList = new ArrayList<>();
    ArrayList<HashMap<String, String>> msgData = new ArrayList<>();
    int badgeCount = 0;
    private TextView txt_profile_name;
    TextView txt_header_left, txt_header_right, header_txtName, txtRequestCount;
    private UserData myProfileData;
    private StorageReference mStorageRef;
    private StorageReference storageReference;
    private HashMap<String, ArrayList<StoryUploadModel>> storyList;
    private ArrayList<String> keySet;
    private HashMap<String, StorySpamModel> spamList;
    private ArrayList<UserData> profileImages;
    private HashMap<String, UserData> profileImageList;
    private DatabaseReference mFriendList, mStorySpamDb;
    private ArrayList<StoryUploadModel> myStories;
    private BroadcastReceiver mReceiver;
    private Query receivedMsgsQuery, sentMsgsQuery;
    private ValueEventListener receivedMsgsListener, sentMsgsListener;
    private IntentFilter mIntentFilter;
    ProgressDialog dialog;
    ImageView header_ivback, header_ivAttachment;
    View rootView;

    private ArrayList<String> friendsId = new ArrayList<>();



    /**
     * Sets up the header, story row and chat list. The receiver built below refreshes friends,
     * users and messages when a broadcast arrives while the fragment is resumed.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dash_chat_view, container, false);

        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userMsgsDB = mFirebaseInstance.getReference(Const.MessageDB);
        userDetailDB = mFirebaseInstance.getReference(Const.UserDB);
        mStorySpamDb = FirebaseDatabase.getInstance().getReference("Story_Spam");

        initHeader(rootView);

        chatList = rootView.findViewById(R.id.chatList);

        chatList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // init below builds its layout manager and adapter from mContext, so it must run after
        // this assignment.
        mContext = getActivity();
        storageReference = FirebaseStorage.getInstance().getReference();
        mDatabase = FirebaseDatabase.getInstance().getReference(Const.StoryDb);
        mFriendList = FirebaseDatabase.getInstance().getReference(Const.FriendRequestDB);


        init(rootView);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("OPEN_NEW_ACTIVITY") || intent.getAction().equals("CHANGE_BADGE")) {
                    databaseReferences();
                }
                databaseReferences();

                // Reloads every user record.
                userDetailDB.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        userDataList.clear();
                        for (DataSnapshot usersnapShot : dataSnapshot.getChildren()) {
                            try {
                                userDataList.add(usersnapShot.getValue(UserData.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Utility.dissmissProgressDialog(dialog);
                    }

                });

                getInitialMsgData();
            }
        };

        mIntentFilter = new IntentFilter("OPEN_NEW_ACTIVITY");
        mIntentFilter.addAction("CHANGE_BADGE");


        return rootView;
    }

    /**
     * Attaches two persistent listeners, one for messages the current user received and one for
     * messages they sent. For each chat partner it records the partner id in userIdList and a map
     * of key, time, type and lastMsg in messageDetailsArrayList, both in first-seen order. Newer
     * messages of the same pair, from either side, overwrite that summary. Each call replaces the
     * pair of listeners an earlier call added; onDestroyView removes the pair.
     */
    private void getInitialMsgData() {
        removeMsgListeners();
        receivedMsgsQuery = userMsgsDB.orderByChild("toid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId));
        receivedMsgsListener = receivedMsgsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The received messages, which alone are counted as unread, are read afresh.
                    messagesModelsList.clear();
                    for (DataSnapshot msgSnapShot : dataSnapshot.getChildren()) {
                        try {
                            // A fresh map is created per message, so replacing a summary never
                            // mutates the map already in the list.
                            messageDetailsHashMap = new HashMap<>();
                            MessagesModel model = msgSnapShot.getValue(MessagesModel.class);
                            messagesModelsList.add(model);
                            if (!userIdList.contains(model.getFromid())) {
                                userIdList.add(model.getFromid());

                                messageDetailsHashMap.put("key", model.getFromid());
                                messageDetailsHashMap.put("time", "" + model.getMessage_time());
                                messageDetailsHashMap.put("type", "" + model.getMessage_type());

                                // Type 1 is text, 2 is image and 3 is video. Any other type leaves
                                // lastMsg unset.
                                if (model.getMessage_type() == 1) {
                                    messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                                } else if (model.getMessage_type() == 2) {
                                    messageDetailsHashMap.put("lastMsg", "image");
                                } else if (model.getMessage_type() == 3) {
                                    messageDetailsHashMap.put("lastMsg", "video");
                                }

                                messageDetailsArrayList.add(messageDetailsHashMap);
                            } else {

                                messageDetailsHashMap.put("key", model.getFromid());
                                messageDetailsHashMap.put("time", "" + model.getMessage_time());
                                messageDetailsHashMap.put("type", "" + model.getMessage_type());

                                if (model.getMessage_type() == 1) {
                                    messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                                } else if (model.getMessage_type() == 2) {
                                    messageDetailsHashMap.put("lastMsg", "image");
                                } else if (model.getMessage_type() == 3) {
                                    messageDetailsHashMap.put("lastMsg", "video");
                                }


                                // A newer message replaces the existing entry in place. This keeps
                                // messageDetailsArrayList at one map per partner. It also keeps
                                // each map at the same index as its partner in userIdList, which
                                // setChatList relies on.
                                for (int i = 0; i < messageDetailsArrayList.size(); i++) {
                                    if (messageDetailsArrayList.get(i).get("key").equals(model.getFromid())) {
                                        if (Long.parseLong(messageDetailsArrayList.get(i).get("time")) <= model.getMessage_time())
                                            messageDetailsArrayList.set(i, messageDetailsHashMap);
                                        break;
                                    }
                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }

        });

        sentMsgsQuery = userMsgsDB.orderByChild("fromid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId));
        sentMsgsListener = sentMsgsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    for (DataSnapshot msgSnapShot : dataSnapshot.getChildren()) {
                        try {
                            messageDetailsHashMap = new HashMap<>();
                            MessagesModel model = msgSnapShot.getValue(MessagesModel.class);
                            messagesModelsList.add(model);
                            if (!userIdList.contains(model.getToid())) {
                                userIdList.add(model.getToid());

                                messageDetailsHashMap.put("key", model.getToid());
                                messageDetailsHashMap.put("time", "" + model.getMessage_time());
                                messageDetailsHashMap.put("type", "" + model.getMessage_type());

                                if (model.getMessage_type() == 1) {
                                    messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                                } else if (model.getMessage_type() == 2) {
                                    messageDetailsHashMap.put("lastMsg", "image");
                                } else if (model.getMessage_type() == 3) {
                                    messageDetailsHashMap.put("lastMsg", "video");
                                }


                                messageDetailsArrayList.add(messageDetailsHashMap);
                            } else {

                                messageDetailsHashMap.put("key", model.getToid());
                                messageDetailsHashMap.put("time", "" + model.getMessage_time());
                                messageDetailsHashMap.put("type", "" + model.getMessage_type());

                                if (model.getMessage_type() == 1) {
                                    messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                                } else if (model.getMessage_type() == 2) {
                                    messageDetailsHashMap.put("lastMsg", "image");
                                } else if (model.getMessage_type() == 3) {
                                    messageDetailsHashMap.put("lastMsg", "video");
                                }


                                for (int i = 0; i < messageDetailsArrayList.size(); i++) {
                                    if (messageDetailsArrayList.get(i).get("key").equals(model.getToid())) {
                                        if (Long.parseLong(messageDetailsArrayList.get(i).get("time")) <= model.getMessage_time())
                                            messageDetailsArrayList.set(i, messageDetailsHashMap);
                                        break;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Only the sent-messages listener renders the list. The received-messages
                    // listener above just collects its partners and summaries.
                    setChatList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }
        });


    }

    private void removeMsgListeners() {
        if (receivedMsgsListener != null) {
            receivedMsgsQuery.removeEventListener(receivedMsgsListener);
            sentMsgsQuery.removeEventListener(sentMsgsListener);
        }
    }

    /**
     * Shows the number of pending requests to the user (friendRequestList) on the header badge,
     * hiding the badge when there are none.
     */
    private void countFriendRequest() {
        if (friendRequestList != null) {
            if (friendRequestList.size() > 0) {
                txtRequestCount.setVisibility(View.VISIBLE);
                txtRequestCount.setText(friendRequestList.size() + "");
            } else {
                txtRequestCount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(mReceiver, mIntentFilter);

        if (getActivity() != null) {
            // Reloads only while the fragment is shown. The summary lists are cleared so the
            // listeners rebuild them. The progress dialog is closed by setChatList's delayed task
            // or by onPause.
            if (isVisible()) {
                userIdList.clear();
                messageDetailsArrayList.clear();
                msgData.clear();
                dialog = Utility.showProgressDialog(getActivity());
                databaseReferences();
                getInitialMsgData();
            }
        }
    }

    @Override
    public void onPause() {

        // The receiver is kept, so onResume registers it again.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }

        if (getActivity() == null) {
            return;
        }

        Utility.dissmissProgressDialog(dialog);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        removeMsgListeners();
        super.onDestroyView();
    }

    private void init(View view) {
        img_select_media = (CircleImageView) view.findViewById(R.id.img_select_media);
        img_select_media_second = (CircleImageView) view.findViewById(R.id.img_select_media_second);
        img_profile = (CircleImageView) view.findViewById(R.id.img_profile);
        txt_profile_name = (TextView) view.findViewById(R.id.txt_profile_name);
        lnr_select_media = (LinearLayout) view.findViewById(R.id.layout_select_media);
        recyclerViewProfile = (RecyclerView) view.findViewById(R.id.recyclerView_profile);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewProfile.setLayoutManager(mLayoutManager);
        recyclerViewProfile.setItemAnimator(new DefaultItemAnimator());

        // These are created before the adapter below because the adapter captures them.
        keySet = new ArrayList<>();
        myStories = new ArrayList<>();
        profileImageList = new HashMap<>();
        profileImages = new ArrayList<>();
        storyList = new HashMap<>();
        spamList = new HashMap<>();
        friendsId = new ArrayList<>();


        img_select_media.setOnClickListener(this);
        img_select_media_second.setOnClickListener(this);
        img_profile.setOnClickListener(this);


        // The adapter keeps these list and map references. They must be changed in place and
        // followed by notifyDataSetChanged; assigning new objects to the fields would leave the
        // adapter on the old ones.
        mAdapter = new RecyclerViewProfileStoryAdapter(mContext, profileImages, storyList, this);
        recyclerViewProfile.setAdapter(mAdapter);

    }

    private void initHeader(View view) {

        header_ivback = view.findViewById(R.id.header_ivback);
        header_ivAttachment = view.findViewById(R.id.header_ivAttachment);
        txt_header_left = view.findViewById(R.id.txt_header_left);
        header_txtName = view.findViewById(R.id.header_txtName);
        txt_header_right = view.findViewById(R.id.txt_header_right);
        txtRequestCount = view.findViewById(R.id.txtRequestCount);
        header_ivback.setVisibility(View.GONE);
        header_ivAttachment.setVisibility(View.GONE);
        header_txtName.setText("Dashboard");
        txt_header_left.setText("Logout");
        txt_header_right.setText("All Friend");

        txt_header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FriendsListActivity.class));
                getActivity().finish();
            }
        });

        // Logout clears the server-side fcmid first, since that needs the user id that removeAll
        // wipes below.
        txt_header_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Map<String, Object> mapFCMID = new HashMap<>();
                mapFCMID.put("fcmid", "");

                userDetailDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).updateChildren(mapFCMID);

                // keep the FCM token across logout
                String fcmid = PreferenceUtils.getInstance(getActivity()).get(Const.FCM_Token);
                // removeAll also drops the token, so it is read first and written back.
                PreferenceUtils.getInstance(getActivity()).removeAll();
                PreferenceUtils.getInstance(getActivity()).save(Const.FCM_Token, fcmid);


                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        });
    }


    /**
     * Builds one row per partner from their profile and message summary, counting the unread
     * messages into the launcher badge. It then sorts the rows and refreshes the adapter after a
     * delay.
     */
    private void setChatList() {
        if (userIdList != null) {

            try {
                for (int i = 0; i < userIdList.size(); i++) {
                    final HashMap<String, String> map = new HashMap<>();
                    // Messages to oneself are not listed as a chat.
                    if (!userIdList.get(i).equals(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId))) {
                        Query query = userDetailDB.child(userIdList.get(i));
                        final String finalUserID = userIdList.get(i);
                        // finalI indexes messageDetailsArrayList by the partner's position in
                        // userIdList. This holds only while the two lists are appended together,
                        // one entry per partner, as getInitialMsgData does.
                        final int finalI = i;
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                userDataList.clear();

                                UserData userData = dataSnapshot.getValue(UserData.class);


                                try {
                                    userDataList.add(userData);
                                    map.put("userProfile", userData.getProfileImg());
                                    map.put("userName", userData.getFirstname() + " " + userData.getLastname());
                                    map.put("key", userData.getId());

                                    if (messageDetailsArrayList != null && messageDetailsArrayList.size() > 0) {

                                        map.put("time", messageDetailsArrayList.get(finalI).get("time") + "");

                                        if (Integer.parseInt(messageDetailsArrayList.get(finalI).get("type")) == 1) {
                                            map.put("lastMsg", messageDetailsArrayList.get(finalI).get("lastMsg"));
                                        } else if (Integer.parseInt(messageDetailsArrayList.get(finalI).get("type")) == 2) {
                                            map.put("lastMsg", "image");
                                        } else if (Integer.parseInt(messageDetailsArrayList.get(finalI).get("type")) == 3) {
                                            map.put("lastMsg", "video");
                                        }
                                    }
                                    Log.e("newTag", "data  : " + finalI + " : " + map.toString());
                                    Boolean temp = false;
                                    // Updates the existing row for this partner instead of adding
                                    // one, so repeated refreshes do not duplicate rows. Every
                                    // matching row is replaced.
                                    for (int j = 0; j < msgData.size(); j++) {
                                        if (msgData.get(j).get("key").equals(finalUserID)) {
                                            msgData.set(j, map);
                                            temp = true;
                                        }
                                    }

                                    if (!temp) {
                                        msgData.add(map);
                                        Log.e("NewData", "New Data : " + map.toString());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // count unread messages per chat partner
                                badgeCount = 0;
                                for (int j = 0; j < msgData.size(); j++) {

                                    HashMap<String, String> msgCountMap = msgData.get(j);

                                    int msgCount = 0;
                                    for (int k = 0; k < messagesModelsList.size(); k++) {
                                        // Only messages received from this partner and not yet
                                        // marked read count as unread.
                                        if (messagesModelsList.get(k).getFromid().equals(msgCountMap.get("key")) && !messagesModelsList.get(k).isMessage_status()) {

                                            msgCount = msgCount + 1;
                                            badgeCount++;
                                        }
                                    }

                                    // Stored as a string; onViewClicked parses it to lower the
                                    // user's unread total.
                                    msgCountMap.put("msgCount", msgCount + "");
                                    msgData.set(j, msgCountMap);
                                }

                                try {
                                    ShortcutBadger.applyCount(getActivity(), badgeCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                databaseError.getMessage();
                            }
                        });
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar c = Calendar.getInstance();

        try {
            // Sorts oldest first by the "time" value, which is in seconds; for example
            // "1600000000" becomes 1600000000000 ms. Only rows already in msgData when this runs
            // are sorted. Rows the callbacks add later keep insertion order.
            Collections.sort(msgData, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    Date x = null;
                    Date y = null;
                    try {
                        c.setTimeInMillis(Long.parseLong(o1.get("time")) * 1000);
                        x = new Date(c.getTimeInMillis());
                        c.setTimeInMillis(Long.parseLong(o2.get("time")) * 1000);

                        y = new Date(c.getTimeInMillis());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (x.getTime() < y.getTime()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The profile lookups above are asynchronous and fill msgData later. The 2000 ms delay
        // gives them time before the adapter is created or refreshed. The adapter is created once
        // and afterwards only notified, because it holds msgData itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new DashChatAdapter(getActivity(), msgData, ChatListFragment.this);
                    chatList.setAdapter(adapter);
                }

                if (dialog != null) {
                    Utility.dissmissProgressDialog(dialog);
                    dialog.dismiss();
                }
            }
        }, 2000);

    }

    /**
     * Loads friend requests received and sent. The received ones rebuild friendsId and
     * friendRequestList and the sent ones add to friendsId; each result refreshes the stories and
     * the request badge.
     */
    private void databaseReferences() {

        mFriendList.orderByChild("toid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                friendsId.clear();
                friendRequestList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    try {
                        FriendRequestModel model = postSnapshot.getValue(FriendRequestModel.class);
                        // Status 2 puts the other user into friendsId. Status 1 is a pending
                        // request.
                        if (model.getStatus() == 2) {
                            if (!friendsId.contains(model.getFromid()))
                                friendsId.add(model.getFromid());
                        } else if (model.getStatus() == 1) {
                            if (!friendRequestList.contains(model.getToid()))
                                friendRequestList.add(model.getFromid());

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The current user's own id is added so their stories pass the friend check in
                // fillStoryList. fillStoryList then moves them out of storyList into myStories.
                friendsId.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));


                // Starts the chain fillHashMap, fillStoryList, getProfilePictures,
                // setProfileImages. The chain runs once for each of the two queries.
                fillHashMap();
                countFriendRequest();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        mFriendList.orderByChild("fromid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    try {
                        FriendRequestModel model = postSnapshot.getValue(FriendRequestModel.class);
                        if (model.getStatus() == 2) {
                            if (!friendsId.contains(model.getToid()))
                                friendsId.add(model.getToid());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                friendsId.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));


                fillHashMap();
                countFriendRequest();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads spam reports keyed by story id before the stories, so fillStoryList can check each
     * story against them.
     */
    private void fillHashMap() {
        mStorySpamDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                spamList.clear();
                for (DataSnapshot spamSnapshot : dataSnapshot.getChildren()) {
                    try {
                        StorySpamModel storySpamModel = spamSnapshot.getValue(StorySpamModel.class);
                        spamList.put(storySpamModel.getStoryid(), storySpamModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                fillStoryList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Loads all stories and keeps, per author, those that are not reported, are at most about a
     * day old, and were written by a friend or the current user. Stories with three or more
     * reporters, or past the age limit, are deleted from the database and from storage by this
     * client.
     */
    private void fillStoryList() {
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                storyList.clear();
                SimpleDateFormat sfd = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                Date now = new Date(System.currentTimeMillis());
                System.out.println(sfd.format(now));
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    try {
                        final StoryUploadModel upload = postSnapshot.getValue(StoryUploadModel.class);
                        final boolean spam[] = {false};
                        if (upload != null) {
                            if (spamList.containsKey(upload.getId())) {
                                List<String> userIDs = spamList.get(upload.getId()).getUserid();
                                if (userIDs != null && !userIDs.isEmpty()) {
                                    // a story reported by three or more users is deleted
                                    if (userIDs.size() >= 3) {
                                        spam[0] = true;
                                        mDatabase.child(upload.getId()).setValue(null);
                                        mStorySpamDb.child(upload.getId()).setValue(null);
                                        String fileURL = upload.getMedia_url();
                                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(fileURL);
                                        mStorageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d(TAG, "onSuccess: storage deleted" + upload.getMedia_url());
                                            }
                                        });
                                    } else {
                                        // With fewer than three reports, the story is hidden only
                                        // from users who reported it.
                                        if (userIDs.contains(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)))
                                            spam[0] = true;
                                    }
                                }
                            }
                        }
                        // Stories hidden as reported skip both the friend filter and the age check
                        // below, so they are never deleted for age here.
                        if (!spam[0]) {
                            // media_time is stored in seconds, since uploads write
                            // currentTimeMillis / 1000. It is scaled to milliseconds before it is
                            // compared with now.
                            Long mediaTime = upload.getMedia_time() * 1000L;
                            Date after = new Date(mediaTime);
                            System.out.println(sfd.format(after));

                            long diff = now.getTime() - after.getTime();
                            // Integer division truncates. An age of 89,999,999 ms gives 24 and the
                            // story is kept; 90,000,000 ms (25 h) gives 25. So stories last until
                            // just under 25 hours.
                            long diffHours = diff / (60 * 60 * 1000);
                            Log.d(TAG, "onDataChange: " + diffHours);

                            // stories older than 24 hours are removed
                            if (diffHours <= 24) {
                                // Stories from non-friends are skipped but not deleted.
                                if (!friendsId.isEmpty() && friendsId.contains(upload.getFromid())) {
                                    if (storyList.containsKey(upload.getFromid())) {
                                        ArrayList<StoryUploadModel> updatedList;
                                        updatedList = storyList.get(upload.getFromid());
                                        updatedList.add(upload);
                                        storyList.put(upload.getFromid(), updatedList);
                                    } else {
                                        ArrayList<StoryUploadModel> uploadModels = new ArrayList<>();
                                        uploadModels.add(upload);
                                        storyList.put(upload.getFromid(), uploadModels);
                                    }
                                }

                            } else {
                                if (upload != null) {
                                    //Remove upload from database
                                    mDatabase.child(upload.getId()).setValue(null);
                                    String selectedFilePath = upload.getMedia_url();
                                    mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(selectedFilePath);
                                    //Remove upload from firebase storage
                                    mStorageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d(TAG, "onSuccess: storage deleted" + upload.getMedia_url());
                                        }
                                    });
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Own stories are split out for the profile circle. After this, storyList and
                // keySet hold only other users, and row positions line up with them.
                if (storyList.containsKey(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                    myStories = storyList.get(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                    storyList.remove(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                } else
                    myStories = null;
                getProfilePictures(storyList);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: DatabaseError" + databaseError.getMessage());
                Toast.makeText(mContext, databaseError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });


    }

    private void getProfilePictures(HashMap<String, ArrayList<StoryUploadModel>> storyList) {
        keySet.clear();
        // keySet fixes an order over the HashMap keys. profileImages is built in this order, and
        // onProfileImageClick indexes keySet with the adapter position, so both must be rebuilt
        // together.
        for (String key : storyList.keySet()) {
            keySet.add(key);
        }

        // Every user record is read: the friends in keySet go into profileImageList for their
        // circles, the current user's record (its id was removed from storyList) into
        // myProfileData for the profile circle.
        userDetailDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    UserData userData = userSnapshot.getValue(UserData.class);
                    if (!keySet.isEmpty() && keySet.contains(userData.getId())) {
                        profileImageList.put(userData.getId(), userData);
                    } else if (PreferenceUtils.getInstance(mContext).get(Const.Pref_userId).equalsIgnoreCase(userData.getId())) {
                        myProfileData = userData;
                    }
                }
                setProfileImages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }
        });

    }

    /**
     * Shows the profile circle only when the current user's profile is loaded and they have live
     * stories. Otherwise the media picker shows in its place.
     */
    private void setProfileImages() {
        try {
            if (myProfileData != null && (myStories != null && !myStories.isEmpty())) {
                img_profile.setVisibility(View.VISIBLE);
                txt_profile_name.setVisibility(View.VISIBLE);
                boolean temp = false;
                if (myStories != null && !myStories.isEmpty()) {
                    for (StoryUploadModel storyUploadModel : myStories) {
                        // The border uses the read color only if every own story lists the current
                        // user in media_read. The first unread story ends the loop.
                        if (storyUploadModel.getMedia_read() != null && storyUploadModel.getMedia_read().contains(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                            temp = true;
                        } else {
                            temp = false;
                            break;
                        }
                    }
                }
                if (temp)
                    img_profile.setBorderColor(mContext.getResources().getColor(R.color.color_read_story));
                else
                    img_profile.setBorderColor(mContext.getResources().getColor(R.color.color_unread_story));
                lnr_select_media.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(myProfileData.getProfileImg())) {
                    Glide.with(mContext).load(myProfileData.getProfileImg()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_user_profile).dontAnimate()).into(img_profile);
                } else {
                    Glide.with(mContext).load(R.drawable.ic_user_profile).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).dontAnimate())
                            .into(img_profile);
                }
                txt_profile_name.setText(myProfileData.getFirstname());
            } else {
                img_profile.setVisibility(View.GONE);
                txt_profile_name.setVisibility(View.GONE);
                lnr_select_media.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebuilt in keySet order; a key with no entry in profileImageList adds null.
        profileImages.clear();
        try {
            for (int i = 0; i < keySet.size(); i++) {
                profileImages.add(profileImageList.get(keySet.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "setProfileImages: " + profileImages.size());
        mAdapter.notifyDataSetChanged();
    }

    private void showFileChooser() {
        Intent intent = new Intent(getActivity(), AndroidCameraApi.class);
        startActivityForResult(intent, 6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The request code is not checked, so every result takes this path. A missing intent
            // or bundle throws; the catch below says the story was not uploaded unless the
            // capture was cancelled.
            Bundle bundle = data.getBundleExtra("bundle");
            String result = bundle.getString("filepath");
            if (result != null) {

                File file = new File(result);
                // The file URL is used only to read the extension. For example "/sdcard/a.jpg"
                // gives "jpg", then "image/jpeg". The subtype "jpeg" becomes the storage
                // extension, and the top type picks the upload method.
                String type = file.toURL().toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(type);
                String mimeType = null;
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                Log.e("mimeType", "MimeType : " + mimeType);

                // An unknown extension leaves mimeType null. The split then throws and the catch
                // below says the story was not uploaded.
                String subtype = mimeType.split("/")[1];


                Log.d(TAG, "onActivityResult: " + subtype);
                if (mimeType.split("/")[0].equals("video")) {
                    uploadVideoFile(Uri.fromFile(file), subtype);
                } else if (mimeType.split("/")[0].equals("image"))
                    uploadFile(Uri.fromFile(file), subtype);
                else
                    Toast.makeText(getActivity(), "You can Upload only Video or Image", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "Story not uploaded", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads into the story video folder, then writes the story record under a new push key once
     * storage reports success.
     */
    private void uploadVideoFile(final Uri filePath, final String mimeType) {
        if (filePath != null) {

            // Milliseconds from the metadata are truncated to seconds, e.g. 15400 becomes 15.
            // Missing metadata makes parseLong throw before the progress dialog shows, and the
            // catch in onActivityResult tells the user.
            final long mediaLength = getVideoDuration(filePath);

            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Uploading");
            progressDialog.show();

            // Seconds, matching the media_time scale that fillStoryList expects. It also names the
            // storage file, so two uploads in the same second share a path.
            final long uploadtime = System.currentTimeMillis() / 1000;

            StorageReference ref = storageReference.child(Const.StoryVideoFolder + File.separator + uploadtime + "." + mimeType);
            ref.putFile(filePath)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.dismiss();
                            Utility.dissmissProgressDialog(dialog);
                            Toast.makeText(mContext, "Story Uploaded", Toast.LENGTH_LONG).show();
                            String id = mDatabase.push().getKey();
                            ArrayList<String> arrayList = new ArrayList<>();
                            // The record marks type 3 for video and starts with an empty
                            // media_read list, so no one has viewed it yet.
                            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    StoryUploadModel upload = new StoryUploadModel(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId), id,
                                            uri.toString(), "",
                                            uploadtime, mediaLength, 3, arrayList);
                                    mDatabase.child(id).setValue(upload);
                                }
                            });

                        }
                    })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percentage of bytes sent; e.g. 512 of 2048 bytes shows 25%.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            progressDialog.setMessage("Uploaded " + (int) progress + "%...");
                        }
                    });
        } else {
            Toast.makeText(mContext, "NoFiles", Toast.LENGTH_SHORT).show();
        }
    }

    private long getVideoDuration(Uri uri) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(getActivity(), uri);
        String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            metadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration));
    }

    private void uploadFile(final Uri filePath, String mimeType) {
        if (filePath != null) {

            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Uploading");
            progressDialog.show();

            final long uploadtime = System.currentTimeMillis() / 1000;

            StorageReference ref = storageReference.child(Const.StoryStorageFolder + File.separator + uploadtime + "." + mimeType);
            ref.putFile(filePath)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.dismiss();
                            Toast.makeText(mContext, "Story Uploaded", Toast.LENGTH_LONG).show();
                            String id = mDatabase.push().getKey();
                            ArrayList<String> arrayList = new ArrayList<>();
                            // Images record type 2 and a fixed length of 5, in the slot where
                            // video stores its duration in seconds.
                            ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    StoryUploadModel upload = new StoryUploadModel(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId), id,
                                            uri.toString(), "",
                                            uploadtime, 5L, 2, arrayList);
                                    mDatabase.child(id).setValue(upload);
                                }
                            });

                        }
                    })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            progressDialog.setMessage("Uploaded " + (int) progress + "%...");
                        }
                    });
        } else {
            Toast.makeText(mContext, "NoFiles", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_profile:
                onImageProfileClick();
                break;
            case R.id.img_select_media:
                checkCameraPermission();
                break;
            case R.id.img_select_media_second:
                checkCameraPermission();
                break;
        }
    }

    /**
     * Opens the camera screen once camera, storage and audio permissions are all held, and asks
     * for them otherwise.
     */
    private void checkCameraPermission() {

        int CameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int WriteExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int RecordAudioStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO);


        // Below API 23 permissions are granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (CameraPermission == PackageManager.PERMISSION_GRANTED &&
                    WriteExternalStorage == PackageManager.PERMISSION_GRANTED &&
                    RecordAudioStorage == PackageManager.PERMISSION_GRANTED) {
                showFileChooser();

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,},
                        GET_CAMERA_PERMISSION);
            }

        } else {
            showFileChooser();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GET_CAMERA_PERMISSION) {
            // Indices follow the request order: camera, storage, audio. All three must be granted;
            // any denial leaves the picker closed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                showFileChooser();

            }

        }
    }

    /**
     * Opens the slider on the current user's stories. When there are none, the helper carries no
     * stories, and myProfileData may still be null.
     */
    private void onImageProfileClick() {
        StoryHelperModel helperModel = new StoryHelperModel();
        if (myStories != null && !myStories.isEmpty())
            helperModel.setStoryUploadModels(myStories);
        Intent intent = new Intent(mContext, StorySliderActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putSerializable("storyuploadmodel", helperModel);
        mBundle.putSerializable("usermodel", myProfileData);
        intent.putExtra("story_helper_bundle", mBundle);
        startActivity(intent);
    }

    /**
     * Opens the slider on the tapped friend's stories.
     */
    @Override
    public void onProfileImageClick(int position) {
        StoryHelperModel helperModel = new StoryHelperModel();
        // position indexes keySet, the order profileImages was built in. The whole map and key
        // list go along so the slider can move on to other users.
        helperModel.setStoryUploadModels(storyList.get(keySet.get(position)));
        helperModel.setStoryList(storyList);
        helperModel.setKeySet(keySet);
        helperModel.setCurrentPosition(position);
        UserData mUser = profileImageList.get(keySet.get(position));
        mUser.setProfileList(profileImageList);
        Intent intent = new Intent(mContext, StorySliderActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putSerializable("storyuploadmodel", helperModel);
        mBundle.putSerializable("usermodel", mUser);
        intent.putExtra("story_helper_bundle", mBundle);
        startActivity(intent);
    }

    @Override
    public void onViewClicked(final int position) {

        userDetailDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                UserData myUserData = dataSnapshot.getValue(UserData.class);

                // msgCount comes from setChatList. The new total is not clamped and can drop below
                // zero.
                int unreadCount = myUserData.getUnread() - Integer.parseInt(msgData.get(position).get("msgCount"));

                Map<String, Object> unreadMap = new HashMap<>();
                unreadMap.put("unread", unreadCount);
                userDetailDB.child(myUserData.getId()).updateChildren(unreadMap);


                Intent intent = new Intent(getActivity(), ChatListScreen.class)
                        .putExtra("toID", msgData.get(position).get("key"))
                        .putExtra("name", msgData.get(position).get("userName"))
                        .putExtra("userData", myUserData);
                getActivity().startActivity(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Without the profile record, the chat opens without the userData extra.
                Intent intent = new Intent(getActivity(), ChatListScreen.class)
                        .putExtra("toID", msgData.get(position).get("key"))
                        .putExtra("name", msgData.get(position).get("userName"));
                getActivity().startActivity(intent);
            }
        });

    }


    /**
     * Listens only for changes to existing messages; additions, removals and moves are ignored.
     * Unlike getInitialMsgData, the summaries added here carry no "key" entry.
     */
    public void getMsgsData() {
        userMsgsDB.orderByChild("fromid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    messageDetailsHashMap = new HashMap<>();
                    MessagesModel model = dataSnapshot.getValue(MessagesModel.class);
                    messagesModelsList.add(model);
                    if (!userIdList.contains(model.getToid())) {
                        userIdList.add(model.getToid());


                        messageDetailsHashMap.put("time", "" + model.getMessage_time());
                        messageDetailsHashMap.put("type", "" + model.getMessage_type());

                        if (model.getMessage_type() == 1) {
                            messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                        } else if (model.getMessage_type() == 2) {
                            messageDetailsHashMap.put("lastMsg", "image");
                        } else if (model.getMessage_type() == 3) {
                            messageDetailsHashMap.put("lastMsg", "video");
                        }


                        messageDetailsArrayList.add(messageDetailsHashMap);
                    }

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception es) {
                        es.printStackTrace();
                    }
                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }
        });

        userMsgsDB.orderByChild("toid").equalTo(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    messageDetailsHashMap = new HashMap<>();
                    MessagesModel model = dataSnapshot.getValue(MessagesModel.class);
                    messagesModelsList.add(model);
                    if (!userIdList.contains(model.getFromid())) {
                        userIdList.add(model.getFromid());


                        messageDetailsHashMap.put("time", "" + model.getMessage_time());
                        messageDetailsHashMap.put("type", "" + model.getMessage_type());

                        if (model.getMessage_type() == 1) {
                            messageDetailsHashMap.put("lastMsg", model.getMessage_text());
                        } else if (model.getMessage_type() == 2) {
                            messageDetailsHashMap.put("lastMsg", "image");
                        } else if (model.getMessage_type() == 3) {
                            messageDetailsHashMap.put("lastMsg", "video");
                        }


                        messageDetailsArrayList.add(messageDetailsHashMap);
                    }

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception es) {
                        es.printStackTrace();
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }


    public class FetchDataInBackground extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null) {
                return;
            }


        }

    }
}
