/*
 * Sets up a chat screen by reading the extras and the signed-in id, wiring the header and the send
 * button, and then registering three database reads. A one-time read of the partner's record
 * creates the adapter over messageList. Two live queries on the messages node, by fromid and by
 * toid, each refill their own list and call showMessages, which merges, sorts and refreshes the
 * list. Sending writes the message, then reads the partner's record again to raise the unread
 * count and send a push. onResume and onPause store and clear the open chat's partner id in
 * preferences.
 */
package com.ellera.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.ellera.adapter.ChatMessageAdapter;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.MessagesModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-to-one chat with the user given in the "toID" extra. The header shows the "name" extra, or
 * the partner's name from their record when it is empty. Messages sent and received are kept live
 * by two listeners and shown oldest first.
 */
public class ChatListScreen extends Activity {
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userMsgsDB, userDetailDB;
    ImageView header_ivback, header_ivAttachment;
    TextView txt_header_left, header_txtName, txt_header_right;
    ListView lvChatMessages;
    EditText etMessage;
    Button btnSend;
    ChatMessageAdapter chatMessageAdapter;
    List<MessagesModel> messageList = new ArrayList<>();
    /**
     * Each live query owns one of these lists and replaces its whole content on every change, so a
     * refresh of one direction never drops messages of the other.
     */
    List<MessagesModel> sentList = new ArrayList<>();
    List<MessagesModel> receivedList = new ArrayList<>();
    /**
     * myId is "" when no user id is saved, since PreferenceUtils.get returns "" for a missing key.
     */
    String toID, name, myId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list_screen);
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userMsgsDB = mFirebaseInstance.getReference(Const.MessageDB);
        userDetailDB = mFirebaseInstance.getReference(Const.UserDB);
        // toID serves as the child key of the partner's record and as the filter inside both
        // message listeners.
        toID = getIntent().getStringExtra("toID");
        name = getIntent().getStringExtra("name");
        myId = PreferenceUtils.getInstance(this).get(Const.Pref_userId);
        // initHeader runs after name is read because it writes name into the header.
        initHeader();
        lvChatMessages = (ListView) findViewById(R.id.lvChatMessages);
        etMessage = (EditText) findViewById(R.id.etMessage);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // The adapter needs the partner's record (id and picture), so it is made once that
        // record is read. Messages that arrive earlier wait in messageList.
        userDetailDB.child(toID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserData userData = dataSnapshot.getValue(UserData.class);
                // With no partner record the adapter is never made, so messages still gather in
                // messageList but none are displayed.
                if (userData == null) {
                    return;
                }
                // The record's name is used only when the extra gave none.
                if (TextUtils.isEmpty(name)) {
                    header_txtName.setText(userData.getFirstname() + " " + userData.getLastname());
                }
                // messageList may already hold messages from queries that answered first; they
                // appear as soon as the adapter is set.
                chatMessageAdapter = new ChatMessageAdapter(ChatListScreen.this, messageList, userData);
                lvChatMessages.setAdapter(chatMessageAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Messages this user sent to the partner.
        userMsgsDB.orderByChild("fromid").equalTo(myId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback delivers the whole matching set rather than a change, so the list
                // is rebuilt from scratch.
                sentList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    try {
                        MessagesModel model = ds.getValue(MessagesModel.class);
                        // The query filters only by sender; this check keeps messages to this
                        // partner. A child that fails to map, or has no toid, throws and is
                        // skipped without losing the rest.
                        if (model.getToid().equals(toID)) {
                            sentList.add(model);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every callback of either listener triggers a full merge.
                showMessages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Messages the partner sent to this user.
        userMsgsDB.orderByChild("toid").equalTo(myId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                receivedList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    try {
                        MessagesModel model = ds.getValue(MessagesModel.class);
                        // Same pattern for received messages: the query matches the recipient, and
                        // this check keeps only those from the partner.
                        if (model.getFromid().equals(toID)) {
                            receivedList.add(model);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showMessages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void initHeader() {
        header_ivback = (ImageView) findViewById(R.id.header_ivback);
        header_ivAttachment = (ImageView) findViewById(R.id.header_ivAttachment);
        txt_header_left = (TextView) findViewById(R.id.txt_header_left);
        header_txtName = (TextView) findViewById(R.id.header_txtName);
        txt_header_right = (TextView) findViewById(R.id.txt_header_right);
        // Only the back arrow and the name are shown in this screen's header.
        header_ivback.setVisibility(View.VISIBLE);
        header_ivAttachment.setVisibility(View.GONE);
        txt_header_left.setVisibility(View.GONE);
        txt_header_right.setVisibility(View.GONE);
        header_ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A missing name shows as empty until the partner's record supplies one.
        header_txtName.setText(TextUtils.isEmpty(name) ? "" : name);
    }

    /**
     * Merges both directions into messageList in place (the adapter holds that list), oldest
     * first by message_time, which is in seconds.
     */
    private void showMessages() {
        messageList.clear();
        messageList.addAll(sentList);
        // Sent messages are added first; Collections.sort is stable, so a sent and a received
        // message with equal times keep that order.
        messageList.addAll(receivedList);
        Collections.sort(messageList, new Comparator<MessagesModel>() {
            @Override
            public int compare(MessagesModel o1, MessagesModel o2) {
                return o1.getMessage_time().compareTo(o2.getMessage_time());
            }
        });
        // The adapter is null until the partner's record has been read; the sorted list is then
        // shown when it is created.
        if (chatMessageAdapter != null) {
            chatMessageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes a text message (type 1, unread) under a new push key, then raises the partner's
     * unread count by one and sends them a type "2" push whose body is "name: text".
     */
    private void sendMessage() {
        // Trimmed first, so input of only spaces sends nothing.
        final String text = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // push().getKey() makes a new unique key on the client without writing; the same key is
        // stored as the model's id and used as its child name.
        String id = userMsgsDB.push().getKey();
        MessagesModel model = new MessagesModel();
        model.setId(id);
        model.setFromid(myId);
        model.setToid(toID);
        model.setMessage_type(1);
        model.setMessage_text(text);
        // Milliseconds are divided to seconds, e.g. 12,345 ms becomes 12, matching the seconds
        // used when sorting.
        model.setMessage_time(System.currentTimeMillis() / 1000);
        // false marks the message as not yet read.
        model.setMessage_status(false);
        userMsgsDB.child(id).setValue(model);
        // The field is cleared right after the write is requested, without waiting for it to
        // finish.
        etMessage.setText("");

        // The partner's record is read again here to get a current unread count and push token.
        userDetailDB.child(toID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    UserData userData = dataSnapshot.getValue(UserData.class);
                    // The stored counter is raised by one, e.g. 3 becomes 4, which is written back
                    // and also sent as the push badge.
                    int unread = userData.getUnread() + 1;
                    Map<String, Object> map = new HashMap<>();
                    map.put("unread", unread);
                    // updateChildren changes only the unread field and leaves the rest of the
                    // record as it is.
                    userDetailDB.child(toID).updateChildren(map);
                    // An empty fcmid, which the getter returns for a missing token, makes
                    // sendNotification return without sending.
                    Utility.sendNotification(ChatListScreen.this, userData.getFcmid(), "ElleRa",
                            PreferenceUtils.getInstance(ChatListScreen.this).get(Const.Pref_userName) + ": " + text,
                            "2", unread + "");
                } catch (Exception e) {
                    // A missing partner record makes userData null and ends up here; the message
                    // itself has already been written.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * While this chat is shown, FirebaseNotificationReceiver raises no notification for the
     * partner's messages.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Saved on every resume, so returning to this screen restores the suppression.
        PreferenceUtils.getInstance(this).save(Const.ChatUserID, toID);
    }

    @Override
    protected void onPause() {
        // Cleared as the screen leaves the foreground, so notifications for this partner resume.
        PreferenceUtils.getInstance(this).save(Const.ChatUserID, "");
        super.onPause();
    }
}
