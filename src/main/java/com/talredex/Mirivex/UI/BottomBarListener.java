package com.talredex.Mirivex.UI;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Handles taps on the bottom bar of the screen in front (set by that screen in onResume): the
 * main-app button opens the screen's share context menu.
 */
public class BottomBarListener implements View.OnClickListener {

    private BottomBar bb;
    private Context context;

    public void setBB(BottomBar bb) {
        this.bb = bb;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (context instanceof Activity) {
            ((Activity) context).openContextMenu(v);
        }
    }
}
