/*
 * Builds FirebaseNotificationReceiver as a Robolectric service, hands it data messages, and checks
 * the notifications it posts, the broadcasts it sends and, for a logout notice, the preferences it
 * clears and the activity it starts. receive wraps a JSON payload in a Bundle under the key
 * message and calls onMessageReceived directly; text reads a notification's body by its id. The
 * payload's type picks what happens: 2 is a chat message, 3 a friend request and 1 a logout
 * notice.
 */
package com.ellera.firebaseservices;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellera.TestData;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.LoginActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: a push data message received by the app. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every notification posted, so tests can count them and read them by id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private PreferenceUtils prefs() {
        return PreferenceUtils.getInstance(app);
    }

    /** Delivers a data message in the form Utility.sendNotification sends. */
    private void receive(String type, String body, String fromid) throws Exception {
        JSONObject message = new JSONObject();
        message.put("type", type);
        // badge and title are the same in every test; only type, body and fromid change.
        message.put("badge", "1");
        message.put("title", "ElleRa");
        message.put("body", body);
        message.put("fromid", fromid);
        Bundle data = new Bundle();
        data.putString("message", message.toString());
        // A new service is built for each message, so the stacking that the first test checks has
        // to carry over between instances.
        Robolectric.buildService(FirebaseNotificationReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        TestData.idle();
    }

    private String text(int id) {
        Notification notification = notifications.getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void chatMessagesStackAndBadgeIsBroadcast() throws Exception {
        receive("2", "Ann: hi", "a");
        // Chat notifications are posted under id 1.
        assertEquals("Ann: hi", text(1));
        // Android 8+ drops a notification without a channel.
        assertEquals(FirebaseNotificationReceiver.NOTIFICATION_CHANNEL_ID, notifications.getNotification(1).getChannelId());
        receive("2", "Carl: hello", "c");
        // A second chat message replaces the body of id 1 with a count, so two messages read "2
        // new messages" and only one notification remains.
        assertEquals("2 new messages", text(1));
        assertEquals(1, notifications.size());

        boolean badge = false;
        // Any broadcast with the CHANGE_BADGE action passes; neither order nor count is checked.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            badge |= "CHANGE_BADGE".equals(intent.getAction());
        }
        assertTrue(badge);
    }

    @Test
    public void noChatNotificationFromTheOpenChat() throws Exception {
        // With ChatUserID set to the sender a, her chat message posts no notification at all.
        prefs().save(Const.ChatUserID, "a");
        receive("2", "Ann: hi", "a");
        assertEquals(0, notifications.size());
    }

    @Test
    public void friendRequestNotification() throws Exception {
        receive("3", "Ann accept your Friend Request", "a");
        assertEquals("Ann accept your Friend Request", text(1));
    }

    @Test
    public void logoutNoticeClearsAllButTheTokenAndOpensLogin() throws Exception {
        TestData.signIn("a", "Ann");
        prefs().save(Const.FCM_Token, "token-a");
        // Type 1, with an empty body, is the logout notice.
        receive("1", "", "b");

        assertEquals("", prefs().get(Const.Pref_userId));
        assertEquals("", prefs().get(Const.Pref_userName));
        // The FCM token is the one preference that survives the logout.
        assertEquals("token-a", prefs().get(Const.FCM_Token));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The logout notice still posts exactly one notification.
        assertEquals(1, notifications.size());
    }
}
