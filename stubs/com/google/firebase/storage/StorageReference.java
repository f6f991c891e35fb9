/*
 * Stores each object as a local file at the same path under the storage folder and posts each
 * operation to the main looper, where Firebase transfers over the network to Cloud Storage.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase's StorageReference: a path in the bucket, kept as a file of the same path
 * under the storage folder. Transfers run on the main thread after the call returns.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normal.append(normal.length() > 0 ? "/" : "").append(segment);
            }
        }
        this.path = normal.toString();
    }

    public StorageReference child(String path) {
        return new StorageReference(storage, this.path + "/" + path);
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, "");
    }

    /** Copies the bytes at uri (file: or content:) into this object. */
    public UploadTask putFile(final Uri uri) {
        final UploadTask task = new UploadTask();
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                            : storage.context.getContentResolver().openInputStream(uri);
                    long size = copy(in, file());
                    UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(size, size,
                            Uri.parse("upload://" + storage.bucket + "/" + path));
                    // Progress is reported once, after the whole copy, where Firebase reports it
                    // repeatedly as bytes move.
                    task.progress(snapshot);
                    task.succeed(snapshot);
                } catch (IOException e) {
                    // Failures surface as plain IOExceptions here, where Firebase fails with a
                    // StorageException.
                    task.fail(e);
                }
            }
        });
        return task;
    }

    /** Copies this object into destination. */
    public FileDownloadTask getFile(final File destination) {
        final FileDownloadTask task = new FileDownloadTask();
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(new FileInputStream(file()), destination);
                    FileDownloadTask.TaskSnapshot snapshot = new FileDownloadTask.TaskSnapshot();
                    task.progress(snapshot);
                    task.succeed(snapshot);
                } catch (IOException e) {
                    task.fail(e);
                }
            }
        });
        return task;
    }

    /** The file: URI of the stored object, which getReferenceFromUrl takes back; fails when there is none. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().exists()) {
                    // Firebase hands out an https download URL; this stub hands out the local
                    // file: URI.
                    source.setResult(Uri.fromFile(file()));
                } else {
                    source.setException(new FileNotFoundException("Nothing stored at " + StorageReference.this));
                }
            }
        });
        return source.getTask();
    }

    /** Deletes this object; fails when there is none. */
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().delete()) {
                    source.setResult(null);
                } else {
                    // This stub fails with a FileNotFoundException whenever the delete returns
                    // false, where Firebase fails with a StorageException.
                    source.setException(new FileNotFoundException("Nothing stored at " + StorageReference.this));
                }
            }
        });
        return source.getTask();
    }

    /** gs://<bucket>/<path> */
    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + path;
    }

    private File file() {
        return new File(storage.folder, path);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Copies in to the file, making its folder, and returns the number of bytes. */
    private static long copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        long size = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; size += n) {
                out.write(buffer, 0, n);
            }
        }
        return size;
    }
}
