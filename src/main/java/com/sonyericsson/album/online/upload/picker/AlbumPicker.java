/*
 * Shows a single-choice list of albums and returns the chosen album's id and name to the caller.
 * onCreate reads the launching intent to pick the flag passed to SocialEngineUtils.getAlbums and
 * the id to preselect, then starts FetchAlbumsTask. That task loads the list off the main thread
 * and, in onPostExecute, installs the adapter, checks the preselected row and decides when the
 * Done button is enabled. onClick then builds the result from the checked row. The menu's add item
 * opens a dialog for naming a new album, and adapter change notifications arrive through update().
 */
package com.sonyericsson.album.online.upload.picker;

import android.support.v7.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.model.AlbumData;
import com.sonyericsson.album.online.upload.model.SocialEngineUtils;
import com.sonyericsson.album.tracker.TrackedActivity;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.util.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Album picker activity.
 */
public class AlbumPicker extends TrackedActivity implements Observer, android.view.View.OnClickListener {

    private ListView mList;
    private Button mCancelButton;
    private Button mDoneButton;
    /**
     * Stays null until a fetch returns a non-empty list; onClick reads the checked row through it.
     */
    public AlbumAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private FetchAlbumsTask mFetchAlbumTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_list);
        mList = (ListView) findViewById(R.id.album_list);
        // Single choice lets getCheckedItemPosition in onClick report the one checked row, or -1
        // when none is checked.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setClickable(true);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        // Done starts disabled; the fetch result and the item click listener decide when it turns
        // on.
        mDoneButton.setEnabled(false);

        Intent intent = getIntent();
        if (intent != null) {
            // The flag passed to SocialEngineUtils.getAlbums is false for the two upload actions
            // and true for any other action, including a null action.
            boolean addLibraryToList = true;
            String action = intent.getAction();
            if ("com.sonyericsson.album.intent.action.UPLOAD_SINGLE".equals(action)
                    || "com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE".equals(action)) {
                addLibraryToList = false;
            }

            // May be null; it is the id to preselect and is also handed to AlbumAdapter.
            String selectedAlbumId = intent.getStringExtra("ALBUM_ID");
            mFetchAlbumTask = new FetchAlbumsTask(getApplicationContext(), selectedAlbumId, addLibraryToList);
            mFetchAlbumTask.execute();
        } else {
            // With no intent no fetch starts; the action bar below is still set up on the
            // finishing activity.
            finish();
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.album_picker_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_add, menu);
        MenuItem addAlbumItem = menu.findItem(R.id.album_add);
        addAlbumItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showNewAlbumDialog();
                // Returning false leaves the click unconsumed, so normal menu dispatch to
                // onOptionsItemSelected still runs after the dialog is shown.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void showNewAlbumDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        AlbumNameDialogFragment newFragment = AlbumNameDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) stops onPostExecute from running after destroy, so the views are not
        // touched once the activity is gone.
        if (mFetchAlbumTask != null) {
            mFetchAlbumTask.cancel(true);
            mFetchAlbumTask = null;
        }
        // Detaching the listener and adapter drops their references to this activity.
        mList.setOnItemClickListener(null);
        mList.setAdapter(null);
        TrackingUtil.dispatch();
    }

    /**
     * The result pairs the album list with the row index to check, where -1 means none; a null
     * result means the fetch returned no list.
     */
    private class FetchAlbumsTask extends AsyncTask<Void, Void, Pair<List<AlbumData>, Integer>> {
        private Context mContext;
        private String mSelectedAlbumId;
        private boolean mAddLibraryToList;

        public FetchAlbumsTask(Context context, String selectedAlbumId, boolean addLibraryToList) {
            mContext = context;
            mSelectedAlbumId = selectedAlbumId;
            mAddLibraryToList = addLibraryToList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Pair<List<AlbumData>, Integer> doInBackground(Void... params) {
            Pair<List<AlbumData>, Integer> result = null;
            List<AlbumData> albums = SocialEngineUtils.getAlbums(mContext, mAddLibraryToList);
            if (albums != null) {
                int size = albums.size();
                // select the first entry.
                if (mAddLibraryToList && mSelectedAlbumId == null) {
                    result = Pair.create(albums, 0);
                } else {
                    if (mSelectedAlbumId != null) {
                        // Linear search where the first matching id wins; for example ids [a, b,
                        // c] with "b" selected give index 1.
                        for (int i = 0; i < size; i++) {
                            String id = albums.get(i).getId();
                            if (mSelectedAlbumId.equals(id)) {
                                result = Pair.create(albums, i);
                                break;
                            }
                        }
                    }
                    // No previous selection or didn't find the previously selected from the updated set.
                    if (result == null) {
                        // Reached when no id was given or the id is missing from the fetched list;
                        // -1 leaves every row unchecked.
                        result = Pair.create(albums, -1);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Pair<List<AlbumData>, Integer> result) {
            // A finishing activity gets no UI updates, but the references below are still cleared.
            if (!isFinishing()) {
                if (result != null) {
                    List<AlbumData> albums = result.first;
                    final int numOfAlbums = albums.size();
                    if (numOfAlbums > 0) {
                        mAdapter = new AlbumAdapter(AlbumPicker.this, albums, mSelectedAlbumId);
                        mAdapter.setObserver(AlbumPicker.this);
                        mList.setAdapter(mAdapter);
                        int selectedId = result.second;
                        // setItemChecked works because the list is in single-choice mode, so
                        // checking this row clears any other.
                        if (-1 != selectedId) {
                            mList.setItemChecked(selectedId, true);
                        }
                    } else {
                        // An empty list prompts for a new album name instead of showing an
                        // adapter.
                        showNewAlbumDialog();
                    }

                    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (!mAddLibraryToList) {
                                // Done is enabled only when the clicked row differs from the
                                // preselected index. With preselection 2, clicking row 2 disables
                                // it and clicking row 0 enables it; with -1, any click enables it.
                                mDoneButton.setEnabled(result.second != position);
                            }
                        }
                    });
                    // With the flag on, Done is enabled at once whenever a row is preselected, and
                    // clicks do not change it.
                    if (mAddLibraryToList && result.second != -1) {
                        mDoneButton.setEnabled(true);
                    }
                } else {
                    // fetching the albums failed
                    int id = R.string.album_toast_content_could_not_be_shown;
                    // The toast names the missing network when there is no connectivity and
                    // otherwise shows the generic failure text.
                    if (!Utils.hasNetworkConnectivity(getApplicationContext())) {
                        id = R.string.album_online_update_no_network_toast_txt;
                    }
                    Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                mProgressBar.setVisibility(View.GONE);
            }
            // Cleared after use so the finished task no longer holds the context or the id.
            mContext = null;
            mSelectedAlbumId = null;
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Called when the adapter's observable reports a change; onContentChanged lets the
        // activity react to the new content.
        onContentChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes without calling setResult here.
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        Intent data = null;
        if (v == mDoneButton) {
            // -1 when nothing is checked, and the result then falls through to cancelled.
            final int selectedPosition = mList.getCheckedItemPosition();
            if (selectedPosition > -1) {
                final AlbumData album = mAdapter.getAlbumData(selectedPosition);
                if (album != null) {
                    // Copying the launching intent returns its original action, type and extras,
                    // with ALBUM_ID replaced and ALBUM_NAME added.
                    data = new Intent(getIntent());
                    data.putExtra("ALBUM_ID", album.getId());
                    data.putExtra("ALBUM_NAME", album.getName());
                }
            }
        } // else it's cancel

        if (data != null) {
            setResult(RESULT_OK, data);
        } else {
            // Reached for the cancel button and for Done without a checked row or album.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

}
