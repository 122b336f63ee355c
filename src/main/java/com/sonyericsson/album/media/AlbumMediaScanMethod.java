/*
 * Handles the provider's "scan" call for a cloud_medias/<id> URI. It asks Amazon Cloud Drive for
 * that node with a temporary link and all asset mappings, picks the largest video asset if there
 * is one, and stores that asset's temp_link on the node's row through the provider's own update.
 * Fetch failures come back in the result Bundle under "exception" instead of being thrown. A
 * network check runs first, so the offline message wins when the device is not connected.
 */
package com.sonyericsson.album.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.amazon.clouddrive.exceptions.AuthorizationException;
import com.amazon.clouddrive.exceptions.BadToken;
import com.amazon.clouddrive.exceptions.NoRetryServiceException;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.exceptions.RetryException;
import com.amazon.clouddrive.exceptions.SystemFault;
import com.amazon.clouddrive.exceptions.SystemUnavailable;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.amazon.clouddrive.model.Node;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.common.net.NetworkHelper;

import java.util.Objects;

/**
 * The implementation of the "scan" provider method.
 *
 */
/* package */class AlbumMediaScanMethod {

    private final Context mContext;

    private final AlbumMediaProvider mProvider;

    private final AlbumMediaUriMatcher mUriMatcher;

    /* package */AlbumMediaScanMethod(final AlbumMediaProvider provider,
            final AlbumMediaUriMatcher uriMatcher) {
        mContext = provider.getContext();
        mProvider = provider;
        mUriMatcher = uriMatcher;
    }

    /* package */Bundle run(@NonNull final String arg,
            final Bundle extras) {
        Objects.requireNonNull(arg, "arg must not be null.");
        final Uri uri = Uri.parse(arg);
        switch (mUriMatcher.match(uri)) {
            case AlbumMediaUriMatcher.CLOUD_MEDIA:
                // The last path segment is used directly as the Cloud Drive node id.
                final String nodeId = uri.getLastPathSegment();
                final Bundle result = new Bundle();
                try {
                    fetchAmazonDrive(nodeId);
                } catch (final AlbumMediaProviderException e) {
                    result.putSerializable("exception", e);
                }
                return result;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    /**
     * Catch clauses go from specific to general. Every clause except the interrupt case first
     * calls ensureNetworkConnected, whose own exception replaces the error-specific message when
     * the device is offline. The final clause also catches runtime exceptions, such as one from
     * the provider update, and gives them the generic message.
     */
    private void fetchAmazonDrive(final String nodeId) throws AlbumMediaProviderException {
        try {
            final GetNodeRequest request = new GetNodeRequest(nodeId);
            request.setTempLink(true);
            request.setAssetMapping("ALL");
            final GetNodeResponse result = AmazonCloudDriveClientHolder.get(mContext).getNode(request);
            final Node node = selectAssetNode(result);
            final ContentValues values = new ContentValues();
            values.put("temp_link", node.getTempLink());
            // The temp_link of the chosen asset is written to the requested node's row, not to a
            // row for the asset.
            mProvider.update(AmazonDriveContract.Nodes.getContentUri(mContext, nodeId), values, null, null);
        } catch (final InterruptedException e) {
            // Interruption is wrapped without the network check.
            throw new AlbumMediaProviderException(e);
        } catch (AuthorizationException | BadToken ex) {
            Logger.w("The Amazon user account does not have permission to perform the action.", ex);
            ensureNetworkConnected();
            throw new AlbumMediaProviderException(mContext.getString(
                    R.string.album_dialog_body_upload_account_error_txt), ex);
        } catch (SystemFault | SystemUnavailable | NoRetryServiceException ex) {
            ensureNetworkConnected();
            throw new AlbumMediaProviderException(
                    mContext.getString(R.string.album_dialog_body_error_could_not_connect_server_txt), ex);
        } catch (RetryException ex) {
            ensureNetworkConnected();
            throw new AlbumMediaProviderException(mContext.getString(
                    R.string.album_dialog_body_general_check_again_later_error_txt), ex);
        } catch (ResourceNotFound ex) {
            ensureNetworkConnected();
            throw new AlbumMediaProviderException(
                    mContext.getString(R.string.album_dialog_body_error_item_no_exist_server_txt), ex);
        } catch (Exception ex) {
            ensureNetworkConnected();
            throw new AlbumMediaProviderException(mContext.getString(
                    R.string.album_dialog_body_general_check_again_error_txt), ex);
        }
    }

    /**
     * Find the largest video asset.
     *
     * @param result The {@link GetNodeResponse} to look through.
     * @return The largest video asset if one is found, else the node itself.
     */
    @NonNull
    private Node selectAssetNode(final GetNodeResponse result) {
        // An asset is kept only if it has video properties and is strictly larger than the current
        // match, so ties keep the earlier asset; video sizes 10, 30, 30 select the first 30. With
        // no assets list or no video asset, the response node itself is returned and its own temp
        // link is used.
        if (result.getAssets() == null) {
            return result;
        }
        Node match = null;
        for (final Node asset : result.getAssets()) {
            if (asset.getContentProperties().getVideo() == null) {
                continue;
            }
            if (match != null && asset.getContentProperties().getSize() <= match.getContentProperties().getSize()) {
                continue;
            }
            match = asset;
        }
        if (match != null) {
            return match;
        }
        return result;
    }

    /**
     * Throws only when offline, choosing the airplane-mode message over the plain no-network one;
     * when connected it returns and the caller throws its own error.
     */
    private void ensureNetworkConnected() throws AlbumMediaProviderException {
        final NetworkHelper networkHelper = new NetworkHelper(mContext);
        if (!networkHelper.isConnected()) {
            final int resId;
            if (networkHelper.isAirPlaneMode()) {
                resId = R.string.album_dialog_body_airplane_mode_try_again_error_txt;
            } else {
                resId = R.string.album_dialog_body_error_no_network_txt;
            }
            throw new AlbumMediaProviderException(mContext.getString(resId));
        }
    }
}
