/*
 * Hosts the PicnicAdapter list and acts on taps. The two toggle rows flip a boolean in the default
 * SharedPreferences and then ask the adapter to redraw, which rereads the value for the check
 * mark. The purge row asks the shared AlbumCache to purge and reports the outcome in a toast from
 * the listener. The fragment and the adapter use the same preferences object, created in onCreate.
 */
package com.sonyericsson.album.debug.picnic;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.picnic.PicnicAdapter.Action;
import com.sonyericsson.album.decoder.AlbumCache;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;

/**
 * Fragment which provides lists of actions related to various Picnic debug options. Provides a
 * possibility to purge the cache, as well as switching backends etc.
 */
public class PicnicFragment extends ListFragment {

    private PicnicAdapter mAdapter;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sharing this instance with the adapter means both read and write the same store.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAdapter = new PicnicAdapter(getActivity(), mPrefs);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Action action = mAdapter.getItem(position);
        final Context context = getActivity();
        switch (action) {
            case CACHE_FILE_BACKEND:
                String prefKey =
                        context.getString(R.string.debug_prefs_use_picnic_file_cache);
                // This default must match PicnicAdapter's default for the key, or the first tap
                // would flip a value other than the one shown.
                boolean checked = mPrefs.getBoolean(prefKey, true);
                // apply() writes to disk later but updates the in-memory value at once, so the
                // redraw below already sees the new state.
                mPrefs.edit().putBoolean(prefKey, !checked).apply();
                Toast.makeText(context, "Restart application for changes to take effect.",
                        Toast.LENGTH_LONG).show();
                // Makes the row reread the preference so its check mark follows the stored value.
                mAdapter.notifyDataSetChanged();
                break;
            case USE_NATIVE_LIBRARIES:
                prefKey =
                        context.getString(R.string.debug_prefs_use_picnic_natives);
                // An unset native libraries flag counts as off here, matching the adapter, so a
                // first tap turns it on.
                checked = mPrefs.getBoolean(prefKey, false);
                mPrefs.edit().putBoolean(prefKey, !checked).apply();
                Toast.makeText(context, "Restart application for changes to take effect.",
                        Toast.LENGTH_LONG).show();
                mAdapter.notifyDataSetChanged();
                break;
            case PURGE_CACHE:
                // The listener callbacks use the captured context to show their toasts after the
                // purge finishes.
                final AlbumCache cache = AlbumCache.getInstance(context);
                cache.purge(new ImageCache.TaskListener() {
                    @Override
                    public void onPicnicTaskSuccess() {
                        Toast.makeText(context, "Successfully purged picnic cache",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPicnicTaskFail(ErrorInfo errorInfo) {
                        // Logs the failure message and its throwable before the user sees the
                        // short failure toast.
                        Logger.w("Picnic cache failed to purge: " + errorInfo.getMessage(),
                                errorInfo.getThrowable());
                        Toast.makeText(context, "Failed to purge picnic cache",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                // Do nothing.
        }
    }
}
