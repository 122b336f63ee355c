/*
 * Simulates failures in Amazon Cloud Drive and login calls for debugging. The set method takes an
 * API name and an index into that API's label table, stores the label under a per-API debug key,
 * and for drive calls builds a subclassed AmazonCloudDriveClient and hands it to
 * AmazonCloudDriveClientHolder. Each override in that client, and the authorize override in the
 * debug authorization manager, reads the stored label through getError on every call. It then
 * throws the exception that label maps to, or passes through to the base call when the label is
 * "Not_set". reset writes "Not_set" for every API and resets the holder.
 */
package com.sonyericsson.album.amazon.debug.server;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.AlbumEndpointsCache;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.exceptions.ActionRequiredException;
import com.amazon.clouddrive.exceptions.AuthorizationException;
import com.amazon.clouddrive.exceptions.BadToken;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.Forbidden;
import com.amazon.clouddrive.exceptions.InvalidParameter;
import com.amazon.clouddrive.exceptions.NoRetryException;
import com.amazon.clouddrive.exceptions.NoRetryServiceException;
import com.amazon.clouddrive.exceptions.PreConditionFailure;
import com.amazon.clouddrive.exceptions.RebuildRequestException;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.exceptions.RetryException;
import com.amazon.clouddrive.exceptions.SystemFault;
import com.amazon.clouddrive.exceptions.SystemUnavailable;
import com.amazon.clouddrive.exceptions.TooManyRequests;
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
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.AuthError.ERROR_CATEGORY;
import com.amazon.identity.auth.device.AuthError.ERROR_TYPE;
import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationManager;
import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.AmazonDebugSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;

/**
 * Amazon debug server error settings.
 * <p>
 * This class requires a constructor with current or application context.
 * Use set() to enable an error for an API, which also installs a debug AmazonCloudDriveClient
 * where needed, and reset() to disable all errors and reset the AmazonCloudDriveClientHolder.
 */
public class AmazonDebugServerError {

    /**
     * Return null instead of a value
     */
    public static final String NULL = "(return null)";

    /**
     * AlbumAmazonAuthorizationManager#authorization
     * <p>
     * Call authorize
     */
    public static final String API_AUTHORIZE = "AmazonAuthorizationManager#authorization";

    /**
     * AuthorizationManager#signout
     * <p>
     * Call signOut
     */
    public static final String API_SIGNOUT = "AuthorizationManager#signout";

    /**
     * AuthorizationManager#getToken
     * <p>
     * Call getToken
     */
    public static final String API_GET_TOKEN = "AuthorizationManager#getToken";

    /**
     * AmazonCloudDriveClient#listNodes
     */
    public static final String API_LIST_NODES = "AmazonCloudDriveClient#listNodes";

    /**
     * AmazonCloudDriveClient#listNodesInTrash
     */
    public static final String API_LIST_NODES_IN_TRASH = "AmazonCloudDriveClient#listNodesInTrash";

    /**
     * AmazonCloudDriveClient#getChanges
     */
    public static final String API_GET_CHANGES = "AmazonCloudDriveClient#getChanges";

    /**
     * AmazonCloudDriveClient#getAccountQuota
     */
    public static final String API_GET_ACCOUNT_QUOTA = "AmazonCloudDriveClient#getAccountQuota";

    /**
     * AmazonCloudDriveClient#createNode
     */
    public static final String API_CREATE_NODE = "AmazonCloudDriveClient#createNode";

    /**
     * AmazonCloudDriveClient#updateNode
     */
    public static final String API_UPDATE_NODE = "AmazonCloudDriveClient#updateNode";

    /**
     * AmazonCloudDriveClient#downloadFile
     */
    public static final String API_DOWNLOAD = "AmazonCloudDriveClient#downloadFile";

    /**
     * AmazonCloudDriveClient#getNode
     */
    public static final String API_GET_NODE = "AmazonCloudDriveClient#getNode";

    /**
     * AmazonCloudDriveClient#moveNodeToTrash
     */
    public static final String API_MOVE_TO_TRASH = "AmazonCloudDriveClient#moveNodeToTrash";

    /**
     * AmazonCloudDriveClient#getAccountEndpoint
     */
    public static final String API_GET_ACCOUNT_ENDPOINT = "AmazonCloudDriveClient#getAccountEndpoint";

    /**
     * AmazonCloudDriveClient#uploadFile
     */
    public static final String API_UPLOAD = "AmazonCloudDriveClient#uploadFile";

    /**
     * Used twice: as the message of the Forbidden thrown for the storage-full choice, and, through
     * NO_RETRY_EXCEPTIONS[0], inside that choice's label, so the label and the thrown message
     * carry the same text.
     */
    private static final String NO_RETRY_MSG_STORAGE_FULL = "File size exceeds account allowance.";

    /**
     * Only entries 0 and 1 are read, each appended to "Forbidden: " to build two distinct
     * SYNC_ERRORS labels; the label built from entry 0 yields a Forbidden carrying that message,
     * while the one built from "other" yields a Forbidden with no message.
     */
    private static final String[] NO_RETRY_EXCEPTIONS = new String[] {
            NO_RETRY_MSG_STORAGE_FULL,
            "other",
    };

