package com.sonyericsson.album.video.player.engine.states;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.ErrorDetail;

/**
 * This class shows error state.
 */
public class ErrorState extends State {
    private final Bundle mInfo;

    private ErrorState(
            Uri uri, int errorSource, int errorCode, Bundle extraErrorInfo, IEngineControl engineControl) {
        // A supplied bundle is used as is, and none of the keys below are added, not even
        // content_uri.
        if (extraErrorInfo != null) {
            mInfo = extraErrorInfo;
            return;
        }

        mInfo = new Bundle();
        // The uri may be null; the Bundle-taking createState always passes null.
        mInfo.putParcelable("content_uri", uri);

        // Add specific information keys
        if (errorCode == MediaCodes.GeneralErrors.LICENSE_EXPIRED
                || errorCode == MediaCodes.GeneralErrors.LICENSE_INVALID) {
            // The two DRM codes that IdleState reports are also stored under their own key.
            mInfo.putInt("drm_rights", errorCode);
        }

        if (errorCode == MediaCodes.StageFrightErrors.IO) {
            String uriString = (uri != null) ? uri.toString() : null;
            if ((uriString != null) && (uriString.startsWith("http") || uriString.startsWith("https"))) {
                mInfo.putString("error_message",
                        engineControl.getContext().getString(R.string.mv_dialog_body_cannot_access_contents_txt));
            }
        }

        ErrorDetail errorDetail = null;
        // RTSP URIs map the code to fixed texts. Other URIs, including a null uri, ask the player
        // for details first unless a message is already set.
        if (uri != null && "rtsp".equals(uri.getScheme())) {
            setRtspStatusError(engineControl.getContext(), mInfo, errorCode);
        } else if (!mInfo.containsKey("error_message")) {
            errorDetail = engineControl.getMediaPlayer().getErrorDetail();
            // Player details are used only when the message is non-null; the title may still be
            // null.
            if (errorDetail != null && errorDetail.getMessage() != null) {
                mInfo.putString("error_title",
                        errorDetail.getTitle());
                mInfo.putString("error_message",
                        errorDetail.getMessage());
            } else {
                // Fallback message resource looked up from the error code.
                mInfo.putString("error_message",
                        engineControl.getContext().getString(MediaCodes.getErrorMessage(errorCode)));
            }
        }
    }

    /**
     * This method creates an ErrorState object.
     *
     * @param uri The content Uri.
     * @param what The error that occurred.
     * @param extra An extra code, specific to the error. Typically errors codes.
     * @param engineControl The interface of core VideoPlayer.
     * @return An ErrorState object.
     */
    public static final ErrorState createState(
            Uri uri, int what, int extra, IEngineControl engineControl) {
        if (engineControl == null) {
            // Rejected up front because the constructor reads the context and player from it.
            throw new IllegalArgumentException("IEngineControl must not be null");
        }
        return new ErrorState(uri, what, extra, null, engineControl);
    }

    /**
     * This method creates an ErrorState object.
     *
     * @param what The error that occurred.
     * @param extra An extra code, specific to the error. Typically errors codes.
     * @param extraErrorInfo Information about the error.
     * @param engineControl The interface of core VideoPlayer.
     * @return An ErrorState object.
     */
    public static final ErrorState createState(
            int what, int extra, Bundle extraErrorInfo, IEngineControl engineControl) {
        if (engineControl == null) {
            throw new IllegalArgumentException("IEngineControl must not be null");
        }
        return new ErrorState(null, what, extra, extraErrorInfo,
                engineControl);
    }

    @Override
    public int getStateType() {
        // Matches the 7 that other states pass to createState for errors.
        return State.ERROR;
    }

    @Override
    public int getAudioSessionId(IEngineControl engineControl) {
        return 0;
    }

    /**
     * Reset leaves this state as it is.
     */
    @Override
    public void reset(IEngineControl engineControl) {
        // Do nothing
    }

    @Override
    public Bundle getBundle() {
        return mInfo;
    }

    // Maps an RTSP status error code to a dialog title and message.
    private void setRtspStatusError(Context context, Bundle info, int extra) {
        // Null arguments leave the bundle untouched.
        if (context == null || info == null) {
            return;
        }
        String message;
        int messageResId;
        switch (extra) {
            case -4503:
            case -4502:
            case -4500:
            case -4462:
            case -4460:
            case -4459:
            case -4458:
            case -4457:
            case -4456:
            case -4455:
            case -4452:
            case -4414:
            case -4413:
            case -4412:
            case -4411:
            case -4410:
            case -4406:
            case -4405:
            case -4404:
            case -4403:
            case -4402:
            case -4400: {
                messageResId = R.string.mv_dialog_body_playback_error_invalid_txt;
                break;
            }
            case -4551:
            case -4505:
            case -4501:
            case -4461:
            case -4451:
            case -4415: {
                messageResId = R.string.mv_dialog_body_playback_error_unsupported_txt;
                break;
            }
            case -4504:
            case -4454:
            case -4453:
            case -4408: {
                messageResId = R.string.mv_dialog_body_playback_error_timeout_txt;
                break;
            }
            case -4407:
            case -4401: {
                messageResId = R.string.mv_dialog_body_playback_error_unauthorized_txt;
                break;
            }
            // Any code not listed above gets the unknown message. The title is the same for every
            // code.
            default: {
                messageResId = R.string.mv_dialog_body_playback_error_unknown_txt;
            }
        }
        message = context.getString(messageResId);
        String title = context.getString(R.string.mv_dialog_title_playback_error_txt);
        info.putString("error_title", title);
        info.putString("error_message", message);
    }

    private void setNetworkError(Context context, Bundle info) {
        // Null arguments leave the bundle untouched.
        if (context == null || info == null) {
            return;
        }
        String message = context.getString(R.string.mv_dialog_body_network_req_txt);
        String title = context.getString(R.string.mv_dialog_title_network_req_txt);
        info.putString("error_title", title);
        info.putString("error_message", message);
    }
}
