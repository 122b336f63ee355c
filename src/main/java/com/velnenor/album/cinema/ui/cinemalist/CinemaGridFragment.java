/*
 * Shows a grid of video items with an optional screen-grab tile in front, built from two loaders
 * whose results are merged only once both have arrived. Four action modes (multi-select, favorite,
 * share, delete) switch one shared choice helper into multiple-choice mode, and the checked
 * positions are turned into items or URIs for favorite tasks, the share chooser or a confirmed
 * delete. Deletion runs as a background task whose progress drives a horizontal progress dialog
 * while the fragment is started. The instance is retained, so an open action mode and a running
 * delete task carry over when the activity is recreated.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.idd.event.IddDeleteActionEvent;
import com.velnenor.album.cinema.idd.event.IddFavoriteActionEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.action.DeleteActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.action.ProgressActionTask;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItemLoader;
import com.velnenor.album.cinema.ui.screengrablist.ScreenGrabListActivity;
import com.velnenor.album.cinema.util.AlbumIntents;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.album.cinema.util.Constants;

import java.util.Map;

public class CinemaGridFragment extends BaseGridFragment<CinemaItemAdapter> {

    /**
     * Tag for the delete confirmation dialog; onDialogResult matches its result on this string.
     */
    public static final String REQUEST_CONFIRM_DELETE_ITEMS = "REQUEST_CONFIRM_DELETE_ITEMS";
    /**
     * Loader ids; each callbacks object creates a loader only for its own id and throws for any
     * other.
     */
    private static final int LOADER_CINEMA_ITEM = 101;
    private static final int LOADER_SCREEN_GRAB_ITEM = 102;

    /**
     * Shared by the adapter and all four action modes; its checked map is keyed by adapter
     * position.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();
    /**
     * Latest result of the cinema loader; null until the first load, and syncAdapter waits until
     * it is set.
     */
    private Map<String, CinemaItem> mCinemaItems;
    private ScreenGrabItem mScreenGrabItem;
    /**
     * Held in a field so that onStart can attach a progress observer again after the fragment was
     * stopped and restarted.
     */
    private DeleteActionTask mDeleteActionTask;
    private ProgressDialogHelper mProgressDialogHelper;
    /**
     * Non-null while an action mode is open; onResume skips reloading the items while it is set,
     * and onActivityCreated restarts the mode from it.
     */
    private ActionMode mActionMode;
    /**
     * Number of checked items that are flagged, compared with the checked count to choose between
     * add and remove favorite; updated per toggle in doSelectItem and recounted when a mode opens
     * or all items are selected.
     */
    private int mSelectedFavorites;

    private final LoaderManager.LoaderCallbacks<Map<String, CinemaItem>>
            mCinemaItemLoaderCallbacks = new LoaderManager.LoaderCallbacks<Map<String,
            CinemaItem>>() {

        @Override
        @NonNull
        public Loader<Map<String, CinemaItem>> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_CINEMA_ITEM:
                    return new CinemaItemLoader(getContext());
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Map<String, CinemaItem>> loader,
                                   Map<String, CinemaItem> data) {
            mCinemaItems = data;
            // Reports the number of loaded items to the screen event delegate before the adapter
            // is updated.
            IddScreenEventDelegate.get(getActivity()).onContentShown(data.size());
            syncAdapter();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Map<String, CinemaItem>> loader) {
            // Only the adapter is cleared; mCinemaItems keeps the last map.
            getAdapter().clear();
        }
    };

    private final LoaderManager.LoaderCallbacks<ScreenGrabItem>
            mScreenGrabItemLoaderCallbacks = new LoaderManager.LoaderCallbacks<ScreenGrabItem>() {

        @Override
        @NonNull
        public Loader<ScreenGrabItem> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_SCREEN_GRAB_ITEM:
                    return new ScreenGrabItemLoader(getContext(), Constants.CINEMA_DIR);
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ScreenGrabItem> loader, ScreenGrabItem data) {
            mScreenGrabItem = data;
            syncAdapter();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ScreenGrabItem> loader) {
            // A reset drops only the tile and leaves the video items in place.
            getAdapter().setScreenGrabItem(null);
        }
    };

    @Override
    public int getGridColumns(Context context) {
        // The same column count is used by syncAdapter to decide how many leading positions to
        // refresh.
        return context.getResources().getInteger(R.integer.cine_arch_column_num_cinema_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so fields such as mActionMode and mDeleteActionTask survive activity
        // recreation while the views and the dialog helper are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // view type 0 is the screen grab tile, which cannot be selected
        mItemChoiceHelper.addExcludeItemViewType(0);
        setAdapter(new CinemaItemAdapter(getLazyLoader(), getCacheManager()));
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cinema_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilt here because it is bound to the current activity, which changes when the
        // retained fragment is reattached.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        // A retained mode belongs to the old activity; every onCreateActionMode stores its
        // callback as the mode tag, so the same mode is started again on the new activity and
        // recounts favorites from the still-checked positions.
        if (mActionMode != null) {
            ActionMode.Callback callback = (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses a loader that already exists, so a restart delivers its last result
        // instead of loading again.
        getLoaderManager().initLoader(LOADER_CINEMA_ITEM, new Bundle(), mCinemaItemLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(),
                mScreenGrabItemLoaderCallbacks);
        // Attaches the progress observer to a delete task still running from before the stop.
        startActionTaskObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen grab loader is restarted on every resume, forcing a fresh load of the tile.
        getLoaderManager().restartLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(),
                mScreenGrabItemLoaderCallbacks);
        // Items are not reloaded while a mode is open, because the checked state is kept by
        // adapter position and a resync could move items under it.
        if (mActionMode == null) {
            getLoaderManager().restartLoader(LOADER_CINEMA_ITEM, new Bundle(),
                    mCinemaItemLoaderCallbacks);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopActionTaskObserver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_cinema_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu clicks are ignored when ClickTicker.tick() returns true or the fragment has no
        // activity.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        // Each toolbar item opens its matching action mode, and the returned mode is kept in
        // mActionMode.
        if (item.getItemId() == R.id.action_select) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        }

        if (item.getItemId() == R.id.action_favorite) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        }

        if (item.getItemId() == R.id.action_share) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        }

        if (item.getItemId() == R.id.action_delete) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogResult(String dialogTag, int result, Intent data) {

        switch (dialogTag) {
            case REQUEST_CONFIRM_DELETE_ITEMS:
                // Only the positive button deletes; any other result leaves the action mode and
                // its selection open.
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // The items are taken before finishActionMode, which switches the choice mode
                    // off.
                    CinemaItem[] items = getCheckedItems();
                    mDeleteActionTask = new DeleteActionTask(getContext());
                    mDeleteActionTask.execute(items);
                    // Called after the task field is replaced, so the observer attaches to the new
                    // task.
                    startActionTaskObserver();
                    finishActionMode();
                    IddDeleteActionEvent.create()
                            .from(IddScreenName.FINAL_FILM_LIST)
                            .contents(IddContentType.FINAL_FILM, items.length)
                            .send();
                }
                break;
            default:
                super.onDialogResult(dialogTag, result, data);
                break;
        }
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder,
                               View viewClicked) {

        // A position of -1 means the holder has no current adapter position, so the click is
        // dropped.
        if (getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }

        // While any mode is open, a tap toggles selection and is not subject to the ClickTicker
        // check.
        if (mActionMode != null) {
            doSelectItem(holder.getAdapterPosition());
            return true;
        }

        if (ClickTicker.tick()) {
            return true;
        }

        // The view type picks the target: a video opens the player, the tile opens the screen-grab
        // list for its folder.
        switch (holder.getItemViewType()) {
            case CinemaItemAdapter.VIEW_TYPE_CINEMA_ITEM:
                CinemaItem item = (CinemaItem) getAdapter().get(holder.getAdapterPosition());
                AlbumIntents.startPlayerActivity(getActivity(), item.uri, item.mimeType, true);
                return true;
            case CinemaItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM:
                ScreenGrabItem screenGrabItem =
                        (ScreenGrabItem) getAdapter().get(holder.getAdapterPosition());
                ScreenGrabListActivity.startCinemaScreenGrabListActivity(getActivity(),
                        screenGrabItem.screenGrabFolderPath);
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder,
                                   View viewClicked) {
        if (ClickTicker.tick() || getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }

        // A long click opens multi-select only when no mode is open; otherwise the item is toggled
        // in the mode already shown.
        if (mActionMode == null) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }

        doSelectItem(holder.getAdapterPosition());
        return true;
    }

    private void doSelectItem(int position) {
        // Only video items can be toggled, so the screen-grab tile is skipped here.
        if (!(getAdapter().get(position) instanceof CinemaItem)) {
            return;
        }
        mItemChoiceHelper.toggleItemChecked(position);
        // Only flagged items move the counter: with 3 checked of which 2 flagged the counter is 2,
        // and unchecking a flagged one makes it 1.
        if (((CinemaItem) getAdapter().get(position)).flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }
        // invalidate reruns onPrepareActionMode, which refreshes the title and the menu from the
        // new counts.
        mActionMode.invalidate();
    }

    private ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_cinema_list_multi_select, menu);
            // The callback is stored as the tag so onActivityCreated can start the same mode again
            // after recreation.
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int numberOfSelectedItems = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(numberOfSelectedItems));

            final boolean isItemSelected = numberOfSelectedItems > 0;
            // Remove is offered only when every checked item is flagged: 3 checked and 3 flagged
            // shows remove, 3 checked and 2 flagged shows add, and with nothing checked both are
            // hidden.
            final boolean isFavorite = numberOfSelectedItems != 0
                    && numberOfSelectedItems == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!isFavorite && isItemSelected);
            menu.findItem(R.id.action_remove_favorite).setVisible(isFavorite && isItemSelected);
            menu.findItem(R.id.action_share).setVisible(isItemSelected);
            menu.findItem(R.id.action_delete).setVisible(isItemSelected);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
                mode.finish();
                return true;
            }

            if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
                mode.finish();
                return true;
            }

            if (R.id.action_share == item.getItemId()) {
                startShareAction();
                mode.finish();
                return true;
            }

            // Delete leaves the mode open; the positive dialog result finishes it after reading
            // the checked items.
            if (R.id.action_delete == item.getItemId()) {
                showDeleteDialog();
                return true;
            }

            if (R.id.action_select_all == item.getItemId()) {
                // Checks every adapter position, then recounts favorites because the incremental
                // counter no longer matches.
                mItemChoiceHelper.allChoices(getAdapter().size(), true);
                mSelectedFavorites = getSelectedFavoriteCount();
                mActionMode.invalidate();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode turns the choice mode off and clears the field, so taps open items
            // again and onResume reloads.
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_favorite, menu);
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int numberOfSelectedItems = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(numberOfSelectedItems));

            final boolean isItemSelected = numberOfSelectedItems > 0;
            // Both favorite actions stay disabled until something is checked, while visibility
            // alone decides which of the two is shown.
            menu.findItem(R.id.action_add_favorite).setEnabled(isItemSelected);
            menu.findItem(R.id.action_remove_favorite).setEnabled(isItemSelected);

            final boolean isFavorite = numberOfSelectedItems != 0
                    && numberOfSelectedItems == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!isFavorite);
            menu.findItem(R.id.action_remove_favorite).setVisible(isFavorite);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
            }

            // Every action item, handled or not, closes the mode.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mShareActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_share, menu);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int numberOfSelectedItems = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(numberOfSelectedItems));

            final boolean isItemSelected = numberOfSelectedItems > 0;

            menu.findItem(R.id.action_share).setEnabled(isItemSelected);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The mode has only one action, so any click shares the checked items.
            startShareAction();
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_delete, menu);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int numberOfSelectedItems = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(numberOfSelectedItems));
            final boolean isItemSelected = numberOfSelectedItems > 0;

            menu.findItem(R.id.action_delete).setEnabled(isItemSelected);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode stays open until the dialog result arrives; a negative answer keeps the
            // selection.
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private void startAddFavoriteAction() {
        // This array supplies only the item count for the event; the task gets its own array from
        // a second call.
        CinemaItem[] items = getCheckedItems();
        FavoriteActionTask favoriteActionTask = new FavoriteActionTask(getContext(), true);
        favoriteActionTask.execute(getCheckedItems());

        IddFavoriteActionEvent.create()
                .from(IddScreenName.FINAL_FILM_LIST)
                .contents(IddContentType.FINAL_FILM, items.length)
                .send();
    }

    private void startRemoveFavoriteAction() {
        // Unlike adding, removing a favorite sends no event.
        FavoriteActionTask favoriteActionTask = new FavoriteActionTask(getContext(), false);
        favoriteActionTask.execute(getCheckedItems());
    }

    private void startShareAction() {
        AndroidIntents.startSendChooserActivity(getContext(),
                                                getCheckedItemUri(),
                                                "video/*",
                                                IddScreenName.FINAL_FILM_LIST,
                                                IddContentType.FINAL_FILM);
    }

    private void showDeleteDialog() {
        // The checked count is passed to the dialog builder.
        final int numberOfSelectedItems = mItemChoiceHelper.getCheckedItemCount();

        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteDialog(getContext(), numberOfSelectedItems),
                REQUEST_CONFIRM_DELETE_ITEMS);
    }

    /**
     * The helper maps each checked position to a value used as the slot in the result, so the
     * array follows those values rather than the ascending key order; the values must form 0 to
     * size-1.
     */
    private CinemaItem[] getCheckedItems() {
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        CinemaItem[] checkedItems = new CinemaItem[items.size()];
        int position = 0;
        for (int index = 0; index < checkedItems.length; index++) {
            position = items.keyAt(index);
            // Example: positions 5 then 2 checked with values 0 and 1 give keys 2, 5; key 2 goes
            // to slot 1 and key 5 to slot 0, producing [item at 5, item at 2].
            checkedItems[items.valueAt(index)] = (CinemaItem) adapter.get(position);
        }
        return checkedItems;
    }

    /**
     * Same slot mapping as getCheckedItems, returning each item's uri.
     */
    private Uri[] getCheckedItemUri() {
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        Uri[] checkedItems = new Uri[items.size()];
        int position = 0;
        for (int index = 0; index < checkedItems.length; index++) {
            position = items.keyAt(index);
            checkedItems[items.valueAt(index)] = ((CinemaItem) adapter.get(position)).uri;
        }
        return checkedItems;
    }

    /**
     * Null-guarded because onDestroyActionMode may already have cleared the field.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Recounts flagged items across all checked positions to reset mSelectedFavorites.
     */
    private int getSelectedFavoriteCount() {
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        int count = 0;
        for (int index = 0; index < items.size(); index++) {
            CinemaItem item = (CinemaItem) adapter.get(items.keyAt(index));
            if (item.flagged) {
                count++;
            }
        }
        return count;
    }

    private void startActionTaskObserver() {
        // With no delete task started there is nothing to observe, and no dialog is shown.
        if (mDeleteActionTask != null) {
            mDeleteActionTask.registerProgressObserver(new ProgressActionTask.ProgressObserver() {
                @Override
                public void onProgress(AsyncTask.Status status, int progressed, int total) {
                    // The dialog appears only while the task is running with a total of at least
                    // 100: deleting 150 items shows a moving bar, 20 items shows none, and any
                    // other status dismisses it.
                    if (status == AsyncTask.Status.RUNNING && total >= 100) {
                        if (!mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.
                                    showWithHorizontalBar(R.string
                                            .cine_arch_dialog_delete_progress_txt);
                        }
                        mProgressDialogHelper.setProgress(progressed, total);
                    } else {
                        if (mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.dismiss();
                        }
                    }
                }
            });
        }
    }

    private void stopActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.unregisterProgressObserver();
        }
        // Dismissed whether or not a task exists; this relies on the helper created in
        // onActivityCreated.
        mProgressDialogHelper.dismiss();
    }

    private void syncAdapter() {
        // Both loaders must have delivered before the adapter is updated, so the first to finish
        // returns here.
        if (mScreenGrabItem == null || mCinemaItems == null) {
            return;
        }

        // A folder with zero screen grabs shows no tile.
        if (mScreenGrabItem.numberOfScreenGrabs == 0) {
            getAdapter().setScreenGrabItem(null);
        } else {
            getAdapter().setScreenGrabItem(mScreenGrabItem);
        }

        getAdapter().syncTo(mCinemaItems);
        // Refreshes the first row at most: with 3 columns and 10 items positions 0 to 2 are
        // changed, with 1 item only position 0.
        getAdapter().notifyItemRangeChanged(0, Math.min(getGridColumns(getContext()),
                getAdapter().getItemCount()));
    }
}
