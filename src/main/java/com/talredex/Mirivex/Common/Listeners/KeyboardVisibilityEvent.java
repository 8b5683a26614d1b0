/*
 * Each setEventListener call adds one global-layout listener to the activity's content view, which
 * re-measures after every layout pass and calls back only on a change of state.
 */
package com.talredex.Mirivex.Common.Listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells when the soft keyboard opens or closes, from how much of the window it covers.
 */
public class KeyboardVisibilityEvent {

    public interface KeyboardVisibilityEventListener {
        void onVisibilityChanged(boolean isOpen);
    }

    public static void setEventListener(Activity activity, KeyboardVisibilityEventListener listener) {
        View root = activity.findViewById(android.R.id.content);
        // A one-element array lets the lambda keep state between passes; starting false means a
        // closed keyboard gives no first callback.
        boolean[] open = {false};
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int height = root.getRootView().getHeight();
            // E.g. root height 2000 and visible bottom 1400 leave 600 covered, over 300, so open;
            // a smaller gap counts as closed.
            boolean isOpen = height - visible.bottom > height * 0.15;
            if (isOpen != open[0]) {
                open[0] = isOpen;
                listener.onVisibilityChanged(isOpen);
            }
        });
    }
}
