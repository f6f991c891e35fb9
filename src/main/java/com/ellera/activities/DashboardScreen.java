/*
 * Hosts the main three-tab screen (chat, friends, profile) in a swipeable pager with a banner ad,
 * and watches the signed-in user's database record while the screen is in the foreground. onCreate
 * clears pending notifications and the saved notification stack, resolves the user table, and on
 * Android 6.0 and later asks for storage, camera, audio and contacts permissions when any is
 * missing. It then loads the ad and builds the tabs. onResume attaches a live listener that
 * refreshes the cached name and profile picture, and sends the user back to login when the
 * record's FCM id no longer matches the local token; onPause detaches it, so the two must stay
 * paired.
 */
package com.ellera.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.fragments.ChatListFragment;
import com.ellera.fragments.FriendListFragment;
import com.ellera.fragments.ProfileViewFragment;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.List;

public class DashboardScreen extends AppCompatActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSION=12;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Reference to the user table, set in onCreate; onResume uses it to find the current user's
     * record, so it must exist before the first resume.
     */
    DatabaseReference userDetailDB;
    /**
     * The record reference and listener attached in onResume are kept so that onPause can remove
     * exactly that listener.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_screen_view);
        // Initializes the ads SDK with the app id from resources before setAdMob requests a
        // banner.
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
        ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Opening the dashboard dismisses every notification this app has posted and empties the
        // saved notification stack, so later notifications start a fresh stack.
        PreferenceUtils.getInstance(DashboardScreen.this).save(Const.NOTIFICATION_STACK,"");
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        userDetailDB = mFirebaseInstance.getReference(Const.UserDB);
        // Each check returns PERMISSION_GRANTED or PERMISSION_DENIED; all six must be granted to
        // skip the request below.
        int readpermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writepermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camerapermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int recordaudiopermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int read_contact_perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
        int write_contact_perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
        // Runtime permissions exist only from Android 6.0 (API 23); below that they are granted at
        // install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (readpermission==PackageManager.PERMISSION_GRANTED && writepermission==PackageManager.PERMISSION_GRANTED && camerapermission==PackageManager.PERMISSION_GRANTED
                        && recordaudiopermission==PackageManager.PERMISSION_GRANTED && read_contact_perm == PackageManager.PERMISSION_GRANTED && write_contact_perm== PackageManager.PERMISSION_GRANTED
                    ) {
                initView();
            } else {
                // Asks for all six at once, even ones already granted; the answers arrive in
                // onRequestPermissionsResult in the same order as this array.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                android.Manifest.permission.READ_CONTACTS,
                                android.Manifest.permission.WRITE_CONTACTS
                        }, PERMISSION);
            }
        }
       // The banner and the tabs are set up whether the permissions were granted, denied or are
       // still being asked for.
       setAdMob();
        initView();
    }

    private void setAdMob() {
        // The layout must contain an AdView with id adView; loading starts before the listener is
        // attached.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keyed by the stored user id. The listener fires once with the current record and again
        // on every later change to it, until onPause removes it.
        userRef = userDetailDB.child(PreferenceUtils.getInstance(DashboardScreen.this).get(Const.Pref_userId));
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    // If the record is missing, getValue returns null and the calls below throw;
                    // the catch logs it and the screen is left as it is.
                    UserData userData=dataSnapshot.getValue(UserData.class);
                    // Caches the display name as first and last name joined by one space, so first
                    // Ana and last Lee give Ana Lee, for other screens to read from preferences.
                    PreferenceUtils.getInstance(DashboardScreen.this).save(Const.Pref_userName,userData.getFirstname()+" "+userData.getLastname());
                    PreferenceUtils.getInstance(DashboardScreen.this).save(Const.Pref_userProfile,userData.getProfileImg());
                    // Signed in on another device: keep the FCM token, clear the rest and go back to login
                    if(!userData.getFcmid().equals(PreferenceUtils.getInstance(DashboardScreen.this).get(Const.FCM_Token))){
                        // Order matters here: reading the token after removeAll would lose it,
                        // because removeAll wipes every preference.
                        String mToken=PreferenceUtils.getInstance(DashboardScreen.this).get(Const.FCM_Token);
                        PreferenceUtils.getInstance(DashboardScreen.this).removeAll();
                        PreferenceUtils.getInstance(DashboardScreen.this).save(Const.FCM_Token,mToken);
                        // The three flags start login in a new task and clear the existing back
                        // stack, so Back cannot return here; finish ends this instance as well.
                        startActivity(new Intent(DashboardScreen.this,LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // userRef and userListener come from the matching onResume, which always runs before
        // onPause, so both are set here.
        userRef.removeEventListener(userListener);
    }

    /**
     * Must run after setContentView, since the pager and tab layout are looked up in
     * dashboard_screen_view.
     */
    private void initView(){
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        setupViewPager(viewPager);
        // getTabAt returns null for an index with no tab, so these three calls rely on
        // setupViewPager having given the pager an adapter with three pages.
        tabLayout.getTabAt(0).setText("Chat");
        tabLayout.getTabAt(1).setText("Friends");
        tabLayout.getTabAt(2).setText("Profile");
    }
    private void setupViewPager(ViewPager viewPager) {
        // Fragments are added in tab order, so index 0 is chat, 1 is friends and 2 is profile.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new ChatListFragment(),"Chat");
        adapter.addFrag(new FriendListFragment(),"Friends");
        adapter.addFrag(new ProfileViewFragment(),"Profile");
        // With three pages, a limit of 3 keeps every page's fragment alive while the user swipes
        // between tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }
    /**
     * Serves a fixed set of fragments and titles held in two parallel lists; addFrag keeps them
     * the same length and index-aligned, and every add must happen before the adapter is handed to
     * the pager.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager at that position rather than creating a
            // new one.
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result of the request made in onCreate is checked; the six results follow the
        // order of the requested permissions array.
        if (requestCode == PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[4] == PackageManager.PERMISSION_GRANTED && grantResults[5] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }
}
