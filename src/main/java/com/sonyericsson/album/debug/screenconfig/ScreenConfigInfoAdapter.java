package com.sonyericsson.album.debug.screenconfig;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Simple adapter showing the screen configuration of the device: size, density and orientation,
 * read from the context's resources when the adapter is created.
 */
public class ScreenConfigInfoAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mData = new ArrayList<String>();

    /**
     * Instantiates a new screen config info adapter.
     *
     * @param context the context whose resources describe the screen
     */
    public ScreenConfigInfoAdapter(Context context) {
        mContext = context;

        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mData.add("Size (px) : " + metrics.widthPixels + " x " + metrics.heightPixels);
        mData.add("Size (dp) : " + config.screenWidthDp + " x " + config.screenHeightDp);
        mData.add("Smallest width (dp) : " + config.smallestScreenWidthDp);
        mData.add("Density : " + metrics.densityDpi + " dpi (" + metrics.density + ")");
        mData.add("Scaled density : " + metrics.scaledDensity);
        mData.add("xdpi / ydpi : " + metrics.xdpi + " / " + metrics.ydpi);
        mData.add("Orientation : " + (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait"));
        mData.add("Screen layout size : " + getScreenLayoutSize(config.screenLayout));
        mData.add("Long screen : " + ((config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
                == Configuration.SCREENLAYOUT_LONG_YES));
        mData.add("Font scale : " + config.fontScale);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(mContext);
        }
        ((TextView) convertView).setText(getItem(position).toString());
        return convertView;
    }

    private static String getScreenLayoutSize(int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}
