/*
 * Creates a single holder object on the first getInstance call; its accessor returns the default
 * FirebaseDatabase on every call, so the holder keeps no database state.
 */
package com.ellera.model;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Single access point to the Firebase database instance.
 */
public class FireBaseDBInstanceModel {

    private static FireBaseDBInstanceModel instance;

    private FireBaseDBInstanceModel() {
    }

    public static FireBaseDBInstanceModel getInstance() {
        if (instance == null) {
            instance = new FireBaseDBInstanceModel();
        }
        return instance;
    }

    public FirebaseDatabase getmFirebaseInstance() {
        return FirebaseDatabase.getInstance();
    }
}
