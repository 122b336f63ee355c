/*
 * Shows the build-information rows by attaching a new BuildInfoAdapter to the list when the
 * fragment is created.
 */
package com.sonyericsson.album.debug.buildinfo;

import android.app.ListFragment;
import android.os.Bundle;

/**
 * Fragment listing build information.
 */
public class BuildInfoFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new BuildInfoAdapter(getActivity()));
    }

}
