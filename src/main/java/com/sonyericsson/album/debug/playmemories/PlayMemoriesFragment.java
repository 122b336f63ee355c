/*
 * Shows the PlayMemories debug actions from PlayMemoriesAdapter and carries out the one clicked.
 * Toggle actions flip a stored boolean in DebugOptionsStore, show the new value in a toast and
 * call notifyDataSetChanged so the check mark redraws. Navigation actions pass a new fragment to
 * the host activity through the callback set in onAttach, so the host must implement that
 * interface. UPLOAD_IMAGE opens a JPEG picker. A RESULT_OK result then starts AsyncUploadTask,
 * which builds the upload in the background and toasts its Result.
 */
package com.sonyericsson.album.debug.playmemories;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.debug.DebugOptionsFragment;
import com.sonyericsson.album.debug.DebugOptionsStore;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.npam.ChangeNpamEnvironmentFragment;
import com.sonyericsson.album.debug.playmemories.availability.AvailabilityFragment;
import com.sonyericsson.album.debug.playmemories.server.ChangeServerFragment;
import com.sonyericsson.album.debug.playmemories.status.StatusFragment;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.UploadItemOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.AsyncTaskWrapper;

/**
 * Debug list of PlayMemories actions.
 */
public class PlayMemoriesFragment extends ListFragment {

    /**
     * Request code sent with the picker Intent and matched again in onActivityResultOk.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final String PROMOTION_CRITERIA_OFF_MSG = "Criteria reset";
    private static final String PROMOTION_CRITERIA_ON_MSG =
            "Criteria set to 5 and 10 photos, wait time is 30 sec.";

    private PlayMemoriesAdapter mAdapter;
    /**
     * Set in onAttach, so it is ready before the user can click any row.
     */
    private DebugOptionsFragment.OptionsFragmentCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PlayMemoriesAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException right away if the host activity does not implement the
        // callback.
        mCallback = (DebugOptionsFragment.OptionsFragmentCallback)activity;
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Context context = getActivity();
        // The item at the clicked position is the enum constant that the switch below dispatches
        // on.
        PlayMemoriesAdapter.Action action = mAdapter.getItem(position);

