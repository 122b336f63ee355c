/*
 * Draws each Server as a two-row checked item, with the name as the title and the URL as the
 * subtitle. The check mark is set on rows whose URL equals the currently stored base URL. Row
 * views are reused through convertView.
 */
package com.sonyericsson.album.debug.socialcloud.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialcloud.SocialCloudServer;

import java.util.ArrayList;
import java.util.List;

public class SocialCloudServerAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Filled once from Server.values(), so positions follow the enum order.
     */
    private final List<Server> mServers;

    public SocialCloudServerAdapter(Context context) {
        mContext = context;
        mServers = new ArrayList<Server>();
        for (Server server : Server.values()) {
            mServers.add(server);
        }
    }

    @Override
    public int getCount() {
        return mServers.size();
    }

    @Override
    public Server getItem(int position) {
        return mServers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but not attaching lets the row take the list's layout
            // parameters.
            itemView = inflater.inflate(R.layout.list_item_debug_checked_item_two_rows, parent, false);
        }
        final Server server = mServers.get(position);
        CheckedTextView title = (CheckedTextView) itemView.findViewById(R.id.list_item_row_title);
        title.setText(server.getName());
        // The check state is worked out again on every bind from the stored base URL. A server
        // whose URL is null, such as CUSTOM before an address is entered, compares unequal and
        // stays unchecked.
        boolean selected = SocialCloudServer.getBaseUrl(mContext).equals(server.getUrl());
        title.setChecked(selected);
        TextView subtitle = (TextView) itemView.findViewById(R.id.list_item_row_subtitle);
        // Shows an empty subtitle when the URL is null.
        subtitle.setText(server.getUrl());
        return itemView;
    }

}
