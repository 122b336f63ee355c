package com.sonyericsson.album.util.permission;

import android.content.Context;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.List;

/**
 * A simple adapter implementation used to set up a list of rationales.
 */
public class RationalesAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private List<PermissionInfo> mPermissions;
    private final int mRequestCode;

    /**
     * Creates a new instance of the adapter.
     *
     * @param context The context to use when creating views.
     * @param requestCode The request code for the list of permissions.
     */
    public RationalesAdapter(Context context, int requestCode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRequestCode = requestCode;
    }

    /**
     * Assign a new collection of permissions to the adapter.
     *
     * @param permissions The permissions to show.
     */
    public void setPermissions(List<PermissionInfo> permissions) {
        // The first list passed is kept by reference. Later calls copy into that same list.
        if (mPermissions != null) {
            mPermissions.clear();
            mPermissions.addAll(permissions);
        } else {
            mPermissions = permissions;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mPermissions != null) ? mPermissions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null when no list has been set. getView then leaves the row's text unchanged.
        return (mPermissions != null) ? mPermissions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the given row when there is one. Both text views are always set for a non-null
        // item, so no old text remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_permission_rationale, parent, false);
        }

        TextView permissionNameView = (TextView) convertView.findViewById(R.id.permission_name_view);
        TextView permissionRationaleView = (TextView) convertView.findViewById(
                R.id.permission_rationale_view);

        PermissionInfo permission = (PermissionInfo) getItem(position);
        if (permission != null) {
            permissionNameView.setText(RuntimePermissions.getLabel(mContext, permission));
            // The rationale text depends on the request code, so the same permission can explain
            // differently per feature.
            String rationaleText = AlbumRuntimePermissions.getRationaleText(mContext, mRequestCode,
                    permission);
            // Hidden when there is no text, so an empty line does not take up space.
            permissionRationaleView.setVisibility(
                    (TextUtils.isEmpty(rationaleText)) ? View.GONE : View.VISIBLE);
            permissionRationaleView.setText(rationaleText);
        }

        return convertView;
    }
}
