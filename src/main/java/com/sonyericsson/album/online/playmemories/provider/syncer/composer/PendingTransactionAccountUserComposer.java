/*
 * Sends a pending change of the account user's sync type to the server, then clears the local
 * pending-transaction rows that recorded it. compose first checks the pending-transactions table
 * for MODIFY rows. If any exist, it reads the account user, hands its sync type to the shared
 * ModifyMyPropertiesOperation and runs it. The MODIFY rows are deleted only after the server call
 * reports ok, so a failed call leaves them in place for a later compose.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.provider.AccountUserPendingTransactionType;
import com.sonyericsson.album.online.playmemories.provider.AccountUserPendingTransactions;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.ModifyMyPropertiesOperation;
import com.sonyericsson.album.provider.Result;

public class PendingTransactionAccountUserComposer extends BaseComposer {
    /**
     * The existence query and the delete share this selection and its arguments, so the rows that
     * are checked are the same rows that are removed after a successful call.
     */
    private static final String TRANSACTION_TYPE_SELECTION = "transaction_type = ?";
    private static final String[] TRANSACTION_SELECION_ARGS = new String[]{
            String.valueOf(AccountUserPendingTransactionType.MODIFY)
    };

    /**
     * Replaced by setModifyUserMeOperation; compose uses whichever operation was set last and
     * assumes it is not null when rows are pending.
     */
    private ModifyMyPropertiesOperation mModifyUserMeOperation;

    public PendingTransactionAccountUserComposer(Context context,
            ModifyMyPropertiesOperation modifyUserMeOperation) {
        super(context, null);
        mModifyUserMeOperation = modifyUserMeOperation;
    }

    public void setModifyUserMeOperation(ModifyMyPropertiesOperation modifyUserMeOperation) {
        mModifyUserMeOperation = modifyUserMeOperation;
    }

    @Override
    public Result compose() {
        Result result;
        AccountUser accountUser = getPendingAccountUser();

        // With nothing pending the result is ok with no count. With pending rows the result is ok
        // only when the server call succeeds and at least one row is then deleted; for example,
        // two deleted MODIFY rows give newOk(2).
        if (accountUser != null) {
            mModifyUserMeOperation.setSyncType(accountUser.getSyncType());
            Result postResult = mModifyUserMeOperation.compose();
            if (postResult.isOk()) {
                int rows = removeModifyPendingAccountUser();
                if (rows > 0) {
                    result = Result.newOk(rows);
                } else {
                    result = Result.newFailed();
                }
            } else {
                result = Result.newFailed();
            }

        } else {
            result = Result.newOk();
        }

        return result;
    }

    private int removeModifyPendingAccountUser() {
        // The delete goes to the transactions URI with suppress_notification=1 added, while the
        // existence query in getPendingAccountUser uses the URI without it.
        Uri contentUri = AccountUserPendingTransactions.CONTENT_URI.buildUpon()
                .appendQueryParameter("suppress_notification", "1")
                .build();
        return mContext.getContentResolver().delete(contentUri, TRANSACTION_TYPE_SELECTION,
                TRANSACTION_SELECION_ARGS);
    }

    private AccountUser getPendingAccountUser() {
        AccountUser user = null;
        Cursor cursor = mContext.getContentResolver().query(AccountUserPendingTransactions.CONTENT_URI,
                null,
                TRANSACTION_TYPE_SELECTION,
                TRANSACTION_SELECION_ARGS,
                null);
        if (cursor != null) {
            try {
                // The rows themselves are never read: a non-empty result only triggers a separate
                // lookup of the account user, and user stays null when the cursor is null or
                // empty.
                if (cursor.getCount() > 0) {
                    user = QueryFacade.getAccountUser(mContext.getContentResolver());
                }
            } finally {
                cursor.close();
            }
        }
        return user;
    }
}