        switch (action) {
            case FORCE_WEBLOGIN:
                boolean setForce = DebugOptionsStore.PlayMemories.getForceWeblogin(context);
                // Flips the stored flag: false becomes true and true becomes false. Then it writes
                // the flag back and reports it.
                setForce = !setForce ? true : false;
                DebugOptionsStore.PlayMemories.setForceWeblogin(context, setForce);
                Toast.makeText(context, "Force web login set to " + setForce, Toast.LENGTH_SHORT)
                        .show();
                // Each toggle ends with this call so the adapter re-reads the stored flag into the
                // row's check mark.
                mAdapter.notifyDataSetChanged();
                break;
            case CHANGE_SERVER:
                // The host activity decides how to show the pushed fragment.
                mCallback.onFragmentClicked(new ChangeServerFragment());
                break;
            case CHANGE_AVAILABILITY:
                mCallback.onFragmentClicked(new AvailabilityFragment());
                break;
            case CHANGE_STATUS:
                mCallback.onFragmentClicked(new StatusFragment());
                break;
            case START_PLAY_MEMORIES_SYNC:
                PlayMemoriesUtils.syncPlayMemories(context, true);
                // The toast comes straight after the call and does not report whether the sync
                // succeeded.
                Toast.makeText(context, "PlayMemories sync started", Toast.LENGTH_SHORT).show();
                break;
            case INVALIDATE_TOKENS:
                boolean invalidateToken = DebugOptionsStore.PlayMemories
                        .shouldTokenBeInvalidated(context);
                invalidateToken = !invalidateToken ? true : false;
                DebugOptionsStore.PlayMemories.invalidateToken(context, invalidateToken);

                // The message is chosen from the value just stored, not the old one.
                String toast = invalidateToken
                        ? "Note: The tokens will be invalidated on next usage."
                        : "Invalidate tokens disabled.";
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;
            case CHANGE_NPAM_ENVIRONMENT:
                mCallback.onFragmentClicked(new ChangeNpamEnvironmentFragment());
                break;
            case FORCE_PMO_TOS_ACCEPT_ERROR:
                boolean isPmoAcceptErrorForcedValue = DebugOptionsStore.PlayMemories.isPmoTosAcceptErrorForced(context);
                // Same flip-store-toast-refresh pattern as FORCE_WEBLOGIN, here for the ToS accept
                // error flag.
                isPmoAcceptErrorForcedValue = !isPmoAcceptErrorForcedValue ? true : false;
                DebugOptionsStore.PlayMemories.forcePmoTosAcceptError(context, isPmoAcceptErrorForcedValue);
                Toast.makeText(context, "PMO ToS accept error is set to " + isPmoAcceptErrorForcedValue,
                        Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;
            case FORCE_PMO_TOS_REACCEPT_ERROR:
                boolean isPmoReacceptErrorForcedValue = DebugOptionsStore.PlayMemories.isPmoTosReacceptErrorForced(context);
                isPmoReacceptErrorForcedValue = !isPmoReacceptErrorForcedValue ? true : false;
                DebugOptionsStore.PlayMemories.forcePmoTosReacceptError(context, isPmoReacceptErrorForcedValue);
                Toast.makeText(context, "PMO ToS reaccept error is set to " + isPmoReacceptErrorForcedValue,
                        Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;
            case FORCE_NPAM_AUTHORIZATION_FAILURE:
                boolean isNpamReacceptErrorForcedValue = DebugOptionsStore.PlayMemories.isNpamAuthorizationFailureForced(context);
                // Same flip-store-toast-refresh pattern, here for the NPAM authorization failure
                // flag.
                isNpamReacceptErrorForcedValue = !isNpamReacceptErrorForcedValue ? true : false;
                DebugOptionsStore.PlayMemories.forceNpamAuthorizationFailure(context, isNpamReacceptErrorForcedValue);
                Toast.makeText(context, "Npam authorization is set to " + isNpamReacceptErrorForcedValue,
                        Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;
            case UPLOAD_IMAGE:
                // Asks a picker app for a JPEG image. The chosen item comes back through
                // onActivityResult tagged with REQUEST_PICK_IMAGE.
                Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
                imagePickerIntent.setType("image/jpeg");
                startActivityForResult(imagePickerIntent, REQUEST_PICK_IMAGE);
                break;
            case SIGN_UP:
                PlayMemoriesAuthManager.createAccount(getActivity());
                break;
            case FORCE_PMO_FUNCTION_TERMINATE:
                boolean isFunctionTerminatedForced = DebugOptionsStore.PlayMemories.isPmoFunctionTerminated(context);
                // Same flip-store-toast-refresh pattern, here for the function-terminate flag.
                isFunctionTerminatedForced = !isFunctionTerminatedForced ? true : false;
                DebugOptionsStore.PlayMemories.forcePmoFunctionTermination(context, isFunctionTerminatedForced);
                Toast.makeText(context, "Force PlayMemories function terminate is " + isFunctionTerminatedForced,
                        Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on, so a cancelled pick does nothing. super is still called for
        // every result.
        switch (resultCode) {
            case Activity.RESULT_OK:
                onActivityResultOk(requestCode, data);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onActivityResultOk(int requestCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                // Content Uri of the image the user picked. It is passed on as the single upload
                // parameter.
                Uri contentUri = data.getData();
                // The upload runs in AsyncUploadTask so the main thread is not blocked.
                new AsyncUploadTask(getActivity()).execute(contentUri);
                break;
            default:
                break;
        }
    }

    /**
     * A static nested class holds no reference to the fragment. It keeps only the Context it is
     * given for its toasts and the upload operation.
     */
    private static class AsyncUploadTask extends AsyncTaskWrapper<Uri, Void, Result> {

        private Context mContext;

        public AsyncUploadTask(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            Toast.makeText(mContext, "Uploading...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Result doInBackground(Uri... uris) {
            // Only the first Uri is uploaded. Any further parameters are ignored.
            Uri contentUri = uris[0];
            UploadItemOperation composer = new UploadItemOperation(mContext, contentUri, true);
            return composer.compose();
        }

        @Override
        public void onPostExecute(Result result) {
            // On success the local Uri is logged. The toast shows the Result's text in either
            // case.
            if (result.isOk()) {
                Logger.d("File uploaded, local Uri: " + result.getUri());
            }
            Toast.makeText(mContext, "Upload [" + result.toString() + "]", Toast.LENGTH_LONG).show();
        }
    }
}
