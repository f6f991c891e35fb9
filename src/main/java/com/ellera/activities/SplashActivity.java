/*
 * Shows the splash layout for three seconds, then opens SplashScreen and finishes itself.
 */
package com.ellera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ellera.R;

public class SplashActivity extends AppCompatActivity {

    /*Duration of wait*/
    private static int SPLASH_TIME_OUT = 3000;
    private static final String TAG = "SplashActivity";
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
                handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    Intent intent = new Intent(SplashActivity.this, SplashScreen.class);
                    startActivity(intent);

                    finish();//kill splash
                }
            }, SPLASH_TIME_OUT);

        } catch (Exception e) {
            Log.e(TAG, "onCreate: "+e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback on this handler, so if the activity is
        // destroyed before the delay expires, SplashScreen is never started.
        handler.removeCallbacksAndMessages(null);
    }
}
