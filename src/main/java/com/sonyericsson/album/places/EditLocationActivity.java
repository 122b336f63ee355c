/*
 * Shows the geotag of one or more media items on a map and, in edit mode, lets the user move a
 * single marker and save the new position back to the items. onCreate picks the URI list and
 * editability from the intent action, builds MarkerStorage, the map and a SingleMarkerOverlay, and
 * posts a reload message. UpdateHandler forwards that message to handleMessage, which runs
 * LoadPointsFromDBTask: it builds the pin view for the first item, clusters every item and then
 * requests the thumbnail and positions the map. A place search through the SearchView and
 * GeoSearch recenters the map. OK may first ask for SD card access, then UpdateDbTask writes the
 * overlay's current point to every clustered item and finishes.
 */
package com.sonyericsson.album.places;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sonyericsson.album.AlbumMapActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.ImageRequestBuilder;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dialogs.SearchDialog;
import com.sonyericsson.album.dialogs.SearchDialogAdapter;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayView;
import com.sonyericsson.album.places.overlay.OverlayDimensions;
import com.sonyericsson.album.places.overlay.PointChangedListener;
import com.sonyericsson.album.places.overlay.ResourceFactory;
import com.sonyericsson.album.places.overlay.SingleMarkerOverlay;
import com.sonyericsson.album.places.search.GeoSearch;
import com.sonyericsson.album.places.search.SuggestionsProvider;
import com.sonyericsson.album.places.storage.ClusterHolder;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.selection.EditGeoTagExecutorAction;
import com.sonyericsson.album.tracker.IddScreenTracker;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.MapUtils;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditLocationActivity extends AlbumMapActivity implements SearchView.OnQueryTextListener {

    /**
     * Request code passed to Utils.requestSdAccessPermissionIfNecessary and matched again in
     * onActivityResult, so saving resumes once access has been granted.
     */
    private static final int STORAGE_ACCESS_RESULT_EDIT_LOCATION = 1000;

    // This value is used when clustering with distances.
    // The value is intended to mean all markers.
    private static final int DUMMY_DISTANCE = 10000000;
    /**
     * Selection for the SuggestionsProvider query; the typed text is bound as its only argument.
     */
    private static final String SEARCH_SELECTION = "text=?";
    private MapView mMapView;
    private int mDefaultZoomLevel;
    /**
     * The single marker overlay; its current point is the position UpdateDbTask saves.
     */
    private SingleMarkerOverlay mOverlay;
    private UpdateHandler mHandler;
    /**
     * The only message id handleMessage accepts; any other what value throws there.
     */
    private static final int MSG_RELOAD_ITEMS_FROM_DB = 0;
    private View mOkCancelPanel;
    /**
     * Thumbnail cache; closed and set to null in onDestroy, so LoadPointsFromDBTask.onPostExecute
     * checks it for null before requesting an image.
     */
    private ImageCache mDecoder;
    private SearchDialog mSearchDialog;
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private CursorAdapter mSuggestionsAdapter;
    private GeoSearch mGeoSearch;
    private MarkerStorage mStorage;
    private ImageCache.ImageListener mMediaLoaderListener;
    /**
     * Most recent load task, kept so onDestroy can cancel it; each reload overwrites it.
     */
    private AsyncTaskWrapper<Void, Void, MarkerOverlayView> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The media store wrapper is only set up with permissions; without them onResume finishes
        // the activity before anything is loaded.
        if (mPermissionsAllowed) {
            SomcMediaStoreWrapper.init(getApplicationContext());
        }
        setContentView(R.layout.edit_location);
        // Unhandled typed keys start a local search instead of being dropped.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        mOkCancelPanel = findViewById(R.id.edit_location_ok_cancel_panel);
        View okButton = mOkCancelPanel.findViewById(R.id.confirm_edit_location_button_ok);
        // The request object is the MarkerOverlayView passed in
        // LoadPointsFromDBTask.onPostExecute, so other objects are ignored.
        mMediaLoaderListener = new ImageCache.ImageListener() {
            @Override
            public void onImageRetrieveSuccess(DecodedImage image, Object object) {
                if(object instanceof MarkerOverlayView) {
                    DecodedImage img;
                    // Non-square images go through ImageUtil.cropToSquare before becoming the pin
                    // thumbnail; square images are used as they are.
                    if (image.getWidth() != image.getHeight()) {
                        img = ImageUtil.cropToSquare(image);
                    } else {
                        img = image;
                    }
                    ((MarkerOverlayView)object).setThumb(img);
                    // postInvalidate schedules a redraw and may be called from any thread.
                    mMapView.postInvalidate();
                }
            }

            @Override
            public void onImageRetrieveFail(ErrorInfo errorInfo, Object object) {
                if(object instanceof MarkerOverlayView) {
                    ((MarkerOverlayView) object).setMediaMissing(true);
                    mMapView.postInvalidate();
                }
            }
        };

        mDecoder = AlbumCache.getInstance(this);

        // Rows show the "text" column in a plain list item; the adapter starts with no cursor and
        // gets one from the filter provider as the user types.
        mSuggestionsAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null,
                new String[]{ "text"},
                new int[]{android.R.id.text1}, 0);
        // Each filter pass queries SuggestionsProvider with the typed text bound to text=?; for
        // "Lon" the arguments are just {"Lon"}.
        mSuggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence query) {
                String text = String.valueOf(query);
                String[] args = {text};
                ContentResolver cr = getContentResolver();

                return QueryWrapper.query(cr, SuggestionsProvider.CONTENT_URI, null,
                        SEARCH_SELECTION, args);
            }
        });

        Intent intent = getIntent();
        final String action = intent.getAction();

        mGeoSearch = new GeoSearch(this, new GeoSearch.Callback() {
            @Override
            public void onSearchComplete(String locationName, List<Address> result) {
                // The number of results decides the reaction: none gives a toast naming the
                // location, one recenters directly, more open a chooser dialog.
                switch (result.size()) {
                    case 0:
                        String msg = getResources().getString(R.string.album_toast_search_no_result_txt, locationName);
                        Toast.makeText(EditLocationActivity.this, msg, Toast.LENGTH_LONG).show();
                        break;

                    case 1:
                        Address address = result.get(0);
                        // Degrees become integer microdegrees by scaling by 1E6 and truncating, so
                        // 51.5 becomes 51500000.
                        GeoPoint point = new GeoPoint((int)(address.getLatitude() * 1E6), (int)(address.getLongitude() * 1E6));

                        setMapViewPoint(point);
                        break;

                    default:
                        final SearchDialogAdapter adapter = new SearchDialogAdapter(EditLocationActivity.this, result);
                        adapter.setOnClickListener(new SearchDialogAdapter.OnClickListener() {
                            @Override
                            public void onClick(int position) {
                                Address address = adapter.getItem(position);
                                GeoPoint point = new GeoPoint((int)(address.getLatitude() * 1E6), (int)(address.getLongitude() * 1E6));
                                setMapViewPoint(point);
                                // mSearchDialog is assigned just below, before any row can be
                                // clicked.
                                mSearchDialog.dismiss();
                            }
                        });
                        // Kept in a field so onDestroy can dismiss it.
                        mSearchDialog = SearchDialog.createDialog(EditLocationActivity.this, adapter);
                        mSearchDialog.show();
                        break;
                }
            }

            @Override
            public void onSearchFailed(String locationName) {
                String msg = getResources().getString(R.string.album_toast_search_error_txt);
                Toast.makeText(EditLocationActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });

        final List<Uri> list;
        final boolean editable;
        // Edit mode takes the URI list from the extra and makes the marker draggable.
        if (action.equals("com.sonyericsson.album.intent.action.EDIT_LOCATION")) {
            list = intent.getParcelableArrayListExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS");
            editable = true;
        } else if (action.equals("com.sonyericsson.album.intent.action.SHOW_ON_MAP")) {
            // Wrap the single URI in a list for MarkerStorage
            Uri uri = intent.getData();
            list = new ArrayList<Uri>();
            list.add(uri);
            // Show mode is read-only, so the OK/Cancel panel is hidden until the edit option is
            // chosen.
            mOkCancelPanel.setVisibility(View.GONE);
            editable = false;
        } else {
            // Any other action is rejected.
            throw new IllegalArgumentException("Did not recognize intent action");
        }

        // Only the edit branch can yield null here, when the extra is missing; the show branch
        // always builds a list.
        if (list == null) {
            throw new IllegalArgumentException("URI is not set!");
        }

        mStorage = new MarkerStorage(getApplicationContext(), list);

        Resources resources = getResources();

        // The map is created in code and inserted at index 0 of the layout, so the other children
        // such as the OK/Cancel panel are drawn above it.
        mMapView = MapViewFactory.createMapView(this);

        ViewGroup parent = (ViewGroup) findViewById(R.id.places_layout);
        parent.addView(mMapView, 0);

        mDefaultZoomLevel = resources.getInteger(R.integer.places_default_zoom_level);
        mOverlay = new SingleMarkerOverlay(this, resources.getInteger(R.integer.vibration_length));
        mOverlay.setEditable(editable);

        mMapView.getOverlays().add(mOverlay);

        // The OK button is enabled as soon as the user moves the marker.
        mOverlay.setListener(new PointChangedListener() {
            @Override
            public void onPointChanged() {
                okButton.setEnabled(true);
            }
        });

        mHandler = new UpdateHandler(this);
        // The first load is only queued when permissions are granted.
        if (mPermissionsAllowed) {
            mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB).sendToTarget();
        }
        setupActionBar(getActionBar());

        BarUtils.setDefaultSystemUiVisibility(this, parent.getRootView(), false);
        BarUtils.setNavigationBarPadding(getResources().getConfiguration(), mOkCancelPanel, this);
        setSystemUi(true, true, getResources().getConfiguration());

        ColorRecentUtils.applyColorToRecentView(this);
        // Removing the window background stops it from being painted under the full-screen map.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without permissions the activity closes here; onCreate skipped the load for the same
        // reason.
        if (!mPermissionsAllowed) {
            finish();
            return;
        }
        IddScreenTracker.startTrackingScreen(Screen.EDIT_LOCATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending load so its callbacks do not touch the fields released below.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        // Overlays are cleared and the map detached before the overlay itself is destroyed.
        List<Overlay> overlays = mMapView.getOverlays();
        if (overlays != null) {
            overlays.clear();
        }

        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
        }

        ViewGroup parent = (ViewGroup) findViewById(R.id.places_layout);
        parent.removeView(mMapView);

        if (mSearchView != null) {
            mSearchView.clearFocus();
            cleanupSearchView(mSearchView);
            mSearchView = null;
        }

        mOverlay.setListener(null);
        mOverlay.destroy();
        mOverlay = null;

        mStorage.clear();

        if (mDecoder != null) {
            mDecoder.close();
            mDecoder = null;
            mMediaLoaderListener = null;
        }

        if (mGeoSearch != null) {
            mGeoSearch.cancelCurrent();
            mGeoSearch.setListener(null);
            mGeoSearch = null;
        }
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnActionExpandListener(null);
            mSearchMenuItem = null;
        }

        if (mHandler != null) {
            // Drops any queued reload message so handleMessage is not called after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Closes the last suggestions cursor, which the adapter still holds.
        Cursor cursor = mSuggestionsAdapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        mSuggestionsAdapter.setFilterQueryProvider(null);
        mSuggestionsAdapter = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stays full screen unless the search field is expanded, matching what the expand listener
        // set.
        boolean fullscreen = mSearchMenuItem == null || !mSearchMenuItem.isActionViewExpanded();
        BarUtils.setNavigationBarPadding(getResources().getConfiguration(), mOkCancelPanel, this);
        setSystemUi(fullscreen, true, newConfig);
    }

    private void showHint() {
        final String toastText = getResources().getString(R.string.album_toast_edit_geotag_txt);
        Toast.makeText(EditLocationActivity.this, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread because UpdateHandler is created there in onCreate; each reload
     * starts a fresh task and replaces mTask.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RELOAD_ITEMS_FROM_DB:
                mTask = new LoadPointsFromDBTask().execute();
                break;

            default:
                throw new IllegalArgumentException("Cannot handle message with: " + msg.what);
        }
    }

    /**
     * Any earlier dialog with the same tag is removed first. Continue dismisses and shows the
     * hint, Cancel cancels the dialog, and a cancel finishes the activity. commitAllowingStateLoss
     * lets it be shown even after the state has been saved.
     */
    private void showAlertDialog(String title, String message, String positiveButton) {
        FragmentTransaction ft = DialogHelper.removeOldAndAddNewFragmentToBackStack(getFragmentManager(), "alert_dialog");
        AlertDialogFragment dialog = new AlertDialogFragment.Builder()
            .setTitle(title)
            .setMessage(message)
            .setPositiveButtonText(positiveButton)
            .setPositiveClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showHint();
                }
            })
            .setNegativeButtonText(getString(R.string.gui_cancel_txt))
            .setNegativeClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setFinishActivityOnCancel(true)
            .create();
        ft.add(dialog, "alert_dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces an earlier progress dialog. Cancelling it finishes the activity, and
     * UpdateDbTask.onPostExecute dismisses it by the same tag.
     */
    private void showProgressDialog(int messageResource) {
        FragmentTransaction ft = DialogHelper.removeOldAndAddNewFragmentToBackStack(getFragmentManager(), "progress_dialog");
        ProgressDialogFragment dialog = new ProgressDialogFragment.Builder()
            .setMessage(getString(messageResource))
            .setCancelable(true)
            .setProgressStyle(ProgressDialog.STYLE_SPINNER)
            .setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            })
            .create();
        dialog.show(ft, "progress_dialog");
    }

    /**
     * Looks for the first item whose file needs document-provider processing and keeps that path.
     * With three items where the second needs it, the loop stops at index 1. If no item needs it,
     * or Utils reports that no access request was started, saving begins now. Otherwise saving
     * waits for onActivityResult.
     */
    public void onOkClicked(View view) {
        boolean hasPickedDoc = false;
        String path = "";
        for (int t = 0, n = mStorage.size(); t < n; ++t) {
            MarkerItem marker = mStorage.getMarker(t);
            if (marker != null) {
                path = marker.getPath();
                File file = new File(path);
                if (DocumentProviderUtils.needDocumentProcessing(file)) {
                    hasPickedDoc = true;
                    break;
                }
            }
        }

        if (!hasPickedDoc
                || !Utils.requestSdAccessPermissionIfNecessary(this, path, STORAGE_ACCESS_RESULT_EDIT_LOCATION)){
            executeUpdateDbTask();
        }
    }

    /**
     * In edit mode Cancel just closes. In show mode it turns editing off, hides the panel and
     * reloads so the pin is rebuilt from the stored items instead of the moved position.
     */
    public void onCancelClicked(View view) {
        final String action = getIntent().getAction();
        if (action.equals("com.sonyericsson.album.intent.action.EDIT_LOCATION")) {
            finish();
        } else {
            mOverlay.setEditable(false);
            mOkCancelPanel.setVisibility(View.GONE);
            mHandler.obtainMessage(MSG_RELOAD_ITEMS_FROM_DB, null).sendToTarget();
            mMapView.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Switches show mode into editing: the marker becomes draggable and the panel and
            // search item appear.
            case R.id.option_places_edit_geotag:
                mOverlay.setEditable(true);
                mOkCancelPanel.setVisibility(View.VISIBLE);
                mSearchMenuItem.setVisible(true);

                mMapView.invalidate();

                return true;

            case R.id.option_places_search:
                onSearchRequested();

                return true;

            case R.id.option_places_satellite_view:
                mMapView.setSatellite(true);

                return true;

            case R.id.option_places_classic_view:
                mMapView.setSatellite(false);

                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Satellite and classic items are mutually exclusive. Edit appears only while not editable,
     * search only while editable, and add geotag is always hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showSat = !mMapView.isSatellite();
        MenuItem item = menu.findItem(R.id.option_places_satellite_view);
        item.setVisible(showSat);

        item = menu.findItem(R.id.option_places_classic_view);
        item.setVisible(!showSat);

        item = menu.findItem(R.id.option_places_edit_geotag);
        boolean editEnabled = !mOverlay.isEditable();
        item.setVisible(editEnabled);

        item = menu.findItem(R.id.option_places_search);
        item.setVisible(mOverlay.isEditable());

        item = menu.findItem(R.id.option_places_add_geotag);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be rebuilt, so the old search view and item are detached from their
        // listeners before new ones are inflated.
        menu.clear();

        if (mSearchView != null) {
            cleanupSearchView(mSearchView);
        }
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnActionExpandListener(null);
        }

        getMenuInflater().inflate(R.menu.places_options_menu, menu);

        mSearchMenuItem = menu.findItem(R.id.option_places_search);

        MenuItem.OnActionExpandListener l = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding search leaves full screen; collapsing restores it.
                setSystemUi(false, true, getResources().getConfiguration());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ActionBar actionBar = getActionBar();
                actionBar.setDisplayShowHomeEnabled(true);

                // Hide the home button again once the pending messages
                // on the main looper have been handled.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getActionBar().setDisplayShowHomeEnabled(false);
                    }
                });
                setSystemUi(true, true, getResources().getConfiguration());
                return true;
            }
        };
        mSearchMenuItem.setOnActionExpandListener(l);

        mSearchView = (SearchView)mSearchMenuItem.getActionView();
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getResources().getString(R.string.album_places_search_hint_txt));
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        final String action = getIntent().getAction();
        // Search starts hidden in show mode; the edit option makes it visible.
        if (action.equals("com.sonyericsson.album.intent.action.SHOW_ON_MAP")) {
            mSearchMenuItem.setVisible(false);
        }

        mSearchView.setSuggestionsAdapter(mSuggestionsAdapter);
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the "text" column at the clicked position and submits it as the query,
                // which goes on to onQueryTextSubmit.
                Cursor c = mSuggestionsAdapter.getCursor();
                if (c.moveToPosition(position)) {
                    int index = c.getColumnIndexOrThrow("text");
                    String text = c.getString(index);
                    mSearchView.setQuery(text, true);
                    return true;
                } else {
                    return false;
                }
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Any search still running is cancelled first, so only the latest query's callback
        // recenters the map.
        mSearchView.clearFocus();
        mGeoSearch.cancelCurrent();
        mGeoSearch.search(query, true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the text change to SearchView's default handling.
        return false;
    }

    /**
     * Recenters at the default zoom; used for search results.
     */
    private void setMapViewPoint(GeoPoint point) {
        MapController mapController = mMapView.getController();
        mapController.setZoom(mDefaultZoomLevel);
        mapController.setCenter(point);
    }

    /**
     * The first search key press expands the search field; once expanded, a non-empty query is
     * submitted again. An empty query is consumed without effect.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchMenuItem != null) {
            if (!mSearchMenuItem.isActionViewExpanded()) {
                mSearchMenuItem.expandActionView();
            } else {
                CharSequence query = mSearchView.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    mSearchView.setQuery(query, true);
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Detaches the listeners and adapter so the SearchView no longer refers to this activity or
     * its adapter.
     */
    private static void cleanupSearchView(SearchView searchView) {
        searchView.setOnQueryTextListener(null);
        searchView.setOnSuggestionListener(null);
        searchView.setSuggestionsAdapter(null);
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
     * message that arrives after it is collected is dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<EditLocationActivity> mActivity;

        UpdateHandler(EditLocationActivity activity) {
            mActivity = new WeakReference<EditLocationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditLocationActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    @Override
    protected void adjustLayout() {
        // Reapplies the navigation bar padding to the OK/Cancel panel.
        BarUtils.setNavigationBarPadding(getResources().getConfiguration(), mOkCancelPanel, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted SD access request resumes saving; other results leave the activity open
        // without saving.
        if (requestCode == STORAGE_ACCESS_RESULT_EDIT_LOCATION
                && resultCode == Activity.RESULT_OK) {
            executeUpdateDbTask();
        }
    }

    private void executeUpdateDbTask() {
        new UpdateDbTask().execute();
    }

    /**
     * Loads the markers off the main thread, builds the pin view for the first item and clusters
     * all items for saving.
     */
    private class LoadPointsFromDBTask extends AsyncTaskWrapper<Void, Void, MarkerOverlayView> {
        @Override
        protected MarkerOverlayView doInBackground(Void... params) {
            // Resets the storage so the markers are read again before marker 0 is taken.
            mStorage.invalidate();

            MarkerItem marker = mStorage.getMarker(0);
            if (marker != null) {
                GeoPoint point = marker.getPoint();
                Resources resources = getResources();
                ViewGroup.MarginLayoutParams badgeMargins = ResourceFactory.getBadgeMargins(resources);
                MarkerOverlayView view = new MarkerOverlayView(EditLocationActivity.this,
                        point, marker);
                int size = mStorage.size();
                // The badge shows the item count only for several items: 3 items give "3", a
                // single item gives no text.
                String text = size > 1 ? String.valueOf(size) : null;
                view.setText(text, ResourceFactory.getTextPaint(resources),
                        ResourceFactory.getBadgeTextMargins(resources));
                view.setMarkerBitmapParams(ResourceFactory.getMarkerBitmapMargins(resources));
                view.setMarkers(ResourceFactory.getMarker(resources, 0),
                        ResourceFactory.getMarker(resources, 2));

                view.setMissingMarkerResources(R.drawable.map_pin_picture_normal_broken,
                        R.drawable.map_pin_picture_selected_broken);
                view.setMissingVideoMarkerResource(R.drawable.map_pin_video_broken);
                view.setBadge(ResourceFactory.getBadge(resources), badgeMargins);
                view.setVideoOverlay(ResourceFactory.getMapPinOverlay(resources));
                // Starts hidden; onPostExecute shows it only for a point with non-zero
                // coordinates.
                view.setVisibility(View.INVISIBLE);
                mOverlay.setView(view);
            }

            // The resulting clusters are what UpdateDbTask walks to collect every item to update.
            ClusterHolder holder = mStorage.doDistanceClustering(DUMMY_DISTANCE,
                    OverlayDimensions.newWorldDimensions());
            mStorage.setClusterHolder(holder);

            // A null result makes onPostExecute finish the activity.
            return mOverlay.getView();
        }

        @Override
        protected void onPostExecute(MarkerOverlayView view) {
            // No view means no marker could be built, so there is nothing to show.
            if (view == null) {
                Logger.w("No view attached to overlay. Is item deleted?");
                finish();
                return;
            }
            String path = view.getPath();
            int orientation = view.getOrientation();
            // Requests a low-quality thumbnail keyed by modification date; mMediaLoaderListener
            // puts the result on this view.
            if (mDecoder != null) {
                ImageRequestBuilder.RequestParameters param = new ImageRequestBuilder.RequestParameters(path, orientation)
                        .setCacheKey(view.getDateModified())
                        .setRequestConfig(BitmapQuality.LOW, false, false)
                        .setDrmProtected(view.isDrm())
                        .setMimeType(view.getMimeType());
                ImageRequest request = new ImageRequestBuilder(param)
                        .setImageListener(mMediaLoaderListener)
                        .setRequestObject(view)
                        .build();

                mDecoder.retrieveImage(request);
            }

            // A moved position wins over the original geotag.
            GeoPoint point = view.getCurrentPoint();
            if (point == null) {
                // Use the geotag from the image as start point for this view
                point = view.getOriginalPoint();
            }

            // Several items trigger the multiple-locations warning, whose Continue then shows the
            // hint. A single editable item gets only the hint, and show mode gets neither.
            final boolean warn = mStorage != null && mStorage.size() > 1;
            if (warn) {
                final Resources resources = getResources();
                String title = resources
                        .getString(R.string.album_msg_edit_multiple_locations_warning_title_txt);
                String message = resources
                        .getString(R.string.album_msg_edit_multiple_locations_warning_message_txt);
                String posButtonText = resources.getString(R.string.gui_continue_txt);

                showAlertDialog(title, message, posButtonText);
            } else if (mOverlay != null && mOverlay.isEditable()) {
                showHint();
            }

            if (mMapView != null) {
                // Both coordinates must be non-zero; latitude 0 with longitude 10 keeps the pin
                // hidden and leaves the map where it is.
                if (point.getLatitudeE6() != 0 && point.getLongitudeE6() != 0) {
                    view.setVisibility(View.VISIBLE);
                    Projection proj = mMapView.getProjection();
                    Point pixels = proj.toPixels(point, null);
                    Rect mapViewRect = new Rect(mMapView.getLeft(), mMapView.getTop(),
                            mMapView.getRight(), mMapView.getBottom());
                    // Recenters only when the pin's pixel position lies outside the map's bounds.
                    if (!MapUtils.isPointWithinRect(pixels, mapViewRect)) {
                        MapController mapController = mMapView.getController();
                        mapController.setZoom(mDefaultZoomLevel);
                        mapController.setCenter(point);
                    }
                }
                mMapView.invalidate();
            }
        }
    }

    /**
     * Saves the overlay's point to every clustered item, reports the count and closes the
     * activity.
     */
    private class UpdateDbTask extends AsyncTaskWrapper<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.album_msg_saving_geotag_txt);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            GeoPoint point = null;

            if (mOverlay != null) {
                point = mOverlay.getCurrentPoint();
            }
            // Without a point nothing is written and 0 is returned, but onPostExecute still
            // finishes.
            if (point == null) {
                Logger.w("Point was null when trying to update position!");
                return 0;
            }

            // Microdegrees back to degrees, so 51500000 becomes 51.5.
            double lat = point.getLatitudeE6() / 1E6;
            double lon = point.getLongitudeE6() / 1E6;

            List<MarkerItem> markers = new ArrayList<MarkerItem>();

            //Concatenate the marker items for all clusters
            for (int t : mStorage.getClusterIds()) {
                for (MarkerItem item : mStorage.getCluster(t)) {
                    // Null cluster entries are skipped rather than passed to the action.
                    if (item == null) {
                        continue;
                    }

                    markers.add(item);
                }
            }

            ContentResolver resolver = getApplicationContext().getContentResolver();

            // The constructor takes longitude before latitude.
            EditGeoTagExecutorAction action = new EditGeoTagExecutorAction(
                    getApplicationContext(), resolver, markers, lon, lat);
            // The number of affected items becomes the toast count.
            return action.performAction(getApplicationContext()).getAffectedItems();
        }

        @Override
        protected void onPostExecute(Integer result) {
            FragmentManager fm = getFragmentManager();
            boolean isProgressDialogVisible = false;
            Fragment f = fm.findFragmentByTag("progress_dialog");
            // The toast is only shown if the progress dialog was still visible; if the user
            // cancelled it, the activity is already finishing.
            if (f != null && f.isVisible()) {
                ((ProgressDialogFragment) f).dismissAllowingStateLoss();
                isProgressDialogVisible = true;
            }

            if (isProgressDialogVisible) {
                String saved = "";
                if (result != null) {
                    // Exactly 1 uses the singular text; any other count, 0 included, uses the
                    // plural text with the number.
                    if (result == 1) {
                        saved = getString(R.string.album_toast_geotag_saved_txt);
                    } else {
                        saved = getString(R.string.album_toast_geotags_saved_txt, result);
                    }
                }
                Toast.makeText(EditLocationActivity.this, saved, Toast.LENGTH_LONG).show();
            }
            // Finishes whatever the result was.
            EditLocationActivity.this.finish();
        }
    }
}
