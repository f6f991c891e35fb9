/*
 * Describes one uploaded story item: who posted it, its id, media and thumbnail urls, time,
 * duration, integer media type and a list of strings under media_read. Two constructors fill every
 * field, one from numeric time values and one by parsing them from strings. Being Serializable
 * lets it travel inside StoryHelperModel.
 */
package com.ellera.model;

import java.io.Serializable;
import java.util.List;

public class StoryUploadModel implements Serializable {


    private String fromid;
    private String id;
    private String media_url;
    private String media_thumb_url;
    private long media_time;
    private long media_duration;
    private int media_type;
    /**
     * Stored by reference from the constructors and the setter, so the caller's list and this
     * object share later changes.
     */
    private List<String> media_read;

    /**
     * Leaves the strings and media_read null and the numbers 0 until the setters fill them.
     */
    public StoryUploadModel() {
    }

    public StoryUploadModel(String fromid, String id, String media_url, String media_thumb_url, long media_time, long media_duration,int media_type, List<String> media_read) {
        this.fromid = fromid;
        this.id = id;
        this.media_url = media_url;
        this.media_thumb_url = media_thumb_url;
        this.media_time = media_time;
        this.media_duration = media_duration;
        this.media_type = media_type;
        this.media_read = media_read;
    }

    /**
     * Long.parseLong throws NumberFormatException if media_time or media_duration is null, empty
     * or not a whole decimal number; for example "1500" parses to 1500 but "1.5" fails, and no
     * object is created.
     */
    public StoryUploadModel(String fromid, String id, String media_url, String media_thumb_url, String media_time, String media_duration, int media_type, List<String> media_read) {
        this.fromid = fromid;
        this.id = id;
        this.media_url = media_url;
        this.media_thumb_url = media_thumb_url;
        this.media_time = Long.parseLong(media_time);
        this.media_duration = Long.parseLong(media_duration);
        this.media_type = media_type;
        this.media_read = media_read;
    }

    public List<String> getMedia_read() {
        return media_read;
    }

    public void setMedia_read(List<String> media_read) {
        this.media_read = media_read;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getMedia_thumb_url() {
        return media_thumb_url;
    }

    public void setMedia_thumb_url(String media_thumb_url) {
        this.media_thumb_url = media_thumb_url;
    }

    public long getMedia_time() {
        return media_time;
    }

    public void setMedia_time(long media_time) {
        this.media_time = media_time;
    }

    public long getMedia_duration() {
        return media_duration;
    }

    public void setMedia_duration(long media_duration) {
        this.media_duration = media_duration;
    }

    public int getMedia_type() {
        return media_type;
    }

    public void setMedia_type(int media_type) {
        this.media_type = media_type;
    }
}
