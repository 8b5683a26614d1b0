/*
 * Draws a 1-pixel line along the bottom of each row on screen, inset by the list's left and right
 * padding.
 */
package com.mirivex.groupchat.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A thin gray line under each row; with lastToo, under the last row as well. */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final boolean lastToo;

    public SimpleDividerItemDecoration(Context context, boolean lastToo) {
        this.lastToo = lastToo;
        paint.setColor(0xFFDDDDDD);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Counts attached children, not adapter items: with lastToo false and 5 rows on screen,
        // lines go under the first 4.
        int count = parent.getChildCount() - (lastToo ? 0 : 1);
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, paint);
        }
    }
}
