/*
 * Blocks the user with an indeterminate progress dialog while PDC items are still being saved,
 * then calls OnSaveCompletionListener. showSavingDialogIfNecessary asks PdcSavingJudge which items
 * are still saving and keeps them in a list. Completion comes from the judge's per-item callbacks,
 * which remove items until the list is empty, or, for in-album launches, from a background check
 * restarted on each MediaStore image change. An external launch, recognised from the intent
 * action, instead forwards the camera's save-completed broadcast to the judge. destroy must be
 * called to stop the task, drop the dialog and unregister the receiver and observer.
 */
package com.sonyericsson.album.pdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.MainThread;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.PdcUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Predictive Deep Captureで撮影したアーティクルの保存処理完了を自動で待ち合わせするクラス.
 * すべての保存完了まで待つようにする.
 */
public class PdcSavingWait {

    /**
     * Items still being waited on; emptied on dialog dismissal and in destroy, and also used as
     * the guard against duplicate completion reports.
     */
    private final List<AlbumItem> mSaveWaitingAlbumItems = new ArrayList<>();
    private final Activity mActivity;
    private final ContentObserver mContentObserver;

    /**
     * Set to null by destroy; the null checks make later calls do nothing.
     */
    private PdcSavingJudge mPdcSavingJudge;
    private final boolean mIsExternalLaunch;
    private final OnSaveCompletionListener mOnSaveCompletionListener;
    private ProgressDialog mProgressDialog;

    private final PdcSavingJudge.OnCompletionListener mSaveCompleteListener =
            new PdcSavingJudge.OnCompletionListener() {
        @Override
        public void onCompletion(AlbumItem item) {
            // Completion fires only when the item was in the list and was the last one; callbacks
            // for items not waited on, or arriving after dismissal cleared the list, are ignored.
            if (mSaveWaitingAlbumItems.remove(item) && mSaveWaitingAlbumItems.size() <= 0) {
                // 監視タスク停止
                if (mPdcSavingJudge != null) {
                    mPdcSavingJudge.stopItemsSavingCheckTask();
                }
                dismissDialog();
                mOnSaveCompletionListener.onSaveCompletion();
            }
        }
    };

