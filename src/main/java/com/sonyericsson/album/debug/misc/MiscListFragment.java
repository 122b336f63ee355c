/*
 * Shows the Misc debug options and applies a row's change when the row is tapped. Each tap changes
 * the source behind that row: the in-memory flag and dependency negation set, a default shared
 * preference, or the enabled setting of MarkInMigrationService. It then calls notifyDataSetChanged
 * so that MiscAdapter reads the new state back. The adapter and this fragment use the same
 * preferences instance, created in onCreate from the hosting activity.
 */
package com.sonyericsson.album.debug.misc;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.dependency.DependencyNegationSet;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.album.cinema.service.MarkInMigrationService;

/**
 * List fragment for Misc tab in debug options.
 */
public class MiscListFragment extends ListFragment {
    private Context mContext;

    private MiscAdapter mAdapter;

    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAdapter = new MiscAdapter(mContext, mPrefs);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MiscAdapter.Action action = mAdapter.getItem(position);
        switch (action) {
            case ACT_AS_THIRD_PARTY_DEVICE:
                // The flag lives only in the enum constant, which is why the toast warns that it
                // is lost when the process dies.
                action.setBool(!action.getBool());
                if (action.getBool()) {
                    Toast.makeText(
                            mContext,
                            "Changes are not persisted on disk. "
                                    + "As soon as the process is killed, the changes are reverted.",
                            Toast.LENGTH_LONG).show();
                    disableProprietaryDependencies();
                } else {
                    // Turning the option off clears the whole negation set rather than undoing
                    // each toggle.
                    DependencyNegationSet.clear();
                }
                break;
            case CHANGE_COLOR_OF_FASTVIEW:
                String key = mContext.getString(R.string.debug_prefs_fastview_change_color);
                boolean flag = mPrefs.getBoolean(key, false);
                // apply updates the in-memory preferences at once, so the rebind below already
                // sees the flipped value.
                mPrefs.edit().putBoolean(key, !flag).apply();
                break;
            case CINEMA_MIGRATOIN_SERVICE:
                // Uses the value MiscAdapter last computed. If the service counted as available it
                // is disabled; otherwise it goes back to its default state, which the adapter
                // treats as available. DONT_KILL_APP keeps the process running after the change.
                int state = action.getBool() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                getActivity().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(mContext, MarkInMigrationService.class), state,
                        PackageManager.DONT_KILL_APP);
                break;
            default:
                break;
        }
        // Rebinding the rows is what refreshes the cinema row's stored value from the package
        // manager before the next tap.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles, in the negation set, each AlbumDependency that is marked proprietary and that
     * DependencyManager reports as available for this activity.
     */
    private void disableProprietaryDependencies() {
        Activity activity = getActivity();
        for (AlbumDependency dependency : AlbumDependency.values()) {
            if (dependency.isProprietary() && DependencyManager.isAvailable(activity, dependency)) {
                DependencyNegationSet.toggle(dependency);
            }
        }
    }
}
