package com.mirivex.groupchat.mvp.data;

/** A picked image. */
public class MultipleImagePickerData {
    public String sdcardPath;
}
