/*
 * Lets the user pick one of their online collections, or create one, and returns the choice as
 * this activity's result. onCreate starts a background task that queries the Collections provider.
 * The task's onPostExecute installs a CollectionAdapter and checks a preselected row, or opens the
 * new-collection dialog when the list is empty. Done returns the checked collection's id and name
 * in a copy of the launching intent, Cancel returns RESULT_CANCELED, and the dialog finishes the
 * activity with its own result. The adapter reports filter changes through update, which calls
 * onContentChanged.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PickerActivity extends AlbumActivity implements Observer,View.OnClickListener {

    /**
     * Only rows whose collection_type equals 1 are listed, ordered by title ascending.
     */
    private static final String COLLECTION_SELECTION = "collection_type=1";

    private static final String SORT_ORDER = "collection_title ASC";

    /**
     * These column names must match the ones read through getColumnIndex in doInBackground.
     */
    private static final String[] COLLECTION_PROJECTION = {
        "collection_online_id",
        "collection_title"
    };

    private CollectionAdapter mAdapter;
    private ListView mList;
    private ProgressBar mProgressBar;
    private FetchCollectionsTask mFetchCollectionsTask;
    private Button mDoneButton;
    private Button mCancelButton;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_list);

        mList = (ListView)findViewById(R.id.album_list);
        // Single choice lets getCheckedItemPosition in onClick report the one picked row.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setClickable(true);
        mProgressBar = (ProgressBar)findViewById(R.id.loading_progress);
        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mDoneButton = (Button)findViewById(R.id.done_button);
        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        // Done starts disabled; a row click or a preselected library entry enables it.
        mDoneButton.setEnabled(false);

        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<Parcelable> toUpload =
                    intent.getParcelableArrayListExtra("CONTENT_URIS");
            // A missing or empty CONTENT_URIS list counts as no uploads, and then no library entry
            // is offered.
            boolean hasUploads = (toUpload != null) ? (toUpload.size() > 0) : false;

            final String collectionId =
                    intent.getStringExtra("COLLECTION_ID");
            mFetchCollectionsTask = new FetchCollectionsTask(this, collectionId, hasUploads);
            mFetchCollectionsTask.execute();
        } else {
            // Without an intent the fetch task is never started and the activity closes.
            finish();
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.album_picker_title);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.collection_add, menu);

        MenuItem addAlbumItem = menu.findItem(R.id.collection_add);
        // Returning false leaves the click unconsumed after the dialog is shown.
        addAlbumItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showNewCollectionDialog();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The result pairs the list to show with the position to check, or -1 for none.
     */
    private class FetchCollectionsTask extends AsyncTaskWrapper <Void, Void, Pair<List<CollectionData>, Integer>> {

        private Context mContext;
        private String mCurrentCollectionId;
        /**
         * True when the launching intent carried content URIs, which puts the library entry at
         * index 0.
         */
        private final boolean mAddLibraryToList;

        public FetchCollectionsTask (Context context, String selectedCollectionId, boolean addLibraryToList) {
            mContext = context;
            mCurrentCollectionId = selectedCollectionId;
            mAddLibraryToList = addLibraryToList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Pair<List<CollectionData>, Integer> doInBackground(Void... params) {
            List<CollectionData> list = new ArrayList<CollectionData>();

            if (mAddLibraryToList) {
                // The library entry has a null id, which onClick turns into a result without any
                // collection extras.
                list.add(new CollectionData(null, mContext.getString(R.string.album_library_only)));
            }

            Cursor cursor =
                    QueryWrapper.query(mContext.getContentResolver(),
                            Collections.CONTENT_URI, COLLECTION_PROJECTION, COLLECTION_SELECTION,
                            null, SORT_ORDER);
            // A null cursor leaves only the library entry, if any, in the list.
            if (cursor != null) {
                try {
                    int idxCollectionOnlineId =
                            cursor.getColumnIndex("collection_online_id");
                    int idxTitle = cursor.getColumnIndex("collection_title");

                    while (cursor.moveToNext()) {
                        final String collectionOnlineId =
                                cursor.getString(idxCollectionOnlineId);
                        final String name =
                                cursor.getString(idxTitle);
                        list.add(new CollectionData(collectionOnlineId, name));
                    }
                } finally {
                    cursor.close();
                }
            }

            Pair<List<CollectionData>, Integer> pair = null;
            // With uploads and no current id, rows A and B give [library, A, B] at position 0.
            // With a current id matching B and no uploads, [A, B] becomes [A] at position -1. With
            // no uploads and no rows the list is empty at position 0, and onPostExecute opens the
            // new-collection dialog.
            if (!list.isEmpty()) {
                if (mAddLibraryToList && TextUtils.isEmpty(mCurrentCollectionId)) {
                    // preselect the library entry
                    pair = Pair.create(list, 0);
                } else {
                    if (!TextUtils.isEmpty(mCurrentCollectionId)) {
                        int size = list.size();
                        // Only the first match is removed, and break stops the loop right after,
                        // so the index shift caused by remove is never read.
                        for (int i = 0; i < size; i++) {
                            // drop the currently displayed collection from the list
                            if (mCurrentCollectionId.equals(list.get(i).getId())) {
                                list.remove(i);
                                break;
                            }
                        }
                    }
                pair = Pair.create(list, -1);
                }
            } else {
                pair = Pair.create(list, 0);
            }
            return pair;
        }

        @Override
        protected void onPostExecute(Pair <List<CollectionData>, Integer> result) {
            // All UI work is skipped once the activity is finishing, but the references below are
            // still cleared.
            if (!isFinishing()) {
                if (result != null) {
                    List<CollectionData> list = result.first;
                    if (list.size() > 0) {
                        mAdapter = new CollectionAdapter(mContext, list, mCurrentCollectionId);
                        mAdapter.setObserver(PickerActivity.this);
                        mList.setAdapter(mAdapter);
                        int position = result.second;
                        // -1 means nothing is preselected; the user must click a row before Done
                        // is enabled.
                        if (-1 != position) {
                            mList.setItemChecked(position, true);
                        }
                    } else {
                        // With no collections and no library entry there is nothing to pick, so
                        // the user is asked to create a collection.
                        showNewCollectionDialog();
                    }
                    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            mDoneButton.setEnabled(true);
                        }
                    });
                   // A shown list with the library entry and a position other than -1 only arises
                   // from the library preselection, so Done is usable at once.
                   if (mAddLibraryToList && result.second != -1) {
                        mDoneButton.setEnabled(true);
                    }
                } else {
                    // Shows a generic message unless the network is down, in which case the
                    // no-network text is used.
                    int id = R.string.album_toast_content_could_not_be_shown;
                    if (!Utils.hasNetworkConnectivity(getApplicationContext())) {
                        id = R.string.album_online_update_no_network_toast_txt;
                    }
                    Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                mProgressBar.setVisibility(View.GONE);
            }
            // Cleared so that the finished task holds no reference to the activity context.
            mContext = null;
            mCurrentCollectionId = null;
        }

    }

    /**
     * On Done the dialog finishes this activity itself, with its own result.
     */
    private void showNewCollectionDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CollectionNameDialogFragment.newInstance().show(ft, "dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFetchCollectionsTask != null) {
            // Interrupts a running query; the list then drops its listener and adapter.
            mFetchCollectionsTask.cancel(true);
            mFetchCollectionsTask = null;
        }
        mList.setOnItemClickListener(null);
        mList.setAdapter(null);
    }

    @Override
    public void update(Observable observable, final Object data) {
        onContentChanged();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == mDoneButton) {
            // The position indexes the adapter's filtered list; at -1 nothing is checked, and the
            // activity finishes without setting a result here.
            int checkedPosition = mList.getCheckedItemPosition();
            if(checkedPosition > -1) {
                CollectionData collection = mAdapter.getCollectionData (checkedPosition);
                Intent intent = new Intent(getIntent());
                // The library entry has a null id, so it returns RESULT_OK with the launching
                // intent's extras, minus any collection id and name.
                if (collection != null && collection.getId() != null) {
                    intent.putExtra("COLLECTION_ID", collection.getId());
                    intent.putExtra("COLLECTION_NAME", collection.getName());
                } else {
                    intent.removeExtra("COLLECTION_ID");
                    intent.removeExtra("COLLECTION_NAME");
                }
                setResult(RESULT_OK, intent);
            }
        } else {
            // Any other view reaching this listener is the Cancel button.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void setTheme(IThemeManager.AppTheme appTheme) {
        // Any theme other than LIGHT gets the dark style.
        if(IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar_Background);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar_Background);
        }
    }

}
