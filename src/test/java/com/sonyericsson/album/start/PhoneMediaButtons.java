package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's media session service as far as media buttons go: it keeps the media button receiver that the app
 * registered last (a session's, or AudioManager.registerMediaButtonEventReceiver's, which the platform makes a
 * session's too) and sends it a media key that no window used, as ACTION_MEDIA_BUTTON with the KeyEvent.
 */
@Implements(MediaSession.class)
public class PhoneMediaButtons extends ShadowMediaSession {

    private static PendingIntent sReceiver;

    @RealObject
    private MediaSession mSession;

    /** Forgets the receiver of the last run. */
    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sReceiver = null;
    }

    /** Keeps the receiver, as the system's session record does. */
    @Implementation
    protected void setMediaButtonReceiver(PendingIntent receiver) {
        sReceiver = receiver;
        reflector(SessionReflector.class, mSession).setMediaButtonReceiver(receiver);
    }

    /**
     * Sends a media key to the registered media button receiver.
     *
     * @param event the key (down or up)
     * @return the receiver's component, null when none is registered
     */
    public static String send(KeyEvent event) throws PendingIntent.CanceledException {
        if (sReceiver == null) {
            return null;
        }
        sReceiver.send(RuntimeEnvironment.getApplication(), 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        return shadowOf(sReceiver).getSavedIntent().getComponent().flattenToShortString();
    }

    /** The session's own method. */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMediaButtonReceiver(PendingIntent receiver);
    }
}
