/*
 * Runs on a background executor to gather what the listener needs before a collection is picked.
 * It reads the remaining quota, syncing the account first when the quota reads as zero, and works
 * out whether every item that has an online album id shares one id. It then passes the non-empty
 * file hashes to FileHashSearcher. Its callback splits the items into online ids to add and
 * content uris to upload, adding up the upload size. notifyListenerFinished posts the outcome to
 * the UI thread, where a negative quota becomes onPreparationsFailed, and the activity and
 * listener are cleared after that one report.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.FileHashSearcher;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.PlayMemoriesComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgent;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgentHelper;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.MultiThreadedExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Works out remaining quota, common collection and which items must be uploaded or only added.
 */
public class AddToCollectionPreparations implements Runnable {

    /**
     * Cleared on the UI thread after the single report, so later posts find it null and call
     * nothing.
     */
    private AddToCollectionPreparationsListener mListener;

    private Activity mActivity;

    /**
     * Written on the worker thread and read in the runnable posted to the UI thread; any value of
     * INVALID_RETURN_VALUE or below is reported as a failure.
     */
    private long mSpaceLeft;

    /**
     * The collection id shared by all items that have one, or null.
     */
    private String mCollectionId;

    private static final int INVALID_RETURN_VALUE = -1;

    private final List<AlbumItem> mSelectedItems;

    private AddToCollectionPreparations(Activity activity, AddToCollectionPreparationsListener listener,
            List<AlbumItem> selectedItems) {
        mActivity = activity;
        mListener = listener;
        mSelectedItems = selectedItems;
    }

    /**
     * Starts the preparations in the background.
     *
     * @param activity The activity context.
     * @param listener Listener notified about the preparations.
     * @param selectedItems Items to add to a collection.
     */
    public static void prepareAddToCollection(Activity activity, AddToCollectionPreparationsListener listener,
            List<AlbumItem> selectedItems) {
        AddToCollectionPreparations preparations = new AddToCollectionPreparations(activity, listener,
                selectedItems);
        MultiThreadedExecutor.INSTANCE.execute(preparations);
    }

    @Override
    public void run() {
        // Without an activity the listener is never called.
        if (mActivity == null) {
            return;
        }
        ContentResolver contentResolver = mActivity.getContentResolver();
        mSpaceLeft = PlayMemoriesUtils.getRemainingQuota(QueryFacade
                .getAccountUser(contentResolver));
        // Only a zero quota triggers the account sync and a second read, and only this slower path
        // shows the loading dialog. If the sync fails, the quota stays 0 and only selections with
        // nothing to upload pass the size check.
        if (mSpaceLeft == 0L) {
            notifyListenerStarted(mActivity);
            SyncAgent syncAgent = SyncAgentHelper.newMyAccountUserAgent();
            PlayMemoriesComposer composer = new PlayMemoriesComposer(mActivity.getApplicationContext(),
                    syncAgent, false);
            Result result = composer.compose();
            if (result.isOk()) {
                mSpaceLeft = PlayMemoriesUtils.getRemainingQuota(QueryFacade
                        .getAccountUser(contentResolver));
            }
        }
        // Items with an empty hash are not searched, so a local one gets no online id and is
        // uploaded.
        ArrayList<String> fileHashes = new ArrayList<>();
        String commonCollectionId = null;
        boolean belongsToAllCollections = false;
        // The first non-null album id becomes the candidate and sets the flag, any later different
        // id clears it, and items without an id are skipped. Ids A, none, A give A; A, B, A give
        // null, because once cleared the flag is not set again.
        for (int i = 0, n = mSelectedItems.size(); i < n; i++) {
            AlbumItem albumItem = mSelectedItems.get(i);

            String fileHash = albumItem.getFileHash();
            if (!TextUtils.isEmpty(fileHash)) {
                fileHashes.add(fileHash);
            }

            String collectionId = null;
            if (albumItem.hasOnlineMetadata()) {
                collectionId = albumItem.getOnlineMetadata().getAlbumOnlineId();
            }
            if (collectionId != null) {
                if (commonCollectionId == null) {
                    commonCollectionId = collectionId;
                    belongsToAllCollections = true;
                } else if (!collectionId.equals(commonCollectionId)) {
                    belongsToAllCollections = false;
                }
            }
        }
        // Also leaves null when no item had an album id, since the flag was never set.
        if (!belongsToAllCollections) {
            commonCollectionId = null;
        }
        mCollectionId = commonCollectionId;

        // The listener call is posted to the UI thread whatever thread the search reports on.
        FileHashSearcher fileHashSearcher = new FileHashSearcher(contentResolver, new FileHashSearcherCallback());

        fileHashSearcher.search(fileHashes.toArray(new String[fileHashes.size()]));
    }

    private void notifyListenerStarted(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPreparationsStarted();
                }
            }
        });
    }

    /**
     * The decision between finished and failed is made on the UI thread from the quota read on the
     * worker thread.
     */
    private void notifyListenerFinished(final ArrayList<Uri> filesToUpload, final ArrayList<String> remoteUris, final long sizeofFiles) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    if (mSpaceLeft > INVALID_RETURN_VALUE) {
                        mListener.onPreparationsFinished(sizeofFiles, mSpaceLeft, mCollectionId,
                                filesToUpload, remoteUris);
                    } else {
                        // remaining space couldn't be fetched, show "no internet connection" toast.
                        mListener.onPreparationsFailed();
                    }
                }
                mActivity = null;
                mListener = null;
            }
        });
    }

    /**
     * A non-local item uses its own online id and must have online metadata; a local item is
     * looked up by hash. Items with an id are added, the rest are uploaded and their sizes summed:
     * two unmatched local files of 2,000,000 and 3,000,000 give 5,000,000.
     */
    class FileHashSearcherCallback implements FileHashSearcher.Callback {
        @Override
        public void onHashResult(Map<String, String> onlineIds) {
            ArrayList<Uri> filesToUpload = new ArrayList<>();
            ArrayList<String> remoteUris = new ArrayList<>();
            long sizeofFiles = 0;
            for (AlbumItem albumItem : mSelectedItems) {
                String hash = albumItem.getFileHash();
                String onlineId;
                if (!albumItem.isLocal()) {
                    onlineId = albumItem.getOnlineMetadata().getOnlineId();
                } else {
                    onlineId = onlineIds.get(hash);
                }
                if (onlineId != null) {
                    remoteUris.add(onlineId);
                } else {
                    filesToUpload.add(albumItem.getContentUri());
                    sizeofFiles += albumItem.getFileSize();
                }
            }
            notifyListenerFinished(filesToUpload, remoteUris, sizeofFiles);
        }
    }

}
