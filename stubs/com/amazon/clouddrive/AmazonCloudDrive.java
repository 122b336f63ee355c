// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the drive's calls.
package com.amazon.clouddrive;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.CreateNodeResponse;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetAccountEndpointRequest;
import com.amazon.clouddrive.model.GetAccountEndpointResponse;
import com.amazon.clouddrive.model.GetAccountQuotaRequest;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.amazon.clouddrive.model.GetChangesRequest;
import com.amazon.clouddrive.model.GetChangesResponse;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.amazon.clouddrive.model.ListNodesInTrashRequest;
import com.amazon.clouddrive.model.ListNodesInTrashResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.MoveNodeToTrashResponse;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UpdateNodeResponse;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.clouddrive.model.UploadFileResponse;

/**
 * The calls a drive answers.
 */
public interface AmazonCloudDrive {

    /** Lists the nodes outside the trash. */
    ListNodesResponse listNodes(ListNodesRequest request) throws CloudDriveException, InterruptedException;

    /** Lists the nodes in the trash. */
    ListNodesInTrashResponse listNodesInTrash(ListNodesInTrashRequest request)
            throws CloudDriveException, InterruptedException;

    /** Lists the nodes changed after a checkpoint. */
    GetChangesResponse getChanges(GetChangesRequest request) throws CloudDriveException, InterruptedException;

    /** Tells the quota. */
    GetAccountQuotaResponse getAccountQuota(GetAccountQuotaRequest request)
            throws CloudDriveException, InterruptedException;

    /** Tells where the account is served. */
    GetAccountEndpointResponse getAccountEndpoint(GetAccountEndpointRequest request)
            throws CloudDriveException, InterruptedException;

    /** Creates a folder. */
    CreateNodeResponse createNode(CreateNodeRequest request) throws CloudDriveException, InterruptedException;

    /** Renames or describes a node. */
    UpdateNodeResponse updateNode(UpdateNodeRequest request) throws CloudDriveException, InterruptedException;

    /** Reads one node. */
    GetNodeResponse getNode(GetNodeRequest request) throws CloudDriveException, InterruptedException;

    /** Moves one node to the trash. */
    MoveNodeToTrashResponse moveNodeToTrash(MoveNodeToTrashRequest request)
            throws CloudDriveException, InterruptedException;

    /** Stores a file. */
    UploadFileResponse uploadFile(UploadFileRequest request, ProgressListener listener)
            throws CloudDriveException, InterruptedException;

    /** Writes a file's content to the request's stream. */
    void downloadFile(DownloadFileRequest request, ProgressListener listener)
            throws CloudDriveException, InterruptedException;
}
