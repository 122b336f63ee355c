/*
 * A debug screen that lists each server API whose error the app can simulate and lets the user
 * pick, per API, which error that API should return. onViewCreated builds an
 * AmazonDebugServerError settings object, a reset header button and a ServerErrorAdapter. Tapping
 * a row maps the adapter's Action to an API key and error list and opens showDialog. Its OK button
 * stores the choice and calls updateText, so the adapter redraws its rows from the stored
 * settings. mAdapter and mDebugServerError are only set in onViewCreated, so the click handlers
 * depend on that having run.
 */
package com.sonyericsson.album.debug.amazon.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sonyericsson.album.amazon.debug.server.AmazonDebugServerError;

public class DebugServerErrorFragment extends ListFragment {
    /**
     * Holds one row per Action; list positions are one higher than its indexes because of the
     * header button.
     */
    private ServerErrorAdapter mAdapter;
    private AmazonDebugServerError mDebugServerError;

    /**
     * Shows a single choice dialog for selecting the error the given API should return.
     *
     * @param title the API name, also used as the setting key
     * @param list the selectable errors
     */
    private void showDialog(final String title, final String[] list) {
        // A one-element array lets the anonymous choice listener record the tapped index. It
        // starts at 0 to match the item checked by default, so pressing OK without tapping stores
        // choice 0.
        final int[] selectPos = new int[1];
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        selectPos[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The title doubles as the setting key. For example, picking the third
                        // entry for the upload API stores index 2 under the uploadFile text, which
                        // the adapter later reads with getError using the same text.
                        mDebugServerError.set(title, selectPos[0]);
                        updateText();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void updateText() {
        // Redrawing makes each row build a fresh settings reader, so the list shows the value just
        // stored or reset.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Position 0 is the reset button header
        switch (mAdapter.getItem(position - 1)) {
            case UPLOAD:
                // Each title here must equal the matching Action text in ServerErrorAdapter, since
                // the adapter looks up the stored error by that text.
                showDialog("AmazonCloudDriveClient#uploadFile", mDebugServerError.getUploadErrors());
                break;
            case DOWNLOAD:
                showDialog("AmazonCloudDriveClient#downloadFile",
                        mDebugServerError.getDownloadErrors());
                break;
            case AUTHORIZE:
                showDialog("AmazonAuthorizationManager#authorization",
                        mDebugServerError.getAuthorizeErrors());
                break;
            case SIGNOUT:
                showDialog("AuthorizationManager#signout", mDebugServerError.getSignOutErrors());
                break;
            case GET_TOKEN:
                showDialog("AuthorizationManager#getToken", mDebugServerError.getGetTokenErrors());
                break;
            case LIST_NODES:
                showDialog("AmazonCloudDriveClient#listNodes",
                        mDebugServerError.getListNodesErrors());
                break;
            case LIST_NODES_IN_TRASH:
                showDialog("AmazonCloudDriveClient#listNodesInTrash",
                        mDebugServerError.getListNodesInTrashErrors());
                break;
            case GET_CHANGES:
                showDialog("AmazonCloudDriveClient#getChanges",
                        mDebugServerError.getGetChangesErrors());
                break;
            case GET_ACCOUNT_QUOTA:
                showDialog("AmazonCloudDriveClient#getAccountQuota",
                        mDebugServerError.getGetAccountQuotaErrors());
                break;
            case CREATE_NODE:
                showDialog("AmazonCloudDriveClient#createNode",
                        mDebugServerError.getCreateNodeErrors());
                break;
            case UPDATE_NODE:
                showDialog("AmazonCloudDriveClient#updateNode",
                        mDebugServerError.getUpdateNodeErrors());
                break;
            case GET_NODE:
                showDialog("AmazonCloudDriveClient#getNode", mDebugServerError.getGetNodeErrors());
                break;
            case MOVE_TO_TRASH:
                showDialog("AmazonCloudDriveClient#moveNodeToTrash",
                        mDebugServerError.getMoveToTrashErrors());
                break;
            case GET_ACCOUNT_ENDPOINT:
                showDialog("AmazonCloudDriveClient#getAccountEndpoint",
                        mDebugServerError.getGetAccountEndpointErrors());
                break;
            // An Action with no case here leaves the click without a dialog.
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        mDebugServerError = new AmazonDebugServerError(activity);
        Button button = new Button(activity);
        button.setText("RESET ALL SETTINGS");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mDebugServerError.reset();
                updateText();
            }
        });
        // The header is added before setListAdapter and shifts every list position up by one;
        // onListItemClick subtracts that one before asking the adapter.
        getListView().addHeaderView(button);
        mAdapter = new ServerErrorAdapter(getActivity());
        setListAdapter(mAdapter);

    }
}
