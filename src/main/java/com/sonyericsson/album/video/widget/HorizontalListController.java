/*
 * Declares the operations a horizontal list view hands to its controller: laying out and scrolling
 * children, setting and reading the selection and first visible position, routing key and touch
 * events, resetting state and switching loop mode. OnScrollListener receives the first visible
 * item and the center index.
 */
package com.sonyericsson.album.video.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

interface HorizontalListController {

    interface OnScrollListener {
        void onScroll(int firstVisibleItem, int centerIndex);
    }

    View getSelectedView();

    void setSelection(int position);

    void setSelection(int position, boolean animate);

    void setSelection(int position, boolean animate, int duration);

    int getFirstVisiblePosition();

    void setOnScrollListener(OnScrollListener listener);

    void layout(boolean changed, int l, int t, int r, int b);

    void scrollTo(int x, int y);

    void scrollTo(int x, int y, int duration);

    boolean dispatchKeyEvent(KeyEvent event);

    boolean dispatchTouchEvent(MotionEvent ev);

    void reset();

    void setLoopMode(boolean isLoopMode);
}
