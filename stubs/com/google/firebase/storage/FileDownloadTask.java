package com.google.firebase.storage;

/**
 * Stand-in for Firebase's FileDownloadTask: the copy of a stored object into a local file.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    /** The state of a download; the callers read nothing from it. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
