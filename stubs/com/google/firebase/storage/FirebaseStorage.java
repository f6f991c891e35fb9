package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Stand-in for Firebase Storage: objects kept as files under the app's files dir, in
 * firebase-storage/, for the bucket <package name>.appspot.com. getDownloadUrl hands out the file:
 * URI of the stored copy, which getReferenceFromUrl takes back, as it takes gs://<bucket>/<path>.
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final FirebaseApp app;
    final Context context;
    final File folder;
    final String bucket;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
        context = app.getApplicationContext();
        folder = new File(context.getFilesDir(), "firebase-storage");
        bucket = context.getPackageName() + ".appspot.com";
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The object named by gs://<bucket>/<path> or by a file: URI that an upload handed out. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath() != null ? uri.getPath() : "";
        if ("gs".equals(uri.getScheme()) && bucket.equals(uri.getAuthority())) {
            return new StorageReference(this, path);
        }
        if ("file".equals(uri.getScheme()) && path.startsWith(folder.getPath() + "/")) {
            return new StorageReference(this, path.substring(folder.getPath().length()));
        }
        throw new IllegalArgumentException("Not a storage URL of bucket " + bucket + ": " + url);
    }
}
