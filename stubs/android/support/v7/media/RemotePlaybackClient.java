// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): a client that plays media items on a remote playback
// route by sending it MediaControlIntent requests, reading their results and the item status
// updates the route sends back to its pending intent.
package android.support.v7.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Plays media items on a route that supports remote playback.
 */
public class RemotePlaybackClient {
    private final Context mContext;
    private final MediaRouter.RouteInfo mRoute;
    private String mSessionId;
    private StatusCallback mStatusCallback;
    private static final String ACTION_ITEM_STATUS_CHANGED =
            "android.support.v7.media.actions.ACTION_ITEM_STATUS_CHANGED";
    private final PendingIntent mItemStatusPendingIntent;
    private boolean mStatusReceiverRegistered = true;
    /** Turns the provider's item status reports of this session into status callbacks. */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sessionId = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            if (sessionId == null || !sessionId.equals(mSessionId)) {
                return;
            }
            MediaItemStatus itemStatus = MediaItemStatus.fromBundle(
                    intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_STATUS));
            MediaSessionStatus sessionStatus = MediaSessionStatus.fromBundle(
                    intent.getBundleExtra(MediaControlIntent.EXTRA_SESSION_STATUS));
            String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
            if (mStatusCallback != null && itemId != null && itemStatus != null) {
                mStatusCallback.onItemStatusChanged(intent.getExtras(), sessionId, sessionStatus,
                        itemId, itemStatus);
            }
        }
    };

    /**
     * @param context the context
     * @param route the route to play on
     */
    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        if (context == null || route == null) {
            throw new IllegalArgumentException("context and route must not be null");
        }
        mContext = context;
        mRoute = route;
        // The route's provider reports later changes of a played item to this pending intent.
        Intent statusIntent = new Intent(ACTION_ITEM_STATUS_CHANGED).setPackage(
                context.getPackageName());
        mItemStatusPendingIntent = PendingIntent.getBroadcast(context, 0, statusIntent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        context.registerReceiver(mStatusReceiver, new IntentFilter(ACTION_ITEM_STATUS_CHANGED));
    }

    /** @return true if the route supports remote playback */
    public boolean isRemotePlaybackSupported() {
        return mRoute.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
    }

    /** @param sessionId the session the requests belong to, or null */
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /** @return the session id, or null */
    public String getSessionId() {
        return mSessionId;
    }

    /** @return true if a session is known */
    public boolean hasSession() {
        return mSessionId != null;
    }

    /** @param callback told of status changes the route reports */
    public void setStatusCallback(StatusCallback callback) {
        mStatusCallback = callback;
    }

    /** Drops the callbacks. */
    public void release() {
        mStatusCallback = null;
        if (mStatusReceiverRegistered) {
            mStatusReceiverRegistered = false;
            mContext.unregisterReceiver(mStatusReceiver);
        }
    }

    /**
     * Plays an item.
     *
     * @param contentUri the item
     * @param mimeType its mime type, may be null
     * @param metadata its metadata, may be null
     * @param positionMillis where to start
     * @param extras more for the route, may be null
     * @param callback told of the result
     */
    public void play(Uri contentUri, String mimeType, Bundle metadata, long positionMillis,
            Bundle extras, ItemActionCallback callback) {
        Intent intent = new Intent(MediaControlIntent.ACTION_PLAY);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.setDataAndType(contentUri, mimeType);
        if (metadata != null) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        }
        if (positionMillis != 0) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionMillis);
        }
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER,
                mItemStatusPendingIntent);
        performItemAction(intent, null, extras, callback);
    }

    /**
     * Seeks an item.
     */
    public void seek(String itemId, long positionMillis, Bundle extras,
            ItemActionCallback callback) {
        Intent intent = new Intent(MediaControlIntent.ACTION_SEEK);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionMillis);
        performItemAction(intent, itemId, extras, callback);
    }

    /**
     * Asks for the status of an item.
     */
    public void getStatus(String itemId, Bundle extras, ItemActionCallback callback) {
        performItemAction(new Intent(MediaControlIntent.ACTION_GET_STATUS), itemId, extras,
                callback);
    }

    /** Pauses the session. */
    public void pause(Bundle extras, SessionActionCallback callback) {
        performSessionAction(new Intent(MediaControlIntent.ACTION_PAUSE), extras, callback);
    }

    /** Resumes the session. */
    public void resume(Bundle extras, SessionActionCallback callback) {
        performSessionAction(new Intent(MediaControlIntent.ACTION_RESUME), extras, callback);
    }

    /** Stops the session. */
    public void stop(Bundle extras, SessionActionCallback callback) {
        performSessionAction(new Intent(MediaControlIntent.ACTION_STOP), extras, callback);
    }

    private void performItemAction(final Intent intent, String itemId, Bundle extras,
            final ItemActionCallback callback) {
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (mSessionId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        }
        if (itemId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        mRoute.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                if (data == null) {
                    onError(null, null);
                    return;
                }
                String sessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                String resultItemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
                MediaSessionStatus sessionStatus = MediaSessionStatus.fromBundle(
                        data.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS));
                MediaItemStatus itemStatus = MediaItemStatus.fromBundle(
                        data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS));
                adoptSession(sessionId);
                if (callback != null) {
                    callback.onResult(data, sessionId, sessionStatus, resultItemId, itemStatus);
                }
                if (mStatusCallback != null && itemStatus != null) {
                    mStatusCallback.onItemStatusChanged(data, sessionId, sessionStatus,
                            resultItemId, itemStatus);
                }
            }

            @Override
            public void onError(String error, Bundle data) {
                if (callback != null) {
                    callback.onError(error, data != null
                            ? data.getInt(MediaControlIntent.EXTRA_ERROR_CODE) : 0, data);
                }
            }
        });
    }

    private void performSessionAction(Intent intent, Bundle extras,
            final SessionActionCallback callback) {
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (mSessionId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        mRoute.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                String sessionId = data != null
                        ? data.getString(MediaControlIntent.EXTRA_SESSION_ID) : null;
                MediaSessionStatus sessionStatus = data != null ? MediaSessionStatus.fromBundle(
                        data.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS)) : null;
                adoptSession(sessionId);
                if (callback != null) {
                    callback.onResult(data, sessionId, sessionStatus);
                }
                if (mStatusCallback != null && sessionStatus != null) {
                    mStatusCallback.onSessionStatusChanged(data, sessionId, sessionStatus);
                }
            }

            @Override
            public void onError(String error, Bundle data) {
                if (callback != null) {
                    callback.onError(error, data != null
                            ? data.getInt(MediaControlIntent.EXTRA_ERROR_CODE) : 0, data);
                }
            }
        });
    }

    private void adoptSession(String sessionId) {
        if (sessionId != null && !sessionId.equals(mSessionId)) {
            mSessionId = sessionId;
            if (mStatusCallback != null) {
                mStatusCallback.onSessionChanged(sessionId);
            }
        }
    }

    /**
     * Base of the callbacks of requests.
     */
    public abstract static class ActionCallback {
        /**
         * @param error what went wrong, may be null
         * @param code the error code
         * @param data more about the error, may be null
         */
        public void onError(String error, int code, Bundle data) {
        }
    }

    /**
     * Told of the result of a request about an item.
     */
    public abstract static class ItemActionCallback extends ActionCallback {
        /** The request succeeded. */
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                String itemId, MediaItemStatus itemStatus) {
        }
    }

    /**
     * Told of the result of a request about the session.
     */
    public abstract static class SessionActionCallback extends ActionCallback {
        /** The request succeeded. */
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        }
    }

    /**
     * Told of status changes.
     */
    public abstract static class StatusCallback {
        /** The status of an item changed. */
        public void onItemStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        }

        /** The status of the session changed. */
        public void onSessionStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus) {
        }

        /** The session changed. */
        public void onSessionChanged(String sessionId) {
        }
    }
}
