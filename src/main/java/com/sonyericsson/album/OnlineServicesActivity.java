/*
 * Shows the social engine's online service plugins as a checkable list and lets the user switch
 * each one on or off. A CursorLoader queries the album URI for _id, name and enabled, and
 * onLoadFinished hands the cursor to a SimpleCursorAdapter. Its view binder fills each checkbox
 * row and stores a ViewTag holding the plugin id and its current state. A tap writes the flipped
 * state to the plugin URI on a worker thread, and a NOTIFY_CHANGE broadcast restarts the loader so
 * the list redraws. The receiver is registered in onResume and removed in onPause, and the
 * background bitmap follows the orientation.
 */
package com.sonyericsson.album;

import android.support.v7.app.ActionBar;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.util.OnlineUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lists the online service plugins from the album URI as a multiple-choice list. Tapping a row
 * writes the opposite of its "enabled" value back to that plugin's URI, and destroying the
 * activity starts a sync of each plugin that is switched on.
 */
public class OnlineServicesActivity extends AlbumActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Asset file names read by getBitmapFromAssets; portrait orientation uses the portrait image,
     * and every other orientation uses the landscape one.
     */
    private static final String BACKGROUND_ASSET_NAME_PORTRAIT = "tablet_portrait_bg.jpg";

    private static final String BACKGROUND_ASSET_NAME_LANDSCAPE = "tablet_landscape_bg.jpg";

    /**
     * The header TextView is fixed to this many lines whatever the length of its text.
     */
    private static final int NBR_OF_TEXT_LINES_IN_HEADER = 2;

    /**
     * Created in onCreate, registered only between onResume and onPause, and set to null in
     * onDestroy.
     */
    private BroadcastReceiver mSocialEngineBroadcastReceiver;

    /**
     * Starts with a null cursor; onLoadFinished and onLoaderReset replace it, and onDestroy reads
     * its last cursor to decide which plugins to sync.
     */
    private SimpleCursorAdapter mAdapter;

    private View mOnlineServicesView;

    /**
     * Used as the multiplier of the LightingColorFilter that tints the background bitmap.
     */
    private int mBackgroundColor;

    private Button mOkButton;

    private ListView mOnlineServicesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackgroundColor = getResources().getColor(R.color.online_services_background_color);

        // The content view is set before handleOrientationChange runs, so that getRootView reaches
        // the window's top view rather than this unattached layout.
        mOnlineServicesView = getLayoutInflater().inflate(R.layout.online_services, null, false);
        setContentView(mOnlineServicesView);
        handleOrientationChange(getResources().getConfiguration().orientation);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.semc_ab_solid_dark_holo));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.album_online_photos_header_txt);
        actionBar.setDisplayShowTitleEnabled(true);

        mOkButton = (Button) mOnlineServicesView.findViewById(R.id.confirm_online_services);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the name column is mapped, so the view binder is called for that column alone and
        // also sets the check state from enabled.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                null, new String[] {"name"},
                new int[] {android.R.id.text1}, 0) {
            @Override
            public long getItemId(int position) {
                // "_id" holds the plugin's authority, not a number, so a row's id is its position.
                return position;
            }
        };
        mAdapter.setViewBinder(mViewBinder);
        mOnlineServicesList = (ListView)mOnlineServicesView.findViewById(R.id.online_services_list);
        TextView header = new TextView(this);
        header.setLines(NBR_OF_TEXT_LINES_IN_HEADER);
        header.setText(R.string.album_online_photos_description_txt);
        int padding = Math.round(getResources().getDimension(
                R.dimen.online_services_listview_item_padding));
        header.setPadding(0, padding, 0, padding);
        // The header is not selectable and shifts list positions by one, so clicks read the
        // ViewTag from the row view instead of using the position.
        mOnlineServicesList.addHeaderView(header, null, false);

        // Posted so it runs after layout, when the action bar has a measured height; read directly
        // in onCreate, the height would still be zero.
        mOnlineServicesList.post(new Runnable() {
            @Override
            public void run() {
                int actionBarHeight = getSupportActionBar().getHeight();
                mOnlineServicesList.setPadding(0, actionBarHeight, 0, 0);
            }
        });

        mOnlineServicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Toggles the plugin's enabled state off the UI thread
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The tag was written at bind time, so enabled is the state shown when the
                        // row was drawn; a row bound with enabled 1 writes 0.
                        ViewTag tag = (ViewTag)view.getTag();
                        Uri uri = SocialEngineUriBuilder.getPluginUri(tag.pluginString);
                        ContentValues cv = new ContentValues();
                        cv.put("enabled", tag.enabled ? 0 : 1);
                        // The checkbox is not changed here; the row only redraws once a
                        // NOTIFY_CHANGE broadcast restarts the loader.
                        getContentResolver().update(uri, cv, null, null);
                    }
                }).start();
            }
        });

        mSocialEngineBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the whole plugin list under loader id 0, the same id that onResume uses.
                if ("com.sonyericsson.socialengine.NOTIFY_CHANGE".equals(intent.getAction())) {
                    getLoaderManager().restartLoader(0, null, OnlineServicesActivity.this);
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast restarts the loader while the
        // activity is paused.
        unregisterReceiver(mSocialEngineBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarting instead of initializing makes every resume run a fresh query.
        getLoaderManager().restartLoader(0, null, this);

        IntentFilter filter = new IntentFilter("com.sonyericsson.socialengine.NOTIFY_CHANGE");
        // With a data scheme in the filter, only broadcasts whose intent carries a content URI
        // match; an intent with no data does not.
        filter.addDataScheme("content");
        registerReceiver(mSocialEngineBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // On every destroy, each plugin listed as switched on gets its own sync request.
        Cursor plugins = mAdapter.getCursor();
        // An absent or empty cursor means no sync is requested.
        if (plugins != null && plugins.moveToFirst()) {
            do {
                if (plugins.getInt(plugins.getColumnIndexOrThrow("enabled")) == 1) {
                    OnlineUtils.syncSocialPlugin(plugins.getString(
                            plugins.getColumnIndexOrThrow("_id")), this, 0L, true);
                }
            } while (plugins.moveToNext());
        }
        super.onDestroy();

        mSocialEngineBroadcastReceiver = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection supplies exactly the three column names that the view binder and
        // onDestroy look up; with no selection or sort order, rows come in provider order.
        return new CursorLoader(this,
                SocialEngineUriBuilder.getAlbumUri(),
                new String[] {
                        "_id",
                        "name",
                        "enabled"},
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor; the adapter is attached to the list after the
        // first load and again on each later one.
        mAdapter.changeCursor(data);
        mOnlineServicesList.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading one that the loader is releasing.
        mAdapter.changeCursor(null);
    }

    /**
     * Column indexes are looked up on every call, and getColumnIndexOrThrow throws if the
     * projection lacks any of the three columns.
     */
    private final SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            final int idIdx = cursor.getColumnIndexOrThrow("_id");
            final int nameIdx = cursor.getColumnIndexOrThrow("name");
            final int enabledIdx = cursor.getColumnIndexOrThrow("enabled");

            boolean handled = true;
            if (columnIndex == nameIdx) {
                CheckedTextView textView = (CheckedTextView)view.findViewById(android.R.id.text1);
                String id = cursor.getString(idIdx);
                String name = cursor.getString(nameIdx);
                boolean enabled = cursor.getInt(enabledIdx) == 1;
                textView.setText(name);
                textView.setChecked(enabled);
                // The tag is set on every binding, so a reused view carries the current row.
                ViewTag tag = new ViewTag();
                tag.enabled = enabled;
                tag.pluginString = id;
                view.setTag(tag);
            } else {
                // Returning false lets SimpleCursorAdapter bind the column its default way; with
                // only name mapped, the adapter does not reach this branch.
                handled = false;
            }

            return handled;
        }
    };

    /**
     * Per-row state read by the click handler; pluginString holds the _id text that getPluginUri
     * receives.
     */
    private static final class ViewTag {
        private boolean enabled;

        private String pluginString;
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            // Home, the up arrow enabled in onCreate, closes the activity like the OK button does;
            // other items go to the superclass.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    handled = true;
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChange(newConfig.orientation);
    }

    private void handleOrientationChange(int orientation) {
        String backgroundAssetName = BACKGROUND_ASSET_NAME_LANDSCAPE;
        // Any value other than portrait, including an undefined orientation, gets the landscape
        // image.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            backgroundAssetName = BACKGROUND_ASSET_NAME_PORTRAIT;
        }
        // getBitmapFromAssets returns null when the asset cannot be read, and the drawable is
        // still created from that result.
        BitmapDrawable background = new BitmapDrawable(null,
                getBitmapFromAssets(backgroundAssetName));
        // The filter multiplies each channel by mBackgroundColor and adds 0, darkening the image
        // toward that color; a channel of 200 under a multiplier of 128 becomes 200*128/255, about
        // 100.
        background.setColorFilter(new LightingColorFilter(mBackgroundColor, 0));
        mOnlineServicesView.getRootView().setBackgroundDrawable(background);
    }

    /**
     * Returns null if opening or decoding fails; an error on close is ignored, so a bitmap already
     * decoded is still returned.
     */
    private Bitmap getBitmapFromAssets(String assetName) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = getResources().getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        return bitmap;
    }

}
