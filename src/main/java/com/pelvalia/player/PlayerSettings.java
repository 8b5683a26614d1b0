package com.pelvalia.player;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * The player's settings: the Facebook app id (string facebook_app_id) and the signed-in user's
 * Facebook photo URL once it is known.
 */
public class PlayerSettings {

    private static PlayerSettings instance;

    private String facebookPhotoUrl;

    public static synchronized PlayerSettings getInstance() {
        if (instance == null) {
            instance = new PlayerSettings();
        }
        return instance;
    }

    public String getFacebookAppId() {
        return ApplicationController.getContext().getString(R.string.facebook_app_id);
    }

    /** Null until FetchUserPhotoTask has found it. */
    public String getFacebookPhotoUrl() {
        return facebookPhotoUrl;
    }

    public void setFacebookPhotoUrl(String url) {
        facebookPhotoUrl = url;
    }
}
