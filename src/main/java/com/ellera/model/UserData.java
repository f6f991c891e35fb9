package com.ellera.model;

import java.io.Serializable;
import java.util.HashMap;

public class UserData implements Serializable {
    public String id, firstname, lastname, email, password, birthdate, fcmid, profileImg, username;
    int unread;

    /**
     * Users by id, carried along to the story slider in a Bundle; null unless set, so it is not
     * stored with the record.
     */
    private HashMap<String, UserData> profileList;

    public UserData() {
    }

    /**
     * Getters of strings that callers compare or search return an empty string instead of null.
     * Password, birth date and profile image are returned as stored.
     */
    public String getId() {
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname != null ? firstname : "";
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname != null ? lastname : "";
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getFcmid() {
        return fcmid != null ? fcmid : "";
    }

    public void setFcmid(String fcmid) {
        this.fcmid = fcmid;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public String getUsername() {
        return username != null ? username : "";
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public HashMap<String, UserData> getProfileList() {
        return profileList;
    }

    public void setProfileList(HashMap<String, UserData> profileList) {
        this.profileList = profileList;
    }
}
