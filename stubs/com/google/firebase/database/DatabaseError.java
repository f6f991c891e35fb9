package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError. The in-process database refuses no read, so it never
 * raises one; listeners' onCancelled only has to be there.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
