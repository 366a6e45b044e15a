/*
 * Holds the Instagram link that Gson fills in; it stays null when the JSON lacks it.
 */
package com.aldabex.christmasringtones.entity;

/**
 * Live settings from AppLiveData.json on the remote data host.
 */
public class AppLiveData {
    private String instagramLink;

    public String getInstagramLink() {
        return instagramLink;
    }
}
