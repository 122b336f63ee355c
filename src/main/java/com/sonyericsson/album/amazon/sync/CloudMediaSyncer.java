/*
 * Mirrors Amazon Cloud Drive nodes into the local AmazonDriveContract tables (nodes, props,
 * labels, edges) and then notifies observers of the cloud media URI. Each node becomes one upsert
 * on the nodes table plus delete-then-insert operations for its properties, labels and parent
 * edges. Node operations are kept in their own list and placed ahead of the others, so each batch
 * writes node rows first. syncAllMedias reads an incremental change feed keyed by a stored
 * checkpoint, falling back to a full listing of live and trashed nodes when no checkpoint exists;
 * syncMedia writes a single node. Connectivity is checked before each remote request unless test
 * mode is on, and SDK, batch and interruption failures become SyncException or cancellation.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.support.annotation.RestrictTo;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.GetChangesRequest;
import com.amazon.clouddrive.model.GetChangesResponse;
import com.amazon.clouddrive.model.ImageProperties;
import com.amazon.clouddrive.model.ListNodesInTrashRequest;
import com.amazon.clouddrive.model.ListNodesInTrashResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.VideoProperties;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class CloudMediaSyncer {

    /**
     * Timestamps carry a literal 'Z' that the pattern does not parse as a zone, which is why the
     * formatter's time zone is forced to UTC below.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final AmazonConnectivityHandler mAmazonConnectivityHandler;
    private final DateFormat mDateFormat;
    private final Context mContext;
    private final String mClientName;
    /**
     * When true, ensureDeviceState skips the connectivity check entirely; set only through
     * setTestMode.
     */
    private boolean mIsTestMode;

    CloudMediaSyncer(Context context) {
        mContext = context;
        mClientName = mContext.getString(R.string.lib_amazon_client_name);
        mAmazonConnectivityHandler = AmazonConnectivityHandler.getInstance(context);
        mDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Any state other than NETWORK_ENABLED aborts the sync with NETWORK_UNAVAILABLE; the flag is
     * passed through unchanged to the connectivity handler.
     */
    private void ensureDeviceState(boolean isConnectionRequired) throws SyncException {
        if (mIsTestMode) {
            return;
        }
        AmazonConnectivityHandler.AmazonConnectivityState state =
                mAmazonConnectivityHandler.getDeviceState(isConnectionRequired);
        if (state != AmazonConnectivityHandler.AmazonConnectivityState.NETWORK_ENABLED) {
            throw new SyncException(SyncError.NETWORK_UNAVAILABLE);
        }
    }

    private AmazonCloudDrive getAmazonDriveClient() {
        return AmazonCloudDriveClientHolder.get(mContext);
    }

    /**
     * Reads a string property and parses it; a missing value or a non-numeric string such as "abc"
     * yields defaultValue, while "7" yields 7.
     */
    private Integer getIntProperty(Map<String, Map<String, String>> properties, String propertyName, Integer defaultValue) {
        String stringValue = getStringProperty(properties, propertyName);
        if (stringValue == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            // Ignored:
            return defaultValue;
        }
    }

    /**
     * Same lookup as getIntProperty but parsed as a long, returning defaultValue when the value is
     * absent or unparsable.
     */
    private Long getLongProperty(Map<String, Map<String, String>> properties, String propertyName, Long defaultValue) {
        String stringValue = getStringProperty(properties, propertyName);
        if (stringValue == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            // Ignored:
            return defaultValue;
        }
    }

    /**
     * Properties are nested per application, so only the inner map stored under this client's name
     * (read from resources) is consulted; a null at either level gives null.
     */
    private String getStringProperty(Map<String, Map<String, String>> properties, String propertyName) {
        Map<String, String> propertiesForApp;
        String propValue;
        if (properties == null) { return null; }
        propertiesForApp = properties.get(mClientName);
        if (propertiesForApp == null) { return null; }
        propValue = propertiesForApp.get(propertyName);
        if (propValue == null) { return null; }
        return propValue;
    }

    /**
     * The existing edges where this node is the child are deleted first and one edge is inserted
     * per current parent, so the stored parent set is replaced rather than merged.
     */
    private List<ContentProviderOperation> newInsertEdgeOperations(Node node) {
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        list.add(ContentProviderOperation
                .newDelete(AmazonDriveContract.Edges.getContentUri(mContext))
                .withSelection("child_node_id=?",
                        new String[] { node.getId() })
                .build());
        for (String parent : node.getParents()) {
            list.add(ContentProviderOperation
                    .newInsert(AmazonDriveContract.Edges.getContentUri(mContext))
                    .withValue("child_node_id", node.getId())
                    .withValue("parent_node_id", parent)
                    .build());
        }
        return list;
    }

    private List<ContentProviderOperation> newInsertLabelOperation(Node node) {
        ArrayList<ContentProviderOperation> list = new ArrayList<>();
        list.add(ContentProviderOperation
                .newDelete(AmazonDriveContract.Labels.getContentUri(mContext))
                .withSelection("node_id=?",
                        new String[]{ node.getId() })
                .build());
        List<String> labels = node.getLabels();
        // With no label list, only the delete remains, which clears any labels stored earlier for
        // the node.
        if (labels == null) { return list; }
        for (String label : labels) {
            list.add(ContentProviderOperation
                    .newInsert(AmazonDriveContract.Labels.getContentUri(mContext))
                    .withValue("node_id", node.getId())
                    .withValue("label", label).build());
        }
        return list;
    }

    /**
     * Builds an update selected by node_id that carries the insert_if_not_exists query flag to the
     * provider; both dates are converted to epoch milliseconds through parseDateString, so an
     * unparsable date is stored as 0.
     */
    private ContentProviderOperation newInsertNodeOperation(Node node) {
        return ContentProviderOperation
                .newUpdate(AmazonDriveContract.Nodes.getContentUri(mContext)
                        .buildUpon().appendQueryParameter(
                                "insert_if_not_exists",
                                Boolean.TRUE.toString())
                        .build())
                .withSelection("node_id=?",
                        new String[]{ node.getId() })
                .withValue("node_id", node.getId())
                .withValue("created_by", node.getCreatedBy())
                .withValue("created_date", parseDateString(node.getCreatedDate()))
                .withValue("description", node.getDescription())
                .withValue("exclusively_trashed", node.isExclusivelyTrashed())
                .withValue("is_root", node.isRoot())
                .withValue("is_shared", node.isShared())
                .withValue("kind", node.getKind())
                .withValue("modified_date", parseDateString(node.getModifiedDate()))
                .withValue("name", node.getName())
                .withValue("recursively_trashed", node.isRecursivelyTrashed())
                .withValue("status", node.getStatus())
                .withValue("version", node.getVersion())
                .build();
    }

    /**
     * Splits the work into two lists so that callers can place every node row ahead of the
     * property, label and edge rows in the same batch.
     */
    private void newInsertOperation(Node node, ArrayList<ContentProviderOperation> nodeOperations, ArrayList<ContentProviderOperation> otherOperations) {
        nodeOperations.add(newInsertNodeOperation(node));
        otherOperations.add(newInsertPropertyOperation(node));
        otherOperations.addAll(newInsertLabelOperation(node));
        otherOperations.addAll(newInsertEdgeOperations(node));
    }

    private ContentProviderOperation newInsertPropertyOperation(Node node) {
        // No content properties -> delete entry:
        ContentProperties contentProperties = node.getContentProperties();
        // Without content properties the stored props row is removed and nothing is inserted.
        if (contentProperties == null) {
            return ContentProviderOperation
                    .newDelete(AmazonDriveContract.Props.getContentUri(mContext))
                    .withSelection("node_id=?",
                            new String[] { node.getId() })
                    .build();
        }

        // Otherwise, insert/update:
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(AmazonDriveContract.Props.getContentUri(mContext));

        builder.withValue("node_id", node.getId());
        builder.withValue("content_md5", contentProperties.getMd5());
        builder.withValue("content_date", contentProperties.getContentDate());
        // Use the modified date, unless it differs from the content date by more than 24 hours
        Long contentDateUTC = null;
        if (contentProperties.getContentDate() != null) {
            // The content_modified_date property is multiplied by 1000, so it is read as seconds.
            // For example, a property of 1000 gives 1,000,000 ms; if the content date parses to
            // 4,600,000 the gap is 3,600,000, below 86,400,000, so 1,000,000 is kept. A missing
            // property gives 0, which for any content date more than a day after the epoch exceeds
            // the limit and falls back to the parsed content date.
            contentDateUTC = getLongProperty(node.getProperties(), "content_modified_date", 0L) * 1000;
            if (Math.abs(contentDateUTC - parseDateString(contentProperties.getContentDate())) > 24*60*60*1000) {
                contentDateUTC = parseDateString(contentProperties.getContentDate());
            }
        }
        // Stays null when the node has no content date.
        builder.withValue("content_date_utc", contentDateUTC);
        builder.withValue("content_type", contentProperties.getContentType());
        builder.withValue("content_extension", contentProperties.getExtension());
        builder.withValue("content_size", contentProperties.getSize());
        builder.withValue("content_version", contentProperties.getVersion());
        if (contentProperties.getImage() != null) {
            ImageProperties image = contentProperties.getImage();
            builder.withValue("content_width", image.getWidth());
            builder.withValue("content_height", image.getHeight());
            builder.withValue("content_orientation", image.getOrientation());
        }
        // Applied after the image block, so for a node with both, the video width, height and
        // rotation replace the image values under the same keys.
        if (contentProperties.getVideo() != null) {
            VideoProperties video = contentProperties.getVideo();
            builder.withValue("content_width", video.getWidth());
            builder.withValue("content_height", video.getHeight());
            if (video.getDuration() != null) {
                // Multiplies the duration by 1000 and floors it; for example, 2.5 becomes 2500. A
                // null duration leaves the column unset.
                builder.withValue("content_duration", (long) Math.floor(video.getDuration() * 1000));
            }
            builder.withValue("content_orientation", video.getRotate());
        }
        // Hidden, somc type and HDR default to 0, while modified date, rating and date taken stay
        // null when the property is missing or not a number.
        builder.withValue("content_modified_date", getLongProperty(node.getProperties(), "content_modified_date", null));
        builder.withValue("content_hidden", getIntProperty(node.getProperties(), "content_hidden", 0));
        Integer ratingValue = getIntProperty(node.getProperties(), "content_rating", null);
        builder.withValue("content_rating", ratingValue);
        builder.withValue("content_somc_type", getIntProperty(node.getProperties(), "content_somc_type", 0));
        builder.withValue("content_somc_date_taken", getLongProperty(node.getProperties(), "content_somc_date_taken", null));
        builder.withValue("content_is_hdr", getIntProperty(node.getProperties(), "content_is_hdr", 0));
        return builder.build();
    }

    /**
     * Any string the pattern cannot parse yields 0 instead of an exception, so a bad date never
     * aborts a batch.
     */
    private long parseDateString(String dateString) {
        try {
            return mDateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Deletes every row of the nodes and prefs tables through the application's content resolver.
     */
    void clearAllMedia(ContentProviderClient client) {
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(AmazonDriveContract.Nodes.getContentUri(mContext), null, null);
        cr.delete(AmazonDriveContract.Prefs.getContentUri(mContext), null, null);
    }

    private void fetchAllNodes(ContentProviderClient provider,
            CancellationSignal signal, boolean connectionRequired)
            throws OperationCanceledException,
            InterruptedException, CloudDriveException,
            RemoteException, OperationApplicationException, SyncException {
        ArrayList<ContentProviderOperation> nodeOperations =
                new ArrayList<>();
        ArrayList<ContentProviderOperation> otherOperations =
                new ArrayList<>();

        // Pages through the listing by start token; the first loop exits only when the token is
        // null, so the trash loop below also starts from its first page.
        String nextToken = null;
        do {
            // Cancellation and connectivity are rechecked before every page request, so a long
            // listing can stop between pages.
            signal.throwIfCanceled();
            ensureDeviceState(connectionRequired);
            ListNodesRequest request =
                    new ListNodesRequest().withAssetMapping("ALL");
            request.setStartToken(nextToken);
            ListNodesResponse response = getAmazonDriveClient()
                    .listNodes(request);
            nextToken = response.getNextToken();
            for (Node node : response.getData()) {
                newInsertOperation(node, nodeOperations, otherOperations);
            }
        } while (nextToken != null);

        do {
            signal.throwIfCanceled();
            ensureDeviceState(connectionRequired);
            ListNodesInTrashRequest request = new ListNodesInTrashRequest();
            request.setStartToken(nextToken);
            ListNodesInTrashResponse response = getAmazonDriveClient()
                    .listNodesInTrash(request);
            nextToken = response.getNextToken();
            for (Node node : response.getData()) {
                newInsertOperation(node, nodeOperations, otherOperations);
            }
        } while (nextToken != null);

        // Commit changes:
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A full sync begins by deleting all node rows in the same batch, so nodes that no longer
        // exist remotely disappear. Operations then run as delete, node upserts, then props,
        // labels and edges.
        batch.add(ContentProviderOperation
                .newDelete(AmazonDriveContract.Nodes
                        .getContentUri(mContext)).build());
        batch.addAll(nodeOperations);
        batch.addAll(otherOperations);
        mContext
                .getContentResolver()
                .applyBatch(AmazonDriveContract.getAuthority(mContext),
                        batch);
        // Observers of the album's cloud media URI are told once, after the whole batch has been
        // applied.
        mContext.getContentResolver().notifyChange(
                AlbumMediaStore.CloudMedias.getContentUri(mContext), null,
                false);
    }

    /**
     * Incremental sync implementation that set incremented media from service
     * into local db.
     *
     * @throws SyncException error during media fetching
     * @throws OperationCanceledException the sync was canceled
     */
    private void fetchNodeChanges(ContentProviderClient provider,
            CancellationSignal signal, boolean connectionRequired)
            throws OperationCanceledException,
            InterruptedException, CloudDriveException,
            RemoteException, OperationApplicationException, SyncException {
        String checkpoint =
                AmazonDriveContract.Prefs.getStringValue(mContext,
                        "get_changes_checkpoint");
        // After the full listing, the change feed below is still read, starting from the null
        // checkpoint.
        if (checkpoint == null) {
            // No incremental changes available - do full sync:
            fetchAllNodes(provider, signal, connectionRequired);
        }
        ArrayList<ContentProviderOperation> nodeOperations =
                new ArrayList<>();
        ArrayList<ContentProviderOperation> otherOperations =
                new ArrayList<>();
        GetChangesResponse response;

        // Each response advances the checkpoint; the loop stops at the first response with no
        // nodes, and purged nodes are requested too.
        do {
            signal.throwIfCanceled();
            ensureDeviceState(connectionRequired);
            GetChangesRequest request = new GetChangesRequest();
            request.setCheckpoint(checkpoint);
            request.setIncludePurged(Boolean.TRUE.toString());
            response = getAmazonDriveClient().getChanges(request);
            checkpoint = response.getCheckpoint();
            for (Node node : response.getNodes()) {
                newInsertOperation(node, nodeOperations, otherOperations);
            }
        } while (!response.getNodes().isEmpty());

        // Commit changes:
        ArrayList<ContentProviderOperation> batch =
                new ArrayList<>();
        batch.addAll(nodeOperations);
        batch.addAll(otherOperations);
        mContext
                .getContentResolver()
                .applyBatch(AmazonDriveContract.getAuthority(mContext),
                        batch);
        mContext.getContentResolver().notifyChange(
                AlbumMediaStore.CloudMedias.getContentUri(mContext), null,
                false);
        // The new checkpoint is saved only after the batch succeeds, so a failure or cancellation
        // earlier leaves the old checkpoint and the same changes are fetched again next time.
        AmazonDriveContract.Prefs.setStringValue(mContext,
                "get_changes_checkpoint",
                checkpoint);
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    void setTestMode(boolean testMode) {
        mIsTestMode = testMode;
    }

    /**
     * Sync all medias.
     *
     * @param provider content provider client
     * @param isConnectionRequired flag passed to the connectivity check before each request
     * @throws OperationCanceledException the sync was canceled
     */
    void syncAllMedias(ContentProviderClient provider,
            CancellationSignal signal, boolean isConnectionRequired)
            throws SyncException, OperationCanceledException {
        // Entry point for a full or incremental sync; errors leave this method only as
        // SyncException or OperationCanceledException.
        try {
            fetchNodeChanges(provider, signal, isConnectionRequired);

        } catch (InterruptedException e) {
            Logger.d("Operation canceled.");
            // An interruption is turned into cancellation by cancelling the signal and then
            // throwing OperationCanceledException from throwIfCanceled.
            signal.cancel();
            signal.throwIfCanceled();

        } catch (CloudDriveException e) {
            Logger.d("Error reading from network: " + e.toString());
            // SDK failures are mapped to a SyncError through CloudDriveExceptionUtil.
            throw new SyncException(CloudDriveExceptionUtil.toSyncError(e));

        } catch (OperationApplicationException | RemoteException e) {
            Logger.d("Error applying batch:", e);
            // Batch failures are reported as UNKNOWN with the original exception kept as the
            // cause.
            throw new SyncException(SyncError.UNKNOWN, e);
        }
    }

    /**
     * Writes a single node without any connectivity or cancellation check, applying the batch
     * through the supplied provider client and notifying only that node's cloud media URI.
     */
    void syncMedia(Node node, ContentProviderClient provider,
            CancellationSignal signal)
            throws SyncException, OperationCanceledException {
        try {
            ArrayList<ContentProviderOperation> nodeOperations =
                    new ArrayList<>();
            ArrayList<ContentProviderOperation> otherOperations =
                    new ArrayList<>();
            newInsertOperation(node, nodeOperations, otherOperations);
            ArrayList<ContentProviderOperation> batch =
                    new ArrayList<>();
            batch.addAll(nodeOperations);
            batch.addAll(otherOperations);
            provider.applyBatch(batch);
            mContext
                    .getContentResolver()
                    .notifyChange(
                            AlbumMediaStore.CloudMedias.getContentUri(mContext,
                                    node.getId()), null, false);

        } catch (OperationApplicationException | RemoteException e) {
            Logger.e("Error applying batch: " + e.toString());
            // Unlike syncAllMedias, the batch error is logged but not attached to the
            // SyncException.
            throw new SyncException(SyncError.UNKNOWN);
        }
    }
}
