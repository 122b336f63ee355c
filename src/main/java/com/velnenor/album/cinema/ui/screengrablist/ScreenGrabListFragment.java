/*
 * Shows the screen-grab images of one directory in a grid and runs favorite, share and delete
 * actions on a chosen set of them. A loader with the LOADER id reads the directory into a map, and
 * the adapter is synced to that map; an empty result closes the host activity. Selection lives in
 * one ItemChoiceHelper that is shared with the adapter. Each of the four ActionMode callbacks
 * switches it to multiple choice on create and back to none on destroy, so items can be checked
 * only while a mode is open. The fragment is retained, so mActionMode and a running delete task
 * outlive recreation and are reattached in onActivityCreated and onStart. Analytics events read
 * the screen name and content type from the host activity's intent extras.
 */
package com.velnenor.album.cinema.ui.screengrablist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velnenor.album.cinema.common.os.Bundles;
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
import com.velnenor.album.cinema.util.AlbumIntents;
import com.velnenor.album.cinema.util.AndroidIntents;

import java.util.ArrayList;
import java.util.Map;

/**
 * A fragment for screen-grab images.
 * Supports favorite and share features.
 */
public class ScreenGrabListFragment extends BaseGridFragment<ScreenGrabItemAdapter>
        implements LoaderManager.LoaderCallbacks<Map<String, ScreenGrabItem>> {
    private static final String EXTRA_SCREEN_GRAB_DIR = "com.velnenor.album.cinema.intent.extra.screen_grab_dir";

    /**
     * Dialog tag that routes the delete confirmation back to onDialogResult.
     */
    private static final String REQUEST_CONFIRM_DELETE_ITEMS = "REQUEST_CONFIRM_DELETE_ITEMS";

    /**
     * Loader id; onCreateLoader rejects any other id.
     */
    private static final int LOADER = 101;

    /**
     * Holds the checked positions. The same instance is given to the adapter in onCreate, and its
     * stored values decide where each item lands in the arrays built by getCheckedItems and
     * getCheckedItemUri.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();

    private String mPath;

    /**
     * The open action mode, or null. Each callback stores itself as the mode's tag, which lets
     * onActivityCreated restart the same mode after the activity is recreated.
     */
    private ActionMode mActionMode;
    /**
     * Number of checked items whose flagged field is true. It is fully recounted when the
     * multi-select or favorite mode opens and on select all, and doSelectItem changes it by one
     * per toggle. Comparing it with the checked count decides which favorite action is offered.
     */
    private int mSelectedFavorites;
    private ProgressDialogHelper mProgressDialogHelper;

    /**
     * Full selection mode, opened from the select menu item or by a long click; it offers
     * favorite, share, delete and select all.
     */
    private ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            actionMode.getMenuInflater().inflate(R.menu.action_mode_screengrab_list_multi_select, menu);
            actionMode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selected = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selected));

            boolean hasSelectedItem = selected > 0;
            // True only when at least one item is checked and every checked item is a favorite.
            // For example, 3 checked with 3 favorites shows remove, while 3 checked with 2
            // favorites shows add.
            boolean allSelectedItemIsFavorite = (selected != 0 && selected == mSelectedFavorites);
            menu.findItem(R.id.action_add_favorite).setVisible(!allSelectedItemIsFavorite && hasSelectedItem);
            menu.findItem(R.id.action_remove_favorite).setVisible(allSelectedItemIsFavorite && hasSelectedItem);
            menu.findItem(R.id.action_share).setVisible(hasSelectedItem);
            menu.findItem(R.id.action_delete).setVisible(hasSelectedItem);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
                // The mode closes right after the action starts, and its destroy callback sets the
                // choice mode back to none.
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
            if (R.id.action_delete == item.getItemId()) {
                // Delete leaves the mode open, because the checked items are still needed when the
                // confirmation result arrives; onDialogResult closes the mode at that point.
                showDeleteDialog();
                return true;
            }
            if (R.id.action_select_all == item.getItemId()) {
                // Checks every adapter position, then recounts favorites, since the one-by-one
                // count kept by doSelectItem no longer applies.
                mItemChoiceHelper.allChoices(getAdapter().size(), true);
                mSelectedFavorites = getSelectedFavoriteCount();
                mActionMode.invalidate();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Favorite-only mode. Both actions are disabled while nothing is checked, and exactly one of
     * them is visible at a time.
     */
    private ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            actionMode.getMenuInflater().inflate(R.menu.action_mode_favorite, menu);
            actionMode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            int selection = mItemChoiceHelper.getCheckedItemCount();
            actionMode.setTitle(String.valueOf(selection));

            boolean selected = (selection > 0);
            menu.findItem(R.id.action_add_favorite).setEnabled(selected);
            menu.findItem(R.id.action_remove_favorite).setEnabled(selected);

            // With nothing checked, allFavorite is false, so add favorite is the visible but
            // disabled item.
            boolean allFavorite = (selection != 0 && selection == mSelectedFavorites);
            menu.findItem(R.id.action_add_favorite).setVisible(!allFavorite);
            menu.findItem(R.id.action_remove_favorite).setVisible(allFavorite);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
            }
            // Any item click, matched or not, closes the mode.
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Share-only mode. It does not recount favorites, so mSelectedFavorites keeps whatever value
     * it last had.
     */
    private ActionMode.Callback mShareActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            actionMode.getMenuInflater().inflate(R.menu.action_mode_share, menu);
            actionMode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            int selection = mItemChoiceHelper.getCheckedItemCount();
            actionMode.setTitle(String.valueOf(selection));
            menu.findItem(R.id.action_share).setEnabled(selection > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // This mode's menu holds only share, so any item click shares the checked items.
            startShareAction();
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Delete-only mode. Like delete in the full mode, it stays open until the confirmation dialog
     * answers.
     */
    private ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            actionMode.getMenuInflater().inflate(R.menu.action_mode_delete, menu);
            actionMode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            int selection = mItemChoiceHelper.getCheckedItemCount();
            actionMode.setTitle(String.valueOf(selection));
            menu.findItem(R.id.action_delete).setEnabled(selection > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * The delete task most recently started here. It is kept so its progress observer can be
     * reattached on each start and removed on each stop.
     */
    private DeleteActionTask mDeleteActionTask;

    /**
     * The path may be null; onCreate reads it back with an empty-string default.
     */
    public static ScreenGrabListFragment newInstance(@Nullable String path) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SCREEN_GRAB_DIR, path);

        ScreenGrabListFragment fragment = new ScreenGrabListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGridColumns(Context context) {
        // The column count comes from a resource, so it can differ by configuration.
        // onLoadFinished also uses it to size the range it refreshes.
        return context.getResources().getInteger(R.integer.cine_arch_column_num_screengrab_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mActionMode, the selection helper, the adapter and
        // mDeleteActionTask across activity recreation, and onCreate does not run again for it.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mPath = Bundles.getString(getArguments(), EXTRA_SCREEN_GRAB_DIR, "");


        // The adapter and its choice helper are set only here, because the retained instance keeps
        // them.
        setAdapter(new ScreenGrabItemAdapter(getLazyLoader(), getCacheManager()));
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screengrab_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog helper is built with the current activity, so it is rebuilt for each new one.
        // onStop dismisses it through this field, so it must exist before the first stop.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());

        // A non-null mode here means one was open before recreation. It is restarted on the new
        // activity with the callback taken from its tag, which runs that callback's
        // onCreateActionMode again.
        if (mActionMode != null) {
            ActionMode.Callback callback = (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // initLoader reuses an existing loader with this id. The progress observer is reattached
        // in case a delete is still running.
        getLoaderManager().initLoader(LOADER, new Bundle(), this);
        startActionTaskObserver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh load is forced on every resume, except while an action mode is open; this leaves
        // the items behind the checked positions unchanged.
        if (mActionMode == null) {
            getLoaderManager().restartLoader(LOADER, new Bundle(), this);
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
        inflater.inflate(R.menu.fragment_screengrab_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When ClickTicker.tick() returns true, or the fragment has no activity, the click is not
        // handled.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        if (R.id.action_select == item.getItemId()) {
            // Each menu item opens a different action mode. The returned mode is stored so that
            // later taps, select all and finishActionMode can reach it.
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        } else if (R.id.action_favorite == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        } else if (R.id.action_share == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        } else if (R.id.action_delete == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogResult(String tag, int which, Intent data) {
        switch (tag) {
            case REQUEST_CONFIRM_DELETE_ITEMS:
                // The checked items are read while the mode is still open, before finishActionMode
                // sets the choice mode to none. The new task's observer is registered here because
                // onStart has already run.
                if (which == Dialog.BUTTON_POSITIVE) {
                    ScreenGrabItem[] items = getCheckedItems();
                    mDeleteActionTask = new DeleteActionTask(getContext());
                    mDeleteActionTask.execute(items);
                    startActionTaskObserver();
                    finishActionMode();
                    IddScreenName screenName = (IddScreenName) getActivity().getIntent()
                            .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME");
                    IddContentType contentType = (IddContentType) getActivity().getIntent()
                            .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE");
                    IddDeleteActionEvent.create()
                            .from(screenName)
                            .contents(contentType, items.length)
                            .send();
                }
                break;
            default:
                super.onDialogResult(tag, which, data);
        }
    }

    @Override
    public Loader<Map<String, ScreenGrabItem>> onCreateLoader(int id, Bundle args) {
        // Only LOADER is supported; any other id throws.
        if (id != LOADER) {
            throw new IllegalArgumentException();
        }

        return new ScreenGrabItemLoader(getContext(), mPath);
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ScreenGrabItem>> loader,
                               Map<String, ScreenGrabItem> items) {
        // An empty directory closes the screen instead of showing an empty grid.
        if (items.isEmpty()) {
            getActivity().finish();
        } else {
            getAdapter().syncTo(items);
            // Only the first row is marked as changed, at most one item per grid column; for
            // example, 3 columns and 2 items refresh 2 items.
            getAdapter().notifyItemRangeChanged(0,
                    Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));

            IddScreenEventDelegate.get(getActivity()).onContentShown(items.size());
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ScreenGrabItem>> loader) {
        // Empties the adapter when the loader's data is discarded.
        getAdapter().clear();
    }

    @Override
    public boolean onItemClick(RecyclerView recyclerView,
                               RecyclerView.ViewHolder holder, View item) {
        // A negative adapter position means the holder is no longer bound to an item, so the click
        // is dropped.
        if (getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }

        // Inside an action mode a tap toggles the selection, and ClickTicker is not consulted.
        if (mActionMode != null) {
            doSelectItem(holder.getAdapterPosition());
            return true;
        }

        if (ClickTicker.tick()) {
            return true;
        }

        ScreenGrabItemAdapter adapter = getAdapter();
        int position = holder.getAdapterPosition();
        int itemCount = adapter.size();
        // The pager gets at most 500 URIs, in a window that tries to centre the tapped item and
        // slides to stay inside the list. For example, with 1200 items and a tap at 1000, start =
        // min(750, 700) = 700 and end = 1200, so the pager opens at index 300. With 100 items,
        // start is 0 and the index equals the position.
        int max = 500;
        int before = max / 2;
        int start = Math.min(Math.max(position - before, 0), Math.max(itemCount - max, 0));
        int end = Math.min(start + max, itemCount);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = start; i < end; i++) {
            uris.add(adapter.get(i).uri);
        }
        AlbumIntents.startPagerActivity(getActivity(), uris, position - start);
        IddScreenEventDelegate.get(getActivity()).onStartOverlayActivity();
        return true;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView,
                                   RecyclerView.ViewHolder holder, View item) {
        if (ClickTicker.tick() || getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }

        // A long click opens the full selection mode if no mode is open, then checks the item.
        // Inside an open mode it toggles the item like a tap.
        if (mActionMode == null) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }
        doSelectItem(holder.getAdapterPosition());
        return true;
    }

    /**
     * Toggles one position and keeps mSelectedFavorites in step: a flagged item adds one when it
     * becomes checked and subtracts one when it is unchecked. It needs an open action mode,
     * because it invalidates mActionMode to refresh the title and menu.
     */
    private void doSelectItem(int position) {
        mItemChoiceHelper.toggleItemChecked(position);

        ScreenGrabItem item = getAdapter().get(position);
        if (item.flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }

        mActionMode.invalidate();
    }

    private void startAddFavoriteAction() {
        ScreenGrabItem[] checkedItem = getCheckedItems();
        // Only adding a favorite sends an analytics event; removing one does not.
        new FavoriteActionTask(getContext(), true).execute(checkedItem);

        IddScreenName screenName = (IddScreenName) getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME");
        IddContentType contentType = (IddContentType) getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE");
        IddFavoriteActionEvent.create()
                .from(screenName)
                .contents(contentType, checkedItem.length)
                .send();
    }

    private void startRemoveFavoriteAction() {
        new FavoriteActionTask(getContext(), false).execute(getCheckedItems());
    }

    private void startShareAction() {
        IddScreenName screenName = (IddScreenName) getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME");
        IddContentType contentType = (IddContentType) getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE");
        // Shares the checked URIs with a MIME type that covers any image.
        AndroidIntents.startSendChooserActivity(getContext(),
                getCheckedItemUri(), "image/*", screenName, contentType);
    }

    private void showDeleteDialog() {
        // The count for the dialog is taken now, and the items themselves are read again when the
        // result arrives.
        int count = mItemChoiceHelper.getCheckedItemCount();
        getDialogManager().showDialogForResult(CinemaDialogs.newDeleteDialog(getContext(), count),
                REQUEST_CONFIRM_DELETE_ITEMS);
    }

    /**
     * Builds an array sized to the checked count. The item at each checked position goes into the
     * slot given by that entry's value, so the array order follows those values rather than grid
     * order. getCheckedItemUri builds its URI array the same way.
     */
    private ScreenGrabItem[] getCheckedItems() {
        ScreenGrabItemAdapter adapter = getAdapter();

        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int length = checkedItems.size();
        ScreenGrabItem[] items = new ScreenGrabItem[length];

        for (int i = 0; i < length; i++) {
            int position = checkedItems.keyAt(i);
            items[checkedItems.valueAt(i)] = adapter.get(position);
        }
        return items;
    }

    private Uri[] getCheckedItemUri() {
        ScreenGrabItemAdapter adapter = getAdapter();

        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int length = checkedItems.size();
        Uri[] uris = new Uri[length];

        for (int i = 0; i < length; i++) {
            int position = checkedItems.keyAt(i);
            uris[checkedItems.valueAt(i)] = adapter.get(position).uri;
        }
        return uris;
    }

    /**
     * Counts every checked item that is flagged. It is used when a mode opens and after select
     * all, while doSelectItem adjusts the count by one per toggle.
     */
    private int getSelectedFavoriteCount() {
        ScreenGrabItemAdapter adapter = getAdapter();

        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int size = checkedItems.size();
        int selected = 0;
        for (int i = 0; i < size; i++) {
            int position = checkedItems.keyAt(i);
            ScreenGrabItem item = adapter.get(position);
            if (item.flagged) {
                selected++;
            }
        }
        return selected;
    }

    /**
     * Does nothing when no mode is open. finish triggers onDestroyActionMode, which also clears
     * the field.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Does nothing until a delete has been started here. The observer shows a horizontal progress
     * dialog only while the task is running with a total of at least 100, so smaller deletes show
     * no dialog. Any other update dismisses the dialog.
     */
    private void startActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.registerProgressObserver(new ProgressActionTask.ProgressObserver() {
                @Override
                public void onProgress(AsyncTask.Status status, int progress, int total) {
                    if (status == AsyncTask.Status.RUNNING && total >= 100) {
                        if (!mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.showWithHorizontalBar(
                                    R.string.cine_arch_dialog_delete_progress_txt);
                        }
                        mProgressDialogHelper.setProgress(progress, total);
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
        // The dialog is dismissed even when there is no task, which relies on onActivityCreated
        // having set mProgressDialogHelper.
        mProgressDialogHelper.dismiss();
    }
}
