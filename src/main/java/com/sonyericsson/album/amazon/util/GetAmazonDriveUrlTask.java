/*
 * Collects, on a background thread, an access token and the Cloud Drive retail endpoint host into
 * a Result, or an ErrorCode saying why not. doInBackground checks connectivity, then the token,
 * then the endpoint, and each step runs only while result.code is still null, so the first failure
 * ends the chain and its code is kept. The endpoint comes from AlbumEndpointsCache when it holds
 * one, and otherwise is requested from the service and stored there.
 */
package com.sonyericsson.album.amazon.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazon.clouddrive.configuration.AlbumEndpoints;
import com.amazon.clouddrive.configuration.AlbumEndpointsCache;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetAccountEndpointRequest;
import com.amazon.clouddrive.model.GetAccountEndpointResponse;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.sync.CloudDriveExceptionUtil;
import com.sonyericsson.album.common.net.NetworkHelper;

/**
 * Async task for getting the session url and authorization token needed for communicating with the
 * Amazon Cloud Drive service.
 */
public class GetAmazonDriveUrlTask extends AsyncTask<Void, Void, GetAmazonDriveUrlTask.Result> {

    /**
     * Held for the task's whole life.
     */
    private final Context mContext;

    /**
     * Error codes for the listed faults.
     */
    public enum ErrorCode {
        SIGNIN_ERROR, NETWORK_ERROR
    }

    /**
     * POJO containing all async task outputs.
     */
    public static class Result {
        /**
         * Url of amazon drive api.
         */
        public String endpoint;

        /**
         * Authorization token.
         */
        public String token;

        /**
         * Error code for failure.
         */
        public ErrorCode code;
    }

    /**
     * Constructs async task object with application context.
     *
     * @param context The application context.
     */
    public GetAmazonDriveUrlTask(Context context) {
        mContext = context;
    }

    /**
     * Sets result.endpoint or result.code. A cached entry with a null retail endpoint is treated
     * like no entry and refreshed from the service.
     */
    private void getEndpoint(Result result) {
        try {
            AlbumEndpointsCache cache = AmazonCloudDriveClientHolder.getEndpointsCache(mContext);
            AlbumEndpoints endpoints = cache.getAlbumEndpoints();
            if (endpoints == null || endpoints.getRetailEndpoint() == null) {
                GetAccountEndpointResponse response = AmazonCloudDriveClientHolder.get(mContext)
                        .getAccountEndpoint(new GetAccountEndpointRequest());
                endpoints = new AlbumEndpoints(response.getRetailUrl());
                cache.setAlbumEndpoints(endpoints);
            }

            if (!TextUtils.isEmpty(endpoints.getRetailEndpoint())) {
                Uri uri = Uri.parse("https://" + endpoints.getRetailEndpoint());
                result.endpoint = uri.getAuthority();
            }

            // An empty retail endpoint, from the cache or the service, is reported as a network
            // error.
            if (TextUtils.isEmpty(result.endpoint)) {
                result.code = ErrorCode.NETWORK_ERROR;
            }
        } catch (CloudDriveException e) {
            Logger.d("Could not get endpoint from remote.", e);
            result.code = getEndpointErrorCode(e);
        } catch (InterruptedException e) {
            result.code = ErrorCode.NETWORK_ERROR;
        }
    }

    private ErrorCode getEndpointErrorCode(CloudDriveException e) {
        // Only AUTHORIZATION_FAILED maps to SIGNIN_ERROR; every other sync error counts as a
        // network error.
        switch (CloudDriveExceptionUtil.toSyncError(e)) {
            case AUTHORIZATION_FAILED:
                return ErrorCode.SIGNIN_ERROR;
            default:
                return ErrorCode.NETWORK_ERROR;
        }
    }

    private void getToken(Result result) {
        try {
            AuthorizeResult authizeResult = AmazonDriveAuthorizationUtils
                    .verifyAccessToken(mContext);
            if (authizeResult != null) {
                result.token = authizeResult.getAccessToken();
            }

            // A null authorize result or an empty token both count as a sign-in failure.
            if (TextUtils.isEmpty(result.token)) {
                result.code = ErrorCode.SIGNIN_ERROR;
            }
        } catch (AuthError e) {
            Logger.d("Could not get access token.", e);
            result.code = getTokenErrorCode(e);
        }
    }

    private ErrorCode getTokenErrorCode(AuthError e) {
        // The reverse default of getEndpointErrorCode: only the NETWORK category is a network
        // error, every other auth failure is a sign-in error.
        switch (e.getCategory()) {
            case NETWORK:
                return ErrorCode.NETWORK_ERROR;
            default:
                return ErrorCode.SIGNIN_ERROR;
        }
    }

    @Override
    protected Result doInBackground(Void... arg0) {
        Result result = new Result();

        NetworkHelper networkHelper = new NetworkHelper(mContext);

        if (!networkHelper.isConnected()) {
            result.code = ErrorCode.NETWORK_ERROR;
        }

        // Without a connection the code is already set, so neither the token nor the endpoint is
        // requested.
        if (result.code == null) {
            getToken(result);
        }

        if (result.code == null) {
            getEndpoint(result);
        }

        // On success code is null and both token and endpoint are set; on failure only the fields
        // set before the failing step are filled.
        return result;
    }

}
