/*
 * Collects a new user's names, email, password with confirmation and birth date, validates them,
 * then creates a Firebase Authentication account and writes a UserData record under the user node,
 * keyed by the new account's uid. onCreate resolves the auth and database handles, getElement
 * binds the views and builds the date picker, and getInit wires the submit button so that
 * validateForm gates getData. On success the uid is saved to preferences, the dashboard opens and
 * this screen finishes.
 */
package com.ellera.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.UserData;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegisterActivity extends Activity {

    EditText ed_name, ed_lastname, ed_emailid, ed_password, ed_confirmpass, birthdate;
    Button btn_submit;
    String first_name, last_name, email_id, password, bDate;
    Context mContext;

    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;
    FirebaseAuth authFirebase;
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormat;
    private int mDay;
    private int mMonth;
    private int mYear;
    private Calendar mCalendar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);
        // Replaces the thread policy with one that permits every operation, so StrictMode does not
        // flag blocking work such as network lookups done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mContext = this;
        authFirebase = FirebaseAuth.getInstance();
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        // Each user is later written as a child of this node, keyed by the Firebase Auth uid.
        mFirebaseDatabase = mFirebaseInstance.getReference(Const.UserDB);

        // Order matters: getInit attaches a listener to btn_submit, which getElement assigns, so
        // reversing these calls would throw a NullPointerException.
        getElement();
        getInit();


    }

    private void getElement() {
        ed_name = (EditText) findViewById(R.id.edit_text_first_name);
        ed_lastname = (EditText) findViewById(R.id.edit_text_last_name);
        ed_emailid = (EditText) findViewById(R.id.edit_text_emailid);
        ed_password = (EditText) findViewById(R.id.ed_password);
        ed_confirmpass = (EditText) findViewById(R.id.ed_confirm_password);
        birthdate = (EditText) findViewById(R.id.birthdate);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        // Birth dates are shown and stored as day-month-year with zero padding, e.g. the 5th of
        // March is written "05-03-" followed by the four-digit year.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Must run before the click listener can fire, because the listener shows
        // datePickerDialog, which this call creates.
        showDatePicker();

        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }

        });

    }

    public void getInit() {
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    getData();
                }


            }
        });
    }

    /**
     * Builds the dialog once, opening on today's date; a picked date is written into mCalendar and
     * then formatted into the birthdate field.
     */
    private void showDatePicker() {
        mCalendar = Calendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), which is the same convention
        // DatePickerDialog uses, so the value is passed through unchanged.
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, R.style.Datepicker, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthdate.setText(dateFormat.format(mCalendar.getTime()));
            }

        }, mYear, mMonth, mDay);

        // Users must be at least 18 years old
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Keeps day and month and only moves the year back, so the latest selectable day is
        // today's day and month eighteen years earlier; on the 29th of February Calendar.add
        // clamps the day to the 28th in a non-leap target year.
        calendar.add(Calendar.YEAR, -18);
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

    }

    /**
     * Re-reads every field rather than relying on the values validateForm stored; the password is
     * taken from the confirmation field, which validateForm has already required to equal the
     * password field after trimming.
     */
    private void getData() {
        first_name = ed_name.getText().toString().trim();
        last_name = ed_lastname.getText().toString().trim();
        email_id = ed_emailid.getText().toString().trim();
        password = ed_confirmpass.getText().toString().trim();
        bDate = birthdate.getText().toString().trim();


        final UserData user = new UserData();
        user.setFirstname(first_name);
        user.setLastname(last_name);
        user.setEmail(email_id);
        // The database record keeps whatever Utility.hashPassword returns for the password and
        // email, while the plain password is passed only to Firebase Auth below.
        user.setPassword(Utility.hashPassword(password, email_id));
        user.setBirthdate(bDate);
        // Copies the stored FCM token into the record; unread starts at zero.
        user.setFcmid(PreferenceUtils.getInstance(this).get(Const.FCM_Token));
        user.setUnread(0);

        try {
            Utility.hideKeyBoard(getCurrentFocus(), this);
            // Account creation is asynchronous: the listener runs later, and the surrounding try
            // only catches exceptions thrown while starting the call, not failures reported
            // through the task.
            authFirebase.createUserWithEmailAndPassword(email_id, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {

                        // The uid is set before writing so the stored record carries the same id
                        // as its key.
                        user.setId(task.getResult().getUser().getUid());
                        // The write is not awaited; the toast, preference save and navigation
                        // below proceed without waiting for it to finish.
                        mFirebaseDatabase.child(task.getResult().getUser().getUid()).setValue(user);
                        Toast.makeText(mContext, "Thank You Data \nSubmitted Success!!", Toast.LENGTH_SHORT).show();
                        // SplashScreen.init checks this key to send a returning user straight to
                        // the dashboard instead of login.
                        PreferenceUtils.getInstance(RegisterActivity.this).save(Const.Pref_userId, task.getResult().getUser().getUid());
                        Log.e("myTag", "user create success");
                        startActivity(new Intent(RegisterActivity.this, DashboardScreen.class));
                        finish();
                    } else {

                        // Shows Firebase's own failure text, for example when the email is already
                        // registered, and leaves the form open for another attempt.
                        Toast.makeText(mContext, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("myTag", "Fail");

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAllFocus() {
        ed_name.clearFocus();
        ed_lastname.clearFocus();
        ed_emailid.clearFocus();
        ed_password.clearFocus();
        ed_confirmpass.clearFocus();
        birthdate.clearFocus();

    }

    /**
     * Checks fields in a fixed order (first name, last name, email presence then format, password,
     * confirmation, match, birth date) and stops at the first failure, marking that field with an
     * error, focusing it and returning false.
     */
    private boolean validateForm() {
        // Focus is cleared first so the requestFocus calls below always move focus onto the
        // failing field.
        clearAllFocus();
        if (ed_name != null && !ed_name.getText().toString().trim().equalsIgnoreCase("")) {
            if (ed_lastname != null && !ed_lastname.getText().toString().trim().equalsIgnoreCase("")) {
                if (ed_emailid != null && !ed_emailid.getText().toString().trim().equalsIgnoreCase("")) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(ed_emailid.getText().toString().trim()).matches()) {
                        ed_emailid.setError("Enter Proper Email Address");
                        ed_emailid.requestFocus();
                        return false;
                    }

                    if (ed_password != null && !ed_password.getText().toString().trim().isEmpty()) {
                        if (ed_confirmpass != null && !ed_confirmpass.getText().toString().trim().isEmpty()) {
                            // Comparison is on trimmed text and case-sensitive; a mismatch marks
                            // both password fields.
                            if (!ed_password.getText().toString().trim().equals(ed_confirmpass.getText().toString().trim())) {
                                ed_password.setError("Password is not Matched");
                                ed_confirmpass.setError("Password is not Matched");
                                ed_confirmpass.requestFocus();
                                return false;
                            }

                            if (birthdate != null && !birthdate.getText().toString().trim().isEmpty()) {

                                // Reached only when every check passes; the trimmed values are
                                // copied into fields, though getData reads the views again anyway.
                                first_name = ed_name.getText().toString().trim();
                                last_name = ed_lastname.getText().toString().trim();
                                email_id = ed_emailid.getText().toString().trim();
                                password = ed_password.getText().toString().trim();
                                bDate = birthdate.getText().toString().trim();
                                return true;
                            } else {
                                birthdate.setError("Enter Proper Birth Date");
                                birthdate.requestFocus();
                                return false;
                            }
                        } else {
                            ed_confirmpass.setError("Enter Proper Password");
                            ed_confirmpass.requestFocus();
                            return false;
                        }
                    } else {
                        ed_password.setError("Enter Proper Password");
                        ed_password.requestFocus();
                        return false;
                    }
                } else {
                    ed_emailid.setError("Enter Proper Email Address");
                    ed_emailid.requestFocus();
                    return false;
                }
            } else {
                ed_lastname.setError("Enter Proper Last Name");
                ed_lastname.requestFocus();
                return false;
            }
        } else {
            ed_name.setError("Enter Proper First Name");
            ed_name.requestFocus();
            return false;
        }


    }


    /**
     * Returns true if the host name resolves and false on any exception; the lookup blocks the
     * calling thread until it completes or fails.
     */
    private boolean checkInternet() {
        try {
            InetAddress.getByName("www.google.com");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
