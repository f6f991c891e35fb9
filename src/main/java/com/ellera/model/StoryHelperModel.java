/*
 * Bundles story data into one Serializable object: a map from string keys to story lists, a
 * separate list of string keys, a single story list and a current position index. Getters and
 * setters hand over the same collection references without copying, so changes made on either side
 * are shared.
 */
package com.ellera.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class StoryHelperModel implements Serializable {

    private int currentPosition;
    /**
     * Serializing this map relies on StoryUploadModel being Serializable, which that class
     * declares.
     */
    private HashMap<String, ArrayList<StoryUploadModel>> storyList;
    private ArrayList<String> keySet;
    private ArrayList<StoryUploadModel> storyUploadModels;

    public StoryHelperModel() {
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public HashMap<String, ArrayList<StoryUploadModel>> getStoryList() {
        return storyList;
    }

    public void setStoryList(HashMap<String, ArrayList<StoryUploadModel>> storyList) {
        this.storyList = storyList;
    }

    public ArrayList<String> getKeySet() {
        return keySet;
    }

    public void setKeySet(ArrayList<String> keySet) {
        this.keySet = keySet;
    }

    public ArrayList<StoryUploadModel> getStoryUploadModels() {
        return storyUploadModels;
    }

    public void setStoryUploadModels(ArrayList<StoryUploadModel> storyUploadModels) {
        this.storyUploadModels = storyUploadModels;
    }
}
