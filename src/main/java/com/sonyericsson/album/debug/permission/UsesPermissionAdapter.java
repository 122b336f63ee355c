/*
 * Shows each Permission as a single-line list row. The row text is the permission name, its color
 * comes from DebugPermissionUtil.getColor for the protection level, and it is set in italics when
 * the permission is not granted. The array is copied at construction, so each position keeps the
 * same permission for the adapter's lifetime.
 */
package com.sonyericsson.album.debug.permission;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter for the usesPermission.
 */
public class UsesPermissionAdapter extends BaseAdapter {

    private final Context mContext;
    private final Permission[] mPermissions;

    /**
     * Creates a UsesPermissionAdapter.
     *
     * @param context A context.
     * @param permissions The permissions that will be displayed.
     */
    public UsesPermissionAdapter(Context context, Permission[] permissions) {
        mContext = context;
        // The copy means later changes to the caller's array cannot shift rows under the list.
        mPermissions = permissions.clone();
    }

    @Override
    public int getCount() {
        return mPermissions.length;
    }

    @Override
    public Permission getItem(int position) {
        return mPermissions[position];
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id, because the copied array never changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Permission permission = mPermissions[position];

        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of simple_list_item_1 is a TextView, and the cast below relies on that.
            view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        final TextView textView = (TextView) view;
        textView.setText(permission.getName());
        textView.setTextColor(DebugPermissionUtil.getColor(permission.getProtectionLevel()));
        if (!permission.isGranted()) {
            textView.setTypeface(null, Typeface.ITALIC);
        } else {
            // A recycled row may still be italic from a permission that was not granted, so
            // granted rows reset the style explicitly.
            textView.setTypeface(null);
        }

        return view;
    }
}
