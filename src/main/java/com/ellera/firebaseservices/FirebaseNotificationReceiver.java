/*
 * Handles data pushes whose "message" field holds a JSON object with a type, a badge count and,
 * for some types, a sender id and a body. onMessageReceived parses it, broadcasts a CHANGE_BADGE
 * action and sets the launcher badge. It then branches: type 1 logs the user out and opens the
 * login screen, type 2 shows a chat notification, and type 3 shows a friend request notification.
 * Chat texts pile up in a preference string joined by DELIMITER, so one notification can sum up
 * every pending message. All three notification builders use the same channel id, and the channel
 * is created on Android O and later.
 */
package com.ellera.firebaseservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.DashboardScreen;
import com.ellera.activities.LoginActivity;
import com.ellera.activities.SplashScreen;
import com.ellera.activities.UserListActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FirebaseNotificationReceiver extends FirebaseMessagingService {

    /**
     * Separator between stored chat texts. It contains no regex metacharacters, so String.split
     * treats it literally.
     */
    private static final String DELIMITER = "#:::#";
    /**
     * The one channel id used by all three notification methods, both on the builder and on the
     * NotificationChannel they create.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try{
            Log.e("Firebase","msg : "+remoteMessage.getData());
            // The payload comes from the data map. A missing or malformed message makes the
            // JSONObject constructor throw, and the outer catch drops the whole push, so no
            // broadcast, badge or notification follows.
            String msg=remoteMessage.getData().get("message");

            Log.e("Firebase","msg : "+msg);
            JSONObject object=new JSONObject(msg);
            Intent intent = new Intent();
            // Sent before type and badge are read, so receivers hear it even when a later
            // getString or getInt throws.
            intent.setAction("CHANGE_BADGE");
            sendBroadcast(intent);
            String type=object.getString("type");
            int badge = object.getInt("badge");
            // A badge of 0 leaves the launcher count as it was; it does not clear it.
            if (badge != 0) {

                ShortcutBadger.applyCount(getApplicationContext(), badge);
            }
        if(type.equals("1")){//Logout
            generateNotificationLogout();

            // All preferences are wiped to sign the user out. The FCM token is read first and
            // written back afterwards, so the device keeps its token without waiting for a
            // refresh.
            String fcmId=PreferenceUtils.getInstance(getApplicationContext()).get(Const.FCM_Token);
            PreferenceUtils.getInstance(getApplicationContext()).removeAll();
            PreferenceUtils.getInstance(getApplicationContext()).save(Const.FCM_Token,fcmId);
            // The activity is started from a service context, which is why the new-task flag is
            // needed.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class).
                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }else if(type.equals("2")){//Message
            String fromId=object.getString("fromid");
            Log.e("data","data :"+PreferenceUtils.getInstance(getApplicationContext()).get(Const.ChatUserID));
            // A message whose fromid equals the stored ChatUserID value produces no notification;
            // any other sender gets one.
            if(!fromId.equals(PreferenceUtils.getInstance(getApplicationContext()).get(Const.ChatUserID))) {
                generateNotificationChat(object.getString("body"));
            }
        }else if(type.equals("3")){//Friend Request
            generateNotificationFriendRequest(object.getString("body"));
        }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the new text to the stored notification stack and rebuilds a single chat
     * notification. Its content text is either the lone message or a count of the pending
     * messages.
     */
    private void generateNotificationChat(String text){

        String key = "";
        try {
            // If the read fails, key stays empty and the stack starts fresh with this message.
            key = PreferenceUtils.getInstance(getApplicationContext()).get(Const.NOTIFICATION_STACK);

        }catch (Exception e){}
        try {


            Log.e("FirebaseChannel", "receive : " + key);
            // Example: the stack holds "A: hi" and "B: yo" arrives. The key becomes "A: hi#:::#B:
            // yo", split gives two entries, the summary is "2 new messages", and that summary
            // becomes the shown text.
            if (TextUtils.isEmpty(key))
                key = text;
            else
                key = key + DELIMITER + text;

            try {
                PreferenceUtils.getInstance(getApplicationContext()).save(Const.NOTIFICATION_STACK, key);
            }catch (Exception e){

            }
            String[] msgList = key.split(DELIMITER);
            String summary = msgList.length + " new message";
            if (msgList.length == 1)
                summary = msgList.length + " new message";
            else
                summary = msgList.length + " new messages";

            // a single pending message is shown as is, several as a count
            if (msgList.length != 1)
                text = summary;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle().
                    setSummaryText(summary).
                    setBigContentTitle("ElleRa");

            // Walks the stack backwards, so the newest entry (appended last) comes first.
            for (int i = msgList.length - 1; i >= 0; i--) {
                String singleMsg = msgList[i];
                int indexOf = singleMsg.indexOf(":");
                String singleMsgStr = singleMsg.substring(0, indexOf);
                inboxStyle.addLine(singleMsg);
            }


            Intent intent = new Intent(getApplicationContext(), DashboardScreen.class);
            // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent to the dashboard and
            // refreshes it on every chat notification.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n;


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            // BigTextStyle lets the expanded notification show text longer than one line.
            mBuilder.
                    setSmallIcon(R.drawable.ic_round_white) // notification icon
                    .setLargeIcon(bm)
                    .setContentTitle("ElleRa")
                    .setStyle(new NotificationCompat.BigTextStyle().
                            bigText(text)).
                    setContentText(text) // message for notification
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pIntent).setAutoCancel(true); // clear notification after click


            n = mBuilder.build();
            // Sound, vibration and a green LED blinking 300 ms on and 2000 ms off are set on the
            // built Notification object itself.
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledARGB = Color.GREEN;
            n.ledOnMS = 300;
            n.ledOffMS = 2000;

            // Priority ranks the notification on versions before O; from O on, the channel
            // importance governs instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n.priority = Notification.PRIORITY_MAX;
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // On O and later a notification without an existing channel is not shown, so the
            // channel is created before notify. Creating it again with the same id does not change
            // its settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }


            // Id 1 makes each new chat message replace the previous notification with the updated
            // stack. Friend request notifications also post under id 1, so they replace it too.
            mNotificationManager.notify(1, n);
        }catch (Exception e){
        e.printStackTrace();
    }
    }

    /**
     * Builds a plain notification that opens UserListActivity. FLAG_ONE_SHOT lets its
     * PendingIntent be used only once.
     */
    private void generateNotificationFriendRequest(String msg){
        Intent intent = new Intent(this, UserListActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.
                setSmallIcon(getNotificationIcon()) // notification icon
                .setLargeIcon(bm)
                .setContentTitle("ElleRa")
                .setContentText(msg) // message for notification
                .setAutoCancel(true) // clear notification after click
                .setSound(defaultSoundUri).
                setContentIntent(pIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        mNotificationManager.notify(1, mBuilder.build());


    }

    /**
     * Announces a forced logout with a fixed text, opening SplashScreen. Id 0 keeps it apart from
     * the chat and friend request notifications.
     */
    private void generateNotificationLogout(){
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.
                setSmallIcon(getNotificationIcon()) // notification icon
                .setLargeIcon(bm)
                .setContentTitle("ElleRa")
                .setContentText("New Login from Different Device") // message for notification
                .setAutoCancel(true) // clear notification after click
                .setSound(defaultSoundUri).
                setContentIntent(pIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        mNotificationManager.notify(0, mBuilder.build());

    }

    /**
     * Small icon for the friend request and logout notifications. It is protected, so a subclass
     * can return another drawable.
     */
    protected int getNotificationIcon() {
        return R.drawable.ic_round_white;
    }


}
