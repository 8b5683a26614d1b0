package com.talredex.Mirivex.GlobalShare;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;

/** Supplies ShareDialog with the data to share and the targets it may offer. */
public interface ShareDataProvider {
    ShareData getData();

    boolean isEmailEnabled();

    boolean isFacebookEnabled();

    boolean isSMSEnabled();

    boolean isTwitterEnabled();

    String getDialogTitle();
}
