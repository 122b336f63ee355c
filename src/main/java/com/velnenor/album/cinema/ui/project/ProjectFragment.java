/*
 * Shows one project's clips in a grid, with an optional screen-grab entry, and lets the user check
 * clips in one of five action modes to combine, favorite, share or delete them, or rename or
 * delete the whole project. Two loaders fill mClipItems and mScreenGrabItem independently. Each
 * completion first checks whether the project is empty, and the adapter is synced only once both
 * results are present. Checked positions live in mItemChoiceHelper, and mSelectedFavorites counts
 * how many of them are flagged so the menus can offer add or remove favorite. Dialog answers
 * return through onDialogResult, keyed by request strings. Delete tasks report progress to a
 * dialog whose observer is attached in onStart and detached in onStop.
 */
package com.velnenor.album.cinema.ui.project;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.idd.event.IddDeleteActionEvent;
import com.velnenor.album.cinema.idd.event.IddEditProjectTitleEvent;
import com.velnenor.album.cinema.idd.event.IddFavoriteActionEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.idd.event.IddSortEvent;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.ui.action.DeleteActionTask;
import com.velnenor.album.cinema.ui.action.DeleteProjectActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.action.ProgressActionTask;
import com.velnenor.album.cinema.ui.action.RenameProjectActionTask;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.common.ProjectInfo;
import com.velnenor.album.cinema.ui.common.ProjectNameInputDialog;
import com.velnenor.album.cinema.ui.common.ReversedOrderClipItemCallback;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItemLoader;
import com.velnenor.album.cinema.ui.screengrablist.ScreenGrabListActivity;
import com.velnenor.album.cinema.util.AlbumIntents;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.album.cinema.util.FileUtils;
import com.velnenor.album.cinema.util.MediaUtils;
import com.velnenor.album.cinema.util.NotificationUtils;
import com.velnenor.album.cinema.util.PermissionUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;

/**
 * The screen for project.
 */
public class ProjectFragment extends BaseGridFragment<ClipItemAdapter> {

    /**
     * Request keys passed to showDialogForResult; onDialogResult switches on them to tell which
     * dialog answered.
     */
    private static final String REQUEST_CHECK_COMBINE_ERROR = "REQUEST_CHECK_COMBINE_ERROR";
    private static final String REQUEST_CONFIRM_DELETE_CLIPS = "REQUEST_CONFIRM_DELETE_CLIPS";
    private static final String REQUEST_CONFIRM_DELETE_PROJECT = "REQUEST_CONFIRM_DELETE_PROJECT";
    private static final String REQUEST_INPUT_NEW_PROJECT_NAME = "REQUEST_INPUT_NEW_PROJECT_NAME";

    /**
     * Loader ids; each callbacks object builds a loader only for its own id and throws for any
     * other.
     */
    private static final int LOADER_CLIP_ITEM = 101;
    private static final int LOADER_SCREEN_GRAB_ITEM = 102;
    /**
     * Key for the project directory URI, used both in the fragment arguments and in the saved
     * instance state.
     */
    private static final String EXTRA_PROJECT_DIR_URI
            = "com.velnenor.album.cinema.intent.extra.project_dir";

    /**
     * Minimum task max at which the delete-project progress dialog appears; clip deletion uses 100
     * instead, so deleting a project whose task reports a max of 4 never shows the dialog.
     */
    private static final int PROGRESS_CHECK_NUMBER_OF_DELETE_PROJECT = 10;

    /**
     * Holds the checked adapter positions and their selection order; the adapter and every
     * action-mode callback share this one instance.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();
    private final ClipCombineDelegate mClipCombineDelegate = new ClipCombineDelegate(this);
    /**
     * Read from the arguments, overridden by saved state, and replaced after a successful rename;
     * the loaders and all path lookups resolve it afresh each time.
     */
    private Uri mProjectUri;
    /**
     * Non-null while any action mode is running; onResume tests it to avoid reloading clips during
     * a selection, and the retained instance keeps it across activity recreation.
     */
    private ActionMode mActionMode;
    private boolean mIsOrderReversed;

