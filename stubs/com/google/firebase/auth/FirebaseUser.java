package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase's FirebaseUser: an account of the in-memory sign-in service.
 */
public class FirebaseUser {

    private final String uid;
    String password;

    FirebaseUser(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /** Sets the password the account signs in with from now on. */
    public Task<Void> updatePassword(String password) {
        this.password = password;
        return FirebaseAuth.complete(null, null);
    }
}