    /**
     * Last label in most tables; no branch compares against this exact string, so it always
     * reaches the catch-all branch of the matching mapper, for example a plain CloudDriveException
     * from getSyncException or ERROR_UNKNOWN from getAuthError.
     */
    private static final String OTHER = "other";
    /**
     * Label table shared by most drive calls, 17 entries. A label's position is its meaning: set
     * stores the label at the index it is given, and getSyncException matches by comparing against
     * fixed indexes 1 to 15. Index 0 means no error, and OTHER at 16 falls to the catch-all.
     * Inserting or reordering entries shifts every index callers pass to set and every branch in
     * getSyncException, so both must change in step.
     */
    private static final String[] SYNC_ERRORS = new String[] {
            "Not_set",
            InterruptedException.class.getSimpleName(),
            ConflictError.class.getSimpleName(),
            RebuildRequestException.class.getSimpleName(),
            ActionRequiredException.class.getSimpleName(),
            BadToken.class.getSimpleName(),
            NoRetryException.class.getSimpleName(),
            AuthorizationException.class.getSimpleName(),
            Forbidden.class.getSimpleName() + ": " + NO_RETRY_EXCEPTIONS[0],
            Forbidden.class.getSimpleName() + ": " + NO_RETRY_EXCEPTIONS[1],
            InvalidParameter.class.getSimpleName(),
            NoRetryServiceException.class.getSimpleName(),
            RetryException.class.getSimpleName(),
            SystemFault.class.getSimpleName(),
            SystemUnavailable.class.getSimpleName(),
            TooManyRequests.class.getSimpleName(),
            OTHER,
    };

    /**
     * Same array instance as SYNC_ERRORS, not a copy; getSyncException indexes through this name,
     * so upload and the other sync calls always share one set of positions.
     */
    private static final String[] UPLOAD_ERRORS = SYNC_ERRORS;

    /**
     * Label table for downloadFile and, through GET_NODE_ERRORS, getNode; getDownloadException
     * matches indexes 1 to 12, index 0 means no error, and OTHER at 13 falls to the catch-all
     * CloudDriveException.
     */
    private static final String[] DOWNLOAD_ERRORS = new String[] {
            "Not_set",
            InterruptedException.class.getSimpleName(),
            InvalidParameter.class.getSimpleName(),
            Forbidden.class.getSimpleName(),
            ResourceNotFound.class.getSimpleName(),
            RebuildRequestException.class.getSimpleName(),
            ConflictError.class.getSimpleName(),
            PreConditionFailure.class.getSimpleName(),
            SystemFault.class.getSimpleName(),
            SystemUnavailable.class.getSimpleName(),
            BadToken.class.getSimpleName(),
            AuthorizationException.class.getSimpleName(),
            ActionRequiredException.class.getSimpleName(),
            OTHER,
    };

    /**
     * Suffixes for the ACTION entries of AUTHORIZE_ERRORS, in the order those entries use them;
     * index 7, OTHER, gives the label "ACTION: other".
     */
    private static final String[] AUTH_ERROR_ACTIONS = new String[] {
            ERROR_TYPE.ERROR_INVALID_TOKEN.name(),
            ERROR_TYPE.ERROR_INVALID_GRANT.name(),
            ERROR_TYPE.ERROR_INVALID_CLIENT.name(),
            ERROR_TYPE.ERROR_INVALID_SCOPE.name(),
            ERROR_TYPE.ERROR_UNAUTHORIZED_CLIENT.name(),
            ERROR_TYPE.ERROR_REGISTRATION.name(),
            ERROR_TYPE.ERROR_WEBVIEW_SSL.name(),
            OTHER,
    };

    /**
     * Label table for authorize and signOut, and the base of the get-token table. Entries 2 to 9
     * pair the ACTION category with each suffix from AUTH_ERROR_ACTIONS in order. getAuthError
     * depends on these positions. The array holds 14 labels, so valid indexes for set are 0 to 13.
     */
    private static final String[] AUTHORIZE_ERRORS = new String[] {
            "Not_set",
            ERROR_CATEGORY.NETWORK.name(),
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[0],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[1],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[2],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[3],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[4],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[5],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[6],
            ERROR_CATEGORY.ACTION.name() + ": " + AUTH_ERROR_ACTIONS[7],
            ERROR_CATEGORY.BAD_REQUEST.name(),
            ERROR_CATEGORY.INTERNAL.name(),
            ERROR_CATEGORY.UNKNOWN.name(),
            OTHER,
    };

    /**
     * Alias of AUTHORIZE_ERRORS, so signOut shares its labels and its indexes.
     */
    private static final String[] SIGNOUT_ERRORS = AUTHORIZE_ERRORS;

    /**
     * This and the aliases that follow each point at one shared array, so the per-call getters
     * differ only in name; every getter returns a clone so callers cannot edit a shared table.
     */
    private static final String[] LIST_NODES_ERRORS = SYNC_ERRORS;

    private static final String[] LIST_NODES_IN_TRASH_ERRORS = SYNC_ERRORS;

    private static final String[] GET_CHANGES_ERRORS = SYNC_ERRORS;

    private static final String[] GET_ACCOUNT_QUOTA_ERRORS = SYNC_ERRORS;

    private static final String[] CREATE_NODE_ERRORS = SYNC_ERRORS;

    private static final String[] UPDATE_NODE_ERRORS = SYNC_ERRORS;

