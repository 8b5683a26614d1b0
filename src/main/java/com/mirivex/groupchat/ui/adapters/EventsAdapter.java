/*
 * Shows a list of event items in three kinds of row. Events show title, time and location. The
 * Subscribe row shows a label and has Subscribe and Share buttons that call the listener. Every
 * other item is a one-line text row, from a footer or header item. The item list is shared with
 * the caller and read directly, so the caller must notify the adapter after changing it.
 */
package com.mirivex.groupchat.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.listeners.OnEventFooterItemClickListener;
import com.mirivex.groupchat.mvp.data.FooterItem;
import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.mvp.data.HeaderItem;
import com.mirivex.groupchat.mvp.data.ListItem;
import com.mirivex.groupchat.mvp.data.SubscribeItem;
import com.talredex.Mirivex.R;

import java.util.List;

/** The events list: header and footer texts, the events, and the Subscribe row with its two buttons. */
public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and used to pick a layout.
     */
    private static final int TEXT = 0, EVENT = 1, SUBSCRIBE = 2;
    private final List<ListItem> items;
    private final OnEventFooterItemClickListener listener;

    public EventsAdapter(List<ListItem> items, OnEventFooterItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        // SubscribeItem is checked first, then Event; anything else gets the text row.
        return item instanceof SubscribeItem ? SUBSCRIBE : item instanceof GroupEvents.Event ? EVENT : TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The text row layout is the default for any type that is not EVENT or SUBSCRIBE.
        int layout = viewType == EVENT ? R.layout.groupchat_event_row
                : viewType == SUBSCRIBE ? R.layout.groupchat_event_subscribe_row : R.layout.groupchat_event_text_row;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The Subscribe buttons' listeners do not depend on position, so they are wired once when
        // the row is created, not on each bind.
        if (viewType == SUBSCRIBE) {
            view.findViewById(R.id.tv_subscribe).setOnClickListener(v -> listener.onSubscribeClick());
            view.findViewById(R.id.tv_share).setOnClickListener(v -> listener.onShareClick());
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds by the item's class, the same tests used in getItemViewType, so each item meets
        // the layout it was created with.
        ListItem item = items.get(position);
        View view = holder.itemView;
        if (item instanceof GroupEvents.Event) {
            GroupEvents.Event event = (GroupEvents.Event) item;
            ((TextView) view.findViewById(R.id.tv_event_title)).setText(event.getTitle());
            ((TextView) view.findViewById(R.id.tv_event_time)).setText(event.getDisplayEventTime());
            ((TextView) view.findViewById(R.id.tv_event_location)).setText(event.getLocation());
        } else if (item instanceof SubscribeItem) {
            ((TextView) view.findViewById(R.id.tv_subscribe)).setText(((SubscribeItem) item).getText());
        } else {
            ((TextView) view.findViewById(R.id.tv_text)).setText(item instanceof FooterItem
                    ? ((FooterItem) item).getText() : ((HeaderItem) item).getText());
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list at the moment it is asked for.
        return items.size();
    }
}
