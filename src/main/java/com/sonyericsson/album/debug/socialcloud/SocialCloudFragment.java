/*
 * Shows the social cloud debug menu and opens a sub-screen for the tapped action. It does this
 * through the callback of the host activity, which is stored when the fragment attaches.
 */
package com.sonyericsson.album.debug.socialcloud;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.album.debug.DebugOptionsFragment;
import com.sonyericsson.album.debug.socialcloud.server.ChangeSocialCloudServerFragment;
import com.sonyericsson.album.debug.socialcloud.token.SocialCloudTokenFragment;

public class SocialCloudFragment extends ListFragment {

    private SocialCloudAdapter mAdapter;

    private DebugOptionsFragment.OptionsFragmentCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SocialCloudAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OptionsFragmentCallback, or this cast throws
        // ClassCastException when the fragment attaches.
        mCallback = (DebugOptionsFragment.OptionsFragmentCallback) activity;
        super.onAttach(activity);
    }
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final SocialCloudAdapter.Action action = mAdapter.getItem(position);
        // Each action hands a new sub-fragment to the activity callback, which decides how to show
        // it.
        switch (action) {
            case INVALIDATE_TOKENS:
                mCallback.onFragmentClicked(new SocialCloudTokenFragment());
                break;
            case CHANGE_SERVER:
                mCallback.onFragmentClicked(new ChangeSocialCloudServerFragment());
                break;
            default:
                break;
        }
    }
}