    /**
     * getNode takes the download labels, which is why the getNode override maps through
     * getDownloadException rather than getSyncException.
     */
    private static final String[] GET_NODE_ERRORS = DOWNLOAD_ERRORS;

    private static final String[] MOVE_TO_TRASH_ERRORS = SYNC_ERRORS;

    /**
     * A separate three-label table; the getAccountEndpoint override checks only index 1 and treats
     * any other active label as InterruptedException.
     */
    private static final String[] GET_ACCOUNT_ENDPOINT_ERRORS = new String[] {
            "Not_set",
            CloudDriveException.class.getSimpleName(),
            InterruptedException.class.getSimpleName(),
    };

    /**
     * Written only by setAmazonAuthManager, to clear the logged-in flag.
     */
    private AmazonSettings mSettings;
    /**
     * Store of the chosen label per API; the overrides read it on every call, so a change made
     * through set applies to an already installed client without rebuilding it.
     */
    private AmazonDebugSettings mDebugSettings;
    /**
     * Used to build authorization managers and the user agent string for the debug client.
     */
    private Context mContext;

    /**
     * Create an instance of AmazonDebugServerError.
     *
     * @param context the current or application context.
     */
    public AmazonDebugServerError(Context context) {
        // Construction reads no labels and installs nothing; labels are only looked up when a
        // getter or an overridden call runs.
        mContext = context;
        mSettings = new AmazonSettings(mContext);
        mDebugSettings = AmazonDebugSettings.create(mContext);
    }

