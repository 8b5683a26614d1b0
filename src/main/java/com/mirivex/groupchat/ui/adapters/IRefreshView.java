package com.mirivex.groupchat.ui.adapters;

/** The list screen a message row asks to reload one message. */
public interface IRefreshView {
    void initRefresh();

    void onRefresh(String messageId, boolean isRefresh);
}
