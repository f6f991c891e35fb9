/*
 * Plays a full-screen slideshow of stories grouped by user. Images are loaded with Glide, videos
 * play in a VideoView, and each story has its own segment in a row of progress bars. One Runnable
 * posted on a Handler drives the sequence. It picks the current user's next story, writes the
 * viewer's id into that story's read list in the database, shows the media and arranges its own
 * next run. When a user's list is used up it moves to the next key in keySet and rebuilds the
 * segments, and it finishes the activity when no user is left. ProgressTimer fills the current
 * segment and stores the remaining milliseconds in timeLeft, which the pause, long-press, dialog
 * and resume paths use to restart at the same point.
 */
package com.ellera.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.model.StoryHelperModel;
import com.ellera.model.StorySpamModel;
import com.ellera.model.StoryUploadModel;
import com.ellera.model.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The slideshow state lives in fields that the runnable, the touch listeners, ProgressTimer and
 * the dialog all read and write, so changing how one path moves timeLeft, progressIndex or
 * currentStory affects the others.
 */
public class StorySliderActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = StorySliderActivity.class.getSimpleName();
    Context mContext;
    private ImageView mContentView;
    private CircleImageView mProfileView;
    private TextView txt_prifile_data;
    private TextView txt_story_post_time;
    private LinearLayout lnr_progressbar_layout;
    private ProgressBar progressBar;
    private ProgressTimer progressTimer;
    private VideoView mVideoView;
    private ImageView img_action;
    private Toolbar toolbar;
    private GestureDetector gdt;
    /**
     * Maps each key in keySet to that user's stories. keySet fixes the order in which users are
     * shown, and currentPosition is the index of the user whose list is in storyList, so the
     * runnable looks up currentPosition + 1 to move on.
     */
    private HashMap<String, ArrayList<StoryUploadModel>> storyListHashMap;
    private int currentPosition;
    private ArrayList<StoryUploadModel> storyList;
    private StoryUploadModel currentStory;
    private UserData userProfile;
    private ArrayList<String> keySet;
    /**
     * Profiles stored under the same keys as storyListHashMap. The runnable reads the next key's
     * entry to update the header name and image when it switches users. onCreate takes it from the
     * opening user's profile.
     */
    private HashMap<String, UserData> profileList;
    private StorageReference mStorageRef;
    /**
     * Node under "Story_Spam" whose children, keyed by story id, hold the ids of the users who
     * reported that story.
     */
    private DatabaseReference mStorySpamDb;
    private ProgressBar loading_progress;

    /**
     * Milliseconds left on the running segment, written on every ProgressTimer tick. The resume
     * paths use it as the new timer length, and for images also as the delay before the next run.
     * For example, pausing a 5 s story after 2 s leaves about 3000.
     */
    private long timeLeft = 0;
    /**
     * Video position in milliseconds, saved when a video is paused by touch or by onPause and
     * passed to seekTo when playback resumes.
     */
    private int stopPosition = 0;
    /**
     * Lets onResume restart playback only after onPause has run, so the first onResume after
     * onCreate does not start a second timer.
     */
    private boolean isPause = false;
    /**
     * True at the start of each user's list. The first story shown for that user clears it after
     * skipping the stories the viewer has already read, so later runs for the same user step one
     * story at a time.
     */
    private boolean isAllowToIncrement = true;
    /**
     * Set by a long press on an image story, which stops it; the release that follows resumes it.
     */
    private boolean isHeld = false;
    /**
     * Created while the activity is constructed, so posted runs execute on the main thread's
     * queue, where the views may be touched. Every reschedule of runnable goes through this
     * handler, and removeCallbacks on it is how the pause paths stop the slideshow.
     */
    final Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        // Keeps its value between runs because the runnable object is created once with the
        // activity.
        int progressIndex = 1;

        // Each run does one step. It either switches to the next user, or it shows the story at
        // progressIndex - 1 and arranges the next run. Images post it after their duration once
        // loaded. Videos post it from the completion listener. Other types post it after their
        // duration right away.
        @Override
        public void run() {
            // progressIndex is 1-based and points at the next story of the current user. Once it
            // passes the list size, or there is no list, that user is done and the runnable
            // switches to the next key in keySet.
            if (storyList == null || progressIndex > storyList.size()) {
                isAllowToIncrement = true;
                progressIndex = 1;
                try {
                    // Past the last key, keySet.get throws IndexOutOfBoundsException, which is
                    // caught below and closes the slider. A key with no entry in the map gives
                    // null and closes the slider through the else branch.
                    storyList = storyListHashMap.get(keySet.get(currentPosition+1));
                    if(storyList != null){
                        if (storyList!= null && !storyList.isEmpty()) {
                            StoryUploadModel model = storyList.get(0);
                            // The action icon follows the owner of the new user's first story:
                            // delete when the owner matches the stored user id, ignoring case, and
                            // report otherwise.
                            if (model.getFromid().equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                                img_action.setImageResource(R.drawable.ic_delete);
                            } else {
                                img_action.setImageResource(R.drawable.ic_reprt);
                            }
                        }
                        userProfile = profileList.get(keySet.get(currentPosition + 1));
                        if (userProfile != null && userProfile.getFirstname() != null) {
                            txt_prifile_data.setText(userProfile.getFirstname());
                        }
                        if (userProfile != null && userProfile.getProfileImg() != null) {
                            Glide.with(mContext).load(userProfile.getProfileImg()).apply(new RequestOptions()
                                    .dontAnimate()).into(mProfileView);
                        }
                        if (storyList != null && storyList.size() > 0) {
                            lnr_progressbar_layout.removeAllViews();
                            int storyListsize = storyList.size();
                            // Rebuilds one bar segment per story. Each segment gets weight 10 /
                            // size, so all share the row equally; with 4 stories each weight is
                            // 2.5. The 20 px right margin separates them.
                            for (int i = 0; i < storyListsize; i++) {
                                ProgressBar progressBar = (ProgressBar) LayoutInflater.from(StorySliderActivity.this).inflate(R.layout.layout_progressbar, null);
                                progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                                float weight = 10;
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (weight / storyListsize));
                                layoutParams.rightMargin = 20;
                                progressBar.setLayoutParams(layoutParams);
                                lnr_progressbar_layout.addView(progressBar);
                            }
                        }
                        // currentPosition advances only after the header and bars show the new
                        // user. With progressIndex back at 1, the immediate repost enters the
                        // other branch and shows that user's first unread story. An empty list
                        // sends the run straight back here, since 1 > 0, so that user is skipped.
                        currentPosition = currentPosition + 1;
                        // Removing pending runs first keeps only one run queued. Delay 0 runs it
                        // on the next pass of the message loop rather than recursively.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 0);
                    }else {
                        finish();
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                }
            } else {
                try {
                    // Once per user, progressIndex is raised by the number of stories this viewer
                    // has already read, and the segments before it are drawn full. Only the count
                    // matters: with 2 of 3 stories read, playback starts at the third. If every
                    // story is read, progressIndex passes the size and resets to 1, so the list
                    // plays from the beginning.
                    if (isAllowToIncrement) {
                        isAllowToIncrement = false;
                        int size = storyList.size();
                        for (int i = 0; i < size; i++) {
                            if (storyList.get(i).getMedia_read() != null && storyList.get(i).getMedia_read().contains(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                                progressIndex++;
                            }
                        }
                        if (progressIndex > storyList.size()) {
                            progressIndex = 1;
                        } else {
                            for (int i = 0; i < progressIndex - 1; i++) {
                                progressBar = (ProgressBar) lnr_progressbar_layout.getChildAt(i);
                                // Progress is set to the duration in ms divided by the 50 ms tick,
                                // the same scale ProgressTimer uses for a bar's max; a 5 s story
                                // gives 100.
                                progressBar.setProgress((int) (storyList.get(i).getMedia_duration() * 1000) / 50);
                            }
                        }
                    }
                    currentStory = storyList.get(progressIndex-1);
                    // The viewer's id is added to the story's read list, or to a new list when the
                    // story has none. A new model carrying that list is then written over the
                    // story's node, under its id.
                    List<String> media_reads = currentStory.getMedia_read();
                    if (media_reads == null) {
                        media_reads = new ArrayList<String>();
                    }
                    if (!media_reads.contains(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                        media_reads.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                    }
                    StoryUploadModel storyUploadModel = new StoryUploadModel(currentStory.getFromid(), currentStory.getId(),
                            currentStory.getMedia_url(), currentStory.getMedia_thumb_url(), currentStory.getMedia_time(),
                            currentStory.getMedia_duration(), currentStory.getMedia_type(), media_reads);
                    // This write happens every time the story is shown, even when the id was
                    // already in the list.
                    mDatabase.child(currentStory.getId()).setValue(storyUploadModel);
                    // Type 2 is shown as an image. The timer and the scheduling of the next story
                    // begin only once the load ends, in onResourceReady or onLoadFailed, so loading
                    // time is not counted against the story.
                    if (currentStory.getMedia_type() == 2) {
                        loading_progress.setVisibility(View.VISIBLE);
                        mVideoView.setVisibility(View.GONE);
                        mContentView.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(currentStory.getMedia_url()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loading_progress.setVisibility(View.GONE);
                                start(currentStory);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                Log.d(TAG, "onResourceReady: ");
                                loading_progress.setVisibility(View.GONE);
                                start(currentStory);
                                return false;
                            }
                        }).into(mContentView);
                    } else if (currentStory.getMedia_type() == 3) {
                        loading_progress.setVisibility(View.VISIBLE);
                        mVideoView.setVisibility(View.VISIBLE);
                        mContentView.setVisibility(View.GONE);
                        mVideoView.setVideoURI(Uri.parse(currentStory.getMedia_url()));
                        mVideoView.requestFocus();
                        progressBar = (ProgressBar) lnr_progressbar_layout.getChildAt(progressIndex-1);
                        progressTimer = new ProgressTimer((currentStory.getMedia_duration() * 1000), 50, progressBar, 0);
                        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                loading_progress.setVisibility(View.GONE);
                                progressTimer.start();
                                mVideoView.start();
                            }
                        });
                        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                startVideo(currentStory);
                                Log.d(TAG, "onCompletion: videoCompleted");
                            }
                        });
                    } else {
                        start(currentStory);
                    }
                    // The label shows the story's age, taken from media_time in seconds, using the
                    // largest whole unit. A story posted 90 minutes ago gives 5400 s, then 90 min,
                    // then 1 h, so "1 h"; one posted 45 s ago gives "45 s". When the difference is
                    // zero or negative no branch matches and the label keeps its previous text.
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                    Date date = new Date(System.currentTimeMillis());
                    System.out.println(format.format(date));
                    Long storytime = currentStory.getMedia_time()*1000L;
                    Date storydate = new Date(storytime);
                    System.out.println(format.format(storydate));
                    long diff = date.getTime() - storydate.getTime();
                    long second = diff / 1000;
                    long minutes = second / 60;
                    long hour = minutes / 60;
                    Log.d(TAG, "onDataChange: " + hour);
                    if (hour >= 1) {
                        txt_story_post_time.setText(hour + " h");
                    } else if (minutes > 0) {
                        txt_story_post_time.setText(minutes + " m");
                    } else if (second > 0) {
                        txt_story_post_time.setText(second + " s");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d(TAG, "run: catch"+e.getMessage());
                }
            }
        }

        // Takes the segment for the story being shown before progressIndex moves on, so the
        // following run shows the next story. The timer and the next run share the story's
        // duration: 5 s gives a 5000 ms timer ticking every 50 ms and a run posted 5000 ms later.
        private void start(StoryUploadModel story) {
            progressBar = (ProgressBar) lnr_progressbar_layout.getChildAt(progressIndex - 1);
            progressIndex++;
            Log.d(TAG, "run: " + progressIndex);
            progressTimer = new ProgressTimer((story.getMedia_duration() * 1000), 50, progressBar, 0);
            progressTimer.start();
            handler.postDelayed(this, story.getMedia_duration() * 1000);
        }

        // Called from the video's completion listener. It moves to the next story and runs again
        // at once, so videos use no duration-based delay.
        private void startVideo(StoryUploadModel story) {
            progressIndex++;
            Log.d(TAG, "run: " + progressIndex);
            handler.postDelayed(this, 0);
        }
    };
    /**
     * Root of Const.StoryDb. Story nodes live under their ids; read lists are written there, and
     * deletePost removes a node.
     */
    private DatabaseReference mDatabase;
    private StoryHelperModel storyHelperModel;

    /**
     * Reads the story bundle, fills the header for the first user, builds that user's bar segments
     * and then posts the first run. init must come first because every later step touches the
     * views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_slider);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContext = StorySliderActivity.this;
        init();
        // The layout's toolbar replaces the action bar here, and its title text is hidden.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Intent intent = getIntent();
        // Both extras are optional. Without "storyuploadmodel" the story fields stay null and the
        // first run fails inside its try block, which closes the slider.
        Bundle bundle = intent.getBundleExtra("story_helper_bundle");
        if (bundle != null) {
            userProfile = (UserData) bundle.getSerializable("usermodel");
            storyHelperModel = (StoryHelperModel) bundle.getSerializable("storyuploadmodel");
        }

        // currentPosition is the index in keySet of the user whose stories are in storyList, so
        // the runnable's currentPosition + 1 lookups go to the next user.
        if (storyHelperModel != null) {
            storyListHashMap = storyHelperModel.getStoryList();
            keySet = storyHelperModel.getKeySet();
            currentPosition = storyHelperModel.getCurrentPosition();
            storyList = storyHelperModel.getStoryUploadModels();
        }
        if (userProfile != null && userProfile.getFirstname() != null) {
            txt_prifile_data.setText(userProfile.getFirstname());
        }
        if (userProfile != null && userProfile.getProfileImg() != null) {
            Glide.with(mContext).load(userProfile.getProfileImg()).apply(new RequestOptions()
                    .dontAnimate()).into(mProfileView);
        }
        if (userProfile != null) {
            profileList = userProfile.getProfileList();
        }
        // Builds the same segment layout the runnable builds when it switches users, here for the
        // opening list.
        if (storyHelperModel != null && storyHelperModel.getStoryUploadModels().size() > 0) {
            int size = storyHelperModel.getStoryUploadModels().size();
            for (int i = 0; i < size; i++) {
                ProgressBar progressBar = (ProgressBar) LayoutInflater.from(this).inflate(R.layout.layout_progressbar, null);
                progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                float weight = 10;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (weight / size));
                layoutParams.rightMargin = 20;
                progressBar.setLayoutParams(layoutParams);
                lnr_progressbar_layout.addView(progressBar);
            }
        }
        // Same ownership test as the runnable uses when it switches users: delete icon for the
        // viewer's own stories, report icon otherwise.
        if (storyList != null && !storyList.isEmpty()) {
            StoryUploadModel model = storyList.get(0);
            if (model.getFromid().equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                img_action.setImageResource(R.drawable.ic_delete);
            } else {
                img_action.setImageResource(R.drawable.ic_reprt);
            }
        }
        // The first run starts with progressIndex 1 and isAllowToIncrement true, so it begins at
        // this user's first unread story.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Finds the views and database references, then wires the listeners. The GestureDetector must
     * exist before getOnClicks, because those listeners forward every event to it.
     */
    private void init() {
        mContentView = (ImageView) findViewById(R.id.fullscreen_content);
        mVideoView = (VideoView) findViewById(R.id.fullVideoView);
        lnr_progressbar_layout = (LinearLayout) findViewById(R.id.lnr_progressbar);
        mProfileView = (CircleImageView) findViewById(R.id.img_profile);
        txt_prifile_data = (TextView) findViewById(R.id.txt_profile_name);
        txt_story_post_time = (TextView) findViewById(R.id.txt_story_post_time);
        img_action = (ImageView) findViewById(R.id.txt_action);
        mDatabase = FirebaseDatabase.getInstance().getReference(Const.StoryDb);
        mStorySpamDb = FirebaseDatabase.getInstance().getReference("Story_Spam");
        loading_progress = (ProgressBar) findViewById(R.id.progressBar);
        gdt = new GestureDetector(new OnSwipeListener());
        getOnClicks();
    }

    private void getOnClicks() {
        // On the video, a press pauses playback at its position and cancels the timer; the release
        // starts a new timer from timeLeft and resumes at stopPosition. No handler run is pending
        // while a video plays, so this pause needs no removeCallbacks. Returning true keeps the
        // whole gesture coming here, so the detector sees the fling.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gdt.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch: action Up");
                    if (progressBar != null && progressTimer != null) {
                        progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                        progressTimer.start();
                        mVideoView.seekTo(stopPosition);
                        mVideoView.start();
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "onTouch: action Down");
                    if (progressBar != null && progressTimer != null) {
                        stopPosition = mVideoView.getCurrentPosition(); //stopPosition is an int
                        mVideoView.pause();
                        if (progressTimer != null)
                            progressTimer.cancel();
                    }
                }
                return true;
            }
        });
        // A long press on an image removes the pending advance and stops the timer, leaving the
        // bar where it is until the finger lifts.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "onTouch: action Down");
                if (progressBar != null && progressTimer != null) {
                    isHeld = true;
                    handler.removeCallbacks(runnable);
                    if (progressTimer != null)
                        progressTimer.cancel();
                }
                return true;
            }
        });
        // Returning false lets the view keep handling the event, which is what allows the
        // long-click listener above to fire.
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gdt.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch: action Up");
                    if (isHeld && progressTimer != null && progressBar != null) {
                        isHeld = false;
                        // On release after a long press the advance is rescheduled for exactly the
                        // time left on the bar, so the two stay in step. A brief tap held nothing.
                        progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                        progressTimer.start();
                        handler.postDelayed(runnable, timeLeft);
                    }
                }
                return false;
            }
        });
        img_action.setOnClickListener(this);
    }

    /**
     * Restarts after onPause from the stored point. Videos seek back to stopPosition and get a new
     * timer; other types get a new timer and a run posted after timeLeft, matching what onPause
     * stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            isPause = false;
            if (currentStory.getMedia_type() == 3) {
                if (progressBar != null && progressTimer != null) {
                    progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                    progressTimer.start();
                    mVideoView.seekTo(stopPosition);
                    mVideoView.start();
                }
            } else {
                if (progressTimer != null && progressBar != null) {
                    progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                    progressTimer.start();
                    handler.postDelayed(runnable, timeLeft);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        isPause = true;
        // Videos are paused at their current position. Images and other types have their scheduled
        // advance removed instead. currentStory is null until the first run has shown a story.
        if (currentStory != null && currentStory.getMedia_type() == 3) {
            if (progressTimer != null) {
                stopPosition = mVideoView.getCurrentPosition(); //stopPosition is an int
                mVideoView.pause();
                if (progressTimer != null)
                    progressTimer.cancel();
            }
        } else {
            if (progressBar != null && progressTimer != null) {
                handler.removeCallbacks(runnable);
                if (progressTimer != null)
                    progressTimer.cancel();
            }
        }
        super.onPause();
    }

    /**
     * Up navigates to the parent activity declared for this one, within the same task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes any queued run and stops the timer, so neither touches views or the database after
     * the activity is gone. Failures here are only printed.
     */
    @Override
    protected void onDestroy() {
        try {
            handler.removeCallbacks(runnable);
            if (progressTimer != null)
                progressTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Turns a fling into one of four direction names by its angle. Only a downward fling acts: it
     * removes the pending run and closes the slider.
     */
    public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

        final String[] directions = new String[]{"up", "down", "left", "right"};

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
            String direction = getDirection(start.getX(), start.getY(), finish.getX(), finish.getY());
            return onSwipe(direction);
        }

        /**
         * Returns false for every direction, so the fling is never reported as consumed.
         */
        public boolean onSwipe(String direction) {
            if (direction.equalsIgnoreCase("down")) {
                Log.d(TAG, "onSwipe: down");
                try {
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        public String getDirection(float x1, float y1, float x2, float y2) {

            double angle = getAngle(x1, y1, x2, y2);

            return get(angle);
        }

        /**
         * Measures the angle in degrees from the start point to the end point, counterclockwise
         * from the positive x axis, with screen y flipped so that upward is 90. Adding π and then
         * 180 degrees makes a full turn, so the modulo brings the atan2 result into 0 to 360. A
         * swipe straight down gives atan2(-dy, 0) = -90 degrees, which becomes 270.
         */
        public double getAngle(float x1, float y1, float x2, float y2) {
            double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
            return (rad * 180 / Math.PI + 180) % 360;
        }

        /**
         * Ranges are half-open: 45 to 135 is up, below 45 or from 315 is right, 225 to 315 is
         * down, and the remaining 135 to 225 is left. Exactly 135 therefore counts as left.
         */
        public String get(double angle) {
            if (inRange(angle, 45, 135)) {
                return directions[0];
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return directions[3];
            } else if (inRange(angle, 225, 315)) {
                return directions[1];
            } else {
                return directions[2];
            }
        }

        private boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Only the action icon is routed here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_action:
                doAction();
                break;
        }
    }

    /**
     * Stops the advance and the timer while the dialog is open. The dialog cannot be dismissed by
     * back or by an outside tap, so the slideshow stays stopped until one of its buttons restarts
     * it from timeLeft.
     */
    private void doAction() {
        handler.removeCallbacks(runnable);
        if (progressTimer != null)
            progressTimer.cancel();

        CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.setCanceledOnTouchOutside(false);
        cdd.setCancelable(false);
        cdd.show();
        Window window = cdd.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Resumes the slideshow first, then reads the story's spam node once and writes it back with
     * the viewer added if absent. An existing list [a, b] with viewer c becomes [a, b, c]; with
     * viewer a it stays unchanged. setValue replaces the whole node.
     */
    private void reportPost() {
        if (progressTimer != null && handler != null && runnable != null) {
            progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
            progressTimer.start();
            handler.postDelayed(runnable, timeLeft);
        }
        if (currentStory != null) {
            mStorySpamDb.child(currentStory.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    StorySpamModel value = dataSnapshot.getValue(StorySpamModel.class);
                    List<String> userlist = new ArrayList<>();
                    if (value != null) {
                        userlist = value.getUserid();
                        if (userlist != null && !userlist.isEmpty()) {
                            // add the current user only once, after checking the whole list
                            boolean alreadyReported = false;
                            for (String userid : userlist) {
                                if (userid.equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                                    alreadyReported = true;
                                    break;
                                }
                            }
                            if (!alreadyReported) {
                                userlist.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                            }
                        } else if (userlist != null) {
                            userlist.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                        }
                    } else {
                        // A missing node reads as null, so the list starts with just the viewer.
                        userlist.add(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId));
                    }
                    StorySpamModel storySpamModel = new StorySpamModel(currentStory.getId(), userlist);
                    mStorySpamDb.child(currentStory.getId()).setValue(storySpamModel);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Resumes the timer, then removes the story's database node, since setValue(null) deletes it.
     * It resolves the media URL to a Storage reference, asks for that file to be deleted and
     * finishes without waiting; the success callback only logs. Any exception, such as a URL
     * Storage cannot resolve, is printed and the finish is skipped.
     */
    private void deletePost() {
        try {
            if (progressTimer != null && handler != null && runnable != null) {
                progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                progressTimer.start();
                handler.postDelayed(runnable, timeLeft);
            }
            if (currentStory != null)
                mDatabase.child(currentStory.getId()).setValue(null);
            mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(currentStory.getMedia_url());
            mStorageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "onSuccess: storage deleted" + currentStory.getMedia_url());
                }
            });
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog for the action icon. When created, it reads the enclosing activity's
     * currentStory to choose between the delete and report text.
     */
    public class CustomDialogClass extends Dialog implements View.OnClickListener {
        public Activity activity;
        public Dialog dialog;
        public Button btn_cancel;
        public TextView textView;
        /**
         * Set in onCreate from whether currentStory belongs to the current user. It chooses between
         * delete and report when the text is tapped.
         */
        public boolean isMyStory = false;

        public CustomDialogClass(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.raw_alert_dialog);
            textView = (TextView) findViewById(R.id.txt_alert_text);
            btn_cancel = (Button) findViewById(R.id.btn_cancel);
            // Ownership compares the story's fromid with the stored user id, ignoring case, the
            // same test used for the icon.
            if (currentStory != null && currentStory.getFromid().equalsIgnoreCase(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                textView.setText(getString(R.string.txt_delete));
                isMyStory = true;
            } else if (currentStory != null) {
                isMyStory = false;
                textView.setText(getString(R.string.txt_report));
            }
            textView.setOnClickListener(this);
            btn_cancel.setOnClickListener(this);
        }

        /**
         * Tapping the text runs delete or report, and each of those restarts the slideshow itself;
         * cancel restarts it here. The dialog is dismissed after any tap.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_alert_text:
                    if (isMyStory) {
                        deletePost();
                    } else {
                        reportPost();
                    }
                    break;
                case R.id.btn_cancel:
                    if (progressTimer != null && handler != null && runnable != null) {
                        progressTimer = new ProgressTimer(timeLeft, 50, progressBar, timeLeft);
                        progressTimer.start();
                        handler.postDelayed(runnable, timeLeft);
                    }
                    dismiss();
                    break;
            }
            dismiss();
        }
    }

    /**
     * Fills one segment as a CountDownTimer. Its scale comes from the whole story duration, not
     * from millisInFuture, so a timer restarted with timeLeft continues from where the bar
     * stopped. On a 5 s story the max is 100, and a restart with 3000 ms left begins near 2000 ms
     * elapsed, which is progress 40.
     */
    public class ProgressTimer extends CountDownTimer {
        ProgressBar progressBar;
        private long millisInFuture = 0l;
        private long countDownInterval = 0l;
        private long leftTime = 0l;

        ProgressTimer(long millisInFuture, long countDownInterval, ProgressBar progressBar, long leftTime) {
            super(millisInFuture, countDownInterval);
            this.progressBar = progressBar;
            // Reads currentStory, so currentStory must be set before a timer is built; the bar
            // passed in must be non-null, since setMax is called on it.
            progressBar.setMax((int) ((currentStory.getMedia_duration() * 1000) / countDownInterval));
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
            this.leftTime = leftTime;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // value is the time elapsed in the whole story, derived from the time remaining;
            // dividing it by the 50 ms tick maps it onto the bar's max.
            long value = (currentStory.getMedia_duration() * 1000) - millisUntilFinished;
            timeLeft = millisUntilFinished;
            Log.d(TAG, "onTick: millisInFuture" + millisInFuture);
            Log.d(TAG, "onTick: setProgress" + value);
            Log.d(TAG, "onTick: millisUntilFinished" + millisUntilFinished);
            Log.d(TAG, "onTick: leftTime" + leftTime);
            if (progressBar != null)
                progressBar.setProgress((int) (value / countDownInterval));
        }


        @Override
        public void onFinish() {
            // The last tick can land short of the end, so onFinish sets progress to the max to
            // draw the segment full.
            progressBar.setProgress((int) ((currentStory.getMedia_duration() * 1000) / countDownInterval));
            Log.d(TAG, "onFinish: ");
        }

    }
}
