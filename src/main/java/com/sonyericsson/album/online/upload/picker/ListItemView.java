package com.sonyericsson.album.online.upload.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sonyericsson.album.R;

/**
 * A row of the album picker list: the album's title in a text view with the id "title".
 */
public class ListItemView extends LinearLayout {

    /**
     * Creates the row and inflates its title view.
     *
     * @param context the context
     */
    public ListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.album_picker_list_item, this, true);
    }
}