    private final BroadcastReceiver mSaveCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only for external launches, so this forwards the camera broadcast to the
            // judge's external-launch wait.
            if ("com.sonyericsson.android.camera.intent.action.PREDICTIVE_CAPTURE_SAVE_COMPLETED"
                    .equals(intent.getAction())) {
                mPdcSavingJudge.onPdcContentSaveCompleted();
            }
        }
    };

    /**
     * コンテンツ群の保存完了を通知するためのリスナーインターフェース.
     */
    public interface OnSaveCompletionListener {
        /**
         * コンテンツ保存完了時に呼び出される.
         */
        void onSaveCompletion();
    }

    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissal by any route empties the waiting list, which turns later judge callbacks
            // and check results into no-ops.
            mSaveWaitingAlbumItems.clear();
            // 監視タスク停止
            if (mPdcSavingJudge != null) {
                mPdcSavingJudge.stopItemsSavingCheckTask();
            }
            // コンテントオブザーバーを解除
            unregisterContentObserver();
            mProgressDialog = null;
        }
    };

    private final PdcSavingJudge.OnPdcSavingCheckTaskCompletionListener
            mOnPdcSavingCheckTaskCompletionListener = new PdcSavingJudge.OnPdcSavingCheckTaskCompletionListener() {
        @Override
        public void onCompletion(boolean isPdcSaved) {
            // A false result, including one from a cancelled or failed check, leaves the dialog
            // up; the next media change starts another check.
            if (!isPdcSaved) {
                return;
            }

            if (mSaveWaitingAlbumItems.isEmpty()) { // 複数回通知を防止
                return;
            }

            // Dismissing the dialog leads to mOnDismissListener, which empties the list, stops the
            // task and unregisters the observer.
            dismissDialog();
            mOnSaveCompletionListener.onSaveCompletion();
        }
    };

    /**
     * コンストラクタ.
     * @param activity アクティビティ
     * @param intent 呼び出し元アクティビティのインテント
     * @param listener コンテンツ保存完了を通知するためのリスナー
     */
    @MainThread
    public PdcSavingWait(Activity activity, Intent intent,
                         OnSaveCompletionListener listener) {
        // Only these two intent actions count as an external launch; the flag is fixed for the
        // object's lifetime and selects broadcast waiting over content-observer waiting.
        mIsExternalLaunch = "com.velnenor.album.action.VIEW".equals(intent.getAction())
                || "com.android.camera.action.REVIEW".equals(intent.getAction());

        mOnSaveCompletionListener = listener;
        mActivity = activity;

        mPdcSavingJudge = new PdcSavingJudge();
        mPdcSavingJudge.setOnCompletionListener(mSaveCompleteListener);

        // Observer callbacks are delivered on the main looper, so the check task is started from
        // the main thread.
        mContentObserver = new PdcSavingWaitContentObserver(new Handler(Looper.getMainLooper()));

        // 以下外部アプリ起動時のみ初期化
        if (mIsExternalLaunch) {
            mActivity.registerReceiver(mSaveCompleteReceiver, new IntentFilter(
                    "com.sonyericsson.android.camera.intent.action.PREDICTIVE_CAPTURE_SAVE_COMPLETED"));
            // Passes the launch URI and the expected image count; with fewer than two images the
            // judge does not wait for the broadcast.
            int size = PdcUtil.getExternalLaunchImageCnt(intent);
            mPdcSavingJudge.setExternalLaunchInfo(intent.getData(), size);
        }
    }

    /**
     * Activityを終了する際に呼び出してください.
     */
    @MainThread
    public void destroy() {
        dismissDialog();
        mPdcSavingJudge.stopItemsSavingCheckTask();
        // Detaching the listener keeps already-posted delayed callbacks in the judge from reaching
        // this object.
        mPdcSavingJudge.setOnCompletionListener(null);
        mPdcSavingJudge = null;
        mSaveWaitingAlbumItems.clear();
        unregisterContentObserver();
        if (mIsExternalLaunch) {
            mActivity.unregisterReceiver(mSaveCompleteReceiver);
        }
    }

    /**
     * アルバムアイテムの保存待ちダイアログを表示する
     * @param item アルバムアイテム
     * @return ダイアログを表示した場合、true
     */
    @MainThread
    public boolean showSavingDialogIfNecessary(AlbumItem item) {
        List<AlbumItem> items = new ArrayList<>();
        items.add(item);
        return showSavingDialogIfNecessary(items);
    }

    /**
     * アルバムアイテムの保存待ちダイアログを表示する
     * @param items アルバムアイテムリスト
     * @return ダイアログを表示した場合、true
     */
    @MainThread
    public boolean showSavingDialogIfNecessary(List<AlbumItem> items) {
        if (mPdcSavingJudge == null) {
            return false;
        }

        // Each call replaces the previous wait set, so only items from the latest call are waited
        // on.
        mSaveWaitingAlbumItems.clear();
        for (AlbumItem item : items) {
            if (mPdcSavingJudge.isSaving(item)) {
                mSaveWaitingAlbumItems.add(item);
            }
        }

        // When nothing is still saving, no dialog, observer or task is started.
        if (mSaveWaitingAlbumItems.size() <= 0) {
            return false;
        }

        // 保存待ちアイテムがある場合、復帰待ち合わせ処理を行う
        registerContentObserver(); // ALBUM内処理は、コンテントオブザーバーによる復帰検知
        // 保存待ち復帰チェック開始
        startItemsSavingCheckTaskIfNecessary();
        // ボタン押下無効化ダイアログ表示
        showDialog();

        return true;
    }

    /**
     * Indeterminate horizontal bar with its number and percent text removed; the dismiss listener
     * ties all cleanup to the dialog's lifetime.
     */
    private void showDialog() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(R.string.album_strings_saving_pdc_txt));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setOnDismissListener(mOnDismissListener);
        mProgressDialog.show();
    }

    private void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @MainThread
    private void registerContentObserver() {
        if (mIsExternalLaunch) {
            return;
        }
        // Skipped while a dialog is showing, because the observer was registered together with it;
        // this is why registration runs before showDialog sets the field.
        if (mProgressDialog != null) {
            return;
        }
        // コンテントオブザーバーを登録
        mActivity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
    }

    @MainThread
    private void unregisterContentObserver() {
        if (mIsExternalLaunch) {
            return;
        }
        // コンテントオブザーバーを解除
        mActivity.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @MainThread
    private void startItemsSavingCheckTaskIfNecessary() {
        if (mIsExternalLaunch) {
            return;
        }

        if (mSaveWaitingAlbumItems.isEmpty()) {
            return;
        }

        if (mPdcSavingJudge == null) {
            return;
        }

        // Passes the live waiting list, but the task copies it on construction, so later removals
        // do not change a running check.
        mPdcSavingJudge.startItemsSavingCheckTask(mActivity.getApplicationContext(),
                mSaveWaitingAlbumItems, mOnPdcSavingCheckTaskCompletionListener);
    }

    private class PdcSavingWaitContentObserver extends ContentObserver {
        PdcSavingWaitContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change under the images URI, descendants included, restarts the check, and
            // startItemsSavingCheckTask cancels the previous run first.
            startItemsSavingCheckTaskIfNecessary();
        }

    }
}
