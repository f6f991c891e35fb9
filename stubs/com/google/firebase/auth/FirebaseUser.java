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

    /** Sets the password the account signs in with from now on; refuses one under 6 characters. */
    public Task<Void> updatePassword(String password) {
        if (password.length() < 6) {
            return FirebaseAuth.complete(null, "Password too short.");
        }
        this.password = password;
        return FirebaseAuth.complete(null, null);
    }
}
