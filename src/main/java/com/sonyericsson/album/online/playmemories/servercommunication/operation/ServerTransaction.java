package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;

/**
 * An abstracted class for a single transaction to the server.
 * It is responsible of knowing which parameters are required for the transaction to be valid.
 * These required parameters are ensured to be set, in {@link #transact()} via the {@link #hasRequiredServerParams()}.
 */
public abstract class ServerTransaction {
    /**
     * This code goes with the RequestException thrown when the parameter check fails. No request
     * is sent in that case.
     */
    private static final int HTTP_STATUS_BAD_REQUEST = 400100;
    private static final int DEFAULT_BATCH_SIZE = 100;

    protected Context mContext;
    protected ResponseCreator mCreator;

    /**
     * Creates a new server transaction.
     *
     * @param context Application Context.
     * @param creator ResponseCreator for handling this transaction.
     */
    public ServerTransaction(Context context, ResponseCreator creator) {
        mCreator = creator;
        mContext = context;
    }

    /**
     * Returns a generated URL for the transaction.
     * This method is to be used in conjunction with the {@link RequestUriBuilder}.
     *
     * @return A fully built URL for the current state of this Object.
     */
    public abstract String buildUrl();

    /**
     * Return the amount of data that can be sent in one transaction.
     *
     * @return amount of data that can be sent in one transaction.
     */
    protected int batchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    /**
     * Submits a transaction to the server and returns the response.
     * This method may only be invoked if all params are set.
     * Will throw {@link RequestException} if all required parameters to the server aren't satisfied.
     *
     * @return the server response.
     * @throws RequestException In case of something going wrong for example something wrong with the network transaction.
     */
    public Response transact() throws RequestException {
        // Parameters are checked before the URL is built. buildUrl in subclasses may therefore
        // rely on checked fields, for example PostReplaceItemTransaction using mHash without a
        // null check.
        if (!hasRequiredServerParams()) {
            throw new RequestException("Missing required server parameters.", HTTP_STATUS_BAD_REQUEST);
        }
        return mCreator.getResponse(buildUrl());
    }

    /**
     * Returns whether all required params for the server are set or not.
     * @return whether all required params for the server are set or not.
     */
    public abstract boolean hasRequiredServerParams();
}
