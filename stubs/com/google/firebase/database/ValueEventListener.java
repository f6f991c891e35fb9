package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener: hears the whole data at a location or query.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
