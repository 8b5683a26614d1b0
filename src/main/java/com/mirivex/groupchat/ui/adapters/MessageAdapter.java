/*
 * Shows a group's messages, one row each, with the sender and either the creation time or the
 * scheduled time. The text appears only when there is some, followed by a one-line summary of the
 * attachment (several lines for a poll), on a highlight background for important messages. The
 * adapter keeps its own list, filled by the constructor and changed through clearAll and addAll;
 * attachment and join build the summary text from the message type.
 */
package com.mirivex.groupchat.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/** Rows of a group's messages: sender and time, the text, and what is attached. */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Row> {
    private final Context context;
    private final List<Messages> messages = new ArrayList<>();
    private String commentMessageId;

    public MessageAdapter(Context context, GroupMember groupMember, List<Messages> messages, IRefreshView refreshView,
            String latestCommentMsgId) {
        this.context = context;
        // Copies the given list, so later changes to the caller's list do not reach the rows.
        this.messages.addAll(messages);
        this.commentMessageId = latestCommentMsgId;
    }

    /**
     * clearAll and addAll change only this copy and do not notify the RecyclerView, so the caller
     * has to ask for a redraw after them.
     */
    public void clearAll() {
        messages.clear();
    }

    public void addAll(List<Messages> list) {
        messages.addAll(list);
    }

    public void setCommentMessageId(String messageId) {
        commentMessageId = messageId;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.groupchat_message_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        Messages message = messages.get(position);
        row.sender.setText(message.getUserName());
        row.time.setText(message.isScheduled() ? "Scheduled: " + message.getScheduledTime() : message.getCreatedOn());
        row.text.setText(message.getMessage());
        // Empty or null text hides the view, so a message that is only an attachment leaves no
        // blank line.
        row.text.setVisibility(message.getMessage() == null || message.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
        String attached = attachment(message);
        row.attachment.setText(attached);
        row.attachment.setVisibility(attached.isEmpty() ? View.GONE : View.VISIBLE);
        // Set on every bind in both cases, since a recycled row would otherwise keep the yellow of
        // an earlier important message.
        row.itemView.setBackgroundColor(ContextCompat.getColor(context, message.isImportant() ? R.color.important_yellow : R.color.white));
    }

    /**
     * The summary for the message type; a null or unknown type gives "", which hides the
     * attachment view.
     */
    private static String attachment(Messages message) {
        String type = message.getMessageType() == null ? "" : message.getMessageType();
        switch (type) {
            case "location":
                return "Location: " + join(", ", message.getLocation(), message.getAddress());
            case "q":
                return "Question: " + message.getQuestion();
            case "mcq":
                StringBuilder poll = new StringBuilder("Poll: " + message.getQuestion());
                for (String option : message.getOptions()) if (option != null && !option.isEmpty()) poll.append("\n• ").append(option);
                return poll.toString();
            case "photo":
                int count = message.getPhotos() == null ? 0 : message.getPhotos().size();
                // A null list or zero photos reads "0 photos", one reads "1 photo", three read "3
                // photos".
                return count == 1 ? "1 photo" : count + " photos";
            case "file":
                return "File: " + message.getAttachmentName();
            default:
                return "";
        }
    }

    /**
     * Joins the non-blank parts, trimmed, with sep between them; e.g. (", ", " Park ", null, "Main
     * St") gives "Park, Main St", and all-blank parts give "".
     */
    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p.trim());
        }
        return sb.toString();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView sender, time, text, attachment;

        Row(View view) {
            super(view);
            sender = view.findViewById(R.id.tv_sender);
            time = view.findViewById(R.id.tv_time);
            text = view.findViewById(R.id.tv_message_text);
            attachment = view.findViewById(R.id.tv_attachment);
        }
    }
}
