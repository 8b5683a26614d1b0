/*
 * Draws a translucent white filled oval with a thinner, brighter outline. Its height follows
 * setScreenHeight, which also requests a redraw.
 */
package com.talredex.Mirivex.UI.CurveSlide.Curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The curved band behind the wheel: the top of an oval twice as wide as the bounds and
 * 2 x screenHeight tall, so the curve falls toward both sides.
 */
public class CurveView extends Drawable {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int screenHeight;

    public CurveView(Context context) {
        fill.setColor(0x33FFFFFF);
        edge.setColor(0xCCFFFFFF);
        edge.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels: 6 px on a screen with density 3.
        edge.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Widened by half the width on each side: bounds 0..1080 give an oval from -540 to 1620.
        // While screenHeight is still 0 the oval has no height and nothing shows.
        RectF oval = new RectF(b.left - b.width() / 2f, b.top,
                b.right + b.width() / 2f, b.top + 2f * screenHeight);
        canvas.drawOval(oval, fill);
        canvas.drawOval(oval, edge);
    }

    @Override
    public void setAlpha(int alpha) {
        // Replaces the alpha built into both colors.
        fill.setAlpha(alpha);
        edge.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        edge.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
