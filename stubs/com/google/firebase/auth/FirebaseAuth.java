package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication, a sign-in service: email and password accounts kept in
 * memory for the life of the app process (one set per FirebaseApp). Its Tasks complete on the
 * main thread; a refused one fails with the service's message.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    /** Accounts by email, in lower case as the service matches them. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** Makes an account with a new uid and signs it in; fails when the email is taken. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return complete(null, "This email is already registered.");
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), password);
        accounts.put(key, user);
        currentUser = user;
        return complete(new AuthResult(user), null);
    }

    /** Signs in; fails on an unknown email or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return complete(null, "No account has this email.");
        }
        if (!user.password.equals(password)) {
            return complete(null, "Wrong password.");
        }
        currentUser = user;
        return complete(new AuthResult(user), null);
    }

    /** The signed-in user, null when nobody is. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** A Task that gets result, or fails with error when that is not null, on the main thread. */
    static <T> Task<T> complete(final T result, final String error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(new Exception(error));
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
