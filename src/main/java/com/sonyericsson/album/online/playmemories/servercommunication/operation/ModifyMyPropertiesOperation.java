/*
 * Runs one PUT of the current user's sync type against the PlayMemories server and turns the HTTP
 * outcome into a Result. Call setSyncType before compose; a null value is passed on unchanged to
 * the transaction, which then sends no sync type.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.provider.Result;

import java.net.HttpURLConnection;

public class ModifyMyPropertiesOperation extends Operation {
    protected String mSyncType;

    public ModifyMyPropertiesOperation(Context context) {
        super(context);
    }

    public void setSyncType(String syncType) {
        mSyncType = syncType;
    }

    @Override
    public Result compose() {
        // The result starts as failed, and only an HTTP 200 response flips it to ok. A
        // RequestException or any other status code, including other 2xx codes, leaves it failed.
        Result result = Result.newFailed();

        PutUserMeTransaction transaction = new PutUserMeTransaction(mContext, mSyncType);

        Response response;
        try {
            response = transaction.transact();
        } catch (RequestException e) {
            Logger.e("Failed to modify user me sync type to '" + mSyncType + "' on PlayMemories server", e);
            return result;
        }

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                result.setOk(true);
                // EtagHelper.clearRequest receives only the path of a freshly built URL, so the
                // sync_type query parameter does not affect which entry is cleared.
                EtagHelper.clearRequest(mContext.getContentResolver(), Uri.parse(transaction.buildUrl()).getPath());
                break;
            default:
                break;
        }

        return result;
    }
}
