/*
 * Shows a main button and a sub button side by side. Each button is a frame with an image, and
 * both sit inside an inflated root linear layout. The view wraps that one child: onMeasure
 * measures only the root and takes its size, and onLayout stretches the root over the whole view.
 * The public setters pass drawables, click and long-click listeners and visibility on to the two
 * buttons. They also add or remove a border background on the root. Hiding the sub button changes
 * how the root's height is measured.
 */
package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sonyericsson.album.video.R;

/**
 * Extra button view.
 */
public class CombinationActionbarView extends ViewGroup {

    /**
     * Only child that onMeasure and onLayout handle; everything else lives inside it.
     */
    private final LinearLayout mRootLayout;
    private final FrameLayout mSubLayout;
    private final ImageView mSubImageView;
    private final FrameLayout mMainLayout;
    private final ImageView mMainImageView;
    /**
     * Loaded once here so setBackgroundEnable can attach and detach it without reloading.
     */
    private final Drawable mBackgroundDrawable;

    public CombinationActionbarView(Context context) {
        this(context, null);
    }

    public CombinationActionbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombinationActionbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        // Inflating with attachToRoot true makes the layout's content children of this view, so
        // every findViewById below must run after this call.
        LayoutInflater.from(context).inflate(R.layout.combination_actionbar_view, this, true);
        mRootLayout = (LinearLayout) findViewById(R.id.combination_action_bar_root);

        Resources res = context.getResources();
        mBackgroundDrawable = res.getDrawable(R.drawable.combination_actionbar_border);
        mSubLayout = (FrameLayout) findViewById(R.id.sub_button);
        // Looked up inside the sub frame, not the whole view.
        mSubImageView = (ImageView) mSubLayout.findViewById(R.id.sub_button_image);
        mMainLayout = (FrameLayout) findViewById(R.id.main_button);
        mMainImageView = (ImageView) mMainLayout.findViewById(R.id.main_button_image);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = mRootLayout;

        final int heightSpec;
        // With the sub button shown, the parent's spec passes through unchanged, so the root may
        // size itself to its content; INVISIBLE or GONE takes the other branch, and a spec of
        // AT_MOST 120 becomes EXACTLY 120.
        if (mSubLayout.getVisibility() == View.VISIBLE) {
            heightSpec = heightMeasureSpec;
        } else {
            // Match parent if sub button is invisible.
            final int h = MeasureSpec.getSize(heightMeasureSpec);
            heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }

        measureChild(child, widthMeasureSpec, heightSpec);
        // This view reports exactly the root's measured size, so its parent sees only the buttons'
        // footprint.
        setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Root is placed at local origin and spans the full width r - l and height b - t given to
        // this view.
        mRootLayout.layout(0, 0, r - l, b - t);
    }

    public void setSubDrawable(Drawable drawable) {
        mSubImageView.setImageDrawable(drawable);
    }

    public void setMainDrawable(Drawable drawable) {
        mMainImageView.setImageDrawable(drawable);
    }

    public void setSubClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so one set earlier stays on the button.
        if (listener != null) {
            mSubLayout.setOnClickListener(listener);
        }
    }

    public void setMainClickListener(View.OnClickListener listener) {
        if (listener != null) {
            mMainLayout.setOnClickListener(listener);
        }
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        if (listener != null) {
            // One listener serves both buttons; it can tell them apart by the view passed to it.
            mMainLayout.setOnLongClickListener(listener);
            mSubLayout.setOnLongClickListener(listener);
        }
    }

    public void setSubVisibility(boolean visibility) {
        if (visibility) {
            mSubLayout.setVisibility(VISIBLE);
        } else {
            // GONE also drops the sub button from the root's layout and makes onMeasure force an
            // exact height.
            mSubLayout.setVisibility(GONE);
        }
    }

    public void setMainVisibility(boolean visibility) {
        if (visibility) {
            mMainLayout.setVisibility(VISIBLE);
        } else {
            mMainLayout.setVisibility(GONE);
        }
    }

    public void setBackgroundEnable(boolean enable) {
        if (enable) {
            mRootLayout.setBackground(mBackgroundDrawable);
        } else {
            // Null removes the border background entirely.
            mRootLayout.setBackground(null);
        }
    }

}
