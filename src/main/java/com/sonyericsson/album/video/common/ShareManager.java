package com.sonyericsson.album.video.common;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddShareEvent;
import com.sonyericsson.album.video.R;

/**
 * This class sends an intent to start the share action.
 */
public final class ShareManager {

    private static final String TYPE_VIDEO = "video/*";
    private static final String TYPE_TEXT = "text/plain";

    /**
     * Minimum API level for a chooser that reports the chosen component.
     */
    private static final int TARGET_API_LEVEL = Build.VERSION_CODES.LOLLIPOP_MR1;

    /**
     * Sends an intent to share the contents.
     *
     * @param context Context, should not be null.
     * @param contentUri The uri of the shared content, should not be null.
     * @param mimeType The mime type.
     * @param contentPath The content path.
     * @param isAlbumMedia Whether the share content is Album Media or not.
     */
    public static void startShare(Context context, Uri contentUri, String mimeType,
            String contentPath, boolean isAlbumMedia) {
        if (context == null || contentUri == null) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Album media is shared as text. The URI string goes in EXTRA_TEXT, so receivers get a
        // link rather than a stream, and mimeType stays as passed in.
        if (isAlbumMedia) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, contentUri.toString());
            shareIntent.setType(TYPE_TEXT);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = context.getContentResolver().getType(contentUri);
            }
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = TYPE_VIDEO;
            }
            shareIntent.setType(mimeType);
        }
        // Grants the receiving app read access to the content URI in EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The cinema chooser is used only when content types are known for contentPath and the
        // chooser could start. Otherwise the plain chooser runs and share tracking happens here.
        if (IddCinemaHelper.getContentTypes(contentPath) != null
                && startCinemaShareAction(context, shareIntent, contentPath)) {
            return;
        } else {
            context.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.share)));
            // The generic share event is sent only when the cinema helper tracked nothing for this
            // path.
            if (!IddCinemaHelper.trackShareEventIfNeeded(contentPath, null)) {
                IddShareEvent.trackEvent(mimeType, "", false);
            }
        }
    }

    /**
     * Checks whether the given uri is sharable or not.
     *
     * @param context Context, should not be null.
     * @param contentUri The uri of the shared content, should not be null.
     * @return true if the given uri is sharable otherwise false.
     */
    public static boolean isUriSharable(Context context, Uri contentUri) {
        if (context == null || contentUri == null) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }
        boolean result = true;
        if (ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            PackageManager packageManager = context.getPackageManager();
            ProviderInfo info = packageManager.resolveContentProvider(contentUri.getAuthority(), 0);
            if (info != null) {
                result = hasPermissionForProvider(context, info, contentUri);
            }
        }

        return result;
    }

    /**
     * Checks if there is permission to access given uri.
     *
     * @param context Context, should not be null.
     * @param info The ProviderInfo.
     * @param uri The uri.
     * @return true if there is no path permissions or has granted permissions, otherwise false.
     */
    private static boolean hasPermissionForProvider(Context context, ProviderInfo info, Uri uri) {
        // A content provider can have multiple path permissions.
        if (info.pathPermissions != null) {
            int pathPermissionsLength = info.pathPermissions.length;
            // Every path permission matching the URI path must grant read access; the first denied
            // one returns false.
            for (int j = 0; j < pathPermissionsLength; j++) {
                PathPermission pathPermission = info.pathPermissions[j];
                if (pathPermission.match(uri.getPath())) {
                    // Checks the calling process, or this app when there is no incoming call.
                    int result = context.checkCallingOrSelfPermission(pathPermission.getReadPermission());
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Logger.w(" checkCallingUriPermission denyed : " + pathPermission.getReadPermission());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts the share action.
     *
     * @param context The Context.
     * @param shareIntent The original share intent.
     * @param contentPath The content path
     * @return if valid content, true otherwise false.
     */
    private static boolean startCinemaShareAction(Context context, Intent shareIntent, String contentPath) {
        // A chooser that reports the chosen component through an IntentSender needs API 22. Below
        // that, false makes the caller use the plain chooser.
        if (Build.VERSION.SDK_INT < TARGET_API_LEVEL) {
            return false;
        }
        Intent intent = new Intent(context, ChosenShareComponentReceiver.class);
        intent.setAction("com.sonyericsson.album.video.intent.action.CHOOSE_SHARE_COMPONENT");
        intent.putExtra("share_content_path_extra", contentPath);
        // With a fixed request code and FLAG_UPDATE_CURRENT, each share reuses one PendingIntent
        // and replaces its extras with the latest content path.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1305, intent, flags);
        if (pendingIntent != null) {
            Intent chooser = Intent.createChooser(shareIntent,
                    context.getText(R.string.share), pendingIntent.getIntentSender());
            context.startActivity(chooser);
            return true;
        }
        return false;
    }
}
