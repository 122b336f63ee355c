/*
 * Pages scroll normally, but in STACK mode (the default) the incoming page gets a stacked look
 * during a swipe. As the current page slides away it is drawn on top, while the next page grows
 * from half size to full size beneath it. The effect needs pages fetched by position, so the
 * adapter must be set through setCustomizedAdapter; without it, scrolling behaves like a plain
 * pager. Touch events that throw IllegalArgumentException are logged and reported as not handled.
 */
package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.video.common.Logger;

/**
 * View pager with any style.
 */
public class CustomizedViewPager extends ViewPager {
    /**
     * Both the smallest scale of the incoming page and the amount it grows over one page of
     * scrolling.
     */
    private static final float STACK_SCALE_MAX = 0.5f;
    private PagerType mType = PagerType.STACK;
    /**
     * Kept so onPageScrolled can fetch page views by position.
     */
    private CustomizedPagerAdapter mCustomizedAdapter;

    public enum PagerType {
        NORMAL,
        STACK
    }

    /**
     * constructor.
     * @param context context
     */
    public CustomizedViewPager(Context context) {
        super(context);
    }

    /**
     * constructor.
     * @param context context
     * @param attrs attrs
     */
    public CustomizedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set pager style.
     *
     * @param type type enum.
     */
    public void setType(PagerType type) {
        mType = type;
    }

    /**
     * Set customized adapter.
     *
     * @param adapter customized adapter.
     */
    public void setCustomizedAdapter(CustomizedPagerAdapter adapter) {
        mCustomizedAdapter = adapter;
        // Registers the same adapter with the pager, so the pages shown and the views looked up
        // for the effect match.
        setAdapter(mCustomizedAdapter);
    }

    private void setLayer(View v, boolean isEnable) {
        int layer = isEnable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
        // Skipped when the layer type already matches, so a layer is not rebuilt on every scroll
        // frame.
        if (layer != v.getLayerType()) {
            v.setLayerType(layer, null);
        }
    }

    private void effectStack(View scrolling, View next, float positionOffset,
            int positionOffsetPixels) {
        if (next == null) {
            return;
        }
        // Draws the page being swiped away above the next page.
        scrolling.bringToFront();
        setLayer(next, true);
        // Offset 0 gives 0.5, 0.5 gives 0.75, and near 1 the scale approaches 1.0.
        float scaleX = (STACK_SCALE_MAX * positionOffset) + STACK_SCALE_MAX;
        // Cancels the pager's scroll for the next page so it stays put under the sliding page;
        // with width 1080, margin 0 and 540 pixels scrolled, translation is -540.
        float transofrmX = -getWidth() - getPageMargin() + positionOffsetPixels;
        next.setScaleX(scaleX);
        next.setScaleY(scaleX);
        next.setTranslationX(transofrmX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.e("can't handle touch event.");
            return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mCustomizedAdapter != null) {
            final View scrolling = mCustomizedAdapter.getView(position);
            // For the last page this position has no page; the null check below skips the effect
            // then.
            final View next = mCustomizedAdapter.getView(position + 1);
            switch (mType) {
                case STACK:
                    if (scrolling != null && next != null) {
                        effectStack(scrolling, next, positionOffset, positionOffsetPixels);
                    }
                    break;
                case NORMAL:
                default:
                    break;
            }
        }
        // Called after the effect so the pager's own scroll handling and listeners still run.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
}
