/*
 * Shows a user's first name, last name, birthdate and profile image, read live from Const.UserDB,
 * and lets a new image be chosen from the gallery or camera. The shown id comes from the "userID"
 * intent extra, falling back to the stored signed-in id; for any other user the editing controls
 * are hidden or disabled. A listener attached in onCreate refills the views on every record change
 * and is removed in onDestroy. A chosen image is uploaded to Firebase Storage in onActivityResult;
 * its download URL is written as profileImg on the signed-in user's record and saved to
 * preferences. That write fires the listener again, which reloads the image when the shown id is
 * the signed-in one.
 */
package com.ellera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.GetFilePathFromDevice;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.UserData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProfileScreen extends Activity {

    EditText firstName, lastName, birthdate, etCurrentPwd, etNewPwd, etConfirmPwd;
    ImageView profile_image, update_profile_image;
    Button saveProfile;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference userDB;
    LinearLayout llPassword;
    private StorageReference mStorageRef;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private final int IMAGE_PICKER = 1;
    private final int TAKE_PICTURE = 2;
    final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 5;
    /**
     * Used for every permission request made through requestPermission.
     */
    private final int PERMISSION_REQUEST_CODE = 555;
    ProgressDialog dialog;
    /**
     * Download URL of the most recent successful upload, written to the database and to
     * preferences.
     */
    Uri downloadUrl;
    /**
     * Set when the camera is started and read back in onActivityResult, since the capture result
     * carries no file reference of its own.
     */
    File photoFile;
    private ValueEventListener userListener;
    String userID="";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_view);

        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userDB=mFirebaseInstance.getReference(Const.UserDB);
        mStorageRef = FirebaseStorage.getInstance().getReference();
        // One dialog is reused by both upload paths; each path shows it and dismisses it on
        // completion or error.
        dialog = new ProgressDialog(this);

        dialog.setTitle("Upload Image...");
        initView();
        // A non-null, non-empty extra wins. Example: opened with no extra, userID becomes the
        // stored signed-in id, the check below is false and every control stays editable.
        if(getIntent().getStringExtra("userID")!=null && !getIntent().getStringExtra("userID").equals("")){
            userID=getIntent().getStringExtra("userID");
        }else{
            userID=PreferenceUtils.getInstance(ProfileScreen.this).get(Const.Pref_userId);
        }
        // When the shown id is not the stored signed-in id, the image button, password section and
        // save button are hidden and the name and birthdate fields are disabled.
        if(!userID.equals(PreferenceUtils.getInstance(ProfileScreen.this).get(Const.Pref_userId))){
            update_profile_image.setVisibility(View.GONE);
            firstName.setEnabled(false);
            lastName.setEnabled(false);
            birthdate.setEnabled(false);
            llPassword.setVisibility(View.GONE);
            saveProfile.setVisibility(View.GONE);
        }




        // This listener fires once with the current data and again on every later change to the
        // record, so the fields are refilled each time, until onDestroy removes it.
        userListener = userDB.child(userID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the record is missing, getValue returns null and the fields keep their
                // current text.
                UserData userData = dataSnapshot.getValue(UserData.class);
                if (userData != null) {
                    firstName.setText(userData.getFirstname());
                    lastName.setText(userData.getLastname());
                    birthdate.setText(userData.getBirthdate());
                    // DiskCacheStrategy.ALL caches both the original and the transformed image;
                    // R.drawable.ic_user_profile is shown if the image cannot be loaded.
                    Glide.with(ProfileScreen.this).load(userData.getProfileImg()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile)).into(profile_image);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal uses the same child path and listener instance as onCreate, so userID must not
        // change between the two.
        userDB.child(userID).removeEventListener(userListener);
    }

    private void initView() {
        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        birthdate = findViewById(R.id.birthdate);
        etCurrentPwd = findViewById(R.id.etCurrentPwd);
        etNewPwd = findViewById(R.id.etNewPwd);
        etConfirmPwd = findViewById(R.id.etConfirmPwd);
        saveProfile = findViewById(R.id.saveProfile);
        llPassword = findViewById(R.id.llPassword);
        update_profile_image = findViewById(R.id.update_profile_image);
        profile_image = findViewById(R.id.profile_image);
        // The click listener is set here for every profile, including ones where the update image
        // button is hidden.
        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileScreen.this);
                builder.setTitle("Select One Option");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ProfileScreen.this, android.R.layout.select_dialog_item);
                arrayAdapter.add("Gallery");
                arrayAdapter.add("Camera");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }

                });

                // The which index follows the order of the adapter.add calls, so "Gallery" is 0
                // and "Camera" is 1; reordering those calls changes which branch runs.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Without the permission, the picker is not opened on this tap;
                                // the user must pick the option again after granting.
                                if (isPermissionAllowed(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICKER);
                                } else {
                                    requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                                }

                                break;

                            case 1:
                                // The camera needs both CAMERA and READ_EXTERNAL_STORAGE,
                                // requested one at a time. Example: with neither granted, the
                                // first tap asks for CAMERA, a second asks for storage, and only a
                                // third tap opens the camera.
                                if (isPermissionAllowed(android.Manifest.permission.CAMERA)) {
                                    if (isPermissionAllowed(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera app writes the photo to this file of the app.
                                        photoFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
                                        // FileProvider turns the private file into a content URI
                                        // the camera app can address; the authority must match a
                                        // provider the app registers.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ProfileScreen.this, getPackageName() + ".provider", photoFile));
                                        // These flags let the receiving camera app write to and
                                        // read from the content URI.
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivityForResult(intent, TAKE_PICTURE);
                                    } else {
                                        requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                                    }
                                } else {
                                    requestPermission(android.Manifest.permission.CAMERA);
                                }
                                break;

                        }
                    }
                });

                builder.show();
            }
        });

    }

    /**
     * True only when the runtime permission is currently granted to this activity.
     */
    private boolean isPermissionAllowed(String permissionName) {
        if (ContextCompat.checkSelfPermission(ProfileScreen.this,
                permissionName)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Varargs, so several permissions could be requested in one prompt; every request shares
     * PERMISSION_REQUEST_CODE (555).
     */
    private void requestPermission(String... permissionName) {
        ActivityCompat.requestPermissions(ProfileScreen.this,
                permissionName, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {


        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCOUNTS: {

                for (int i = 0; i < permissions.length; i++) {
                    for (int j = 0; j < permissions.length; j++){
                    }

                }
                break;
            }
            default:
                // Results for requests made through requestPermission carry code 555 and arrive
                // here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, such as backing out of the camera, are ignored, and the dialog is
        // never shown.
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGE_PICKER) {
                try {
                    dialog.show();
                    Uri imageUri = data.getData();
                    // Converts the picked content URI into a file system path; a null or empty
                    // result ends in the else branch below, which only dismisses the dialog.
                    String path = GetFilePathFromDevice.getPath(ProfileScreen.this, imageUri);
                    File imgFile = null;
                    if (!TextUtils.isEmpty(path)) {
                        imgFile = new File(path);
                        // Each upload gets a new object name from Const.ProfileStorage plus the
                        // current millis, so earlier images are not overwritten.
                        StorageReference profileRef = mStorageRef.child(Const.ProfileStorage + System.currentTimeMillis() + ".jpg");

                        UploadTask uploadTask = profileRef.putFile(Uri.fromFile(imgFile));
                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // The download URL is requested only after the upload succeeds,
                                // since the object must exist before a URL can be fetched for it.
                                profileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        downloadUrl = uri;
                                        Map<String, Object> childUpdates = new HashMap<>();
                                        // Appending an empty string converts the Uri to its string
                                        // form for storage.
                                        childUpdates.put("profileImg", downloadUrl + "");
                                        // The write goes to the signed-in user's record, whatever
                                        // userID this screen shows.
                                        userDB.child(PreferenceUtils.getInstance(ProfileScreen.this).get(Const.Pref_userId)).updateChildren(childUpdates);
                                        PreferenceUtils.getInstance(ProfileScreen.this).save(Const.Pref_userProfile, downloadUrl + "");
                                        // The dialog is dismissed here only once both the upload
                                        // and the URL fetch have succeeded.
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Upload failure: the dialog is dismissed and a toast is shown;
                                // the database and preferences are left unchanged.
                                dialog.dismiss();
                                Toast.makeText(ProfileScreen.this, "File not Send", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        dialog.dismiss();
                        Log.e("ChatMsg", "send image success else");
                    }

                } catch (Exception e) {
                    // Catches exceptions thrown while starting the upload, such as a null result
                    // intent or an unreadable file.
                    dialog.dismiss();
                    Toast.makeText(ProfileScreen.this, "File not Send", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == TAKE_PICTURE) {
                // The camera wrote the photo to photoFile, the output given when it was started.
                File imgFile = photoFile;
                try {
                    dialog.show();
                    // Camera uploads go under Const.ImageStorage. As in the gallery branch, the
                    // result goes to the signed-in user's record and to preferences.
                    StorageReference profileRef = mStorageRef.child(Const.ImageStorage + System.currentTimeMillis() + ".jpg");

                    // Uploads the file the camera wrote; the remaining steps mirror the gallery
                    // branch.
                    UploadTask uploadTask = profileRef.putFile(Uri.fromFile(imgFile));
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            profileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    downloadUrl = uri;
                                    Map<String, Object> childUpdates = new HashMap<>();
                                    childUpdates.put("profileImg", downloadUrl + "");
                                    userDB.child(PreferenceUtils.getInstance(ProfileScreen.this).get(Const.Pref_userId)).updateChildren(childUpdates);
                                    PreferenceUtils.getInstance(ProfileScreen.this).save(Const.Pref_userProfile, downloadUrl + "");
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            dialog.dismiss();
                            Toast.makeText(ProfileScreen.this, "File not Send", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Catches exceptions thrown while starting the upload; the dialog is dismissed
                    // and the same toast is shown as for a failed upload.
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(ProfileScreen.this, "File not Send", Toast.LENGTH_SHORT).show();
                }

            }
        }

    }
}
