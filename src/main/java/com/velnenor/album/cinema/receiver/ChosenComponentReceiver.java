/*
 * Handles the broadcast sent after a chooser target is picked and reports a send event naming the
 * source screen, the chosen component, and the content type and count. Missing or unparsable
 * extras fall back to UNKNOWN values and a count of 0.
 */
package com.velnenor.album.cinema.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.album.cinema.idd.event.IddSendActionEvent;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

import java.util.Objects;

public class ChosenComponentReceiver extends BroadcastReceiver {

    public static final String ACTION_SEND_COMPONENT_CHOSE =
            "com.velnenor.album.cinema.intent.action.SEND_COMPONENT_CHOSE";
    public static final String EXTRA_NUMBER_OF_CONTENTS
            = "com.velnenor.album.cinema.intent.extra.NUMBER_OF_CONTENTS";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Any other action is ignored, so only this custom action produces an event.
        if (Objects.equals(intent.getAction(), ACTION_SEND_COMPONENT_CHOSE)) {
            // Screen and content type extras are parsed by constant name; the chosen component is
            // null when that extra is absent.
            IddSendActionEvent.create()
                    .from(IddValues.valueOf(
                            intent.getStringExtra(IddScreenName.EXTRA_SCREEN_NAME), IddScreenName.UNKNOWN))
                    .to((ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT))
                    .contents(IddValues.valueOf(
                            intent.getStringExtra(IddContentType.EXTRA_CONTENT_TYPE), IddContentType.UNKNOWN),
                            intent.getIntExtra(EXTRA_NUMBER_OF_CONTENTS, 0))
                    .send();
        }
    }
}
