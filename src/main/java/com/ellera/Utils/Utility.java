package com.ellera.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.ellera.model.ContactModel;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Helpers shared by the screens: keyboard, progress dialog, validation, contacts, file types and
 * push requests.
 */
public class Utility {

    private static final String TAG = "Utility";

    /**
     * Hides the soft keyboard for the view's window; does nothing without a focused view.
     */
    public static void hideKeyBoard(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a non-cancelable progress dialog and returns it.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog if it is shown; null or an already closed dialog is ignored.
     */
    public static void dissmissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The form a password is kept in the user record: PBKDF2 (HMAC-SHA1, 10,000 rounds) salted with
     * the account's email, in Base64, so the record never holds the password itself.
     */
    public static String hashPassword(String password, String email) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), email.getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the device contacts, each with its name, photo URI and every phone number and email as
     * communications. Returns an empty list when the provider gives nothing.
     */
    public static List<ContactModel> getAllContacts(Context context) {
        List<ContactModel> contacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                List<String> communications = new ArrayList<>();
                readColumn(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId, communications);
                readColumn(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId, communications);
                contacts.add(new ContactModel(name, photoUri, communications));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Adds the column's values of the data rows that belong to the contact.
     */
    private static void readColumn(ContentResolver resolver, Uri uri, String column, String contactIdColumn, String contactId, List<String> values) {
        Cursor cursor = resolver.query(uri, new String[]{column}, contactIdColumn + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndex(column));
                if (!TextUtils.isEmpty(value)) {
                    values.add(value);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Extension of the file behind the Uri, from the content resolver's MIME type, else from its
     * path, e.g. "jpg".
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension = null;
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (TextUtils.isEmpty(extension) && uri.getPath() != null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    }

    /**
     * Sends one push data message to the device token "to" through the legacy HTTP endpoint
     * (Const.FCM_URL, Const.FCM_SERVER_KEY). Data "message" holds a JSON string with type, badge,
     * title, body and fromid, the signed-in user's id. The request runs on a background thread; an
     * empty token sends nothing.
     */
    public static void sendNotification(Context context, String to, String title, String body, String type, String badge) {
        if (TextUtils.isEmpty(to)) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("badge", badge);
            message.put("title", title);
            message.put("body", body);
            message.put("fromid", PreferenceUtils.getInstance(context).get(Const.Pref_userId));

            JSONObject data = new JSONObject();
            data.put("message", message.toString());

            final JSONObject request = new JSONObject();
            request.put("to", to);
            request.put("data", data);

            final String url = Const.FCM_URL;
            final String serverKey = Const.FCM_SERVER_KEY;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postJson(url, serverKey, request.toString());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void postJson(String url, String serverKey, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + serverKey);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            Log.d(TAG, "push request sent: " + code);
        } catch (Exception e) {
            Log.e(TAG, "push request failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
