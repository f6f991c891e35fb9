package com.google.firebase.auth;

/**
 * Stand-in for Firebase's AuthResult: the outcome of a sign-in or of making an account.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
