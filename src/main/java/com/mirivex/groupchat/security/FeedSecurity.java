package com.mirivex.groupchat.security;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

/** The session token the group chat server gave at sign-in, sent with the requests that change data. */
public class FeedSecurity {

    public static String getToken() {
        if (ApplicationController.securityToken == null) {
            ApplicationController.securityToken = DataManager.getInstance().getString("key_token", "");
        }
        return ApplicationController.securityToken;
    }
}
