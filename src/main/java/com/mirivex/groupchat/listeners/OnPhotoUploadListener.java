package com.mirivex.groupchat.listeners;

/** Gets the server's reply to an upload. */
public interface OnPhotoUploadListener {
    void onPhotoUpload(String response);
}
