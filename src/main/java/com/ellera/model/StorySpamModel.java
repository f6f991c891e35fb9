package com.ellera.model;

import java.util.List;

/**
 * Reports of one story, stored under Story_Spam/<storyId>: the story id and the ids of the users
 * who reported it.
 */
public class StorySpamModel {
    public String storyid;
    public List<String> userid;

    /**
     * Needed by the database mapping.
     */
    public StorySpamModel() {
    }

    public StorySpamModel(String storyid, List<String> userid) {
        this.storyid = storyid;
        this.userid = userid;
    }

    public String getStoryid() {
        return storyid;
    }

    public List<String> getUserid() {
        return userid;
    }
}
