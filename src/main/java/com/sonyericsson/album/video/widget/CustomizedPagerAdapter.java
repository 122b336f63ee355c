package com.sonyericsson.album.video.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Customized pager adapter.
 */
public abstract class CustomizedPagerAdapter extends PagerAdapter {
    /**
     * Get view object for target position.
     * @param position target position.
     * @return view object.
     */
    public abstract View getView(int position);

}
