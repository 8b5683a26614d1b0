// Stand-in for the CWAC EndlessAdapter library (com.commonsware.cwac): a list that loads more rows as its end is shown.
package com.commonsware.cwac.adapter;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows the wrapped adapter's rows and then a pending row. When the pending row is drawn,
 * cacheInBackground runs on a worker thread, then appendCachedData on the main thread; the pending
 * row stays while cacheInBackground returns true (or onException does after an exception).
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private boolean keepOnAppending = true, loading;
    private View pendingView;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract View getPendingView(ViewGroup parent);

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    protected boolean onException(View pendingView, Exception e) {
        return false;
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row gets its own type, one past the wrapped adapter's types, so ListView can
        // recycle it; the CWAC library returns IGNORE_ITEM_VIEW_TYPE there.
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : wrapped.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) return wrapped.getView(position, convertView, parent);
        // A new pending view is made at every draw of that row, unlike the CWAC library, which
        // keeps one until the data is ready.
        pendingView = getPendingView(parent);
        if (!loading) {
            loading = true;
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                boolean more;
                Exception error = null;
                try {
                    more = cacheInBackground();
                } catch (Exception e) {
                    error = e;
                    more = false;
                }
                boolean appended = more;
                Exception failure = error;
                main.post(() -> {
                    loading = false;
                    keepOnAppending = failure == null ? appended : onException(pendingView, failure);
                    if (failure == null) appendCachedData();
                    notifyDataSetChanged();
                });
            }).start();
        }
        return pendingView;
    }
}
