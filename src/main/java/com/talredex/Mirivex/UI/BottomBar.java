package com.talredex.Mirivex.UI;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/**
 * Bar along the bottom of the main screens. Its main-app button opens the activity's share
 * context menu.
 */
public class BottomBar extends LinearLayout {

    /** Share texts from the share feed, kept for every bar. */
    private static ShareData shareData;

    private final View mainAppIcon;

    /**
     * @param showMainApp  shows the main-app button
     * @param useShareMenu registers the button for the activity's context menu
     */
    public BottomBar(Activity activity, boolean showMainApp, boolean useShareMenu) {
        super(activity);
        setGravity(Gravity.CENTER);
        inflate(activity, R.layout.ui_bottombar, this);
        mainAppIcon = findViewById(R.id.bottombar_mainapp_icon);
        mainAppIcon.setVisibility(showMainApp ? VISIBLE : GONE);
        if (useShareMenu) {
            activity.registerForContextMenu(mainAppIcon);
        }
    }

    /** Sets the bar's background, the theme's image when one was downloaded. */
    public void setupBottomBarResources() {
        setBackground(Utils.getCustomDrawable(getContext(), R.drawable.bottombar_bg));
    }

    public void setBottomBarListener(BottomBarListener listener) {
        mainAppIcon.setOnClickListener(listener);
    }

    public static void setShareData(ShareData data) {
        shareData = data;
    }
}
