/*
 * Lists the screen configuration info supplied by its adapter.
 */
package com.sonyericsson.album.debug.screenconfig;

import android.app.ListFragment;
import android.os.Bundle;

public class ScreenConfigInfoFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ScreenConfigInfoAdapter(getActivity()));
    }

}
