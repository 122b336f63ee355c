/*
 * Lists every NPAM environment and, when a row is tapped, hands that environment to NpamSwitcher.
 * The switch finishes through a callback. If it reports that the account was removed, or that
 * there was none, and the fragment is still attached, a toast names the new environment string and
 * the list is redrawn so the check mark moves to the chosen row.
 */
package com.sonyericsson.album.debug.npam;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

/**
 * A fragment to change the {@code NPAM} environment.
 */
public class ChangeNpamEnvironmentFragment extends ListFragment {

    private NpamAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new NpamAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final NpamEnvironment environment = mAdapter.getItem(position);
        changeEnvironment(environment);
    }

    private void changeEnvironment(final NpamEnvironment environment) {
        NpamSwitcher.changeEnvironment(getActivity(), environment, new NpamSwitcher.NpamChangedCallback() {
            @Override
            public void onNpamEnvironmentChanged(boolean correctlyRemovedAccounts) {
                // Account removal can finish after the fragment has left its activity, so
                // getActivity() may be null here; in that case no toast or refresh is done.
                if (correctlyRemovedAccounts && getActivity() != null) {
                    Toast.makeText(getActivity(),
                            "Npam environment was changed to " + environment.getEnvironment(), Toast.LENGTH_LONG)
                            .show();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
