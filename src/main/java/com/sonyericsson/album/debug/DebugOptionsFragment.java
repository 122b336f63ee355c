/*
 * Lists the debug options from its adapter and, when one is clicked, builds a new instance of that
 * option's fragment class and hands it to the host activity through OptionsFragmentCallback.
 */
package com.sonyericsson.album.debug;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Fragment that lists the available debug options.
 */
public class DebugOptionsFragment extends ListFragment {
    public static final String TAG = "DebugOptionsFragment";
    private OptionsFragmentCallback mCallback;
    private DebugOptionsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new DebugOptionsAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OptionsFragmentCallback; otherwise this cast throws
        // ClassCastException on attach.
        mCallback = (OptionsFragmentCallback)activity;
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // newInstance needs a public no-argument constructor on the fragment class; if
            // creation fails, the click crashes with a RuntimeException instead of being ignored.
            mCallback.onFragmentClicked(mAdapter.getItem(position).getFragment().newInstance());
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("Failed to instantiate fragment class", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate fragment class", e);
        }
    }

    /**
     * Callback used by DebugOptionsFragment.
     */
    public interface OptionsFragmentCallback {
        /**
         * An option in the DebugOptionsFragment has been clicked.
         * @param fragment new fragment to show.
         */
        public void onFragmentClicked(Fragment fragment);
    }
}
