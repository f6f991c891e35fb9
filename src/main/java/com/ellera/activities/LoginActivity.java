/*
 * Signs a user in with email and password through Firebase Auth, then reads that user's record
 * under Const.UserDB once. After a successful read it may push a "New Login from Different Device"
 * notification to the stored FCM id when that id differs from this device's token. It then writes
 * this device's token as the record's fcmid, opens DashboardScreen and finishes itself. The
 * progress dialog shown on the click is dismissed on auth failure, on a cancelled read, and after
 * the dashboard is started. The register button only opens RegisterActivity.
 */
package com.ellera.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.UserData;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    FirebaseAuth authFirebase;
    Button btnLogin, btnRegister;
    EditText etEmail, etPwd;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * Holds this activity so Utility.showProgressDialog can be given it from inside the click
     * handler.
     */
    private Activity mContext;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        authFirebase = FirebaseAuth.getInstance();
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        // Base node of user records, keyed by uid; the sign-in callback reads and updates the
        // child at the signed-in uid.
        mFirebaseDatabase = mFirebaseInstance.getReference(Const.UserDB);
        btnLogin = findViewById(R.id.btnSend);
        btnRegister = findViewById(R.id.btnRegister);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        etEmail = findViewById(R.id.etEmail);
        etPwd = findViewById(R.id.etPwd);


        // cancelAll removes every notification this app has posted, so notifications left from an
        // earlier session are cleared whenever the login screen is created.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSend:
                String email = etEmail.getText().toString();
                String pwd = etPwd.getText().toString();
                // Nothing is sent to Firebase unless validation passes; otherwise the else branch
                // only shows a toast.
                if (validateLoginData(email, pwd)) {
                    Utility.hideKeyBoard(getCurrentFocus(), LoginActivity.this);
                    // Kept in a field so the asynchronous callbacks below can dismiss the same
                    // dialog.
                    dialog = Utility.showProgressDialog(mContext);
                    authFirebase.signInWithEmailAndPassword(email, pwd)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        String uid = task.getResult().getUser().getUid();
                                        // The uid is saved before the record is read, so it is
                                        // stored even if the read fails; ProfileScreen later reads
                                        // it back as the signed-in id.
                                        PreferenceUtils.getInstance(LoginActivity.this).save(Const.Pref_userId, uid);
                                        // A single-value listener fires once with the record's
                                        // current state and then detaches, so the redirect below
                                        // runs only once.
                                        mFirebaseDatabase.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                try {
                                                    // getValue yields null when no record exists at this
                                                    // uid; the notification check is then skipped but
                                                    // the fcmid write below still runs.
                                                    UserData userData = dataSnapshot.getValue(UserData.class);

                                                    if (userData != null) {
                                                        // notify the previously registered device about this login
                                                        if (!(userData.getFcmid() == null) && !(userData.getFcmid().equals("")) && !userData.getFcmid().equals(PreferenceUtils.getInstance(LoginActivity.this).get(Const.FCM_Token))) {
                                                            Log.e("Login", "notification send");
                                                            Utility.sendNotification(LoginActivity.this, userData.getFcmid(), "New Login from Different Device", "", "1", "0");
                                                        }

                                                    }

                                                    // updateChildren changes only the fcmid key and
                                                    // leaves the record's other fields as they are; with
                                                    // no record it creates one holding just fcmid.
                                                    Map<String, Object> childUpdates = new HashMap<>();
                                                    childUpdates.put("fcmid", PreferenceUtils.getInstance(LoginActivity.this).get(Const.FCM_Token));
                                                    mFirebaseDatabase.child(uid).updateChildren(childUpdates);

                                                    // finish removes the login screen, so pressing back
                                                    // on the dashboard does not return here.
                                                    startActivity(new Intent(LoginActivity.this, DashboardScreen.class));
                                                    finish();
                                                    Utility.dissmissProgressDialog(dialog);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // Shows the database error text, for example when
                                                // the read is denied, and leaves the user on this
                                                // screen with the uid already saved.
                                                Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                                Utility.dissmissProgressDialog(dialog);
                                            }
                                        });

                                    } else {
                                        // The auth exception's message, such as a wrong password,
                                        // is shown directly to the user.
                                        Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        Log.e("myTag", "Login Fail");
                                        Utility.dissmissProgressDialog(dialog);

                                    }

                                }
                            });


                } else {
                    Toast.makeText(this, "Please Enter Proper Data.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;

        }
    }

    /**
     * Returns false when the email fails Utility.isValidEmail or the password is null or empty.
     * TextUtils.isEmpty only checks for length zero, so a password of " " passes and is sent to
     * Firebase.
     */
    private boolean validateLoginData(String email, String pwd) {
        if (!Utility.isValidEmail(email)) {
            return false;
        }
        if (pwd == null || TextUtils.isEmpty(pwd)) {
            return false;
        }
        return true;

    }
}