    private ScreenGrabItem mScreenGrabItem; // null until loaded
    private Map<String, ClipItem> mClipItems; // null until loaded
    private ProjectInfo mProjectInfo;
    /**
     * Number of checked clips that are flagged. It is recounted when the multi-select or favorite
     * mode starts and on select-all, and adjusted by one in doSelectItem.
     */
    private int mSelectedFavorites;
    /**
     * Running delete tasks are kept so that onStart can attach a fresh progress observer after a
     * stop.
     */
    private DeleteActionTask mDeleteActionTask;
    private DeleteProjectActionTask mDeleteProjectActionTask;
    /**
     * Recreated in each onAttach, because the retained fragment gets a new activity after
     * recreation and the helper is built from it.
     */
    private ProgressDialogHelper mProgressDialogHelper;

    /**
     * The URI is stored in the arguments so onCreate can read it back after any recreation.
     */
    public static ProjectFragment newInstance(Uri mediaUri) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PROJECT_DIR_URI, mediaUri);

        ProjectFragment fragment = new ProjectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGridColumns(Context context) {
        // Also used by syncAdapter to limit how many leading items it refreshes.
        return context.getResources().getInteger(R.integer.cine_arch_column_num_clip_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mClipCombineDelegate.onAttach(context);
        // Built here rather than in onCreate so it always refers to the current activity.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mActionMode, the task references and the loaded data across
        // configuration changes, while views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Arguments give the initial URI, falling back to Uri.EMPTY; saved state then wins,
        // because a rename may have replaced the URI since the arguments were set.
        mProjectUri = Bundles.getParcelable(getArguments(),
                EXTRA_PROJECT_DIR_URI, Uri.EMPTY);
        mProjectUri = Bundles.getParcelable(savedInstanceState,
                EXTRA_PROJECT_DIR_URI, mProjectUri);

        // Items of view type 0 are excluded from choice in the helper.
        mItemChoiceHelper.addExcludeItemViewType(0);
        // The adapter is created once per retained instance; the callback set here gives the
        // default order, and performClipSort swaps it later.
        setAdapter(new ClipItemAdapter(getLazyLoader(), getCacheManager()));
        getAdapter().setCallback(new ClipItemCallback());
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_project, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A mode left over from the previous activity is restarted on the new one, using the
        // callback its onCreateActionMode stored as the tag; the new mode replaces the stale
        // reference.
        if (mActionMode != null) {
            ActionMode.Callback callback = (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses a loader that already exists; onResume restarts both when fresh data
        // is needed.
        getLoaderManager().initLoader(LOADER_CLIP_ITEM, new Bundle(), mClipItemLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(),
                mScreenGrabItemLoaderCallbacks);
        // Reattaches progress observers to delete tasks that may still be running from before the
        // stop.
        startActionTaskObserver();
        mClipCombineDelegate.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and project info are refreshed on every resume, since the directory name or its
        // info file may have changed while the fragment was hidden.
        updateTitle();
        setProjectInfo();
        // The screen-grab entry is always reloaded; clips only when no selection is open.
        getLoaderManager().restartLoader(LOADER_SCREEN_GRAB_ITEM,
                new Bundle(), mScreenGrabItemLoaderCallbacks);
        // Checks are stored by adapter position, so reloading clips under an open selection could
        // move items beneath the checked positions.
        if (mActionMode == null) {
            // Reload clips only while no selection is in progress.
            getLoaderManager().restartLoader(LOADER_CLIP_ITEM,
                    new Bundle(), mClipItemLoaderCallbacks);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current URI, which a rename may have changed, so onCreate restores it.
        outState.putParcelable(EXTRA_PROJECT_DIR_URI, mProjectUri);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart in reverse order: the delegate stops first, then the progress observers
        // are detached.
        mClipCombineDelegate.onStop();
        stopActionTaskObserver();
    }

    @Override
    public void onDetach() {
        // The delegate is detached before the base class runs its own detach.
        mClipCombineDelegate.onDetach();
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A fresh controller builds the menu each time; it keeps no state here.
        new ProjectOptionMenuController().onCreateOptionsMenu(getActivity(), menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection is ignored when ClickTicker.tick() returns true or the fragment has no
        // activity.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }
        // Each selection item starts its own action mode. The result is stored so that later item
        // clicks toggle checks instead of opening items.
        if (item.getItemId() == R.id.action_select) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_combine) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mCombineActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_favorite) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_sort) {
            // Toggles the display order, then logs a sort event that always reports DATE.
            performClipSort(item);
            IddSortEvent.create().setSortBy(IddSortEvent.IddSortBy.DATE).send();
            return true;
        } else if (item.getItemId() == R.id.action_delete_project) {
            showDeleteProjectDialog();
            return true;
        } else if (item.getItemId() == R.id.action_rename_project) {
            // The rename dialog is prefilled with the current directory name, which is null when
            // the URI cannot be resolved.
            getDialogManager().showDialogForResult(
                    CinemaDialogs.newRenameProjectDialog(getContext(), getProjectName()),
                    REQUEST_INPUT_NEW_PROJECT_NAME);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Combine results arrive here. Success shows the completion bar only when the output's
        // project name equals this screen's current project name.
        if (requestCode == ClipCombineDelegate.REQUEST_COMBINE_CLIP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri outputUri = data.getData();
                    String outputProjectName = data.getStringExtra(
                            "com.velnenor.album.cinema.intent.extra.PROJECT_KEY");
                    if (outputUri != null && Objects.equals(outputProjectName, getProjectName())) {
                        showCombineCompletedBar(outputUri);
                    }
                }
            } else if (resultCode == ClipCombineActivity.RESULT_ERROR) {
                // Both error results show dialogs under REQUEST_CHECK_COMBINE_ERROR, so confirming
                // either one cancels the same notification.
                getDialogManager().showDialogForResult(
                        CinemaDialogs.newCombineErrorDialog(getContext()),
                        REQUEST_CHECK_COMBINE_ERROR);
            } else if (resultCode == ClipCombineActivity.RESULT_ERROR_STORAGE_FULL) {
                getDialogManager().showDialogForResult(
                        CinemaDialogs.newCombineStorageFullErrorDialog(getContext()),
                        REQUEST_CHECK_COMBINE_ERROR);
            }
        }
    }

    @Override
    public void onDialogResult(String requestCode, int resultCode, Intent data) {
        // Only a positive button acts in each branch. The rename branch also logs an event for
        // other buttons.
        switch (requestCode) {
            case REQUEST_CONFIRM_DELETE_CLIPS:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    // Checked clips are collected while the mode is still active, before
                    // finishActionMode sets the choice mode to none.
                    ClipItem[] checkedItems = getCheckedItems();
                    mDeleteActionTask = new DeleteActionTask(getContext());
                    mDeleteActionTask.execute(checkedItems);
                    // The progress dialog appears only once the task reports a max of at least
                    // 100.
                    registerProgressObserver(mDeleteActionTask, 100);
                    finishActionMode();
                    IddDeleteActionEvent.create()
                            .from(IddScreenName.CLIP_LIST)
                            .contents(IddContentType.CLIP, checkedItems.length)
                            .send();
                }
                break;
            case REQUEST_CHECK_COMBINE_ERROR:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    // Confirming the combine error dialog cancels the notification with id 1.
                    NotificationUtils.cancel(getContext(), 1);
                }
                break;
            case REQUEST_CONFIRM_DELETE_PROJECT:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    mDeleteProjectActionTask = new DeleteProjectActionTask(getContext());
                    // Deletes the whole directory behind the current URI; the task is kept so its
                    // observer can be reattached after a stop.
                    mDeleteProjectActionTask.execute(mProjectUri);
                    registerProgressObserver(mDeleteProjectActionTask,
                            PROGRESS_CHECK_NUMBER_OF_DELETE_PROJECT);
                    IddDeleteActionEvent.create()
                            .from(IddScreenName.CLIP_LIST)
                            .contents(IddContentType.PROJECT, 1)
                            .send();
                }
                break;
            case REQUEST_INPUT_NEW_PROJECT_NAME:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    // Breaking out when the current path cannot be resolved also skips the
                    // title-edit event below.
                    String currentProjectPath =
                                     MediaUtils.getDirectoryMediaItemData(getContext(), mProjectUri);
                    if (currentProjectPath == null) {
                        break;
                    }
                    // The new path is a sibling of the current directory, so only the last segment
                    // changes, for example parent/Trip becomes parent/Holiday for the name
                    // Holiday.
                    String newProjectName = data.getStringExtra(ProjectNameInputDialog.EXTRA_RESULT);
                    File currentProjectFile = new File(currentProjectPath);
                    String newProjectPath =
                            FileUtils.concat(currentProjectFile.getParent(), newProjectName);
                    // The rename runs as a task; the fragment then looks up a media URI for the
                    // new path.
                    new RenameProjectActionTask(getContext()).execute(
                            currentProjectPath, newProjectPath);

                    // When a URI is found, the fragment switches to it and restarts both loaders.
                    // Otherwise mProjectUri keeps the old value.
                    Uri newProjectMediaUri = MediaUtils.getMediaItemFileUri(getContext(), newProjectPath);
                    if (newProjectMediaUri != null) {
                        mProjectUri = newProjectMediaUri;
                        getLoaderManager().restartLoader(LOADER_SCREEN_GRAB_ITEM,
                                new Bundle(), mScreenGrabItemLoaderCallbacks);
                        getLoaderManager().restartLoader(LOADER_CLIP_ITEM,
                                new Bundle(), mClipItemLoaderCallbacks);
                    }
                }
                // Sent for every result of the rename dialog, with a flag telling whether it was
                // confirmed.
                IddEditProjectTitleEvent.create()
                        .isEditCompleted(resultCode == DialogInterface.BUTTON_POSITIVE)
                        .send();
                break;
            default:
                // Request codes not handled here go to the base class.
                super.onDialogResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        // Positions of -1 or below mean the holder is not bound to an adapter item, as
        // RecyclerView.NO_POSITION is -1.
        if (getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }

        // During an action mode a click only toggles the check, and ClickTicker is not consulted.
        if (mActionMode != null) {
            doSelectItem(holder.getAdapterPosition());
            return true;
        } else if (ClickTicker.tick()){
            return true;
        }

        switch (holder.getItemViewType()) {
            // The screen-grab entry opens the list of grabs stored in its folder.
            case ClipItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM: {
                ScreenGrabItem item =
                        (ScreenGrabItem) getAdapter().get(holder.getAdapterPosition());
                ScreenGrabListActivity.startClipScreenGrabListActivity(getActivity(),
                        item.screenGrabFolderPath);
                return true;
            }
            case ClipItemAdapter.VIEW_TYPE_CLIP_ITEM: {
                // A clip opens the player with its URI and MIME type.
                ClipItem item = (ClipItem) getAdapter().get(holder.getAdapterPosition());
                AlbumIntents.startPlayerActivity(
                        getActivity(), item.uri, item.mimeType, true);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        // Long press starts multi-select when no mode is open. When a mode is already open, the
        // item is simply added to whichever mode is running.
        if (ClickTicker.tick() || getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }
        if (mActionMode == null) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }
        doSelectItem(holder.getAdapterPosition());
        return true;
    }

    /**
     * Non-clip positions are ignored. For a flagged clip the favorite count follows its new check
     * state: with 3 checked and 2 flagged, checking another flagged clip gives 4 and 3. invalidate
     * makes the running mode rerun onPrepareActionMode.
     */
    private void doSelectItem(int position) {
        if (!(getAdapter().get(position) instanceof ClipItem)) {
            return;
        }
        mItemChoiceHelper.toggleItemChecked(position);
        if (((ClipItem)getAdapter().get(position)).flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }
        mActionMode.invalidate();
    }

    /**
     * Callbacks for the clip loader, which yields the project's clips as a map that the adapter
     * syncs to.
     */
    private final LoaderManager.LoaderCallbacks<Map<String, ClipItem>> mClipItemLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Map<String, ClipItem>>() {

        @Override
        @NonNull
        public Loader<Map<String, ClipItem>> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_CLIP_ITEM:
                    // The loader captures mProjectUri when created, so after a rename the loaders
                    // must be restarted to use the new URI.
                    return new ClipItemLoader(getContext(), mProjectUri);
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Map<String, ClipItem>> loader,
                Map<String, ClipItem> items) {
            // An empty project is detected only after both loaders have delivered, since
            // isDataNotFound is false while either result is null.
            mClipItems = items;
            if (isDataNotFound()) {
                getActivity().finish();
                return;
            }
            // Reports how many clips are shown before the title and adapter are updated.
            IddScreenEventDelegate.get(getActivity()).onContentShown(mClipItems.size());
            updateTitle();
            syncAdapter();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Map<String, ClipItem>> loader) {
            // On reset the adapter drops all items.
            getAdapter().clear();
        }
    };

    /**
     * Callbacks for the screen-grab loader; its result feeds the single screen-grab entry of the
     * adapter.
     */
    private final LoaderManager.LoaderCallbacks<ScreenGrabItem> mScreenGrabItemLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<ScreenGrabItem>() {

        @Override
        @NonNull
        public Loader<ScreenGrabItem> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_SCREEN_GRAB_ITEM:
                    return new ScreenGrabItemLoader(getContext(), mProjectUri);
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ScreenGrabItem> loader,
                ScreenGrabItem screenGrabItem) {

            // Same empty check as for clips, so whichever loader finishes second can close the
            // screen.
            mScreenGrabItem = screenGrabItem;
            if (isDataNotFound()) {
                getActivity().finish();
                return;
            }
            updateTitle();
            syncAdapter();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ScreenGrabItem> loader) {
            // On reset only the screen-grab entry is removed; clip items stay.
            getAdapter().setScreenGrabItem(null);
        }
    };

    /**
     * Each call flips between the plain clip callback and one wrapped in
     * ReversedOrderClipItemCallback. Icon and toast show the new order, and every item is redrawn
     * under the new callback.
     */
    private void performClipSort(MenuItem item) {
        mIsOrderReversed = !mIsOrderReversed;
        if (mIsOrderReversed) {
            getAdapter()
                    .setCallback(new ReversedOrderClipItemCallback(new ClipItemCallback()));
            item.setIcon(R.drawable.cine_arch_clip_sort_ascending_icn);
            Toast.makeText(getContext(), R.string.cine_arch_menu_sort_ascend_txt
                    , Toast.LENGTH_LONG).show();
        } else {
            getAdapter().setCallback(new ClipItemCallback());
            item.setIcon(R.drawable.cine_arch_clip_sort_descending_icn);
            Toast.makeText(getContext(), R.string.cine_arch_menu_sort_descend_txt
                    , Toast.LENGTH_LONG).show();
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * The name is the last segment of the resolved directory path, for example Trip for a path
     * ending in /Trip. It is null when the URI does not resolve.
     */
    @Nullable
    private String getProjectName() {
        String directoryPath = MediaUtils.getDirectoryMediaItemData(getContext(), mProjectUri);
        if (directoryPath == null) {
            return null;
        }
        File directory = new File(directoryPath);
        return directory.getName();
    }

    /**
     * Falls back to an empty name so the title format still applies.
     */
    private void updateTitle() {
        String projectName = getProjectName();
        // Set ProjectName to Action Bar Title
        if (projectName != null) {
            getActivity().setTitle(getString(R.string.cine_arch_actionbar_title_clip_txt,
                    projectName));
        } else {
            getActivity().setTitle(getString(R.string.cine_arch_actionbar_title_clip_txt, ""));
        }
    }

    /**
     * Does nothing without storage permission or a view.
     */
    private void setProjectInfo() {
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // When the path cannot be resolved, mProjectInfo keeps its previous value rather than
        // being cleared.
        String projectPath = MediaUtils.getDirectoryMediaItemData(getContext(), mProjectUri);
        if (projectPath != null) {
            File file = new File(FileUtils.concat(projectPath, ".project_info"));
            mProjectInfo = ProjectInfo.loadFrom(file);
        }
        // The adapter gets the same info, possibly null; the info panel is shown only when info
        // exists.
        getAdapter().setProjectInfo(mProjectInfo);

        if (mProjectInfo != null) {
            rootView.findViewById(R.id.layout_project_info).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txt_resolution))
                    .setText(mProjectInfo.mVideoSizeText);
            ((TextView) rootView.findViewById(R.id.txt_fps))
                    .setText(mProjectInfo.mFpsText);
            ((TextView) rootView.findViewById(R.id.txt_look))
                    .setText(mProjectInfo.mLookText);
        } else {
            rootView.findViewById(R.id.layout_project_info).setVisibility(View.GONE);
        }
    }

    /**
     * Full selection mode from a long press or the select item. Its menu items appear or hide with
     * the selection, unlike the single-purpose modes below.
     */
    private final ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            mode.getMenuInflater().inflate(R.menu.action_mode_clip_list_multi_select, menu);
            // The callback is stored as the tag so onActivityCreated can restart this same mode
            // after recreation.
            mode.setTag(this);
            // Counts flagged clips among the positions already checked when the mode starts.
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectedItemCount));
            boolean hasSelectedItem = selectedItemCount > 0;
            menu.findItem(R.id.action_combine).setVisible(hasSelectedItem);
            // With 3 checked and 3 flagged, only remove-favorite shows. With 3 checked and 2
            // flagged, only add shows. With none checked, neither shows, and combine, share and
            // delete are hidden as well.
            boolean isAllSelectedFavorites = selectedItemCount != 0
                    && selectedItemCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite)
                    .setVisible(!isAllSelectedFavorites && hasSelectedItem);
            menu.findItem(R.id.action_remove_favorite)
                    .setVisible(isAllSelectedFavorites && hasSelectedItem);
            menu.findItem(R.id.action_share).setVisible(hasSelectedItem);
            menu.findItem(R.id.action_delete).setVisible(hasSelectedItem);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Combine, favorite and share use the checks before finishing the mode. Delete leaves
            // the mode open until the dialog is confirmed, and delete-project leaves it open too.
            if (R.id.action_combine == item.getItemId()) {
                startCombineAction();
                mode.finish();
                return true;
            } else if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
                mode.finish();
                return true;
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
                mode.finish();
                return true;
            } else if (R.id.action_share == item.getItemId()) {
                startShareAction();
                mode.finish();
                return true;
            } else if (R.id.action_delete == item.getItemId()) {
                showDeleteDialog();
                return true;
            } else if (R.id.action_select_all == item.getItemId()) {
                // Checks every position, passing the current sort direction to the helper, then
                // recounts flagged clips for the menu.
                mItemChoiceHelper.allChoices(getAdapter().size(), !mIsOrderReversed);
                mSelectedFavorites = getSelectedFavoriteCount();
                mActionMode.invalidate();
                return true;
            } else if (R.id.action_delete_project == item.getItemId()) {
                showDeleteProjectDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Each mode clears the choice mode and mActionMode when destroyed, which lets onResume
            // reload clips again.
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Combine-only mode. Its item is enabled once anything is checked, and any click starts the
     * combine.
     */
    private final ActionMode.Callback mCombineActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            mode.getMenuInflater().inflate(R.menu.action_mode_combine, menu);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectedItemCount));
            boolean hasSelectedItem = selectedItemCount > 0;
            menu.findItem(R.id.action_combine).setEnabled(hasSelectedItem);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            startCombineAction();
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Favorite mode. Exactly one of add or remove is visible, and both are disabled while nothing
     * is checked.
     */
    private final ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            mode.getMenuInflater().inflate(R.menu.action_mode_favorite, menu);
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectedItemCount));
            boolean hasSelectedItem = selectedItemCount > 0;
            menu.findItem(R.id.action_add_favorite).setEnabled(hasSelectedItem);
            menu.findItem(R.id.action_remove_favorite).setEnabled(hasSelectedItem);
            // With 2 checked, both flagged, remove shows. With 2 checked and 1 flagged, add shows.
            // With 0 checked, add shows but is disabled.
            boolean isAllSelectedFavorites = selectedItemCount != 0
                    && selectedItemCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!isAllSelectedFavorites);
            menu.findItem(R.id.action_remove_favorite).setVisible(isAllSelectedFavorites);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
            }
            // The mode finishes after any clicked item, even one matching neither id.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Share-only mode; the share item is enabled once anything is checked.
     */
    private final ActionMode.Callback mShareActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            mode.getMenuInflater().inflate(R.menu.action_mode_share, menu);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectedItemCount));
            boolean hasSelectedItem = selectedItemCount > 0;
            menu.findItem(R.id.action_share).setEnabled(hasSelectedItem);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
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

    /**
     * Delete-only mode. A click only opens the confirm dialog, and the mode is finished when
     * deletion is confirmed.
     */
    private final ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            mode.getMenuInflater().inflate(R.menu.action_mode_delete, menu);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectedItemCount));
            boolean hasSelectedItem = selectedItemCount > 0;
            menu.findItem(R.id.action_delete).setEnabled(hasSelectedItem);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Combines only when NotificationUtils.createNotificationChannel returns true; otherwise it
     * shows the combine error dialog.
     */
    private void startCombineAction() {
        if (NotificationUtils.createNotificationChannel(getContext())) {
            Bundle conversionArgs = new Bundle();
            // The mime is always video/mp4. Width and height are added only when both are
            // positive: 1920 by 1080 sets both, while a width of 0 sets neither.
            if (mProjectInfo != null) {
                conversionArgs.putString("mime", "video/mp4");
                if (mProjectInfo.mVideoSizeWidth > 0 && mProjectInfo.mVideoSizeHeight > 0) {
                    conversionArgs.putInt("width",
                            mProjectInfo.mVideoSizeWidth);
                    conversionArgs.putInt("height",
                            mProjectInfo.mVideoSizeHeight);
                }
            } else {
                conversionArgs.putString("mime", "video/mp4");
            }
            // Paths come in selection order, read before the caller finishes the mode.
            mClipCombineDelegate.startCombineAction(
                    getProjectName(), conversionArgs, getCheckedItemPath());
        } else {
            getDialogManager().showDialogForResult(
                    CinemaDialogs.newCombineErrorDialog(getContext()),
                    REQUEST_CHECK_COMBINE_ERROR);
        }
    }

    /**
     * Only adding favorites logs an event; removal runs the same task without one.
     */
    private void startAddFavoriteAction() {
        ClipItem[] checkedItems = getCheckedItems();
        new FavoriteActionTask(getContext(), true).execute(checkedItems);
        IddFavoriteActionEvent.create()
                .from(IddScreenName.CLIP_LIST)
                .contents(IddContentType.CLIP, checkedItems.length)
                .send();
    }

    private void startRemoveFavoriteAction() {
        new FavoriteActionTask(getContext(), false).execute(getCheckedItems());
    }

    private void startShareAction() {
        AndroidIntents.startSendChooserActivity(getContext(), getCheckedItemUri(), "video/*"
                , IddScreenName.CLIP_LIST, IddContentType.CLIP);
    }

    private void showDeleteDialog() {
        // The dialog is given the checked count so it can show how many clips will go.
        int selectedItemCount = mItemChoiceHelper.getCheckedItemCount();
        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteDialog(getContext(), selectedItemCount),
                REQUEST_CONFIRM_DELETE_CLIPS);
    }

    private void showDeleteProjectDialog() {
        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteProjectDialog(getContext()),
                REQUEST_CONFIRM_DELETE_PROJECT);
    }

    /**
     * Does nothing when the view is gone.
     */
    private void showCombineCompletedBar(final Uri uri) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        Snackbar.make(rootView, R.string.cine_arch_message_creation_complete_txt,
                Snackbar.LENGTH_LONG
        ).setAction(R.string.cine_arch_button_play_txt,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is read again at click time, since the bar can outlive it;
                        // a click while detached is ignored.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        AlbumIntents.startPlayerActivity(
                                activity,
                                uri,
                                "video/*",
                                true);
                    }
                }).show();
    }

    /**
     * The SparseIntArray maps adapter position to output index. For example, entries 2→0 and 5→1
     * give the path at position 2 first, then the one at 5. Values must be distinct and in
     * 0..size-1, and every checked position must hold a ClipItem for the cast.
     */
    private String[] getCheckedItemPath() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedItemCount = checkedItems.size();
        String[] items = new String[checkedItemCount];
        for (int noSelectCounter = 0; noSelectCounter < checkedItemCount; noSelectCounter++) {
            int selectCounter = checkedItems.keyAt(noSelectCounter);
            items[checkedItems.valueAt(noSelectCounter)]
                    = ((ClipItem) adapter.get(selectCounter)).filePath;
        }
        return items;
    }


    /**
     * Same position-to-index mapping as getCheckedItemPath, returning the clips themselves in
     * selection order.
     */
    private ClipItem[] getCheckedItems() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedItemCount = checkedItems.size();
        ClipItem[] items = new ClipItem[checkedItemCount];
        for (int noSelectCounter = 0; noSelectCounter < checkedItemCount; noSelectCounter++) {
            int selectCounter = checkedItems.keyAt(noSelectCounter);
            items[checkedItems.valueAt(noSelectCounter)]
                    = (ClipItem) adapter.get(selectCounter);
        }
        return items;
    }

    /**
     * Same mapping again, returning each checked clip's URI for sharing.
     */
    private Uri[] getCheckedItemUri() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedItemCount = checkedItems.size();
        Uri[] items = new Uri[checkedItemCount];
        for (int noSelectCounter = 0; noSelectCounter < checkedItemCount; noSelectCounter++) {
            int selectCounter = checkedItems.keyAt(noSelectCounter);
            items[checkedItems.valueAt(noSelectCounter)]
                    = ((ClipItem) adapter.get(selectCounter)).uri;
        }
        return items;
    }

    /**
     * Order does not matter here; each checked clip adds 1 when flagged.
     */
    private int getSelectedFavoriteCount() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedItemCount = checkedItems.size();
        int selectedFavorites = 0;
        for (int noSelectCounter = 0; noSelectCounter < checkedItemCount; noSelectCounter++) {
            int selectCounter = checkedItems.keyAt(noSelectCounter);
            selectedFavorites += ((ClipItem) adapter.get(selectCounter)).flagged ? 1 : 0;
        }
        return selectedFavorites;
    }

    /**
     * Finishing triggers onDestroyActionMode, which also clears the field; it is nulled here as
     * well.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Uses the same thresholds as when each task was started.
     */
    private void startActionTaskObserver() {
        if (mDeleteActionTask != null) {
            registerProgressObserver(mDeleteActionTask, 100);
        }
        if (mDeleteProjectActionTask != null) {
            registerProgressObserver(mDeleteProjectActionTask, PROGRESS_CHECK_NUMBER_OF_DELETE_PROJECT);
        }
    }

    /**
     * The dialog is shown and updated while the task runs with a max at or above the threshold.
     * Any other status, or a smaller max, dismisses it. For example, with a threshold of 10 and a
     * max of 4, it never appears.
     */
    private void registerProgressObserver(
            @NonNull ProgressActionTask actionTask, final int progressCheckNumber) {
        actionTask.registerProgressObserver(new ProgressActionTask.ProgressObserver() {
            @Override
            public void onProgress(AsyncTask.Status status, int current, int max) {
                if (status == AsyncTask.Status.RUNNING && max >= progressCheckNumber) {
                    if (!mProgressDialogHelper.isShowing()) {
                        mProgressDialogHelper.showWithHorizontalBar(
                                R.string.cine_arch_dialog_delete_progress_txt);
                    }
                    mProgressDialogHelper.setProgress(current, max);
                } else {
                    if (mProgressDialogHelper.isShowing()) {
                        mProgressDialogHelper.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Observers are removed and the dialog dismissed so neither refers to the stopping activity.
     */
    private void stopActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.unregisterProgressObserver();
        }
        if (mDeleteProjectActionTask != null) {
            mDeleteProjectActionTask.unregisterProgressObserver();
        }
        mProgressDialogHelper.dismiss();
    }

    /**
     * True only when clips are loaded and empty, screen grabs are loaded and number zero, and no
     * info file exists. A null result from either loader makes it false.
     */
    private boolean isDataNotFound() {
        return ((mClipItems != null) && mClipItems.isEmpty())
                && ((mScreenGrabItem != null) && (mScreenGrabItem.numberOfScreenGrabs == 0))
                && !existsProjectInfoFile();
    }

    /**
     * False when the project path cannot be resolved.
     */
    private boolean existsProjectInfoFile() {
        String projectPath = MediaUtils.getDirectoryMediaItemData(getContext(), mProjectUri);
        if (projectPath == null) {
            return false;
        }
        File projectInfoFile =
                new File(FileUtils.concat(projectPath, ".project_info"));
        return projectInfoFile.exists();
    }

    /**
     * Waits until both loaders have delivered. A screen-grab item with zero grabs is not shown.
     */
    private void syncAdapter() {
        if ((mScreenGrabItem == null) || (mClipItems == null)) {
            return;
        }
        if (mScreenGrabItem.numberOfScreenGrabs == 0) {
            getAdapter().setScreenGrabItem(null);
        } else {
            getAdapter().setScreenGrabItem(mScreenGrabItem);
        }
        // After syncing the clips, refreshes the first min(columns, count) items: with 3 columns
        // and 10 items positions 0 to 2, and with 2 items positions 0 to 1.
        getAdapter().syncTo(mClipItems);
        getAdapter().notifyItemRangeChanged(
                       0, Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));
    }
}
