// Stand-in for the push player service of the phone's DLNA service (com.sonyericsson.dlna, a system
// app that no registry serves; bound with com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE). It
// pushes an item to a DLNA renderer and plays, pauses and stops it there. Here the renderers are the
// rows of the DLNA service's renderer table (content://com.velnenor.dlna.provider.dmr/dmr_devices):
// the service keeps, per renderer, the item pushed to it and its play state, and reports every
// change with the player callbacks broadcasts (com.sonyericsson.mediaproxy.playerservice
// .playercallbacks.*) as the phone's service does, each report coming after the network round trip
// to the renderer. A renderer missing from the table, or one whose capabilities do not cover the
// item's media type, answers with an error state.
package com.sonyericsson.dlna.pushplayer2.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;
import com.sonyericsson.mediaproxy.playerservice.PlayerCallbacks;
import com.sonyericsson.mediaproxy.playerservice.PlayerStates;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The DLNA push player service: pushes items to renderers and controls their playback.
 */
public class PushServiceImpl extends Service {

    private static final String EXTRA_DEVICE_UDN = "com.sonyericsson.dlna.intent.extra.DEVICE_UDN";
    private static final Uri DMR_URI =
            Uri.parse("content://com.velnenor.dlna.provider.dmr/dmr_devices");

    /** Error codes of the player callbacks: the renderer cannot show the item. */
    private static final int ERROR_UNSUPPORTED = 0;
    /** Error codes of the player callbacks: the renderer cannot be reached. */
    private static final int ERROR_FATAL = 1;

    /** Capability bits of the renderer table. */
    private static final int CAPABILITY_IMAGE = 1;
    private static final int CAPABILITY_AUDIO = 2;
    private static final int CAPABILITY_VIDEO = 4;

    /** What one renderer shows. */
    private static final class Renderer {
        private Uri mItem;
        private int mState = PlayerStates.IDLE;
        private int mDuration;
        private int mPosition;
        private long mPlayingSince;
    }

    /** The time a renderer takes to answer over the network, in real milliseconds. */
    private static final long ROUND_TRIP_MS = 300;

    private final Map<String, Renderer> mRenderers = new HashMap<String, Renderer>();

