/*
 * Routes an app launch, including a notification tap, by the "type" extra after clearing all
 * notifications and the stored notification stack. Type "1" wipes preferences except the FCM token
 * and opens login in a fresh task, "2" opens the chat list for the sender, "3" opens the user
 * list; any other type, missing extras or an exception falls back to init, which opens login or
 * dashboard depending on whether a user id is stored.
 */
package com.ellera.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Bundle data = getIntent().getExtras();

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        PreferenceUtils.getInstance(this).save(Const.NOTIFICATION_STACK, "");
        try {
            if (data != null) {
                String type = data.getString("type");
                Log.e("DAta", "data : " +type);
                // If extras exist without "type", getString returns null and equals throws, which
                // the catch below handles by calling init.
                if (type.equals("1")) {
                    String fid = PreferenceUtils.getInstance(this).get(Const.FCM_Token);
                    // The token is read before removeAll and saved again afterwards, so clearing
                    // preferences does not lose it.
                    PreferenceUtils.getInstance(this).removeAll();
                    PreferenceUtils.getInstance(this).save(Const.FCM_Token, fid);
                    // These flags clear the existing task, so Back from login does not return to
                    // earlier screens.
                    startActivity(new Intent(SplashScreen.this, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                } else if (type.equals("2")) {
                    // The notification's "fromid" becomes the chat target "toID", with an empty
                    // name.
                    startActivity(new Intent(SplashScreen.this, ChatListScreen.class).putExtra("toID", data.getString("fromid")).putExtra("name", ""));
                    finish();
                } else if (type.equals("3")) {
                    startActivity(new Intent(SplashScreen.this, UserListActivity.class));
                    finish();
                } else {
                    init();
                }

                Log.e("Data", "daat : " + type);
            } else {
                init();
                Log.e("Data", "daat : " + "null");
            }
        } catch (Exception e) {
            init();
            e.printStackTrace();
            Log.e("Data", "daat : " + e.toString());
        }
    }

    private void init() {
        // TextUtils.isEmpty treats both a null and an empty stored id as signed out.
        if (TextUtils.isEmpty(PreferenceUtils.getInstance(SplashScreen.this).get(Const.Pref_userId))) {
            startActivity(new Intent(SplashScreen.this,LoginActivity.class));
        } else {
            startActivity(new Intent(SplashScreen.this,DashboardScreen.class));
        }
        finish();
    }
}
