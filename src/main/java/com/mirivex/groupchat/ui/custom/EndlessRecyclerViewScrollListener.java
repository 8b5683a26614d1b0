package com.mirivex.groupchat.ui.custom;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. loading stays true until the
 * screen clears it after the reply; a page that brought nothing is not asked for again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /** True while a page request is out. */
    public static boolean loading;
    private static final int THRESHOLD = 3;
    private final LinearLayoutManager layoutManager;
    private int requestedAt = -1;
    private int hitApis;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, String groupId) {
        this.layoutManager = layoutManager;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (dy <= 0 || loading || total <= requestedAt) return;
        if (layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            requestedAt = total;
            onLoadMore(total, ++hitApis);
        }
    }

    /** totalItemsCount: rows already shown (the next page's offset); hitApis: pages asked so far. */
    public abstract void onLoadMore(int totalItemsCount, int hitApis);
}
