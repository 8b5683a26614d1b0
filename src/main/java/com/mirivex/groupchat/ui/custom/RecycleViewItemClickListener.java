/*
 * Watches touches on a RecyclerView and, when a gesture ends as a single tap over a row, calls the
 * listener with that row's view and adapter position. It never claims the touch stream, so
 * scrolling and the row's own clickable views keep working.
 */
package com.mirivex.groupchat.ui.custom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Reports taps on a list's rows with their adapter position. */
public class RecycleViewItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;

    public RecycleViewItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Answering true in onSingleTapUp makes detector.onTouchEvent return true for the lift of
        // a tap, which is when the click is reported.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && detector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            // NO_POSITION comes for a row whose adapter position is not known, such as one being
            // removed.
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(child, position);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
