/*
 * Holds one ShareData for a share dialog, either the caller's or one built from string resources,
 * and turns on only the e-mail and SMS channels under the shareapp title.
 */
package com.talredex.Mirivex.Common;

import android.content.Context;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;
import com.talredex.Mirivex.GlobalShare.ShareDataProvider;
import com.talredex.Mirivex.R;

/**
 * Shares the app itself, by e-mail, SMS or another app: with the share feed's data, or without
 * it with the texts app_label, subject, body and bodyShort.
 */
public class ShareAppData implements ShareDataProvider {
    private final Context context;
    private final ShareData data;

    /**
     * Same as passing a null ShareData, so every text comes from the string resources.
     */
    public ShareAppData(Context context) {
        this(context, null);
    }

    public ShareAppData(Context context, ShareData shareData) {
        this.context = context;
        // A given ShareData is kept exactly as passed; only a null one gets the default texts.
        if (shareData == null) {
            shareData = new ShareData();
            shareData.setName(context.getString(R.string.app_label));
            shareData.setEmailSubject(context.getString(R.string.subject));
            shareData.setEmailBody(context.getString(R.string.body));
            shareData.setMessage(context.getString(R.string.bodyShort));
        }
        this.data = shareData;
    }

    @Override
    public ShareData getData() {
        return data;
    }

    @Override
    public boolean isEmailEnabled() {
        return true;
    }

    /**
     * Facebook and Twitter are always off here, so only e-mail and SMS stay enabled.
     */
    @Override
    public boolean isFacebookEnabled() {
        return false;
    }

    @Override
    public boolean isSMSEnabled() {
        return true;
    }

    @Override
    public boolean isTwitterEnabled() {
        return false;
    }

    @Override
    public String getDialogTitle() {
        return context.getString(R.string.shareapp);
    }
}
