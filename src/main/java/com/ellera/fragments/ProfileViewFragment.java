/*
 * Shows the signed-in user's profile from the Firebase Realtime Database and lets them edit name
 * and birth date, change their password, or replace their profile photo. onCreateView binds the
 * views, then attaches a value listener to the user's node, keyed by the user id in preferences,
 * which refills the fields on every change; onDestroyView removes that listener. The header's
 * "More" sheet switches between read-only, edit and password modes by toggling layout visibility,
 * and the save button's text then decides which action it runs. Photos come from the gallery or
 * camera through startActivityForResult, and onActivityResult uploads them to Firebase Storage
 * before writing the download URL to the database and preferences.
 */
package com.ellera.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.GetFilePathFromDevice;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.UserData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The mode is never stored in a field: it is read back from view state, namely the save button's
 * text and whether update_profile_image is visible.
 */
public class ProfileViewFragment extends Fragment {

    View rootView;
    /**
     * The visibility of update_profile_image doubles as the edit-mode flag that the profile_image
     * click handler checks before offering a photo source.
     */
    ImageView header_ivback, update_profile_image,profile_image,header_ivAttachment;
    TextView txt_header_left, header_txtName, txt_header_right;
    EditText firstName, lastName, birthdate, etCurrentPwd, etNewPwd, etConfirmPwd;
    Button saveProfile;
    LinearLayout llPassword,llData;

    /**
     * Formats the picked birth date as "dd-MM-yyyy" before it goes into the birthdate field.
     */
    private SimpleDateFormat dateFormat;
    private DatePickerDialog datePickerDialog;
    private Calendar mCalendar;
    /**
     * The picker's starting year, month and day, taken from the calendar at the time initView
     * runs; mMonth is zero based as Calendar returns it.
     */
    private int mYear, mMonth, mDay;

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userDB;
    /**
     * The latest snapshot of the user's node. It is null until the first listener callback, or if
     * the node has no data, and the password check treats null as a wrong current password.
     */
    UserData userData;
    /**
     * Both the reference and the listener are kept so onDestroyView can detach exactly the
     * listener added here.
     */
    private DatabaseReference myUserDB;
    private ValueEventListener userListener;
    // The file the camera app writes the photo to.
    private File photoFile;

    FirebaseAuth authFirebase;
    /**
     * The progress dialog shown during a photo upload. It is opened in onActivityResult and closed
     * by the upload callbacks or the catch blocks.
     */
    ProgressDialog dialog;
    private StorageReference mStorageRef;
    Uri downloadUrl;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick (1) from a camera capture
     * (2).
     */
    private final int IMAGE_PICKER = 1;
    private final int TAKE_PICTURE = 2;
    final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 5;
    /**
     * Every call to requestPermission sends this code, 555.
     */
    private final int PERMISSION_REQUEST_CODE = 555;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView=inflater.inflate(R.layout.user_profile_view,container,false);
        initHeader(rootView);
        initView(rootView);

        // This runs after initHeader and initView because the listener below writes into the
        // EditTexts and ImageView those methods look up.
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userDB = mFirebaseInstance.getReference(Const.UserDB);
        mStorageRef = FirebaseStorage.getInstance().getReference();
        authFirebase = FirebaseAuth.getInstance();

        dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Upload Image...");
        // The same preference key picks the node for every write in this class, so reads and
        // writes always target the same user.
        myUserDB = userDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId));
        // addValueEventListener fires once with the current data and again on every change, so a
        // save made here comes back through this callback and refreshes the fields.
        userListener = myUserDB.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the node is empty getValue returns null, and the fields keep whatever text
                // they already had.
                userData = dataSnapshot.getValue(UserData.class);
                if (userData != null) {

                    firstName.setText(userData.getFirstname());
                    lastName.setText(userData.getLastname());
                    birthdate.setText(userData.getBirthdate());
                    // A load that fails later shows the icon through error(); the catch covers the
                    // case where starting the load throws, and sets the same icon directly.
                    try {
                        Glide.with(getActivity())
                                .load(userData.getProfileImg())
                                .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .error(R.drawable.ic_user_profile)
                                )
                                .into(profile_image);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        profile_image.setImageResource(R.drawable.ic_user_profile);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // Every visit starts in read-only mode: no photo change, no password form, no save button,
        // and disabled fields.
        update_profile_image.setVisibility(View.GONE);
        llPassword.setVisibility(View.GONE);
        llData.setVisibility(View.VISIBLE);
        saveProfile.setVisibility(View.GONE);
        enableEditText(false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops snapshot callbacks from writing into views that are being
        // destroyed.
        myUserDB.removeEventListener(userListener);
        super.onDestroyView();
    }

    /**
     * Each time the fragment becomes visible again it goes back to read-only mode, so an
     * unfinished edit or password form is dropped without saving.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        Log.e("newTag", "setMenuVisibility : " + menuVisible);
        if (menuVisible){
            update_profile_image.setVisibility(View.GONE);
            llPassword.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            saveProfile.setVisibility(View.GONE);
            enableEditText(false);
        }
    }

    /**
     * Sets up the shared header for this screen: it hides the back and attachment icons and turns
     * the right-hand text into the "More" action.
     */
    private void initHeader(View view) {
        header_ivback = (ImageView) view.findViewById(R.id.header_ivback);
        header_ivAttachment = (ImageView) view.findViewById(R.id.header_ivAttachment);
        txt_header_left = (TextView) view.findViewById(R.id.txt_header_left);
        header_txtName = (TextView) view.findViewById(R.id.header_txtName);
        txt_header_right = (TextView) view.findViewById(R.id.txt_header_right);

        header_ivback.setVisibility(View.GONE);
        header_ivAttachment.setVisibility(View.GONE);
        header_txtName.setText("Profile");
        txt_header_left.setText("");
        txt_header_right.setText("More");
        // "More" opens a bottom sheet whose two buttons are relabelled below as "Change Password"
        // and "Edit".
        txt_header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker layout is reused: "gallery" changes the password, "camera" edits the profile
                DialogPlus dialog = DialogPlus.newDialog(getActivity())
                        .setContentHolder(new ViewHolder(R.layout.profile_pick_layout))
                        .setGravity(Gravity.BOTTOM)
                        .setContentBackgroundResource(R.color.transparent)
                        .setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(DialogPlus dialog, View view) {

                                switch (view.getId()) {

                                    case R.id.gallery:
                                        dialog.dismiss();
                                        // This is password mode. The button text "Change Password"
                                        // is exactly the string that the saveProfile listener
                                        // compares against.
                                        llData.setVisibility(View.GONE);
                                        llPassword.setVisibility(View.VISIBLE);
                                        saveProfile.setText("Change Password");
                                        saveProfile.setVisibility(View.VISIBLE);

                                        break;

                                    case R.id.camera:
                                        // This is edit mode. Making update_profile_image visible
                                        // also lets a tap on profile_image open the photo source
                                        // sheet.
                                        llData.setVisibility(View.VISIBLE);
                                        llPassword.setVisibility(View.GONE);
                                        update_profile_image.setVisibility(View.VISIBLE);
                                        saveProfile.setText("Save");
                                        enableEditText(true);
                                        saveProfile.setVisibility(View.VISIBLE);
                                        dialog.dismiss();
                                        break;

                                    case R.id.cancelBtn:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        })
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogPlus dialog) {
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogPlus dialog) {
                            }
                        })
                        .setCancelable(true)
                        .create();

                // The labels are set after create() and before show(), which makes the shared
                // picker layout read as the two mode choices.
                Button gallery = (Button) dialog.findViewById(R.id.gallery);
                Button  camera = (Button) dialog.findViewById(R.id.camera);

                gallery.setText("Change Password");
                camera.setText("Edit");
                dialog.show();

            }
        });
    }

    private void initView(View view) {
        firstName = (EditText) view.findViewById(R.id.firstName);
        lastName = (EditText) view.findViewById(R.id.lastName);
        birthdate = (EditText) view.findViewById(R.id.birthdate);

        etCurrentPwd = (EditText) view.findViewById(R.id.etCurrentPwd);
        etNewPwd = (EditText) view.findViewById(R.id.etNewPwd);
        etConfirmPwd = (EditText) view.findViewById(R.id.etConfirmPwd);

        saveProfile = (Button) view.findViewById(R.id.saveProfile);
        llPassword = (LinearLayout) view.findViewById(R.id.llPassword);
        llData = (LinearLayout) view.findViewById(R.id.llData);

        update_profile_image = (ImageView) view.findViewById(R.id.update_profile_image);
        profile_image = (ImageView) view.findViewById(R.id.profile_image);
        // A tap only does something in edit mode; in read-only mode the photo ignores clicks.
        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(update_profile_image.getVisibility()==View.VISIBLE){
                    DialogPlus dialog = DialogPlus.newDialog(getActivity())
                            .setContentHolder(new ViewHolder(R.layout.profile_pick_layout))
                            .setGravity(Gravity.BOTTOM)
                            .setContentBackgroundResource(R.color.transparent)
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(DialogPlus dialog, View view) {

                                    switch (view.getId()) {

                                        case R.id.gallery:
                                            dialog.dismiss();
                                            // If the permission is missing, the app only asks for
                                            // it. Nothing retries the pick afterwards, so the user
                                            // has to tap again once it is granted.
                                            if (isPermissionAllowed(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                                Intent pickIntent = new Intent();
                                                pickIntent.setType("image/*");
                                                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                                                // The chooser asks for any image through
                                                // ACTION_GET_CONTENT, and the result arrives in
                                                // onActivityResult under IMAGE_PICKER.
                                                startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), IMAGE_PICKER);
                                            } else {
                                                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                                            }

                                            break;

                                        case R.id.camera:
                                            dialog.dismiss();
                                            if (isPermissionAllowed(Manifest.permission.CAMERA)) {
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                // The target file sits in the app's private files
                                                // directory and is named by the current millisecond.
                                                // It is kept in a field because the camera result
                                                // carries no path and onActivityResult uploads this
                                                // file.
                                                photoFile = new File(getActivity().getFilesDir(), System.currentTimeMillis() + ".jpg");
                                                // FileProvider needs a provider declared with the
                                                // authority packageName + ".provider"; otherwise
                                                // getUriForFile throws.
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile));
                                                // These grants let the camera app write the photo
                                                // through the content URI it is given.
                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivityForResult(intent, TAKE_PICTURE);
                                            } else {
                                                requestPermission(Manifest.permission.CAMERA);
                                            }

                                            break;

                                        case R.id.cancelBtn:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            })
                            .setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogPlus dialog) {
                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel(DialogPlus dialog) {
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.show();
                }
            }
        });

        // The button's text chooses the action, so the strings "Save" and "Change Password" here
        // must match the ones set in the header sheet exactly.
        saveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyBoard(getView(),getActivity());

                Button button = (Button) view;
                if (button.getText().toString().equals("Save")) {

                    // updateChildren merges only these three keys into the user's node, so
                    // password, email and profileImg keep their values.
                    Map<String, Object> map = new HashMap<>();
                    map.put("firstname", firstName.getText().toString());
                    map.put("lastname", lastName.getText().toString());
                    map.put("birthdate", birthdate.getText().toString());
                    userDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).updateChildren(map);

                    // The form goes back to read-only at once, without waiting for the write. The
                    // value listener then shows the stored values.
                    enableEditText(false);
                    llData.setVisibility(View.VISIBLE);
                    llPassword.setVisibility(View.GONE);
                    saveProfile.setVisibility(View.GONE);
                    update_profile_image.setVisibility(View.GONE);


                } else if (button.getText().toString().equals("Change Password")) {

                    // The checks run in this order: current password filled, new filled, confirm
                    // filled, new equals confirm, then the current password verified. The first
                    // check that fails shows its toast and stops.
                    if (!etCurrentPwd.getText().toString().equals("")) {

                        if (!etNewPwd.getText().toString().equals("")) {
                            if (!etConfirmPwd.getText().toString().equals("")) {

                                if (etNewPwd.getText().toString().equals(etConfirmPwd.getText().toString())) {

                                    // The current password is verified by hashing what was typed
                                    // together with the stored email and comparing the result with
                                    // the stored hash, so the database copy must be kept hashed
                                    // the same way.
                                    if (userData != null && Utility.hashPassword(etCurrentPwd.getText().toString(), userData.getEmail()).equals(userData.getPassword())) {

                                        final Map<String, Object> map = new HashMap<>();
                                        // The hash is built from the confirm field, which already
                                        // equals the new password at this point.
                                        map.put("password", Utility.hashPassword(etConfirmPwd.getText().toString(), userData.getEmail()));

                                        // The Firebase Auth password is changed first, and the
                                        // database hash is written only if that succeeds. On
                                        // failure the toast shows the exception message and the
                                        // database keeps its old hash.
                                        authFirebase.getCurrentUser().updatePassword(etNewPwd.getText().toString()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                userDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).updateChildren(map);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // The form leaves password mode right away, before the
                                        // Auth result arrives. The three password fields are not
                                        // cleared here.
                                        enableEditText(false);
                                        llData.setVisibility(View.VISIBLE);
                                        llPassword.setVisibility(View.GONE);
                                        saveProfile.setVisibility(View.GONE);
                                    } else {
                                        Toast.makeText(getActivity(), "Your Current Password is Wrong...", Toast.LENGTH_SHORT).show();

                                    }

                                } else {
                                    Toast.makeText(getActivity(), "Your New Password and Confirm Password is not Match...", Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                Toast.makeText(getActivity(), "Please Confirm your Password", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Please Enter New Password", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please Enter Current Password", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Month indexes are zero based, so a pick with month index 2 and day 7 is shown as
        // "07-03-" followed by the four-digit year.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // The dialog must be built here, before the birthdate click listener can use
        // datePickerDialog.
        showDatePicker();
        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
    }

    /**
     * Only the three profile fields are switched; the password fields stay editable in every mode.
     */
    private void enableEditText(Boolean status) {
        firstName.setEnabled(status);
        lastName.setEnabled(status);
        birthdate.setEnabled(status);
    }

    /**
     * Builds the birth date dialog once. Its callback copies the chosen year, month and day into
     * mCalendar and writes the formatted text into birthdate.
     */
    private void showDatePicker() {

        mCalendar = Calendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.Datepicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int days) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, days);
                birthdate.setText(dateFormat.format(mCalendar.getTime()));
            }
        }, mYear, mMonth, mDay);

        // Latest selectable birth date is 18 years ago
        Calendar calendar1 = Calendar.getInstance();
        Date currentTime = new Date();
        calendar1.setTime(currentTime);
        // The maximum date is today minus 18 years, at the current time of day, so no later date
        // can be chosen.
        calendar1.add(Calendar.YEAR, -18);
        datePickerDialog.getDatePicker().setMaxDate(calendar1.getTimeInMillis());
    }


    /**
     * Returns true only when the permission is granted to the activity's context right now.
     */
    private boolean isPermissionAllowed(String callString) {
        int res = ContextCompat.checkSelfPermission(getActivity(), callString);
        return res == PackageManager.PERMISSION_GRANTED ? true : false;

    }

    // Request Runtime Permission
    private void requestPermission(String... callString) {
        // The request goes through the hosting activity, and every permission passed in is sent in
        // one request under code 555.
        ActivityCompat.requestPermissions(getActivity(), callString, PERMISSION_REQUEST_CODE);
    }

    /**
     * Only request code 5 has its own branch; every other code, 555 included, is passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_ACCOUNTS:

                for (int i = 0; i < permissions.length; i++) {
                    int length = permissions.length;
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled pick or capture, are ignored. Both
     * accepted branches follow the same chain: upload, fetch the download URL, write profileImg,
     * cache it in preferences, show a toast, then dismiss the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_PICKER) {
                try {
                    dialog.show();
                    // The content Uri is resolved to a file path. An empty path skips the upload,
                    // closes the dialog and only logs.
                    Uri selectedRSVPImageUri = data.getData();
                    String mRSVPImagePath = GetFilePathFromDevice.getPath(getActivity(), selectedRSVPImageUri);

                    if (!TextUtils.isEmpty(mRSVPImagePath)) {
                        File uploadFile = new File(mRSVPImagePath);
                        // The millisecond timestamp in the name keeps each upload at its own path,
                        // so a new photo does not overwrite an earlier object.
                        final StorageReference profileRef = mStorageRef.child(Const.ProfileStorage + System.currentTimeMillis() + ".jpg");
                        profileRef.putFile(Uri.fromFile(uploadFile))
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // The download URL can only be requested once the upload
                                        // has finished, which is why it is a second asynchronous
                                        // step.
                                        profileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                downloadUrl = uri;


                                                Map<String, Object> map = new HashMap<>();
                                                // Concatenating with "" turns the Uri into the
                                                // string that is stored under profileImg.
                                                map.put("profileImg", downloadUrl + "");
                                                userDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).updateChildren(map);

                                                // The URL is also cached in preferences under
                                                // Pref_userProfile, next to the database copy.
                                                PreferenceUtils.getInstance(getActivity()).save(Const.Pref_userProfile, downloadUrl + "");

                                                Toast.makeText(getActivity(), "Profile Updated Successfully", Toast.LENGTH_SHORT).show();

                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        dialog.dismiss();

                                        Toast.makeText(getActivity(), "File not Send", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        dialog.dismiss();
                        Log.e("ChatMsg", "send image success else");
                    }
                } catch (Exception ex) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), "File not Send", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == TAKE_PICTURE) {
                try {
                    dialog.show();
                    // Camera photos are stored under the Const.ImageStorage prefix, not the
                    // ProfileStorage prefix used for gallery picks.
                    final StorageReference profileRef = mStorageRef.child(Const.ImageStorage + System.currentTimeMillis() + ".jpg");
                    // photoFile is the file set when the capture intent was launched; the camera
                    // app has written the photo into it through the FileProvider URI.
                    profileRef.putFile(Uri.fromFile(photoFile))
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    profileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            downloadUrl = uri;

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("profileImg", downloadUrl + "");
                                            userDB.child(PreferenceUtils.getInstance(getActivity()).get(Const.Pref_userId)).updateChildren(map);
                                            PreferenceUtils.getInstance(getActivity()).save(Const.Pref_userProfile, downloadUrl + "");
                                            Toast.makeText(getActivity(), "Profile Updated Successfully", Toast.LENGTH_SHORT).show();

                                            dialog.dismiss();
                                        }
                                    });

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    dialog.dismiss();

                                    Toast.makeText(getActivity(), "File not Send", Toast.LENGTH_SHORT).show();
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dialog.dismiss();
                }

            }
        }
    }
}
