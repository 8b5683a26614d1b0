/*
 * Feeds every touch to a pinch detector, which keeps a zoom factor between 1 and 4 and applies it
 * to the image matrix about the fingers' focus point. Touches outside a pinch go to the normal
 * view handling, so taps still click.
 */
package com.mirivex.groupchat.ui.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** An image that pinches to zoom (1x to 4x) about the fingers; a tap still clicks. */
public class TouchImageView extends AppCompatImageView {
    private final ScaleGestureDetector scaler;
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                Matrix matrix = new Matrix(getImageMatrix());
                // Scales by the ratio to the new factor, so scale stays in step with the matrix;
                // e.g. scale 3.5 with a factor of 1.5 clamps to 4 and scales by 4/3.5.
                matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                scale = next;
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        return scaler.isInProgress() || super.onTouchEvent(event);
    }
}