    /**
     * Writes "Not_set" under all 14 debug keys, one per API constant, so afterwards every isDebug
     * check is false and every overridden call passes through. The literal keys here equal the
     * API_ constants, which is what lets saveDebugSettings route them; a key matching no case
     * would be skipped silently because that switch has no default.
     */
    private void clearDebugSettings() {
        saveDebugSettings(API_UPLOAD, "Not_set");
        saveDebugSettings(API_DOWNLOAD, "Not_set");
        saveDebugSettings(API_AUTHORIZE, "Not_set");
        saveDebugSettings(API_SIGNOUT, "Not_set");
        saveDebugSettings(API_GET_TOKEN, "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#listNodes", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#listNodesInTrash", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#getChanges", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#getAccountQuota", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#createNode", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#updateNode", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#getNode", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#moveNodeToTrash", "Not_set");
        saveDebugSettings("AmazonCloudDriveClient#getAccountEndpoint", "Not_set");
    }

    /**
     * Every branch throws, so the declared return value is never produced; callers still wrap the
     * call in a throw. The label is matched against DOWNLOAD_ERRORS by index: the label at index
     * 4, for example, throws ResourceNotFound. Any unmatched label, including OTHER, reaches the
     * final CloudDriveException.
     */
    private CloudDriveException getDownloadException(String error)
            throws InterruptedException, CloudDriveException {
        if (error.equals(DOWNLOAD_ERRORS[1])) {
            // InterruptedException is checked and is not a CloudDriveException, which is why the
            // method declares both.
            throw new InterruptedException();
        } else if (error.equals(DOWNLOAD_ERRORS[2])) {
            throw new InvalidParameter();
        } else if (error.equals(DOWNLOAD_ERRORS[3])) {
            throw new Forbidden();
        } else if (error.equals(DOWNLOAD_ERRORS[4])) {
            throw new ResourceNotFound();
        } else if (error.equals(DOWNLOAD_ERRORS[5])) {
            throw new RebuildRequestException();
        } else if (error.equals(DOWNLOAD_ERRORS[6])) {
            throw new ConflictError();
        } else if (error.equals(DOWNLOAD_ERRORS[7])) {
            throw new PreConditionFailure();
        } else if (error.equals(DOWNLOAD_ERRORS[8])) {
            throw new SystemFault();
        } else if (error.equals(DOWNLOAD_ERRORS[9])) {
            throw new SystemUnavailable();
        } else if (error.equals(DOWNLOAD_ERRORS[10])) {
            throw new BadToken();
        } else if (error.equals(DOWNLOAD_ERRORS[11])) {
            throw new AuthorizationException();
        } else if (error.equals(DOWNLOAD_ERRORS[12])) {
            throw new ActionRequiredException();
        } else {
            throw new CloudDriveException();
        }
    }

    /**
     * Maps a SYNC_ERRORS label to its exception by comparing against fixed indexes 1 to 15, so
     * entry order in SYNC_ERRORS must match these branches. The ConflictError branch hands the
     * exception back while the others throw it; every override throws what comes back, so the
     * caller sees it thrown either way. Labels 8 and 9 both produce Forbidden and differ only in
     * whether the storage-full message is attached.
     */
    private CloudDriveException getSyncException(String error)
            throws InterruptedException, CloudDriveException {
        if (error.equals(UPLOAD_ERRORS[1])) {
            throw new InterruptedException();
        } else if (error.equals(UPLOAD_ERRORS[2])) {
            return new ConflictError();
        } else if (error.equals(UPLOAD_ERRORS[3])) {
            throw new RebuildRequestException();
        } else if (error.equals(UPLOAD_ERRORS[4])) {
            throw new ActionRequiredException();
        } else if (error.equals(UPLOAD_ERRORS[5])) {
            throw new BadToken();
        } else if (error.equals(UPLOAD_ERRORS[6])) { // indicate NO_RETRY
            throw new NoRetryException();
        } else if (error.equals(UPLOAD_ERRORS[7])) {
            throw new AuthorizationException();
        } else if (error.equals(UPLOAD_ERRORS[8])) { // storage full
            // Worked example: set(API_UPLOAD, 8) stores "Forbidden: File size exceeds account
            // allowance.", and the next uploadFile reaches this branch and throws Forbidden with
            // that message.
            throw new Forbidden(NO_RETRY_MSG_STORAGE_FULL);
        } else if (error.equals(UPLOAD_ERRORS[9])) {
            throw new Forbidden();
        } else if (error.equals(UPLOAD_ERRORS[10])) {
            throw new InvalidParameter();
        } else if (error.equals(UPLOAD_ERRORS[11])) {
            throw new NoRetryServiceException();
        } else if (error.equals(UPLOAD_ERRORS[12])) {
            throw new RetryException();
        } else if (error.equals(UPLOAD_ERRORS[13])) {
            throw new SystemFault();
        } else if (error.equals(UPLOAD_ERRORS[14])) {
            throw new SystemUnavailable();
        } else if (error.equals(UPLOAD_ERRORS[15])) {
            throw new TooManyRequests();
        } else {
            // Reached by OTHER at index 16 and by any other label that matches no branch.
            throw new CloudDriveException();
        }
    }

    /**
     * A label counts as active unless it is exactly "Not_set"; the empty string that getError
     * returns for an unknown key therefore counts as active.
     */
    private boolean isDebug(String value) {
        return !"Not_set".equals(value);
    }

    /**
     * Routes an API constant to its debug key and stores the label there. A key outside the 14
     * cases matches nothing, so nothing is written and no error is raised. A null key throws
     * NullPointerException from the String switch.
     */
    private void saveDebugSettings(String key, String value) {
        switch(key){
            case API_UPLOAD:
                mDebugSettings.set("debug_key_upload_error",
                        new StringValue(value), true);
                break;
            case API_DOWNLOAD:
                mDebugSettings.set("debug_key_download_error",
                        new StringValue(value), true);
                break;
            case API_AUTHORIZE:
                mDebugSettings.set("debug_key_authorize_error",
                        new StringValue(value), true);
                break;
            case API_SIGNOUT:
                mDebugSettings.set("debug_key_signout_error",
                        new StringValue(value), true);
                break;
            case API_GET_TOKEN:
                mDebugSettings.set("debug_key_get_token_error",
                        new StringValue(value), true);
                break;
            case API_LIST_NODES:
                mDebugSettings.set("debug_key_list_nodes_error",
                        new StringValue(value), true);
                break;
            case API_LIST_NODES_IN_TRASH:
                mDebugSettings.set(
                        "debug_key_list_nodes_in_trash_error",
                        new StringValue(value), true);
                break;
            case API_GET_CHANGES:
                mDebugSettings.set("debug_key_get_changes_error",
                        new StringValue(value), true);
                break;
            case API_GET_ACCOUNT_QUOTA:
                mDebugSettings.set("debug_key_get_account_quota_error",
                        new StringValue(value), true);
                break;
            case API_CREATE_NODE:
                mDebugSettings.set("debug_key_create_node_error",
                        new StringValue(value), true);
                break;
            case API_UPDATE_NODE:
                mDebugSettings.set("debug_key_update_node_error",
                        new StringValue(value), true);
                break;
            case API_GET_NODE:
                mDebugSettings.set("debug_key_get_node_error",
                        new StringValue(value), true);
                break;
            case API_MOVE_TO_TRASH:
                mDebugSettings.set("debug_key_move_to_trash_error",
                        new StringValue(value), true);
                break;
            case API_GET_ACCOUNT_ENDPOINT:
                mDebugSettings.set("debug_key_get_account_endpoint_error",
                        new StringValue(value), true);
                break;
        }
    }

    /**
     * Only stores false under is_logged_in in AmazonSettings; set calls it when an authorize label
     * is chosen.
     */
    private void setAmazonAuthManager() {
        mSettings.set("is_logged_in", new BooleanValue(false), true);
    }

    /**
     * Get the auth error according to a "result" (one of AUTHORIZE_ERRORS).
     *
     * @param result the error code got from AUTHORIZE_ERRORS
     * @return the AuthError created from the "result".
     */
    public AuthError getAuthError(String result) {
        // Builds an AuthError with an empty message whose type follows the label's index in
        // AUTHORIZE_ERRORS: index 1 gives ERROR_IO, indexes 2 to 8 the matching action type, 9
        // ERROR_DCP_DMS, 10 ERROR_BAD_API_PARAM, 11 ERROR_BAD_PARAM and 12 ERROR_UNKNOWN. Index 0,
        // "Not_set", is never tested, so it also ends as ERROR_UNKNOWN.
        AuthError error;

        // The get-token table adds NULL at index 14; that label matches none of these branches and
        // would also give ERROR_UNKNOWN here.
        if (result.equals(AUTHORIZE_ERRORS[1])) {
            error = new AuthError("", ERROR_TYPE.ERROR_IO);
        } else if (result.equals(AUTHORIZE_ERRORS[2])) {
            error = new AuthError("", ERROR_TYPE.ERROR_INVALID_TOKEN);
        } else if (result.equals(AUTHORIZE_ERRORS[3])) {
            error = new AuthError("", ERROR_TYPE.ERROR_INVALID_GRANT);
        } else if (result.equals(AUTHORIZE_ERRORS[4])) {
            error = new AuthError("", ERROR_TYPE.ERROR_INVALID_CLIENT);
        } else if (result.equals(AUTHORIZE_ERRORS[5])) {
            error = new AuthError("", ERROR_TYPE.ERROR_INVALID_SCOPE);
        } else if (result.equals(AUTHORIZE_ERRORS[6])) {
            error = new AuthError("", ERROR_TYPE.ERROR_UNAUTHORIZED_CLIENT);
        } else if (result.equals(AUTHORIZE_ERRORS[7])) {
            error = new AuthError("", ERROR_TYPE.ERROR_REGISTRATION);
        } else if (result.equals(AUTHORIZE_ERRORS[8])) {
            error = new AuthError("", ERROR_TYPE.ERROR_WEBVIEW_SSL);
        } else if (result.equals(AUTHORIZE_ERRORS[9])) {
            error = new AuthError("", ERROR_TYPE.ERROR_DCP_DMS);
        } else if (result.equals(AUTHORIZE_ERRORS[10])) {
            error = new AuthError("", ERROR_TYPE.ERROR_BAD_API_PARAM);
        } else if (result.equals(AUTHORIZE_ERRORS[11])) {
            error = new AuthError("", ERROR_TYPE.ERROR_BAD_PARAM);
        } else if (result.equals(AUTHORIZE_ERRORS[12])) {
            error = new AuthError("", ERROR_TYPE.ERROR_UNKNOWN);
        } else { // "other"
            // Catch-all, reached by OTHER at index 13, by "Not_set" and by any label from another
            // table; a null result throws NullPointerException at the first equals instead.
            error = new AuthError("", ERROR_TYPE.ERROR_UNKNOWN);
        }

        return error;
    }

    /**
     * Get the AUTHORIZE_ERRORS.
     *
     * @return the AUTHORIZE_ERROR.
     */
    public String[] getAuthorizeErrors() {
        // Cloned so that a caller editing the returned array cannot change the shared table, which
        // SIGNOUT_ERRORS aliases and getGetTokenErrors copies from.
        return AUTHORIZE_ERRORS.clone();
    }

    /**
     * Get the CREATE_NODE_ERRORS.
     *
     * @return the CREATE_NODE_ERRORS.
     */
    public String[] getCreateNodeErrors() {
        return CREATE_NODE_ERRORS.clone();
    }

    /**
     * Get the DebugAlbumAmazonAuthorizationManager.
     *
     * @return the DebugAlbumAmazonAuthorizationManager an extended AlbumAmazonAuthorizationManager
     * which has some error of AUTHORIZE_ERRORS.
     */
    public AlbumAmazonAuthorizationManager getDebugAlbumAmazonAuthorizationManager() {

        // An anonymous subclass built with an empty options Bundle; only authorize is overridden,
        // so other methods keep the base behaviour. Nothing is stored or installed here, and the
        // caller decides where the returned manager is used.
        return new AlbumAmazonAuthorizationManager(mContext, Bundle.EMPTY) {

            /**
             * Start authorization, it always returns the error indicated by
             * AmazonAuthorizationManager#authorization.
             *
             * @param requestScopes an array of {@link String}s that indicates the scopes requested,
             * which are specific to the service for which authorization is requested
             * @param options the authorization options
             * @param listener the {@link AlbumAmazonAuthorizationListener} which receives the error
             */
            @Override
            public void authorize(@NonNull @Size(min = 1) String[] requestScopes,
                    @NonNull Bundle options, @NonNull AlbumAmazonAuthorizationListener listener) {
                // The label is read on each authorize call, so changing it through set affects a
                // manager that was already handed out. This override only ever calls onError: when
                // the label is "Not_set", getAuthError turns it into ERROR_UNKNOWN rather than
                // skipping the error.
                String error = getError(API_AUTHORIZE);
                listener.onError(getAuthError(error));
            }
        };
    }

    /**
     * Get the DOWNLOAD_ERRORS.
     *
     * @return the DOWNLOAD_ERRORS.
     */
    public String[] getDownloadErrors() {
        return DOWNLOAD_ERRORS.clone();
    }

    /**
     * Get the error corresponding to the "key"
     *
     * @param key the name of a REST API or authorization API
     * @return String the error indicate that the "key" is set or not,
     * if the key is set, Return an error corresponding to that "key", else Not_set.
     * If the key is not defined, returns an empty string.
     */
    public String getError(String key) {
        // Each case reads the key that saveDebugSettings writes for the same constant, with
        // "Not_set" as the default, so an API that was never set reads as inactive. The key
        // strings must stay identical in both switches and in the three isDebug checks below.
        switch (key) {
            case API_UPLOAD:
                return mDebugSettings.get("debug_key_upload_error",
                        new StringValue("Not_set")).get();

            case API_DOWNLOAD:
                return mDebugSettings.get("debug_key_download_error",
                        new StringValue("Not_set")).get();

            case API_AUTHORIZE:
                return mDebugSettings.get("debug_key_authorize_error",
                        new StringValue("Not_set")).get();

            case API_SIGNOUT:
                return mDebugSettings.get("debug_key_signout_error",
                        new StringValue("Not_set")).get();

            case API_GET_TOKEN:
                return mDebugSettings.get("debug_key_get_token_error",
                        new StringValue("Not_set")).get();

            case API_LIST_NODES:
                return mDebugSettings.get("debug_key_list_nodes_error",
                        new StringValue("Not_set")).get();

            case API_LIST_NODES_IN_TRASH:
                return mDebugSettings.get("debug_key_list_nodes_in_trash_error",
                        new StringValue("Not_set")).get();

            case API_GET_CHANGES:
                return mDebugSettings.get("debug_key_get_changes_error",
                        new StringValue("Not_set")).get();

            case API_GET_ACCOUNT_QUOTA:
                return mDebugSettings.get("debug_key_get_account_quota_error",
                        new StringValue("Not_set")).get();

            case API_CREATE_NODE:
                return mDebugSettings.get("debug_key_create_node_error",
                        new StringValue("Not_set")).get();

            case API_UPDATE_NODE:
                return mDebugSettings.get("debug_key_update_node_error",
                        new StringValue("Not_set")).get();

            case API_GET_NODE:
                return mDebugSettings.get("debug_key_get_node_error",
                        new StringValue("Not_set")).get();

            case API_MOVE_TO_TRASH:
                return mDebugSettings.get("debug_key_move_to_trash_error",
                        new StringValue("Not_set")).get();

            case API_GET_ACCOUNT_ENDPOINT:
                return mDebugSettings.get("debug_key_get_account_endpoint_error",
                        new StringValue("Not_set")).get();

            default:
                // An unknown key gives "", which isDebug treats as active; a null key throws
                // NullPointerException from the switch.
                return "";
        }
    }

    /**
     * Get the GET_ACCOUNT_ENDPOINT_ERRORS.
     *
     * @return the GET_ACCOUNT_ENDPOINT_ERRORS.
     */
    public String[] getGetAccountEndpointErrors() {
        return GET_ACCOUNT_ENDPOINT_ERRORS.clone();
    }

    /**
     * Get the GET_ACCOUNT_QUOTA_ERRORS.
     *
     * @return the GET_ACCOUNT_QUOTA_ERRORS.
     */
    public String[] getGetAccountQuotaErrors() {
        return GET_ACCOUNT_QUOTA_ERRORS.clone();
    }

    /**
     * Get the GET_CHANGES_ERRORS.
     *
     * @return the GET_CHANGES_ERRORS.
     */
    public String[] getGetChangesErrors() {
        return GET_CHANGES_ERRORS.clone();
    }

    /**
     * Get the GET_NODE_ERRORS.
     *
     * @return the GET_NODE_ERRORS.
     */
    public String[] getGetNodeErrors() {
        // A clone of DOWNLOAD_ERRORS through its alias, so its indexes match those of
        // getDownloadErrors.
        return GET_NODE_ERRORS.clone();
    }

    /**
     * Get the GET_TOKEN_ERRORS.
     *
     * @return the Amazon GET_TOKEN_ERRORS.
     */
    public String[] getGetTokenErrors() {
        // Built fresh on each call: the 14 AUTHORIZE_ERRORS labels at the same indexes, plus NULL
        // at index 14, for 15 entries in all. set resolves get-token indexes through this method,
        // so index 14 stores "(return null)".
        final String [] GET_TOKEN_ERRORS = new String[AUTHORIZE_ERRORS.length + 1];
        System.arraycopy(AUTHORIZE_ERRORS, 0, GET_TOKEN_ERRORS, 0, AUTHORIZE_ERRORS.length);
        GET_TOKEN_ERRORS[GET_TOKEN_ERRORS.length -1] = NULL;
        // The local array is already a new copy; the clone returns another copy with the same
        // contents.
        return GET_TOKEN_ERRORS.clone();
    }

    /**
     * Get the LIST_NODES_ERRORS.
     *
     * @return the LIST_NODES_ERRORS.
     */
    public String[] getListNodesErrors() {
        return LIST_NODES_ERRORS.clone();
    }

    /**
     * Get the LIST_NODES_IN_TRASH_ERRORS.
     *
     * @return the LIST_NODES_IN_TRASH_ERRORS.
     */
    public String[] getListNodesInTrashErrors() {
        return LIST_NODES_IN_TRASH_ERRORS.clone();
    }

    /**
     * Get the MOVE_TO_TRASH_ERRORS.
     *
     * @return the MOVE_TO_TRASH_ERRORS.
     */
    public String[] getMoveToTrashErrors() {
        return MOVE_TO_TRASH_ERRORS.clone();
    }

    /**
     * Get the SIGNOUT_ERRORS.
     *
     * @return the SIGNOUT_ERRORS.
     */
    public String[] getSignOutErrors() {
        return SIGNOUT_ERRORS.clone();
    }

    /**
     * Get the UPDATE_NODE_ERRORS.
     *
     * @return the UPDATE_NODE_ERRORS.
     */
    public String[] getUpdateNodeErrors() {
        return UPDATE_NODE_ERRORS.clone();
    }

    /**
     * The upload error setting
     *
     * @return the UPLOAD_ERRORS.
     */
    public String[] getUploadErrors() {
        return UPLOAD_ERRORS.clone();
    }

    /**
     * Check the AmazonAuthorizationManager#authorization is set or not.
     *
     * @return boolean return true if the the error is set for authorization otherwise false.
     */
    public boolean isDebugAmazonAuthorizationManager() {
        // Reads the authorize key directly instead of through getError; it uses the same key and
        // default, so the two agree.
        return isDebug(mDebugSettings.get("debug_key_authorize_error",
                new StringValue("Not_set")).get());
    }

    /**
     * Check the AuthorizationManager#getToken is set or not
     *
     * @return boolean return true if the the error is set for getting token otherwise false.
     */
    public boolean isDebugGetToken() {
        // True for any get-token label other than "Not_set", including NULL at index 14; nothing
        // in this class acts on that label beyond storing and reporting it.
        return isDebug(mDebugSettings.get("debug_key_get_token_error",
                new StringValue("Not_set")).get());
    }

    /**
     * Check the AuthorizationManager#signout is set or not
     *
     * @return boolean return true if the the error is set for signout otherwise false.
     */
    public boolean isDebugSignOut() {
        // As with get-token, signOut labels are only stored and reported here; no override in this
        // class consults them.
        return isDebug(mDebugSettings.get("debug_key_signout_error",
                new StringValue("Not_set")).get());
    }

    /**
     * Reset the debug setting and the AmazonCloudDriveClientHolder.
     */
    public void reset() {
        // The holder is reset before the labels are cleared; once both steps run, getError returns
        // "Not_set" for each known API and isDebug is false for all of them.
        AmazonCloudDriveClientHolder.reset();
        clearDebugSettings();
    }

    /**
     * Set the "key" value into the setting according to the index "value".
     * Unknown keys are ignored.
     *
     * @param key the name of the API
     * @param value the value(index) which is set for the "key".
     */
    public void set(String key, int value) {
        // value indexes the table for key and is not range-checked: a negative or too large index
        // throws ArrayIndexOutOfBoundsException before anything is stored or installed. Index 0
        // stores "Not_set", which turns the error off for that API.
        String debugValue;

        switch (key) {
            case API_UPLOAD:
                // Each drive API passes a freshly built debug client to the holder on every set,
                // even when index 0 turns the error off. Labels set earlier for other APIs still
                // apply to the new client, because its overrides read labels per call.
                debugValue = UPLOAD_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_DOWNLOAD:
                debugValue = DOWNLOAD_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_AUTHORIZE:
                // An authorize label also clears the stored logged-in flag; it does not install
                // the debug authorization manager, which callers get from
                // getDebugAlbumAmazonAuthorizationManager.
                debugValue = AUTHORIZE_ERRORS[value];
                setAmazonAuthManager();
                break;
            // Sign-out and get-token labels are stored without any client or manager change.
            case API_SIGNOUT:
                debugValue = SIGNOUT_ERRORS[value];
                break;
            case API_GET_TOKEN:
                // Indexes the 15-entry get-token table, so 14 is valid here but out of range for
                // API_AUTHORIZE and API_SIGNOUT.
                debugValue = getGetTokenErrors()[value];
                break;
            case API_LIST_NODES:
                debugValue = LIST_NODES_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_LIST_NODES_IN_TRASH:
                debugValue = LIST_NODES_IN_TRASH_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_GET_CHANGES:
                debugValue = GET_CHANGES_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_GET_ACCOUNT_QUOTA:
                debugValue = GET_ACCOUNT_QUOTA_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_CREATE_NODE:
                debugValue = CREATE_NODE_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_UPDATE_NODE:
                debugValue = UPDATE_NODE_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_GET_NODE:
                debugValue = GET_NODE_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_MOVE_TO_TRASH:
                debugValue = MOVE_TO_TRASH_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            case API_GET_ACCOUNT_ENDPOINT:
                debugValue = GET_ACCOUNT_ENDPOINT_ERRORS[value];
                setAmazonCloudDriveClient();
                break;
            default:
                // Unknown keys return before any lookup, so nothing is stored and no client is
                // installed.
                return;
        }

        // Runs after any client install; because the client reads labels per call, this order does
        // not change what the installed client will throw.
        saveDebugSettings(key, debugValue);
    }

    /**
     * Set the AmazonCloudDriverClient to debug mode.
     *
     * The REST API may return exceptions which can be defined in SYNC_ERRORS, UPLOAD_ERRORS,
     * LIST_NODES_ERRORS, LIST_NODES_IN_TRASH_ERRORS, GET_CHANGES_ERRORS, GET_ACCOUNT_QUOTA_ERRORS,
     * CREATE_NODE_ERRORS, UPDATE_NODE_ERRORS, MOVE_TO_TRASH_ERRORS,
     * GET_NODE_ERRORS, GET_ACCOUNT_ENDPOINT_ERRORS and DOWNLOAD_ERRORS.
     * <p>
     * This enable AmazonCloudDriverClient in debug mode which can throws these exceptions before
     * invoking API calls defined in the overrides.
     */
    public void setAmazonCloudDriveClient() {
        // Each install pairs the new client with its own new endpoints cache instance.
        AlbumEndpointsCache cache = new AlbumEndpointsCache();

        // The client authenticates through a regular AlbumAmazonAuthorizationManager, not the
        // debug one, so calls that pass through behave like the base client with normal
        // authorization. Scopes come from AmazonDriveConstants and the user agent from the
        // context.
        AmazonCloudDriveClient client = new AmazonCloudDriveClient(
                new AccountConfiguration(new AmazonAuthorizationConnectionFactory(
                        new AlbumAmazonAuthorizationManager(mContext, Bundle.EMPTY),
                        AmazonDriveConstants.getAuthScopeNames())),
                new ClientConfiguration(AmazonDriveConstants.getUserAgent(mContext))) {

            // Each of the 11 overrides follows one pattern: read its API's label with getError at
            // call time, throw the mapped exception when isDebug says it is active, and otherwise
            // delegate to super with the same arguments. createNode maps through getSyncException.
            @Override
            public CreateNodeResponse createNode(CreateNodeRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                String error = getError(API_CREATE_NODE);

                if (isDebug(error)) {
                    CloudDriveException exception = getSyncException(error);
                    throw exception;
                } else {
                    return super.createNode(pRequest);
                }
            }

            @Override
            public void downloadFile(DownloadFileRequest pRequest, ProgressListener pListener)
                    throws CloudDriveException, InterruptedException {
                // Download labels go through getDownloadException, so index 4 here means
                // ResourceNotFound, while index 4 of the sync table means ActionRequiredException.
                String error = getError(API_DOWNLOAD);

                if (isDebug(error)) {
                    CloudDriveException exception = getDownloadException(error);
                    throw exception;
                } else {
                    super.downloadFile(pRequest, pListener);
                }
            }

            @Override
            public GetAccountEndpointResponse getAccountEndpoint(GetAccountEndpointRequest request)
                    throws CloudDriveException, InterruptedException {
                // Unlike the other overrides, the inactive case returns early and the mapping is
                // written inline over GET_ACCOUNT_ENDPOINT_ERRORS.
                String errorInfo = getError(API_GET_ACCOUNT_ENDPOINT);

                if (!isDebug(errorInfo)) {
                    return super.getAccountEndpoint(request);
                }

                // Index 1 throws a plain CloudDriveException; index 2, and any other active label,
                // reaches the InterruptedException below.
                if (errorInfo.equals(GET_ACCOUNT_ENDPOINT_ERRORS[1])) {
                    throw new CloudDriveException();
                } else { // "InterruptedException"
                    throw new InterruptedException();
                }
            }

            @Override
            public GetAccountQuotaResponse getAccountQuota(GetAccountQuotaRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // While a quota label is active, the quota call fails with the sync-table
                // exception and never reaches super.
                String error = getError(API_GET_ACCOUNT_QUOTA);

                if (isDebug(error)) {
                    CloudDriveException exception = getSyncException(error);
                    throw exception;
                } else {
                    return super.getAccountQuota(pRequest);
                }
            }

            @Override
            public GetChangesResponse getChanges(GetChangesRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // getChanges throws the mapper's result directly; the effect matches the two-step
                // form used in createNode.
                String error = getError(API_GET_CHANGES);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.getChanges(pRequest);
                }
            }

            @Override
            public GetNodeResponse getNode(GetNodeRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // Uses the download mapper because GET_NODE_ERRORS aliases DOWNLOAD_ERRORS, so
                // index 4 throws ResourceNotFound here too.
                String error = getError(API_GET_NODE);

                if (isDebug(error)) {
                    CloudDriveException exception = getDownloadException(error);
                    throw exception;
                } else {
                    return super.getNode(pRequest);
                }
            }

            @Override
            public ListNodesResponse listNodes(ListNodesRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // Listing fails with the sync-table exception while its label is active.
                String error = getError(API_LIST_NODES);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.listNodes(pRequest);
                }
            }

            @Override
            public ListNodesInTrashResponse listNodesInTrash(ListNodesInTrashRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // Trash listing has its own debug key, so it can fail independently of listNodes.
                String error = getError(API_LIST_NODES_IN_TRASH);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.listNodesInTrash(pRequest);
                }
            }

