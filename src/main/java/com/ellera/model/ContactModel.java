package com.ellera.model;

import java.util.List;

/**
 * A device contact: its name, photo URI and communications (every phone number and email).
 */
public class ContactModel {
    private String displayName;
    private String photoUri;
    private List<String> communications;

    public ContactModel(String displayName, String photoUri, List<String> communications) {
        this.displayName = displayName;
        this.photoUri = photoUri;
        this.communications = communications;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public List<String> getCommunications() {
        return communications;
    }
}
