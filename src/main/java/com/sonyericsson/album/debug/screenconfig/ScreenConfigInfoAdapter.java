/*
 * Builds a fixed list of text lines that describe the screen from the context's Configuration and
 * DisplayMetrics, and hands them to ArrayAdapter as one-line rows. The lines are built once in the
 * constructor, so a later configuration change shows only in a newly created adapter.
 */
package com.sonyericsson.album.debug.screenconfig;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple adapter showing the screen configuration of the device: size, density and orientation,
 * read from the context's resources when the adapter is created.
 */
public class ScreenConfigInfoAdapter extends ArrayAdapter<String> {

    /**
     * Instantiates a new screen config info adapter.
     *
     * @param context the context whose resources describe the screen
     */
    public ScreenConfigInfoAdapter(Context context) {
        // getLines is static because the list must exist before super runs, when no instance
        // method may be called.
        super(context, android.R.layout.simple_list_item_1, getLines(context));
    }

    private static List<String> getLines(Context context) {
        List<String> data = new ArrayList<String>();
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        data.add("Size (px) : " + metrics.widthPixels + " x " + metrics.heightPixels);
        data.add("Size (dp) : " + config.screenWidthDp + " x " + config.screenHeightDp);
        data.add("Smallest width (dp) : " + config.smallestScreenWidthDp);
        data.add("Density : " + metrics.densityDpi + " dpi (" + metrics.density + ")");
        data.add("Scaled density : " + metrics.scaledDensity);
        data.add("xdpi / ydpi : " + metrics.xdpi + " / " + metrics.ydpi);
        // Any value other than landscape, undefined included, is shown as portrait.
        data.add("Orientation : " + (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait"));
        data.add("Screen layout size : " + getScreenLayoutSize(config.screenLayout));
        // The mask isolates the long-screen bits of the packed screenLayout value before they are
        // compared with the yes value.
        data.add("Long screen : " + ((config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
                == Configuration.SCREENLAYOUT_LONG_YES));
        data.add("Font scale : " + config.fontScale);
        return data;
    }

    private static String getScreenLayoutSize(int screenLayout) {
        // screenLayout packs several fields, and masking keeps only the size bits, so a value with
        // long-screen bits set still matches its size case. Any other size value reads as
        // undefined.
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
