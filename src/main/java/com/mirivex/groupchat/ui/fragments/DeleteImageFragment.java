/*
 * Shows a three-choice dialog whose labels and visibility come from the fragment arguments, and
 * reports the tapped view's id to the listener handed to getInstance. Without arguments, the photo
 * button keeps its layout label and the message option is hidden.
 */
package com.mirivex.groupchat.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talredex.Mirivex.R;

/**
 * Asks what to delete: the photo (label from "delete_btn_text"), the whole message (only with
 * "delete_msg") or nothing. The listener gets the id of the view tapped.
 */
public class DeleteImageFragment extends DialogFragment {

    public interface Listener {
        void onClick(int viewId);
    }

    /**
     * Kept only in this field, not in the arguments, so a fragment the system recreates has none;
     * the null check at the tap covers that case.
     */
    private Listener listener;

    public static DeleteImageFragment getInstance(Listener listener) {
        DeleteImageFragment fragment = new DeleteImageFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.groupchat_delete_dialog, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        TextView removePhoto = view.findViewById(R.id.tv_remove_photo);
        if (args.getString("delete_btn_text") != null) removePhoto.setText(args.getString("delete_btn_text"));
        view.findViewById(R.id.tv_remove_message).setVisibility(args.getBoolean("delete_msg") ? View.VISIBLE : View.GONE);
        for (int id : new int[]{R.id.tv_remove_photo, R.id.tv_remove_message, R.id.tv_cancel}) {
            view.findViewById(id).setOnClickListener(v -> {
                // Every choice, cancel included, closes the dialog first and then reports its id.
                dismiss();
                if (listener != null) listener.onClick(v.getId());
            });
        }
        return view;
    }
}
