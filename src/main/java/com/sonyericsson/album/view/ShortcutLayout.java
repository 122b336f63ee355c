package com.sonyericsson.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.sonyericsson.album.R;

/**
 * Layout for the shortcut objects.
 */
public class ShortcutLayout extends LinearLayout {

    /**
     * Callback for when the shortcut menu has been dismissed. See
     * {@link com.sonyericsson.album.view.ShortcutLayout.DismissListener#onDismissed()}.
     */
    public interface DismissListener {
        /**
         * Triggered when the shortcut menu has been dismissed by a touch that no child handled.
         */
        void onDismissed();
    }

    private DismissListener mDismissListener;

    /**
     * Constructor.
     *
     * @param context {@link android.content.Context}
     */
    public ShortcutLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context {@link android.content.Context}
     * @param attrs   Layout attributes
     */
    public ShortcutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context {@link android.content.Context}
     * @param attrs   Layout attributes
     * @param style   Layout style
     */
    public ShortcutLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Set menu dismiss listener.
     *
     * @param dismissListener Listener
     */
    public void setDismissListener(DismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    /**
     * A touch that no child handles dismisses the menu. The listener is told first, then the
     * layout is hidden. The check runs for each dispatched event, so one gesture may report more
     * than once.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!super.dispatchTouchEvent(event)) {
            if (mDismissListener != null) {
                mDismissListener.onDismissed();
            }
            setVisibility(View.GONE);
        }
        // Returning true for every event keeps touches from reaching views behind the menu.
        return true;
    }

    /**
     * Displays the shortcut menu with a fade in animation.
     */
    public void showWithAnimation() {
        // The layout is made visible before the animations start so the fade is drawn.
        setVisibility(View.VISIBLE);

        final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.shortcut_fade_in);
        // Only LinearLayout children fade in, and they share one Animation instance so they fade
        // together.
        final int numberOfShortcuts = getChildCount();
        for (int index = 0; index < numberOfShortcuts; index++) {
            final View current = getChildAt(index);
            if (current instanceof LinearLayout) {
                current.startAnimation(fadeIn);
            }
        }
    }
}
