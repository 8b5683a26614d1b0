package com.mirivex.groupchat.ui.custom;

import android.content.Context;

/** A thin line under every row. */
public class DividerItemDecoration extends SimpleDividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, true);
    }
}