    /** Sends the renderers' answers, in the order they were given, after the round trip. */
    private final ScheduledExecutorService mNetwork = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "dlna-renderer-network");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    @Override
    public IBinder onBind(Intent intent) {
        return new Player();
    }

    @Override
    public void onDestroy() {
        mNetwork.shutdownNow();
        super.onDestroy();
    }

    private void report(final Intent intent) {
        mNetwork.schedule(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * @param udn the renderer's unique device name
     * @return the item pushed to the renderer, or null if it shows nothing
     */
    public synchronized Uri getShownItem(String udn) {
        Renderer renderer = mRenderers.get(udn);
        return renderer != null ? renderer.mItem : null;
    }

    /**
     * @param udn the renderer's unique device name
     * @return the renderer's play state (PlayerStates), IDLE if nothing was pushed to it
     */
    public synchronized int getRendererState(String udn) {
        Renderer renderer = mRenderers.get(udn);
        return renderer != null ? renderer.mState : PlayerStates.IDLE;
    }

    /**
     * One client's player; it plays on the renderer named in the last open.
     */
    private final class Player extends IPlayerService.Stub {
        private String mPlayerId;
        private String mUdn;
        private int mRepeatMode;

        @Override
        public void init() {
            mUdn = null;
        }

        @Override
        public String getPlayerId() {
            return mPlayerId;
        }

        @Override
        public void setPlayerId(String id) {
            mPlayerId = id;
        }

        @Override
        public void release() {
            Renderer renderer;
            synchronized (PushServiceImpl.this) {
                renderer = mUdn != null ? mRenderers.get(mUdn) : null;
                if (renderer == null) {
                    return;
                }
                renderer.mItem = null;
                renderer.mState = PlayerStates.RELEASED;
                renderer.mPosition = 0;
                renderer.mDuration = 0;
            }
            sendState(PlayerCallbacks.STATE_RELEASED, null);
        }

        @Override
        public void open(Uri uri, int type, int index, boolean start, Bundle extras) {
            String udn = extras != null ? extras.getString(EXTRA_DEVICE_UDN) : null;
            mUdn = udn;
            Integer capabilities = udn != null ? findCapabilities(udn) : null;
            if (capabilities == null) {
                sendError(uri, ERROR_FATAL, "Renderer not found", "The renderer " + udn
                        + " is not on the network.");
                return;
            }
            String mimeType = getMimeType(uri);
            if (!supports(capabilities, mimeType)) {
                sendError(uri, ERROR_UNSUPPORTED, "Not supported",
                        "The renderer cannot show " + mimeType + ".");
                return;
            }
            int duration = readDuration(uri, mimeType);
            synchronized (PushServiceImpl.this) {
                Renderer renderer = mRenderers.get(udn);
                if (renderer == null) {
                    renderer = new Renderer();
                    mRenderers.put(udn, renderer);
                }
                renderer.mItem = uri;
                renderer.mDuration = duration;
                renderer.mPosition = 0;
                renderer.mState = PlayerStates.OPENED;
            }
            sendState(PlayerCallbacks.STATE_OPENED, uri);
            if (start) {
                play();
            }
        }

        @Override
        public void play() {
            Uri item;
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                if (renderer == null || renderer.mItem == null
                        || renderer.mState == PlayerStates.PLAYING) {
                    return;
                }
                renderer.mState = PlayerStates.PLAYING;
                renderer.mPlayingSince = SystemClock.uptimeMillis();
                item = renderer.mItem;
            }
            sendState(PlayerCallbacks.STATE_PLAYING, item);
        }

        @Override
        public void pause() {
            Uri item;
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                if (renderer == null || renderer.mState != PlayerStates.PLAYING) {
                    return;
                }
                renderer.mPosition = position(renderer);
                renderer.mState = PlayerStates.PAUSED;
                item = renderer.mItem;
            }
            sendState(PlayerCallbacks.STATE_PAUSED, item);
        }

        @Override
        public void next() {
            // A pushed item is a queue of one: there is no next item to move to.
        }

        @Override
        public void previous() {
            // A pushed item is a queue of one: there is no previous item to move to.
        }

        @Override
        public void playQueueUpdated(int state) {
            // The queue is the single pushed item; the next open replaces it.
        }

        @Override
        public void setPlaybackPosition(int position) {
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                if (renderer == null || renderer.mItem == null) {
                    return;
                }
                renderer.mPosition = Math.max(0, position);
                renderer.mPlayingSince = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void setPlayQueuePosition(int position, boolean play) {
            if (play) {
                play();
            }
        }

        @Override
        public int getState() {
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                return renderer != null ? renderer.mState : PlayerStates.IDLE;
            }
        }

        @Override
        public int getDuration() {
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                return renderer != null && renderer.mItem != null ? renderer.mDuration : -1;
            }
        }

        @Override
        public int getPlaybackPosition() {
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                return renderer != null && renderer.mItem != null ? position(renderer) : -1;
            }
        }

        @Override
        public int getPlayQueuePosition() {
            return 0;
        }

        @Override
        public int getRepeatMode() {
            return mRepeatMode;
        }

        @Override
        public Uri getTrackUri() {
            synchronized (PushServiceImpl.this) {
                Renderer renderer = current();
                return renderer != null ? renderer.mItem : null;
            }
        }

        @Override
        public void setRepeatMode(int mode) {
            mRepeatMode = mode;
        }

        @Override
        public void startWinding(boolean forward) {
            // Renderers reached by push do not wind; seeking is done with setPlaybackPosition.
        }

        @Override
        public void stopWinding() {
            // See startWinding.
        }

        private Renderer current() {
            return mUdn != null ? mRenderers.get(mUdn) : null;
        }

        private int position(Renderer renderer) {
            int position = renderer.mPosition;
            if (renderer.mState == PlayerStates.PLAYING) {
                position += (int) (SystemClock.uptimeMillis() - renderer.mPlayingSince);
            }
            return renderer.mDuration > 0 ? Math.min(position, renderer.mDuration) : position;
        }

        private void sendState(String state, Uri item) {
            Intent intent = new Intent(PlayerCallbacks.ACTION_PLAYER_STATE);
            intent.putExtra(PlayerCallbacks.EXTRA_PLAYER_ID, mPlayerId);
            intent.putExtra(PlayerCallbacks.EXTRA_STATE, state);
            if (item != null) {
                intent.putExtra(PlayerCallbacks.EXTRA_TRACK_URI, item.toString());
            }
            report(intent);
        }

        private void sendError(Uri item, int code, String title, String message) {
            Intent intent = new Intent(PlayerCallbacks.ACTION_PLAYER_STATE);
            intent.putExtra(PlayerCallbacks.EXTRA_PLAYER_ID, mPlayerId);
            intent.putExtra(PlayerCallbacks.EXTRA_STATE, PlayerCallbacks.STATE_ERROR);
            intent.putExtra(PlayerCallbacks.EXTRA_ERROR_CODE, code);
            intent.putExtra(PlayerCallbacks.EXTRA_ERROR_TITLE, title);
            intent.putExtra(PlayerCallbacks.EXTRA_ERROR_MESSAGE, message);
            if (item != null) {
                intent.putExtra(PlayerCallbacks.EXTRA_TRACK_URI, item.toString());
            }
            report(intent);
        }
    }

    /** @return the renderer's capability bits, or null if the renderer is not in the table */
    private Integer findCapabilities(String udn) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(DMR_URI, new String[] {"device_capabilities"},
                    "device_id = ?", new String[] {udn}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getInt(0);
        } catch (RuntimeException e) {
            // No renderer table: no renderer can be reached.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String getMimeType(Uri uri) {
        String type = null;
        if ("content".equals(uri.getScheme())) {
            type = getContentResolver().getType(uri);
        }
        if (type == null && uri.getPath() != null) {
            type = URLConnection.guessContentTypeFromName(uri.getPath());
        }
        return type;
    }

    private static boolean supports(int capabilities, String mimeType) {
        if (mimeType == null) {
            return false;
        }
        int needed;
        if (mimeType.startsWith("image/")) {
            needed = CAPABILITY_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            needed = CAPABILITY_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            needed = CAPABILITY_VIDEO;
        } else {
            return false;
        }
        // -1: the renderer takes every media type.
        return capabilities == -1 || (capabilities & needed) != 0;
    }

    /** @return the play length of a video or audio item in ms; a photo has none (0) */
    private int readDuration(Uri uri, String mimeType) {
        if (mimeType.startsWith("image/")) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(this, uri);
            }
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            // Unreadable item: the renderer plays it without a known length.
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }
}
