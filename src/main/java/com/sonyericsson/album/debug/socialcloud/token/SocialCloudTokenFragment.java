/*
 * Debug list over SocialCloudServiceAdapter that lets a tester damage a service's stored token. A
 * tap appends a suffix to an existing token. A long press sets the expire time to 1 and resets the
 * service's sync timer. Both gestures then notify the adapter, so the rows re-read token and
 * expiry state. A non-selectable header explains the two gestures.
 */
package com.sonyericsson.album.debug.socialcloud.token;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;

/**
 * Debug fragment that shows what services a user has authorized and if they
 * are expired or not.
 */
public class SocialCloudTokenFragment extends ListFragment implements OnItemLongClickListener {

    private SocialCloudServiceAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SocialCloudServiceAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);
        TextView headerView = new TextView(getActivity());
        headerView.setText("Press: Set invalid token\nLong press: Sets lowest possible expire time "
                + "and cleans sync time for service to auto sync upon entering service");
        // Adding a header shifts list positions by one, which is why the click handlers resolve
        // items through the ListView rather than the adapter directly.
        listView.addHeaderView(headerView, null, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the header-wrapping adapter, so position 1 maps to the
        // first authority and position 0 is the header.
        String authority = (String)parent.getItemAtPosition(position);
        // Set expire time to be really old.
        ServiceTokenHandler handler = ServiceTokenHandlerFactory.create(authority,
                getActivity().getApplicationContext());
        // 1 ms past the epoch, the smallest positive time, so any current clock time lies after
        // it.
        handler.setExpireTime(1L);
        Toast.makeText(getActivity(), "Setting the lowest possible expire time!",
                Toast.LENGTH_LONG).show();

        // Reset timer
        PrefsManagedTimerLoaderFactory.create(getActivity(), authority).reset();
        mAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so onListItemClick does not also fire and change
        // the token.
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ServiceTokenHandler handler = ServiceTokenHandlerFactory.create(
                (String)l.getItemAtPosition(position),
                getActivity().getApplicationContext());
        String token = handler.getToken();

        if (TextUtils.isEmpty(token)) {
            Toast.makeText(getActivity(), "No token available!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Setting bad token!", Toast.LENGTH_LONG).show();
            // Only a non-empty token is altered; the suffix keeps the original value as a prefix
            // but makes the stored token differ from the one held before.
            handler.setToken(token + "trams");
            mAdapter.notifyDataSetChanged();
        }
    }
}
