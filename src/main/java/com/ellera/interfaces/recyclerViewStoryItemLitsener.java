/*
 * Callback that reports which list position's profile image was clicked.
 */
package com.ellera.interfaces;

public interface recyclerViewStoryItemLitsener {

    void onProfileImageClick(int position);

}
