package com.ellera.Utils;

/**
 * Preference keys, database node names, storage paths and push settings shared by the app.
 */
public class Const {

    // preference keys
    public static final String Pref_userId = "userId";
    public static final String Pref_userName = "userName";
    public static final String Pref_userProfile = "userProfile";
    public static final String FCM_Token = "fcmToken";
    public static final String NOTIFICATION_STACK = "notificationStack";
    public static final String ChatUserID = "chatUserId";

    // database nodes
    public static final String UserDB = "Users";
    public static final String FriendRequestDB = "FriendRequests";
    public static final String MessageDB = "Messages";
    public static final String StoryDb = "Stories";

    /**
     * Storage path prefixes; the code appends the upload time in milliseconds and ".jpg".
     */
    public static final String ProfileStorage = "profile/";
    public static final String ImageStorage = "images/";

    /**
     * Storage folders for stories; the code joins them to the file name with File.separator.
     */
    public static final String StoryStorageFolder = "stories";
    public static final String StoryVideoFolder = "story_videos";

    /**
     * Push service legacy HTTP endpoint and the project's server key sent as
     * "Authorization: key=...". Not final, so a run can point them elsewhere.
     */
    public static String FCM_URL = "https://fcm.googleapis.com/fcm/send";
    public static String FCM_SERVER_KEY = "";
}