            @Override
            public MoveNodeToTrashResponse moveNodeToTrash(MoveNodeToTrashRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // Moving to trash maps through the sync table, with the same indexes as
                // createNode.
                String error = getError(API_MOVE_TO_TRASH);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.moveNodeToTrash(pRequest);
                }
            }

            @Override
            public UpdateNodeResponse updateNode(UpdateNodeRequest pRequest)
                    throws CloudDriveException, InterruptedException {
                // Updates fail with the sync-table exception while their label is active, and pass
                // through to super once the label is back to "Not_set".
                String error = getError(API_UPDATE_NODE);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.updateNode(pRequest);
                }
            }

            @Override
            public UploadFileResponse uploadFile(UploadFileRequest pRequest,
                    ProgressListener pListener) throws CloudDriveException, InterruptedException {
                // Upload shares the sync table by alias, so the storage-full Forbidden at index 8
                // is reachable here as well as on the other sync calls.
                String error = getError(API_UPLOAD);

                if (isDebug(error)) {
                    throw getSyncException(error);
                } else {
                    return super.uploadFile(pRequest, pListener);
                }
            }
        };

        // Hands the client and its cache to the holder. set calls this for each of its 11 drive
        // API cases, and the method is also public for direct use.
        AmazonCloudDriveClientHolder.set(client, cache);
    }
}
