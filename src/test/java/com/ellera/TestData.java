package com.ellera;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Seeds and reads the in-process database, and signs a user in, for the job tests. */
public final class TestData {

    private TestData() {
    }

    /** FileProvider keeps its roots in a static cache, but each test has a new files dir. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** Users/<id> with names, email, password ("secret1", kept hashed) and device token. */
    public static void user(String id, String firstname, String lastname, String fcmid) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("firstname", firstname);
        user.put("lastname", lastname);
        user.put("email", firstname.toLowerCase() + "@example.com");
        user.put("password", Utility.hashPassword("secret1", firstname.toLowerCase() + "@example.com"));
        user.put("fcmid", fcmid);
        user.put("unread", 0);
        put(Const.UserDB + "/" + id, user);
    }

    /** FriendRequests/<id> from one user to another with the given status. */
    public static void request(String id, String fromid, String toid, int status) {
        Map<String, Object> request = new HashMap<>();
        request.put("id", id);
        request.put("fromid", fromid);
        request.put("toid", toid);
        request.put("status", status);
        put(Const.FriendRequestDB + "/" + id, request);
    }

    /** Stories/<id>: an image story (type 2, 5 s) posted ageSeconds ago, read by nobody yet. */
    public static void story(String id, String fromid, long ageSeconds, String url) {
        Map<String, Object> story = new HashMap<>();
        story.put("id", id);
        story.put("fromid", fromid);
        story.put("media_url", url);
        story.put("media_thumb_url", "");
        story.put("media_time", System.currentTimeMillis() / 1000 - ageSeconds);
        story.put("media_duration", 5);
        story.put("media_type", 2);
        put(Const.StoryDb + "/" + id, story);
    }

    /** Keeps the user id and name as a finished login does. */
    public static void signIn(String id, String name) {
        PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.save(Const.Pref_userId, id);
        prefs.save(Const.Pref_userName, name);
    }

    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }
}
