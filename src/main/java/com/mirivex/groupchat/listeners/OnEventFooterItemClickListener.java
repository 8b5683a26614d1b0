package com.mirivex.groupchat.listeners;

/** The Subscribe row's buttons. */
public interface OnEventFooterItemClickListener {
    void onSubscribeClick();

    void onShareClick();
}
