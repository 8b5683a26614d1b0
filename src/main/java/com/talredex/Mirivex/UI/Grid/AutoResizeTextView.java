/*
 * A TextView that shrinks its text to fit. A change to the text or the size only raises a flag.
 * The next onLayout measures the room left inside the compound padding and calls fitText. fitText
 * lowers the text size one pixel at a time from the size the view had at construction, until a
 * StaticLayout of the text fits both the height and getMaxLines.
 */
package com.talredex.Mirivex.UI.Grid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to 8sp, until it fits its height and line limit.
 */
public class AutoResizeTextView extends TextView {

    private final float maxTextSize;
    private final float minTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        // The starting size is taken once here, in pixels, and every later fit starts from it.
        maxTextSize = getTextSize();
        // 8sp is converted to pixels for this display; for example, at density 2 it is 16px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        needsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (needsResize) {
            // The flag is cleared first, so the layout that setTextSize requests does not fit
            // again unless the text or size changes meanwhile.
            needsResize = false;
            fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fitText(int width, int height) {
        CharSequence text = getText();
        // This skips views that are not yet measured and empty text.
        if (width <= 0 || height <= 0 || text.length() == 0) {
            return;
        }
        // Measuring uses a copy, so the view's own paint keeps its size until setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // For example, from 40px with a 16px floor it tries 40, 39 and so on. If nothing fits, the
        // loop stops at 16, which is applied without being tested.
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            if (layout.getHeight() <= height && layout.getLineCount() <= getMaxLines()) {
                break;
            }
            size--;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
