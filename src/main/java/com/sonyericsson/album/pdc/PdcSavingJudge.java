/*
 * Decides whether a PDC album item is still being written and, if so, arranges a later callback to
 * the registered OnCompletionListener. isSaving first drops non-PDC URIs and groups whose item
 * count already covers the maximum or the file index. It then takes one of two paths. For an
 * in-album launch it posts a delayed callback timed from the item's capture time. For an external
 * launch, set beforehand through setExternalLaunchInfo, it remembers the item and waits for
 * onPdcContentSaveCompleted or a 30 s timeout. Separately, startItemsSavingCheckTask runs a
 * background query per item and reports a single boolean to its own listener.
 */
package com.sonyericsson.album.pdc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Predictive Deep Capture(PDC)で撮影したアーティクルの保存処理判定クラス.
 * 撮影完了から、ファイルの保存完了までの総合的な判定をおこなう.
 */
public class PdcSavingJudge {

    /**
     * Upper bound on photos in one PDC group; an item count at or above it counts as complete
     * without looking at the file index.
     */
    private static final int PDC_MAX_NUM = 4;

    /**
     * Window after the capture time during which an in-album item is assumed to be still saving;
     * the callback fires at its end.
     */
    private static final int SAVING_THRESHOLD_TIME_MILLISECONDS = 30 * 1000;
    /**
     * Delay after which the external-launch wait gives up and reports the remembered item anyway.
     */
    private static final int CAMERA_SAVING_TIMEOUT_MILLISECONDS = 30 * 1000;

    /**
     * Created on the constructing thread, so delayed callbacks run on that thread's looper, which
     * is the main thread per the annotations.
     */
    private final Handler mCbHandler = new Handler();

    /**
     * Item waiting for the camera broadcast or the timeout; whichever of the two runs first
     * reports it and clears the field, so the other finds null and does nothing.
     */
    private AlbumItem mCameraSavingItem;
    /**
     * Set only by setExternalLaunchInfo with more than one image and cleared by the camera
     * broadcast; it gates the external-launch wait.
     */
    private boolean mIsCameraSaving;
    /**
     * Expected image count of the externally launched group; an item count below it means saving
     * is unfinished.
     */
    private int mPdcImageCount;
    /**
     * Non-null marks an external launch and holds the one content URI whose item may be waited on.
     */
    private Uri mExternalLaunchUri;
    private OnCompletionListener mOnCompletionListener;
    private AsyncTaskWrapper<Void, Void, Boolean> mAsyncTaskWrapper;

    @MainThread
    public PdcSavingJudge() {
    }

    @MainThread
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Returns true when the caller should wait, and in that case a delayed or broadcast-driven
     * onCompletion for the item has been scheduled; null, non-PDC and already complete items
     * return false at once.
     */
    @MainThread
    public boolean isSaving(AlbumItem item) {
        if (item == null) {
            return false;
        }

        if (!PdcFileNameUtil.isPredictiveCaptureUri(item.getFileUri())) {
            return false; // PDCコンテンツではない
        }

        if (allPhotosInGroupExist(item)) {
            return false; // アルバムアイテムが保存完了済み
        }

        // External launch depends only on setExternalLaunchInfo having received a non-null URI, so
        // that call must come before isSaving.
        if (!isExternalLaunch()) { // ALBUM内からのアプリ起動時
            // ファイルごとにMediaDBに登録される予定の時間を算出する
            long waitTime = calcSavingWaitTime(item);
            // Zero means the item is older than the window or dated later than now, so no wait is
            // needed.
            if (waitTime > 0) {
                // 処理を待つ(コールバック通知)
                reserveOnCompletion(waitTime, item);
                return true;
            }
        } else { // 外部アプリ起動時
            if (isCameraSavingItem(item)) {
                // アルバムアイテムは保存完了前.現時点では作成途中と想定
                // タイムアウト時間だけ処理を待つ(コールバック通知)
                mCameraSavingItem = item;
                reserveTimeOutOnCompletion();
                return true;
            }
        }

        return false;
    }

