// Small working replacement for the cwac EndlessAdapter (com.commonsware.cwac:endless is not on Maven Central).
package com.commonsware.cwac.adapter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and shows one pending row after its rows while more can be loaded. When
 * the pending row is shown, cacheInBackground runs off the main thread; then appendCachedData runs
 * on it and the list is redrawn. Loading stops when cacheInBackground returns false, or when it
 * throws and onException returns false.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private boolean loading;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    protected View getPendingView(ViewGroup parent) {
        return new View(parent.getContext());
    }

    /** Whether to keep loading after the exception; the pending view is the one shown. */
    protected boolean onException(View pendingView, Exception e) {
        return false;
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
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
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return wrapped.getView(position, convertView, parent);
        }
        View pending = getPendingView(parent);
        if (!loading) {
            loading = true;
            new AppendTask(pending).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return pending;
    }

    private class AppendTask extends AsyncTask<Void, Void, Exception> {
        private final View pendingView;
        private boolean more;

        AppendTask(View pendingView) {
            this.pendingView = pendingView;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                more = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            keepOnAppending = e == null ? more : onException(pendingView, e);
            if (e == null) appendCachedData();
            loading = false;
            notifyDataSetChanged();
        }
    }
}
