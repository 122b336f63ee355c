/*
 * Runs one account-user sync in the background and tells a listener whether the sync type is still
 * undefined afterwards. doInBackground checks the stored sync type, composes with the account-user
 * sync agent only while that type is undefined, and checks it again after composing. The boolean
 * reaches the listener on the UI thread in onPostExecute.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.online.playmemories.common.SyncTypeUtils;
import com.sonyericsson.album.online.playmemories.provider.syncer.PlayMemoriesComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgent;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgentHelper;

/**
 * Synchronizes the Account user.
 */
public class SyncAccountUserTask extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final SyncAccountUserListener mSyncAccountUserListener;

    public SyncAccountUserTask(final Context context, final SyncAccountUserListener listener) {
        super();
        mContext = context;
        mSyncAccountUserListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ContentResolver resolver = mContext.getContentResolver();

        // When the task is cancelled or a sync type is already set, the sync is skipped entirely
        // and the result is false.
        if (!isCancelled() && SyncTypeUtils.isSyncTypeUndefined(SyncTypeUtils.getSyncType(resolver))) {
            SyncAgent syncAgent = SyncAgentHelper.newMyAccountUserAgent();
            PlayMemoriesComposer composer = new PlayMemoriesComposer(mContext, syncAgent, false);
            com.sonyericsson.album.provider.Result result = composer.compose();

            // True needs all three: no cancellation, a successful compose, and a sync type still
            // undefined after the sync.
            if (!isCancelled() && result.isOk() && SyncTypeUtils.isSyncTypeUndefined(SyncTypeUtils.getSyncType(resolver))) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean isAllSyncUndefined) {
        super.onPostExecute(isAllSyncUndefined);
        // Runs on the UI thread; if the task was cancelled, AsyncTask calls onCancelled instead,
        // so the listener is not notified.
        mSyncAccountUserListener.onSyncAccountFinished(isAllSyncUndefined);
    }

    /**
     * The {@link SyncAccountUserTask} listener.
     */
    interface SyncAccountUserListener {
        void onSyncAccountFinished(final boolean isAllSyncUndefined);
    }

}
