package com.google.firebase.database;

/**
 * Stand-in for Firebase's ChildEventListener: hears the children of a location or query one by
 * one. The second argument is the key of the child before it, null for the first. Children are in
 * key order, so the in-process database never moves one.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
