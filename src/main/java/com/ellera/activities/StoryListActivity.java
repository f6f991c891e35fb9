/*
 * Shows the current user's stories and those of users linked to them by a friend request with
 * status 2, limited to stories posted within the last 24 hours, and uploads new image or video
 * stories. Control runs as a chain of Firebase callbacks: the friend-request listener rebuilds
 * friendsId, which re-attaches the story listener, whose result starts a one-time read of the
 * users node, which fills profileImages and refreshes the horizontal adapter. storyList, keySet,
 * profileImageList and profileImages are shared by these callbacks, and keySet fixes the order
 * that both the adapter list and click positions rely on. Picked media goes to Firebase Storage,
 * then a StoryUploadModel is written to the story node, which the story listener picks up.
 */
package com.ellera.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.Utils.Utility;
import com.ellera.adapter.RecyclerViewProfileStoryAdapter;
import com.ellera.interfaces.recyclerViewStoryItemLitsener;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.StoryHelperModel;
import com.ellera.model.StoryUploadModel;
import com.ellera.model.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class StoryListActivity extends AppCompatActivity implements View.OnClickListener, recyclerViewStoryItemLitsener
{
    /**
     * Request code that ties the chooser started in showFileChooser to its result in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 123;
    private static final String TAG = StoryListActivity.class.getSimpleName();
    private Context mContext;
    private Uri filePath;
    private StorageReference storageReference;
    /**
     * Story, friend-request and user nodes of the realtime database, resolved once in onCreate.
     */
    private DatabaseReference mDatabase, mFriendList, mUsers;
    private RecyclerViewProfileStoryAdapter mAdapter;
    /**
     * User records keyed by user id, holding only users who have stories in storyList.
     */
    private HashMap<String, UserData> profileImageList;
    private ArrayList<String> friendsId;
    private ArrayList<UserData> profileImages;
    /**
     * The current user's own stories, split out of storyList on each story update; empty when
     * there are none.
     */
    private ArrayList<StoryUploadModel> myStories;
    private CircleImageView img_select_media, img_profile;
    private TextView txt_profile_name;
    private RecyclerView recyclerViewProfile;
    private FloatingActionButton fabAddStory;
    /**
     * Recent stories grouped by the id of the user who posted them, excluding the current user.
     */
    private HashMap<String, ArrayList<StoryUploadModel>> storyList;
    /**
     * Keys of storyList in one fixed order; index i here matches index i of profileImages and the
     * adapter position.
     */
    private ArrayList<String> keySet;
    /**
     * The current user's record, set during the users read and used for the own-avatar view and
     * the slider.
     */
    private UserData myProfileData;
    private ProgressBar pb_stories;
    /** The lasting listeners on the friend request and story nodes, removed in onDestroy. */
    private ValueEventListener frqListner, storyListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_list);
        mContext = this;

        storageReference = FirebaseStorage.getInstance().getReference();
        mDatabase = FirebaseDatabase.getInstance().getReference(Const.StoryDb);
        mFriendList = FirebaseDatabase.getInstance().getReference(Const.FriendRequestDB);
        mUsers=FirebaseDatabase.getInstance().getReference(Const.UserDB);
        // init must run first: the callbacks started by databaseReferences write into the lists
        // and adapter that init creates.
        init();
        databaseReferences();
    }

    private void init()
    {

        img_select_media=(CircleImageView)findViewById(R.id.img_select_media);
        img_profile=(CircleImageView)findViewById(R.id.img_profile);
        txt_profile_name=(TextView)findViewById(R.id.txt_profile_name);
        recyclerViewProfile=(RecyclerView)findViewById(R.id.recyclerView_profile);
        fabAddStory=(FloatingActionButton)findViewById(R.id.fab);
        pb_stories=(ProgressBar)findViewById(R.id.pb_Stories);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewProfile.setLayoutManager(mLayoutManager);
        recyclerViewProfile.setItemAnimator(new DefaultItemAnimator());
        keySet=new ArrayList<>();
        myStories=new ArrayList<>();
        profileImageList=new HashMap<>();
        profileImages=new ArrayList<>();
        storyList=new HashMap<>();
        friendsId=new ArrayList<>();

        img_select_media.setOnClickListener(this);
        img_profile.setOnClickListener(this);
        fabAddStory.setOnClickListener(this);
        // The adapter gets profileImages and storyList at construction; both are later only
        // cleared and refilled, never reassigned, so notifyDataSetChanged shows the new contents.
        mAdapter = new RecyclerViewProfileStoryAdapter(mContext, profileImages, storyList, this);
        recyclerViewProfile.setAdapter(mAdapter);

    }

    private void databaseReferences()
    {
        // Fires with the whole friend-request node on attach and on every change, and rebuilds
        // friendsId from scratch each time.
        frqListner = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                friendsId.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    // A child that cannot be mapped or lacks an id is logged and skipped, and the
                    // loop goes on with the rest.
                    try
                    {
                        FriendRequestModel requestModel = postSnapshot.getValue(FriendRequestModel.class);
                        if (requestModel.getStatus() == 2)
                        {
                            // The other side of each matching request is taken, whichever side the
                            // current user is on: with fromid A, toid B and current user B, A is
                            // added.
                            if (requestModel.fromid.equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId)))
                            {
                                friendsId.add(requestModel.toid);
                            }
                            else if (requestModel.toid.equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId)))
                            {
                                friendsId.add(requestModel.fromid);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The user's own id is appended so their stories pass the contains check in
                // fillHashMap and can then be split out into myStories.
                friendsId.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                // Every friend-list change re-runs fillHashMap, so the story filter always uses
                // the latest friendsId.
                fillHashMap();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        mFriendList.addValueEventListener(frqListner);
    }

    private void fillHashMap()
    {
        // The story listener added for the previous friend list is replaced, so only one is kept.
        if (storyListener != null)
            mDatabase.removeEventListener(storyListener);
        // The returned listener is kept so that the next call and onDestroy can remove it.
        storyListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // storyList is cleared and rebuilt from the full story node on every change.
                storyList.clear();
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                Date currentDate = new Date(System.currentTimeMillis());
                System.out.println(sdf.format(currentDate));
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    StoryUploadModel uploadModel = postSnapshot.getValue(StoryUploadModel.class);
                    // media_time is stored in seconds (uploadFile writes currentTimeMillis /
                    // 1000), so it is multiplied by 1000 to get milliseconds.
                    Long mediaTime = uploadModel.getMedia_time() * 1000L;
                    Date updatedtime = new Date(mediaTime);
                    System.out.println(sdf.format(updatedtime));
                    long diff = currentDate.getTime() - updatedtime.getTime();
                    // age of the story in hours
                    long diffHours = diff / 1000 / 60 / 60;
                    Log.d(TAG, "onDataChange: " + diffHours);
                    // Integer division truncates, so 89,999,999 ms (24.99 h) gives 24 and is kept,
                    // while 90,000,000 ms gives 25 and is dropped.
                    if(diffHours <= 24)
                    {
                        if (!friendsId.isEmpty()) {
                            if (friendsId.contains(uploadModel.getFromid())) {
                                // Stories are grouped by poster id, each list keeping the order in
                                // which the snapshot yields its children.
                                if (storyList.containsKey(uploadModel.getFromid())) {
                                    ArrayList<StoryUploadModel> _data = storyList.get(uploadModel.getFromid());
                                    _data.add(uploadModel);
                                    storyList.put(uploadModel.getFromid(), _data);
                                } else {
                                    ArrayList<StoryUploadModel> _data = new ArrayList<>();
                                    _data.add(uploadModel);
                                    storyList.put(uploadModel.getFromid(), _data);
                                }
                            }
                        }
                    }
                }
                // The user's own stories are moved out of storyList into myStories, so keySet and
                // the horizontal list hold friends only. With none left, myStories is emptied.
                if (storyList.containsKey(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId)))
                {
                    myStories = storyList.get(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                    storyList.remove(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                } else {
                    myStories = new ArrayList<>();
                }

                // Only friends' stories are passed on, because the user's own entry has already
                // been removed from storyList.
                getProfilePictures(storyList);

            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.d(TAG, "onCancelled: DatabaseError" + databaseError.getMessage());
                Toast.makeText(mContext, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getProfilePictures(HashMap<String, ArrayList<StoryUploadModel>> list)
    {
        // keySet follows HashMap iteration order, so the order of friends in the horizontal list
        // is not by time.
        keySet.clear();
        for (String key : list.keySet())
        {
            keySet.add(key);
        }
        // A one-time read of the whole users node, made again after every story update.
        mUsers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                profileImageList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    UserData model = postSnapshot.getValue(UserData.class);

                    // Users with stories go into profileImageList. Other users are only checked
                    // for being the current user; the own id was removed from storyList, so the
                    // current user's record reaches that check.
                    if (!keySet.isEmpty() && keySet.contains(model.getId())) {
                        profileImageList.put(model.getId(), model);
                        continue;
                    }
                    if (PreferenceUtils.getInstance(mContext).get(Const.Pref_userId).equalsIgnoreCase(model.getId())) {
                        myProfileData = model;
                    }
                }

                // Runs once the users are read, so profile data and keySet are complete before the
                // view is built.
                setProfileImages();
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.d(TAG, "onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private void setProfileImages()
    {
        // The spinner is hidden once the first full chain of reads has finished.
        pb_stories.setVisibility(View.GONE);
        try
        {
            // The own avatar is shown only with a non-empty profile image and at least one own
            // story. Otherwise the add-media button takes its place, so tapping img_profile always
            // has stories to open.
            if (myProfileData != null && !TextUtils.isEmpty(myProfileData.getProfileImg()) && !myStories.isEmpty())
            {
                img_profile.setVisibility(View.VISIBLE);
                txt_profile_name.setVisibility(View.VISIBLE);
                img_select_media.setVisibility(View.GONE);
                Glide.with(mContext).load(myProfileData.getProfileImg()).apply(new RequestOptions().placeholder(R.drawable.ic_user_profile).dontAnimate()).into(img_profile);
            txt_profile_name.setText(myProfileData.getFirstname());
            } else {
                img_profile.setVisibility(View.GONE);
                txt_profile_name.setVisibility(View.GONE);
                img_select_media.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        profileImages.clear();
        // profileImages is built in keySet order so profile positions line up with the keys used on
        // click.
        for (int i = 0; i < keySet.size(); i++)
        {
            try {
                // Filled by keySet index, so onProfileImageClick can map an adapter position back
                // to the poster's id.
                profileImages.add(profileImageList.get(keySet.get(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.d(TAG, "setProfileImages: " + profileImages.size());
        mAdapter.notifyDataSetChanged();
    }

    private void showFileChooser()
    {
        Intent intent = new Intent();
        // The chooser offers images and videos: any type, narrowed by the MIME types extra.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen item comes back in onActivityResult under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI does nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            uploadFile(filePath);
            Log.d(TAG, "onActivityResult: " + filePath);
        }
    }

    /**
     * The duration metadata is in milliseconds and is truncated to whole seconds, so 12,750 ms
     * becomes 12.
     */
    private long getVideoDuration(Uri uri) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(mContext, uri);
        return TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
    }

    private void uploadFile(final Uri filePath)
    {
        if (filePath != null)
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading");
            progressDialog.show();
            // This seconds timestamp serves both as the storage file name and as media_time, so
            // the 24-hour window in fillHashMap counts from the start of the upload.
            final long timeStamp = System.currentTimeMillis() / 1000;
            // getType can return null; String.valueOf turns that into "null", which does not start
            // with "video", so the file is treated as an image.
            final boolean isVideo = String.valueOf(getContentResolver().getType(filePath)).startsWith("video");
            // Stored at the story folder under the timestamp plus the file's extension, for
            // example <folder>/<seconds>.mp4.
            StorageReference storyRef = storageReference.child(Const.StoryStorageFolder + File.separator + timeStamp + "." + Utility.getFileExtension(mContext, filePath));
            storyRef.putFile(filePath).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "File Uploaded ", Toast.LENGTH_LONG).show();
                            // The push key is made locally before any write and serves both as the
                            // child key and as the model's id.
                            String id = mDatabase.push().getKey();
                            // Images are shown for 5 s (type 2), videos for their length (type 3).
                            storyRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    // fromid is the current user's id, so fillHashMap places this
                                    // story in myStories once it arrives.
                                    StoryUploadModel upload = new StoryUploadModel(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId), id,
                                            uri.toString(), "",
                                            timeStamp, isVideo ? getVideoDuration(filePath) : 5L, isVideo ? 3 : 2, new ArrayList<String>());
                                    // This write triggers storyListener, which rebuilds the lists
                                    // and shows the new story under the user's own avatar.
                                    mDatabase.child(id).setValue(upload);
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // On failure the dialog closes and the error message is shown; nothing
                            // is written to the story node.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            // For example, 512 KB of 2048 KB gives 25.0, shown as "Uploaded
                            // 25%..."; the int cast truncates fractions.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            progressDialog.setMessage("Uploaded " + (int) progress + "%...");
                        }
                    });
        } else {
            Toast.makeText(mContext, "NoFiles", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Both the add-media button and the floating button open the chooser; the own avatar opens
        // the user's stories.
        switch (view.getId())
        {
            case R.id.img_select_media:
                showFileChooser();
                break;
            case R.id.img_profile:
                onImageProfileClick();
                break;
            case R.id.fab:
                showFileChooser();
                break;
        }
    }

    private void onImageProfileClick()
    {
        StoryHelperModel model = new StoryHelperModel();
        // When myStories is empty the model goes out without stories set; img_profile is only
        // visible while myStories has entries.
        if (myStories != null && !myStories.isEmpty())
        {
            model.setStoryUploadModels(myStories);
        }
        Intent intent = new Intent(StoryListActivity.this, StorySliderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("storyuploadmodel", model);
        bundle.putSerializable("usermodel", myProfileData);
        // The slider receives the stories and the owner's user record together in one bundle under
        // "story_helper_bundle".
        intent.putExtra("story_helper_bundle", bundle);
        startActivity(intent);
    }

    @Override
    public void onProfileImageClick(int position)
    {
        StoryHelperModel model = new StoryHelperModel();
        // The position indexes keySet, which matches the order of profileImages built in
        // setProfileImages.
        model.setStoryUploadModels(storyList.get(keySet.get(position)));
        UserData profileModel = profileImageList.get(keySet.get(position));

        Intent intent = new Intent(StoryListActivity.this, StorySliderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("storyuploadmodel", model);
        bundle.putSerializable("usermodel", profileModel);
        intent.putExtra("story_helper_bundle", bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Both lasting listeners are removed; the users read in getProfilePictures is single-value
        // and ends after its one callback.
        mFriendList.removeEventListener(frqListner);
        if (storyListener != null)
            mDatabase.removeEventListener(storyListener);
        super.onDestroy();
    }
}
