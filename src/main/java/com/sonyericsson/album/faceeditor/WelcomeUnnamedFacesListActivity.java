/*
 * Shows a grid of unnamed faces and keeps it in step with the face and media providers. Each
 * change reported by the three observed content URIs, plus one direct call in onResume, creates an
 * AsyncLoadUnnamedFaceInfoTask on a single-worker executor. The task queries unnamed face metadata
 * and hands FaceInfoItems to mUnnamedFaceListener in chunks of ten, and the listener posts them to
 * the adapter on the main thread. Clicks open the name editor or the tag editor, or discard the
 * face. Results from those activities remove named faces or close the screen, and onPause cancels
 * every tracked task.
 */
package com.sonyericsson.album.faceeditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.faceeditor.adapter.WelcomeUnnamedFacesListAdapter;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.faceeditor.model.AsyncLoadFaceDataTask;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The class select an unnamed face Activity.
 *
 */
public class WelcomeUnnamedFacesListActivity extends AlbumActivity
        implements WelcomeUnnamedFacesListAdapter.OnClickListener,
                   WelcomeUnnamedFacesListAdapter.OnFocusChangeListener {

    /**
     * Per-image data read from the image status cursor. Each face built for that image gets its
     * orientation and file path from here.
     */
    private static class ImageItem {
        public int mImageId;
        public int mOrientation;
        public String mPath;
    }

    private class MediaContentObserver extends ContentObserver {
        public MediaContentObserver() {
            // With the activity Handler, onChange runs on the main thread, the same thread that
            // cancelTask runs on. onResume also calls it directly.
            super(mHandler);
        }

        /**
         * Starts a fresh full reload for any change, whatever the selfChange value. Each task
         * reloads everything, so only the newest task's results matter.
         */
        @Override
        public void onChange(boolean selfChange) {
            // Every task shares mUnnamedFaceListener, so chunks from any task end up in the same
            // adapter.
            AsyncLoadUnnamedFaceInfoTask task = new AsyncLoadUnnamedFaceInfoTask(
                    getContentResolver(), mUnnamedFaceListener);

            mOnChangeTaskList.add(task);
            mExecutor.execute(task);
            // Keep at most one pending task in the queue.
            if (mExecutor.getQueue().size() > 1) {
                // peekFirst returns the oldest waiting task, not the one the worker is running.
                // The task just added stays queued, so the newest reload is never dropped.
                Runnable runnable = mQueue.peekFirst();
                mExecutor.remove(runnable);
                // The dropped task never runs, so it is also removed from tracking, where
                // cancelTask would no longer reach it.
                mOnChangeTaskList.remove(runnable);
            }
            // Walks backwards so that removing by index does not shift entries that have not been
            // checked yet.
            for (int i = mOnChangeTaskList.size() - 1; i >= 0; i--) {
                AsyncLoadUnnamedFaceInfoTask taskCheck = mOnChangeTaskList.get(i);
                // Finished tasks, including cancelled ones, are pruned here because run sets
                // mCompleted on every path.
                if (taskCheck.getCompleted()) {
                    mOnChangeTaskList.remove(i);
                }
            }
        }
    }

    /**
     * Holds the last orientation handled, so onConfigurationChanged rebuilds the layout only when
     * it really changes.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private MediaContentObserver mFaceMetadataObserver;
    private GridView mGridView;
    private WelcomeUnnamedFacesListAdapter mFaceListAdapter;
    private final Handler mHandler = new Handler();
    /**
     * Tasks submitted and not yet pruned. Only main-thread code touches this list, so it needs no
     * locking.
     */
    private final ArrayList<AsyncLoadUnnamedFaceInfoTask> mOnChangeTaskList =
            new ArrayList<AsyncLoadUnnamedFaceInfoTask>();
    /**
     * The same deque backs mExecutor, which lets onChange look at the tasks still waiting to run.
     */
    private LinkedBlockingDeque<Runnable> mQueue;
    private ThreadPoolExecutor mExecutor;
    private int mPreviousPosition = 0;
    /**
     * A remembered button view. onFocusChange hands focus back to it after a grid selection
     * change.
     */
    private View mFocusView = null;

    /**
     * The item whose image was sent to the tag editor, kept until onActivityResult reads it and
     * clears it.
     */
    private FaceInfoItem mFaceInfoItemEditNameTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // User need external media permissions for this activity.
        boolean permissionsGranted = AlbumPermissions.arePermissionsGranted(this,
                AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(this));
        // Returns before the executor and adapter exist. This is why onDestroy checks mExecutor
        // for null.
        if (!permissionsGranted) {
            finish();
            return;
        }
        setContentView(R.layout.welcome_unnamed_face);

        mOrientation = getResources().getConfiguration().orientation;

        // initialize gridview
        mGridView = (GridView) findViewById(R.id.welcome_unnamed_face_gridview);
        // The column count comes from resources, so it can differ per orientation.
        // onConfigurationChanged reads it again.
        mGridView.setNumColumns(getResources().getInteger(R.integer.welcome_unnamed_list_columns_num));

        mFaceListAdapter = new WelcomeUnnamedFacesListAdapter(this);
        mGridView.setAdapter(mFaceListAdapter);
        mGridView.setFocusable(false);

        buildActionBar();

        mQueue = new LinkedBlockingDeque<Runnable>();
        // With an unbounded queue, ThreadPoolExecutor never grows past its core size. Tasks
        // therefore run one at a time on a single worker, in submission order.
        mExecutor = new ThreadPoolExecutor(1, 16, 0, TimeUnit.MILLISECONDS, mQueue);
        mFaceMetadataObserver = new MediaContentObserver();

        // Set activity transition animation.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.windowAnimations = R.style.ActivityTransitionAnim;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are set again on every resume. onClick clears the click listener before it
        // starts another activity.
        mFaceListAdapter.setOnClickListener(this);
        mFaceListAdapter.setOnFocusChangeListener(this);
        getContentResolver().registerContentObserver(
                FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, true,
                mFaceMetadataObserver);
        getContentResolver().registerContentObserver(
                FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, true,
                mFaceMetadataObserver);
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mFaceMetadataObserver);
        // Starts the first load by hand, because registering an observer does not deliver a
        // change.
        mFaceMetadataObserver.onChange(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels tracked loads before unregistering, so that none keeps reporting chunks while
        // the activity is paused.
        cancelTask();
        //Unregister observer
        getContentResolver().unregisterContentObserver(mFaceMetadataObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation;
            // The first visible item and the old column count are read before setContentView
            // replaces the grid.
            int savedItemPosition = mGridView.getFirstVisiblePosition();
            int oldNumColumns = mGridView.getNumColumns();
            setContentView(R.layout.welcome_unnamed_face);
            // mGridView still points at the old grid here, so its child views are cleared before
            // the field is switched to the new one.
            mGridView.removeAllViewsInLayout();
            mGridView = (GridView) findViewById(R.id.welcome_unnamed_face_gridview);
            // Reusing the existing adapter keeps the loaded faces, so no reload is needed after
            // rotation.
            mGridView.setAdapter(mFaceListAdapter);
            mGridView.setNumColumns(getResources().getInteger(R.integer.welcome_unnamed_list_columns_num));

            // In right-to-left layouts the scrollbar moves to the left edge.
            if (BidiHelper.isRtl(getApplicationContext())) {
                mGridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            }

            setPosition(savedItemPosition, oldNumColumns);
            mGridView.setFocusable(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
        if (mFocusView != null) {
            FaceUtils.unbindDrawables(mFocusView);
            mFocusView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, FaceInfoItem item) {
        switch (view.getId()) {
            case R.id.write_button:
                // Remembers this button whenever it is not in the selected item. setSelection may
                // then move focus, and the later discard-button branch can restore it.
                int position = mFaceListAdapter.getPosition(item);
                if (mFocusView != null) {
                    mFocusView = null;
                }
                if (position != mGridView.getSelectedItemPosition()) {
                    mFocusView = view;
                }
                mGridView.setSelection(position);
                break;
            case R.id.btn_discard:
                // Bails out if the grid has no columns yet or the item is not in the adapter. This
                // also avoids a modulo by zero.
                position = mFaceListAdapter.getPosition(item);
                int numColumns = mGridView.getNumColumns();
                if (numColumns <= 0 || position < 0) {
                    break;
                }
                boolean firstFocusRequest = false;
                // True only when both this item and the currently selected item sit in the first
                // column. For example, with 3 columns, position 3 and selection 0 give true, while
                // position 4 gives false.
                if (position % numColumns != 0 || mGridView.getSelectedItemPosition() % numColumns != 0) {
                    firstFocusRequest = false;
                } else {
                    firstFocusRequest = true;
                }
                // A view remembered earlier takes priority. It gets focus back, and the selection
                // is left unchanged.
                if (mFocusView != null) {
                    mFocusView.requestFocus();
                    mFocusView = null;
                } else if (!firstFocusRequest
                        && position != mGridView.getSelectedItemPosition()) {
                    mFocusView = view;
                    mGridView.setSelection(position);
                } else {
                    mGridView.setSelection(position);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(int viewId, FaceInfoItem item) {
        switch (viewId) {
            case R.id.image:
                // Clears the listener until onResume, or the missing-file path in
                // startEditNameTagActivity, sets it again.
                mFaceListAdapter.setOnClickListener(null);
                // Stored so that onActivityResult knows which image's faces may have been named in
                // the tag editor.
                mFaceInfoItemEditNameTag = item;
                startEditNameTagActivity(mFaceInfoItemEditNameTag.getImageId());
                break;
            case R.id.write_button:
                mFaceListAdapter.setOnClickListener(null);
                startEditNameActivity(item);
                break;
            case R.id.btn_discard:
                // Stops the running loads so that they report no further chunks that could still
                // contain the discarded face.
                cancelTask();
                int faceId = item.getFaceId();
                FaceDbUtils.discardFace(getContentResolver(), faceId);
                mFaceListAdapter.removeFaceNameEntry(faceId);
                // The screen closes once the adapter's count drops to 1 after the removal.
                if (mFaceListAdapter.getCount() == 1) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    private final AsyncLoadFaceDataTask.LoadFaceDataListener mUnnamedFaceListener =
            new AsyncLoadFaceDataTask.LoadFaceDataListener() {
        @Override
        public void onComplete(final int position, final ArrayList<FaceInfoItem> list, final int totalNum) {
            // An empty chunk at position 0 comes only from the "nothing found" report in run. Full
            // chunks hold ten items, and a tail chunk at position 0 holds one to nine.
            if (position == 0 && list.size() == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showLongToastMessage(getApplicationContext(),
                                R.string.face_strings_initial_setup_no_face_found_txt);
                    }
                });
                finish();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With 23 faces, chunks arrive at 0 and 10 with ten items each, then at 20
                        // with three. Only the last gives 20 + 3 = 23, so only it is marked as the
                        // final load.
                        boolean allItemsLoaded = (position + list.size() == totalNum);
                        mFaceListAdapter.updateFaceNameEntry(position, list, allItemsLoaded);
                    }
                });
            }
        }

        @Override
        public void onUpdate(final int position, final ArrayList<FaceInfoItem> list) {
            // no-op
        }

        @Override
        public void onError() {
            // no-op
        }
    };

    /**
     * Selects either the previously stored position or the first visible position saved before the
     * relayout. The choice is kept in mPreviousPosition for the next rotation.
     */
    private void setPosition(int savedItemPosition, int oldNumColumns) {
        int scrollPosition;
        if (mPreviousPosition > 0 && mPreviousPosition
                + oldNumColumns + mPreviousPosition % oldNumColumns == mPreviousPosition) {
            scrollPosition = mPreviousPosition;
        } else {
            scrollPosition = savedItemPosition;
        }
        mGridView.setSelection(scrollPosition);
        mPreviousPosition = scrollPosition;
    }

    private static class AsyncLoadUnnamedFaceInfoTask implements Runnable {
        /**
         * Chunk size used both for the reports inside the loop and for the final tail report.
         */
        private static final int MAX_NUM_10 = 10;
        private final ContentResolver mResolver;
        private final AsyncLoadFaceDataTask.LoadFaceDataListener mListener;
        /**
         * Volatile because cancel and onChange use them on the main thread, while run reads and
         * writes them on the executor.
         */
        private volatile boolean mCancel = false;
        /**
         * Set at the end of every run, cancelled or not, so that onChange can drop the task from
         * tracking.
         */
        private volatile boolean mCompleted = false;

        public AsyncLoadUnnamedFaceInfoTask(ContentResolver resolver,
                AsyncLoadFaceDataTask.LoadFaceDataListener listener) {
            mResolver = resolver;
            mListener = listener;
        }

        @Override
        public void run() {
            ArrayList<Integer> facesIdList = new ArrayList<Integer>();
            ArrayList<Integer> imagesIdList = new ArrayList<Integer>();
            // Get all matching items with conditions.
            int itemCount = getFaceIdList(facesIdList, imagesIdList);
            // Results are reported to the listener in chunks of MAX_NUM_10 items.
            ArrayList<FaceInfoItem> list = new ArrayList<FaceInfoItem>();
            int currentCount = 0;
            if ((mCancel == false) && (itemCount > 0)) {
                // Second pass: one status row per image, which supplies the orientation and path
                // shared by that image's faces.
                ArrayList<ImageItem> imageItems = getImageItemList(imagesIdList);
                for (ImageItem imageItem : imageItems) {
                    if (mCancel) {
                        break;
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("image_id").append(" = ")
                            .append(imageItem.mImageId);

                    String selection = stringBuffer.toString();
                    // Third pass: the unnamed faces of this one image, selected with, for example,
                    // "image_id = 42".
                    Cursor cursor = FaceDbUtils.getUnamedFaceMetadataCursor(mResolver, selection);
                    if (cursor != null) {
                        int faceIdIndex = cursor.getColumnIndex("_id");
                        int imageIdIndex = cursor
                                .getColumnIndex("image_id");
                        int positionXIndex = cursor
                                .getColumnIndex("pos_x");
                        int positionYIndex = cursor
                                .getColumnIndex("pos_y");
                        int widthIndex = cursor.getColumnIndex("width");
                        int heightIndex = cursor
                                .getColumnIndex("height");
                        int clusteringIdIndex = cursor
                                .getColumnIndex("clustering_id");
                        int faceThIndex = cursor.getColumnIndex("face_thumbnail_data");
                        // The cancel flag is checked per row, so cancelTask takes effect
                        // mid-cursor.
                        while ((mCancel == false) && cursor.moveToNext()) {
                            int faceId = cursor.getInt(faceIdIndex);
                            String thumbnailDataPath = cursor.getString(faceThIndex);
                            int clusterId = cursor.getInt(clusteringIdIndex);
                            FaceInfoItem face = FaceInfoItemFactory.create(faceId
                                    , cursor.getInt(imageIdIndex)
                                    , cursor.getInt(positionXIndex)
                                    , cursor.getInt(positionYIndex)
                                    , cursor.getInt(widthIndex)
                                    , cursor.getInt(heightIndex)
                                    , clusterId, thumbnailDataPath, imageItem.mOrientation
                                    , imageItem.mPath);
                            list.add(face);
                            currentCount++;
                            if ((mCancel == false)) {
                                // Report each full chunk of MAX_NUM_10 items.
                                if ((currentCount % MAX_NUM_10) == 0) {
                                    // After the 20th face, position is 20 - 10 = 10, so the chunk
                                    // starts at item 10.
                                    final int position = currentCount - MAX_NUM_10;
                                    mListener.onComplete(position, list, itemCount);
                                    // A new list is started after each report, so the worker never
                                    // changes a list that the main thread will read later.
                                    list = new ArrayList<FaceInfoItem>();
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }
            // Rounds the count down to a multiple of ten: 23 gives 20, leaving a three-item tail,
            // while 20 gives 20, and that last chunk has already been sent.
            final int position = currentCount - (currentCount % MAX_NUM_10);
            if (position != currentCount) {
                if ((mCancel == false)) {
                    if (position != currentCount) {
                        mListener.onComplete(position, list, itemCount);
                    }
                }
            } else {
                // A task that found no faces at all reports an empty list with total 0, which
                // leads the listener to finish the activity. A cancelled task reports nothing.
                if ((currentCount == 0) && (mCancel == false)) {
                    mListener.onComplete(0, list, 0);
                }
            }
            mCompleted = true;
        }

        public void cancel() {
            mCancel = true;
        }

        public boolean getCompleted() {
            return mCompleted;
        }

        /**
         * Returns an empty list when cancelled. Faces whose image has no status row are never
         * loaded, so the loaded count can fall short of itemCount.
         */
        private ArrayList<ImageItem> getImageItemList(ArrayList<Integer> imagesId) {
            ArrayList<ImageItem> items = new ArrayList<ImageItem>();
            if (mCancel == false) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("image_id")
                        .append(" IN (")
                        .append(Utils.listToCommaSeparatedString(imagesId))
                        .append(" ) ");
                Cursor cursor = FaceDbUtils.getImageStatusCursor(mResolver, stringBuffer.toString());
                if (cursor != null) {
                    int imageIdIndex = cursor
                            .getColumnIndex("image_id");
                    int orientIndex = cursor
                            .getColumnIndex("orientation");
                    int pathIndex = cursor
                            .getColumnIndex("_data");
                    while ((mCancel == false) && cursor.moveToNext()) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.mImageId = cursor.getInt(imageIdIndex);
                        imageItem.mOrientation = cursor.getInt(orientIndex);
                        imageItem.mPath = cursor.getString(pathIndex);
                        items.add(imageItem);
                    }
                    cursor.close();
                }
            }

            return items;
        }

        private int getFaceIdList(ArrayList<Integer> facesIdList,
                ArrayList<Integer> imagesIdList) {
            if (mCancel == false) {
                // A null selection asks for every unnamed face. The order of images follows the
                // cursor order in which each image first appears.
                Cursor cursor = FaceDbUtils.getUnamedFaceMetadataCursor(mResolver, null);
                if (cursor != null) {
                    int faceIdIndex = cursor.getColumnIndex("_id");
                    int imageIdIndex = cursor
                            .getColumnIndex("image_id");
                    while ((mCancel == false) && cursor.moveToNext()) {
                        facesIdList.add(cursor.getInt(faceIdIndex));
                        int imageId = cursor.getInt(imageIdIndex);
                        // The contains check keeps each image id once, so each image is queried
                        // once in run. On a large list this linear search makes the pass
                        // quadratic.
                        if (!imagesIdList.contains(imageId)) {
                            imagesIdList.add(imageId);
                        }
                    }
                    cursor.close();
                }
            }
            // Only the faces read before any cancel are counted, so a cancelled task usually
            // returns 0 and skips the loading loop.
            return facesIdList.size();
        }
    }

    /**
     * Sets each task's cancel flag and forgets it. A task still queued will run later, see the
     * flag at once and report nothing.
     */
    private void cancelTask() {
        for (AsyncLoadUnnamedFaceInfoTask task : mOnChangeTaskList) {
            task.cancel();
        }
        mOnChangeTaskList.clear();
    }

    private void startEditNameActivity(FaceInfoItem item) {
        Intent editFloatNameIntent = new Intent(getApplicationContext(),
                EditNameActivity.class);
        editFloatNameIntent.putExtra(
                "img_file_path",
                item.getFilePath());
        editFloatNameIntent.putExtra("_id",
                item.getFaceId());
        // The face's file path and id go to EditNameActivity. Its result is handled under
        // EDIT_NAME_REQUEST_CODE.
        startActivityForResult(editFloatNameIntent, InternalIntent.EDIT_NAME_REQUEST_CODE);
    }

    /**
     * Start Editing Name Tag Activity.
     *
     * @param imageId Image id.
     */
    private void startEditNameTagActivity(int imageId) {
        // The image id is resolved to a file path, and the file is checked on disk before the tag
        // editor is opened.
        boolean doesFileExists =
                FileUtils.checkIfFileExist(ImageDbUtils.getImageFilePath(getContentResolver(),
                        imageId));
        if (doesFileExists) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME_TAGS", uri);
            // Limiting the intent to this app's package keeps the action from resolving to another
            // app's activity.
            intent.setPackage(getPackageName());
            startActivityForResult(intent, InternalIntent.EDIT_NAME_TAGS_REQUEST_CODE);
        } else {
            Utils.showLongToastMessage(getApplicationContext(),
                    R.string.face_strings_toast_short_info_media_db_changed_txt);
            // The click listener cleared in onClick is restored, since no activity starts, and a
            // reload is forced to pick up the changed media store.
            mFaceListAdapter.setOnClickListener(this);
            mFaceListAdapter.notifyDataSetChanged();
            mFaceMetadataObserver.onChange(true);
        }
    }

    private void buildActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setIcon(R.drawable.app_icon);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent date) {
        switch (requestCode) {
            case InternalIntent.EDIT_NAME_REQUEST_CODE:
                // A successful name edit closes this screen. Any other result only redraws the
                // grid.
                if (resultCode == RESULT_OK) {
                    finish();
                    break;
                }
                mFaceListAdapter.notifyDataSetChanged();
                break;
            case InternalIntent.EDIT_NAME_TAGS_REQUEST_CODE:
                // Null when the tag editor was not started from onClick, for example on the
                // missing-file path.
                if (mFaceInfoItemEditNameTag == null) {
                    break;
                }
                // Builds "image_id = 42 AND is_identified = 1" for image 42, that is, the faces on
                // that image that now have a name.
                StringBuffer where = new StringBuffer();
                where.append("image_id")
                        .append(" = ")
                        .append(mFaceInfoItemEditNameTag.getImageId())
                        .append(" AND ")
                        .append("is_identified")
                        .append(" = ")
                        .append(1);
                Cursor cursor = FaceDbUtils.getFaceMetadataCursor(getContentResolver(),
                        where.toString());
                if (cursor != null) {
                    int faceIdIndex = cursor.getColumnIndex("_id");
                    ArrayList<Integer> list = new ArrayList<Integer>();
                    while (cursor.moveToNext()) {
                        list.add(cursor.getInt(faceIdIndex));
                    }
                    cursor.close();
                    if (list.size() > 0) {
                        // Loads are cancelled before removing entries, so that running tasks
                        // report no further chunks that could still contain these faces.
                        cancelTask();
                        mFaceListAdapter.removeFaceNameEntry(list);
                        if (mFaceListAdapter.getCount() == 1) {
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Cleared for every request code, so a later tag-editor result cannot reuse a stale item.
        mFaceInfoItemEditNameTag = null;
    }

    @Override
    protected void adjustLayout() {
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        // Only LIGHT selects the light style. Any other value, null included, gets the dark style.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }
}
