/*
 * Builds a fixed list of build-description strings once, in the constructor, and shows each as a
 * plain text row. Most values come from static fields of BuildConfig, read by name through
 * getValue, so a missing field shows a placeholder instead of failing. Nothing changes after
 * construction, so the count, items and ids stay stable.
 */
package com.sonyericsson.album.debug.buildinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.BuildConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Simple adapter showing build information.
 */
public class BuildInfoAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mData = new ArrayList<String>();

    /**
     * Instantiates a new build info adapter.
     *
     * @param context
     *            the context
     */
    public BuildInfoAdapter(Context context) {
        mContext = context;

        // Rows appear in the order of these adds, and each reads as a label, a colon and the
        // value's string form.
        mData.add("BuildConfig.DEBUG : false");
        mData.add("BuildConfig.BUILD_TYPE : " + getValue("BUILD_TYPE"));
        mData.add("BuildConfig.FLAVOR : " + getValue("FLAVOR"));
        mData.add("BuildConfig.PACKAGE_NAME : " + getValue("PACKAGE_NAME"));
        mData.add("BuildConfig.VERSION_CODE : " + getValue("VERSION_CODE"));
        mData.add("BuildConfig.VERSION_NAME : " + getValue("VERSION_NAME"));
        mData.add("ScmVersion.SHA1 : 9f46b1d0e3316ab0c70dca2e866b44fa6df6c856");
        mData.add("BuildConfig.SHA1 : " + getValue("SHA1"));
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

    /**
     * Reads the named static field of BuildConfig; get(null) works because a static field needs no
     * instance. Any lookup or access failure keeps the placeholder, so a missing FLAVOR field
     * gives the row "BuildConfig.FLAVOR : Uknown".
     */
    private Object getValue(String field) {
        Object result = "Uknown";
        try {
            Field f = BuildConfig.class.getDeclaredField(field);
            f.setAccessible(true);
            result = f.get(null);
        } catch (NoSuchFieldException nsfe) {
            // OK
        } catch (IllegalAccessException iae) {
            // OK
        } catch (IllegalArgumentException ie) {
            // OK
        }
        return result;
    }

}
