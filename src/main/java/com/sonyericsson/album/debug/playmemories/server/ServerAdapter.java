/*
 * Shows each server constant as a two-line checkable row, with the name as the title and the
 * current address as the subtitle. The check mark goes on any row whose address equals the base
 * address currently in use. Because the custom entry's address can change, both texts and the
 * check state are read fresh in every getView call.
 */
package com.sonyericsson.album.debug.playmemories.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;

import java.util.ArrayList;
import java.util.List;

public class ServerAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Server> mServers;

    public ServerAdapter(Context context) {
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

        // A recycled row is reused when one is given; otherwise the two-row layout is inflated
        // unattached, since the list view attaches it itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_debug_checked_item_two_rows,
                    parent, false);
        }
        Server server = mServers.get(position);

        CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.list_item_row_title);
        textView.setText(server.getName());
        // This is string equality against the active base address, so a fixed entry and a custom
        // entry holding the same address are both checked.
        textView.setChecked(PlayMemoriesServer.getBaseUrl(mContext).equals(server.getUrl()));

        TextView subTitleTextView = (TextView) convertView.findViewById(R.id.list_item_row_subtitle);
        subTitleTextView.setText(server.getUrl());
        return convertView;
    }

}
