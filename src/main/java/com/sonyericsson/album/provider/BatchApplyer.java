package com.sonyericsson.album.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper class that keeps track of changes and is applied as a batches to the
 * database.
 */
public class BatchApplyer {
    /**
     * Operations are kept until apply. apply does not clear this list, so a second call sends the
     * same operations again.
     */
    private final ArrayList<ContentProviderOperation> mOps;
    /**
     * 0, the default, means the whole list is sent as one batch.
     */
    private int mBatchMaxSize = 0;
    private final String mAuthority;

    /**
     * Constructor
     *
     * @param authority The authority.
     */
    public BatchApplyer(String authority) {
        mAuthority = authority;
        mOps = new ArrayList<ContentProviderOperation>();
    }

    /**
     * Constructor for large batches
     *
     * @param authority The authority.
     * @param batchMaxSize Max size of a single batch
     */
    public BatchApplyer(String authority, int batchMaxSize) {
        this(authority);
        mBatchMaxSize = batchMaxSize;
    }

    /**
     * Add a operation for batch apply.
     *
     * @param op The operation.
     */
    public void add(ContentProviderOperation op) {
        mOps.add(op);
    }

    /**
     * Checks if the batch will actually do anything.
     *
     * @return True if the batch contains operations
     */
    public boolean isEmpty() {
        return mOps.isEmpty();
    }

    /**
     * Apply
     *
     * @param resolver
     * @return int the count of how many rows succeeded
     */
    public int apply(ContentResolver resolver) {
        try {
            // Chunking applies only when a positive max is set and exceeded. For example, 250
            // operations with a max of 100 are sent as 100, 100 and 50. Each chunk is a separate
            // applyBatch call, so if a later chunk fails the earlier ones stay applied and 0 is
            // returned.
            if (mBatchMaxSize > 0 && mOps.size() > mBatchMaxSize) {
                ArrayList<ContentProviderOperation> batchChunk = new ArrayList<ContentProviderOperation>();
                int successCount = 0;
                final Iterator<ContentProviderOperation> operations = mOps.iterator();
                while (operations.hasNext()) {
                    batchChunk.add(operations.next());
                    // The chunk is cleared after each send, so the modulo test is true exactly
                    // when the chunk reaches the max.
                    if (batchChunk.size() % mBatchMaxSize == 0 || !operations.hasNext()) {
                        final ContentProviderResult[] results =
                                resolver.applyBatch(mAuthority, batchChunk);
                        // This counts results returned, one per operation, not rows affected.
                        successCount += results.length;
                        batchChunk.clear();
                    }
                }
                return successCount;
            }
            final ContentProviderResult[] results = resolver.applyBatch(mAuthority, mOps);
            return results.length;
        } catch (RemoteException e) {
            Logger.w("Got remote exception persisting content.", e);
        } catch (OperationApplicationException e) {
            Logger.w("Got remote exception persisting content.", e);
        }
        return 0;
    }
}
