package com.google.firebase.storage;

import android.net.Uri;

/**
 * Stand-in for Firebase's UploadTask: the copy of a file into storage.
 */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    /** The state of an upload: bytes sent so far, of how many, and the URI of its upload session. */
    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;
        private final Uri uploadSessionUri;

        TaskSnapshot(long bytesTransferred, long totalByteCount, Uri uploadSessionUri) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.uploadSessionUri = uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The URI of the upload session; no download URL: getReferenceFromUrl refuses it. */
        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
