package com.sonyericsson.album.debug.gtm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.tracker.GtmValues;

/**
 * Adapter listing the values of the Google Tag Manager container, one row per value.
 */
class GtmAdapter extends BaseAdapter {

    private static final String[] NAMES = {
            "Generic info version", "Generic info URI", "Generic info URI (Japan)"
    };

    private final LayoutInflater mInflater;

    /**
     * Creates the adapter.
     *
     * @param context a context.
     */
    GtmAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public String getItem(int position) {
        // The values are read on every bind, so a refreshed container shows at once.
        switch (position) {
            case 0:
                return String.valueOf(GtmValues.getGenericInfoVersion());
            case 1:
                return GtmValues.getGenericInfoUri();
            default:
                return GtmValues.getGenericInfoUriJapan();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(NAMES[position]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position));
        return view;
    }
}
