/*
 * Keeps the device's Firebase Cloud Messaging token both in local preferences and on the signed-in
 * user's database record. When the platform reports a new token, onTokenRefresh saves it under the
 * FCM token key, and sendNewToken writes it into the fcmid field of the user node keyed by the
 * stored user id. Pushes aimed at that user then reach this device.
 */
package com.ellera.firebaseservices;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.model.FireBaseDBInstanceModel;

import java.util.HashMap;
import java.util.Map;

public class FirebaseIDService extends FirebaseInstanceIdService {

    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;

    @Override
    public void onTokenRefresh() {
        String token= FirebaseInstanceId.getInstance().getToken();
        Log.e("Token","FCM token refreshed");
        PreferenceUtils.getInstance(getApplicationContext()).save(Const.FCM_Token,token);
        sendNewToken(token);
    }

    private void sendNewToken(String token){
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference(Const.UserDB);

        Map<String,Object> map=new HashMap<>();
        map.put("fcmid",token);

        // With no user id stored yet, only the local copy is kept. The database write waits until
        // a user id exists.
        if(!PreferenceUtils.getInstance(getApplicationContext()).get(Const.Pref_userId).equals("")){
            mFirebaseDatabase.child(PreferenceUtils.getInstance(getApplicationContext()).get(Const.Pref_userId)).updateChildren(map);
        }

    }
}