    /**
     * Heuristic completeness check in which the index encoded in the file URI gives the minimum
     * group size. Example: index string "2" needs at least 3 items, while a count of 4 or more
     * passes immediately.
     */
    private boolean allPhotosInGroupExist(AlbumItem item) {
        if (item.getItemCountInGroup() >= PDC_MAX_NUM) {
            // アイテムカウント数が最大数のため、コンテンツが揃っているとみなす
            return true;
        }

        String indexString = PdcFileNameUtil.getIndexString(item.getFileUri());
        if (TextUtils.isEmpty(indexString)) {
            return false;
        }

        int fileNum = -1;
        try {
            fileNum = Integer.parseInt(indexString);
        } catch (NumberFormatException e) {
            // fall through
        }
        // An unparsable index leaves -1, so the group is treated as incomplete.
        if (fileNum < 0) {
            return false;
        }

        // アイテムカウント数がファイルインデックスから推測される数以上の場合は、コンテンツが揃っているとみなす
        // NOTE: アイテムカウントからコンテンツ群がすべて揃っているかどうかの信頼度は低い
        return item.getItemCountInGroup() >= (fileNum + 1);
    }

    /**
     * 外部アプリ起動時に呼び出される.
     */
    @MainThread
    public void setExternalLaunchInfo(Uri uri, int size) {
        // A size of 0 or 1 stores the URI but leaves mIsCameraSaving false, so isSaving will not
        // start a camera wait for this launch.
        mExternalLaunchUri = uri;
        mPdcImageCount = size;

        if (mPdcImageCount > 1) {
            mIsCameraSaving = true;
        }
    }

