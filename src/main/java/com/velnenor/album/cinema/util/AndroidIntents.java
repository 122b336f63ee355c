/*
 * Opens the system share chooser for one or more content URIs and asks the chooser to report the
 * picked target by broadcast. First it builds an IntentSender from a PendingIntent aimed at
 * ChosenComponentReceiver, which carries the screen name, content type and item count. Then it
 * wraps a single-item or multi-item send intent in Intent.createChooser together with that sender.
 */
package com.velnenor.album.cinema.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.receiver.ChosenComponentReceiver;

import java.util.ArrayList;
import java.util.Collections;

public class AndroidIntents {

    public static void startSendChooserActivity(
            @NonNull Context context,
            @NonNull Uri[] contentUriArray,
            @NonNull String mimeType,
            @Nullable IddScreenName screenName,
            @Nullable IddContentType contentType) {

        IntentSender sender = createChosenComponentIntentSender(
                context, screenName, contentType, contentUriArray.length);
        // Only a length of exactly one takes the ACTION_SEND path. Any other length, zero
        // included, copies the array into a list for ACTION_SEND_MULTIPLE. The null title leaves
        // the chooser with the platform's default title.
        if (contentUriArray.length == 1) {
            Intent sendIntent = createSendActionIntent(contentUriArray[0], mimeType);
            context.startActivity(Intent.createChooser(sendIntent, null, sender));
        } else {
            ArrayList<Uri> contentList = new ArrayList<>();
            Collections.addAll(contentList, contentUriArray);
            Intent sendIntent = createSendMultipleActionIntent(contentList, mimeType);
            context.startActivity(Intent.createChooser(sendIntent, null, sender));
        }
    }

    private static Intent createSendActionIntent(@NonNull Uri uri, @NonNull String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the app picked in the chooser open the content URI without holding
        // its own permission for it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Intent createSendMultipleActionIntent(@NonNull ArrayList<Uri> uris,
            @NonNull String type) {
        Intent intent = new Intent();
        intent.setType(type);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The enum extras are added by name() and only when non-null, so a missing extra means the
     * caller passed null. A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent
     * and overwrites its extras on each call. The result is null only if getBroadcast returns
     * null.
     */
    private static IntentSender createChosenComponentIntentSender(
            @NonNull Context context,
            @Nullable IddScreenName screenName,
            @Nullable IddContentType contentType,
            int numberOfContents) {

        Intent callbackIntent = new Intent(context, ChosenComponentReceiver.class);
        callbackIntent.setAction(Constants.INTENT_ACTION_PREFIX + "SEND_COMPONENT_CHOSE");
        if (screenName != null) {
            callbackIntent.putExtra(Constants.INTENT_EXTRA_PREFIX + "SCREEN_NAME",
                    screenName.name());
        }
        if (contentType != null) {
            callbackIntent.putExtra(Constants.INTENT_EXTRA_PREFIX + "CONTENT_TYPE",
                    contentType.name());
        }
        callbackIntent.putExtra(Constants.INTENT_EXTRA_PREFIX + "NUMBER_OF_CONTENTS", numberOfContents);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, Constants.PENDING_REQUEST_SEND_COMPONENT_CHOSE, callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (pendingIntent != null) {
            return pendingIntent.getIntentSender();
        }
        return null;
    }

}
