package com.velnenor.album.cinema.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

/**
 * Reads values of theme attributes.
 */
public class StyledAttrs {

    private StyledAttrs() {
    }

    /**
     * Returns the colour the context's theme gives to an attribute, or 0 (transparent) when the
     * theme does not set it.
     *
     * @param context the themed context.
     * @param attr the attribute, e.g. R.attr.colorAccent.
     * @return the colour.
     */
    @ColorInt
    public static int getColor(@NonNull Context context, @AttrRes int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