    /**
     * Cameraからブロードキャストされるインテントを受信したときに呼び出される.
     */
    @MainThread
    public void onPdcContentSaveCompleted() {
        // Reports the remembered item early; the pending timeout runnable later finds the field
        // null and skips its call.
        if (mCameraSavingItem != null && mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mCameraSavingItem);
        }
        mCameraSavingItem = null;
        mIsCameraSaving = false;
    }

    private boolean isExternalLaunch() {
        return mExternalLaunchUri != null;
    }

    /**
     * Example: an item taken 12 000 ms ago gives 30 000 − 12 000 = 18 000 ms of wait, while one
     * taken 31 s ago, or dated after now, gives 0.
     */
    private long calcSavingWaitTime(AlbumItem item) {
        long waitTime = 0;
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - item.getDateTaken();
        if (elapsedTime > 0 && elapsedTime < SAVING_THRESHOLD_TIME_MILLISECONDS) {
            waitTime = SAVING_THRESHOLD_TIME_MILLISECONDS - elapsedTime;
        }
        return waitTime;
    }

    /**
     * Matches only the launch URI, compared against the item's content URI, and only while the
     * group holds fewer items than the count given at launch; for example 2 of 4 waits, but 4 of 4
     * does not.
     */
    private boolean isCameraSavingItem(AlbumItem item) {
        if (!mIsCameraSaving) {
            return false; // 保存済み
        }

        Uri itemUri = item.getContentUri();
        if (itemUri == null || !itemUri.equals(mExternalLaunchUri)) {
            return false; // カメラ保存の対象ではない
        }

        if (item.getItemCountInGroup() >= mPdcImageCount) {
            return false; // アイテムカウント数からコンテンツが揃っているとみなす
        }

        return true;
    }

    private void reserveOnCompletion(long waitTime, final AlbumItem item) {
        // Fires once after waitTime with the captured item; the listener field is read at run
        // time, so clearing it beforehand suppresses the call.
        mCbHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(item);
                }
            }
        }, waitTime);
    }

    private void reserveTimeOutOnCompletion() {
        // Reads mCameraSavingItem when it runs, not when it is posted, so it reports whichever
        // item is remembered at that moment.
        mCbHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCameraSavingItem != null && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mCameraSavingItem);
                }
                mCameraSavingItem = null; // タイムアウト
            }
        }, CAMERA_SAVING_TIMEOUT_MILLISECONDS);
    }

    @MainThread
    void startItemsSavingCheckTask(@NonNull Context context, @NonNull List<AlbumItem> items,
            @NonNull OnPdcSavingCheckTaskCompletionListener listener) {
        // Cancels any running check first, so at most one task is kept in mAsyncTaskWrapper.
        stopItemsSavingCheckTask();

        mAsyncTaskWrapper = new PdcSavingCheckTask(context, items, listener);
        mAsyncTaskWrapper.execute();
    }

    @MainThread
    void stopItemsSavingCheckTask() {
        if (mAsyncTaskWrapper != null) {
            mAsyncTaskWrapper.cancel(true);
            mAsyncTaskWrapper = null;
        }
    }

    /**
     * PDC画像がすべて揃っているか確認するタスク.
     */
    private static class PdcSavingCheckTask extends AsyncTaskWrapper<Void, Void, Boolean> {
        private final Context mContext;
        /**
         * Copied, so later changes to the caller's list do not affect the background loop.
         */
        private final List<AlbumItem> mItems = new ArrayList<>();
        private final OnPdcSavingCheckTaskCompletionListener mListener;

        PdcSavingCheckTask(Context context, List<AlbumItem> items,
                           OnPdcSavingCheckTaskCompletionListener listener) {
            mContext = context;
            mItems.addAll(items);
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty list reports false, meaning not saved, so the caller keeps waiting.
            if (mItems.isEmpty()) {
                return false;
            }

            for (AlbumItem item : mItems) {
                // Cancellation is polled before and between the two lookups for each item, so a
                // cancel ends the loop early with false.
                if (isCancelled()) {
                    return false;
                }

                // The group's query count must equal the parsed index plus one. A negative index
                // ends the check as not saved.
                int expected = getPdcIndex(item.getFileUri());
                if (expected < 0 || isCancelled()) {
                    return false;
                }

                // Example: a file with index 2 passes only if its group query returns exactly 3; a
                // failed query returns -1 and fails the check.
                int actual = getPdcGroupCount(item);
                if (actual != expected + 1 || isCancelled()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mItems.clear();
            mListener.onCompletion(result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled check always reports false, whatever the loop would have returned.
            mItems.clear();
            mListener.onCompletion(false);
        }

        private int getPdcIndex(String fileUri) throws NumberFormatException {
            String indexString = PdcFileNameUtil.getIndexString(fileUri);
            if (TextUtils.isEmpty(indexString)) {
                return -1;
            }

            int fileNum = -1;
            try {
                fileNum = Integer.parseInt(indexString);
            } catch (NumberFormatException e) {
                // fall through
            }

            return fileNum;
        }

        private int getPdcGroupCount(AlbumItem item) {
            // Builds the aggregator from a single PDC group query for the item's file and bucket;
            // try-with-resources closes it after the size is read.
            try (Aggregator aggregator = AggregatorFactory.newAggregator(mContext.getContentResolver(),
                    null, new Properties[] {
                            PdcQueryHelper.createProperties(mContext, item.getFileUri(), item.getBucketId())
                    })
            ) {
                return aggregator.getSize();
            } catch (AggregatorException e) {
                return -1;
            }
        }
    }

    /**
     * Receives true only when every item's group size matched its index plus one.
     */
    interface OnPdcSavingCheckTaskCompletionListener {
        void onCompletion(boolean isPdcSaved);
    }

    /**
     * PDC画像の保存完了を通知するためのリスナーインタフェース.
     */
    public interface OnCompletionListener {
        /**
         * ファイルが作成されMediaDBに格納された状態のタイミングで呼び出される.
         * @param item 対象アルバムアイテム
         */
        void onCompletion(AlbumItem item);
    }

}
