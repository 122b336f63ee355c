package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An content change observer for Album application, can be used to trigger
 * updates of data on certain conditions. Guarantees that on multiple changes
 * to in the same uri within a small timespan doesn't trigger multiple
 * invocations of the listener.
 */
public final class ContentChangeObserver {
    /**
     * Group index of the trailing "/digits" part in ID_PATTERN; the start of that group is where
     * the kept prefix ends.
     */
    private static final int ID_PATTERN_START = 2;

    /**
     * Message codes for ContentChangeHandler: a raw change from an observer, a change checked
     * again after a delay, and a change ready to go to the listeners.
     */
    private static final int MSG_INCOMING_CONTENT_CHANGE = 1;
    private static final int MSG_POSTPONED_CONTENT_CHANGE = 2;
    private static final int MSG_NOTIFY_CONTENT_CHANGE = 3;

    // Thread where incoming events are cached.
    private final HandlerThread mContentChangeHandlerThread;
    private final ContentChangeHandler mContentChangeHandler;
    // Main thread where observers are notified and removed.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Changed by callers and copied on the main thread, so every access holds
     * mContentChangeFilterListenersLock.
     */
    private final List<ContentChangeObserverListener> mContentChangeFilterListeners =
            new ArrayList<ContentChangeObserverListener>();
    private final Object mContentChangeFilterListenersLock = new Object();
    private final List<ContentObserver> mContentObservers =
            new ArrayList<ContentObserver>();
    /**
     * Kept in step with mContentObservers: entries are added together and both lists are cleared
     * together.
     */
    private final List<UriData> mRegisteredUris =
            new ArrayList<UriData>();

    private static final Pattern ID_PATTERN = Pattern.compile("(.*)(/\\d+$)");
    private final List<CursorContentObserver> mCursorsObservers =
            new ArrayList<CursorContentObserver>();

    /**
     * The threshold to consider a user action for the purpose of handling content change.
     */
    private static final long CONTENT_CHANGE_USER_ACTION_THRESHOLD = 600;

    /**
     * Max throttle time for notifying content changes to the listener.
     */
    private static final long CONTENT_CHANGE_THROTTLE_MAX = 5000;

    /**
     * The time to wait between the last notification and the time this one should be notified to
     * the listener.
     */
    private static final long CONTENT_CHANGE_WAIT = 800;

    /**
     * Creates new ContentChangeObserver with a thread.
     * @param handlerThread The HandlerThread used for incoming content changes.
     */
    protected ContentChangeObserver(HandlerThread handlerThread) {
        mContentChangeHandlerThread = handlerThread;
        // The thread must already be started, because getLooper() returns null before that.
        mContentChangeHandler = new ContentChangeHandler(this,
                mContentChangeHandlerThread.getLooper());
    }

    /**
     * Adds content change listener, when content in any of the registered uris
     * changes, will notify the listener. Listeners will be notified in order of
     * being added.
     * @param listener The listener to add.
     */
    public void addContentChangeObserverListener(ContentChangeObserverListener listener) {
        synchronized (mContentChangeFilterListenersLock) {
            mContentChangeFilterListeners.add(listener);
        }
    }

    /**
     * Removes listener so that it is no longer listening for content changes.
     * @param listener The content change listener to remove.
     */
    public void removeContentChangeObserverListener(ContentChangeObserverListener listener) {
        synchronized (mContentChangeFilterListenersLock) {
            mContentChangeFilterListeners.remove(listener);
        }
    }

    /**
     * Registers observer for a specific Uri, changes on this should now
     * trigger events to listeners added with
     * {@link #addContentChangeObserverListener(ContentChangeObserverListener)}
     * @param context Application context.
     * @param uri Uri to observe for changes.
     * @param notifyDescendants If true, changes to descendants needs to be observed as well.
     */
    public void registerObserverForUri(Context context, Uri uri, boolean notifyDescendants) {
        // Registering the same uri with the same descendant flag again does nothing. The same uri
        // with the other flag gets a second observer.
        for (UriData uriData : mRegisteredUris) {
            if (uriData.getUri().equals(uri)
                    && uriData.getDescendents() == notifyDescendants) {
                return;
            }
        }

        // Every change is routed to the content change handler thread, so all filtering state is
        // touched only on that thread.
        ContentObserver observer = new Observer(mContentChangeHandler);
        context.getContentResolver().registerContentObserver(uri, notifyDescendants,
                observer);
        mContentObservers.add(observer);
        mRegisteredUris.add(new UriData(uri, notifyDescendants));
    }

    /**
     * Registers an observer on the uri that belongs to the cursor, that when
     * changed -- the cursor needs to be re-queried. Do not forget to close the
     * cursor when no longer used, to prevent leaks on caches. Also
     * unregister observer when using this method.
     * @param cursor The cursor.
     */
    public void registerObserverForCursor(Cursor cursor) {
        // A null cursor is ignored.
        if (cursor != null) {
            CursorContentObserver cursorObserver =
                    new CursorContentObserver(cursor, mContentChangeHandler);
            cursorObserver.registerObserver();
            mCursorsObservers.add(cursorObserver);
        }
    }

    /**
     * Unregisters observers for cursor, use when cursor is closed or about to close.
     */
    public void unregisterObserversForCursor() {
        // Unregistering also closes each cursor.
        for (CursorContentObserver cursorObserver : mCursorsObservers) {
            cursorObserver.unregisterObserver();
        }
        mCursorsObservers.clear();
    }

    /**
     * Unregister all observers.
     * @param resolver The content resolver to unregister from.
     */
    public void unregisterObservers(ContentResolver resolver) {
        for (ContentObserver observer : mContentObservers) {
            resolver.unregisterContentObserver(observer);
        }
        mContentObservers.clear();
        mRegisteredUris.clear();
    }

    /**
     * Closes the observer, unregisters all observers and resets all listeners.
     *
     * @param resolver The resolver to unregister observers from.
     */
    protected void close(ContentResolver resolver) {
        unregisterObservers(resolver);
        unregisterObserversForCursor();

        // Observers are unregistered first so no new changes arrive. Then queued listener
        // notifications and pending delayed or postponed messages are dropped.
        mMainHandler.removeCallbacksAndMessages(null);
        mContentChangeHandler.removeCallbacksAndMessages(null);

        synchronized (mContentChangeFilterListenersLock) {
            mContentChangeFilterListeners.clear();
        }
    }

    /**
     * Notify filter listeners.
     */
    private void notifyContentChange(final Uri uri) {
        // Listeners are always called on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ContentChangeObserverListener> contentChangeFilterListeners;
                // Listeners are called on a copy taken under the lock. A listener can then add or
                // remove listeners during its callback, and the lock is not held while listener
                // code runs.
                synchronized (mContentChangeFilterListenersLock) {
                    contentChangeFilterListeners = new ArrayList<ContentChangeObserverListener>(
                            mContentChangeFilterListeners);
                }
                for (int i = 0, size = contentChangeFilterListeners.size(); i < size; i++) {
                    contentChangeFilterListeners.get(i).onContentChange(uri);
                }
            }
        });
    }

    /**
     * Holds the handler weakly. If the handler has been collected, changes are dropped.
     */
    private static class Observer extends ContentObserver {
        private final WeakReference<Handler> mHandler;

        /**
         * Creates a new observer.
         * @param handler The handler that will handle this.
         */
        public Observer(Handler handler) {
            // No handler is passed, so onChange runs on whatever thread delivers it. The work is
            // handed to the content change handler straight away.
            super(null);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Without a uri, null is forwarded. The handler maps it to Uri.EMPTY and listeners get
            // null again.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                // Item ids are stripped so that changes to many items of one collection share one
                // key and are coalesced.
                uri = getUriWithoutId(uri);
            }
            Handler handler = mHandler.get();
            if (handler != null) {
                handler.obtainMessage(MSG_INCOMING_CONTENT_CHANGE, uri).sendToTarget();
            }
        }

        /**
         * This method strips off the ending "/id".
         * Overridden method deliver content changed message to all observers
         * with a specific id in the content uri as well, but we want to cut it
         * off and deliver all messages with the same Uri.
         *
         * @param uri The Uri possibly containing an ID.
         * @return The Uri without the ID.
         */
        private Uri getUriWithoutId(Uri uri) {
            Matcher matcher = ID_PATTERN.matcher(uri.toString());
            if (matcher.find()) {
                int end = matcher.start(ID_PATTERN_START);
                uri = Uri.parse(uri.toString().substring(0, end));
            }
            return uri;
        }
    }

    private static class CursorContentObserver {
        private final Cursor mCursor;
        private final ContentObserver mContentObserver;

        /**
         * Creates a new CursorContentObserver.
         * @param cursor The cursor to wrap.
         * @param contentChangeHandler The handler that receives the content changes.
         */
        public CursorContentObserver(Cursor cursor, ContentChangeHandler contentChangeHandler) {
            mCursor = cursor;
            mContentObserver = new Observer(contentChangeHandler);
        }

        /**
         * Sets up observer for the cursor.
         */
        void registerObserver() {
            mCursor.registerContentObserver(mContentObserver);
        }

        /**
         * Unregisters observer from the cursor and closes it.
         */
        void unregisterObserver() {
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
        }
    }

    private static class ContentChangeHandler extends Handler {

        /**
         * Incoming time value meaning the change arrived fresh rather than after being postponed.
         */
        private static final int NOT_SET = 0;

        private final WeakReference<ContentChangeObserver> mContentChangeObserver;
        /**
         * Key is the uri string and value is the uptime when the change was queued. An entry means
         * a message for that uri is still pending.
         */
        private final HashMap<String, Long> mOutgoingContentChanges =
                new HashMap<String, Long>();
        private long mLastIncomingChange;
        /**
         * Uptime millis. It can lie in the future by CONTENT_CHANGE_WAIT while a notification is
         * scheduled.
         */
        private long mLastNotifiedChange;
        private final String mLogId;

        /**
         * Creates new content change handler, that decides when a content
         * change needs to be delivered to listeners.
         * @param contentChangeObserver The ContentChangeObserver.
         * @param looper The looper to handle events on.
         */
        public ContentChangeHandler(ContentChangeObserver contentChangeObserver, Looper looper) {
            super(looper);
            mContentChangeObserver = new WeakReference<ContentChangeObserver>(contentChangeObserver);
            mLogId = "(observer: " + hashCode() + ") ";
        }

        @Override
        public void handleMessage(Message msg) {
            final long currentTime = SystemClock.uptimeMillis();
            Uri url = (Uri) msg.obj;
            // A null uri becomes Uri.EMPTY so it can serve as a map key. It is turned back into
            // null before listeners see it.
            if (url == null) {
                url = Uri.EMPTY;
            }
            final ContentChangeObserver contentChangeObserver = mContentChangeObserver.get();
            if (contentChangeObserver != null) {
                switch (msg.what) {
                    case MSG_INCOMING_CONTENT_CHANGE:
                        filterContentChange(url, currentTime, NOT_SET);
                        // Recorded after filtering, so the filter compares against the previous
                        // incoming change.
                        mLastIncomingChange = currentTime;
                        break;

                    case MSG_POSTPONED_CONTENT_CHANGE:
                        // The pending entry is removed first so the filter does not treat this uri
                        // as still pending. The stored time is passed on.
                        long incomingTime = removeOutgoingContentChange(url);
                        filterContentChange(url, currentTime, incomingTime);
                        break;

                    case MSG_NOTIFY_CONTENT_CHANGE:
                        if (LogUtils.isEnabled(LogCat.CONTENT_CHANGE)) {
                            Logger.d(LogCat.CONTENT_CHANGE, mLogId + "NOTIFYING content change to"
                                    + " listener for " + (url != Uri.EMPTY ? url.toString() :
                                    "null"));
                        }
                        // The real notification time replaces the earlier forecast of currentTime
                        // plus the wait.
                        mLastNotifiedChange = currentTime;
                        // Clears the pending entry so the next change for this uri goes through
                        // the filter again.
                        removeOutgoingContentChange(url);
                        contentChangeObserver.notifyContentChange(url != Uri.EMPTY ? url : null);
                        break;

                    default:
                        throw new IllegalArgumentException("Can not handle this message: "
                                + msg.what);
                }
            }

        }

        /**
         * Puts a content change in the outgoing content change map and sends a
         * message to the handler.
         *
         * @param msg The message to send.
         * @param url The Uri to add.
         * @param delayed The delayed time for the message.
         * @param incomingTime The time the message is incoming.
         */
        private void putOutgoingContentChange(int msg, Uri url, long delayed,
                long incomingTime) {
            Message message = obtainMessage(msg, url);
            // A delay of zero or less is sent at once.
            if (delayed > 0) {
                sendMessageDelayed(message, delayed);
            } else {
                sendMessage(message);
            }
            mOutgoingContentChanges.put(url.toString(), incomingTime);
        }

        /**
         * Checks if there is outgoing content change in Map.
         * @param uri The uri to check.
         * @return true If there is an outgoing content change.
         */
        private boolean hasOutgoingContentChange(Uri uri) {
            return mOutgoingContentChanges.get(uri.toString()) != null;
        }

        /**
         * Removes outgoing content change.
         * @param uri The uri to remove.
         * @return The time this was outgoing.
         */
        private long removeOutgoingContentChange(Uri uri) {
            // Only valid for a uri with a pending entry, since the Long result is unboxed.
            return mOutgoingContentChanges.remove(uri.toString());
        }

        /**
         * Filters content change events when the same URI has triggered several
         * events within a short timespan. Decides if the event should be delayed or
         * directly sent
         * to the main thread. Also guarantees that multiple events within a
         * short timeframe will only trigger the listeners once.
         *
         * @param url The URI that has been updated.
         * @param currentTime The current time.
         * @param incomingTime The time when this event was incoming for the first time.
         */
        private void filterContentChange(Uri url, long currentTime, long incomingTime) {
            final boolean wasDelayed = incomingTime != NOT_SET;
            // While a change for this uri is pending, further changes for it are dropped, which
            // coalesces them.
            final boolean noPendingOutgoingContentChange = !hasOutgoingContentChange(url);
            if (noPendingOutgoingContentChange) {
                // If 5000 ms have passed since the last notification, the change is notified
                // regardless of activity.
                boolean maxThrottleTimeHasPassed = currentTime >= mLastNotifiedChange
                        + CONTENT_CHANGE_THROTTLE_MAX;
                boolean timeSinceLastNotificationHasPassed =
                        currentTime >= mLastNotifiedChange + CONTENT_CHANGE_USER_ACTION_THRESHOLD;
                // For a postponed change, more changes are still coming if one arrived after it
                // was queued. For a fresh change, that holds if the previous change came within
                // 600 ms.
                boolean timeSinceLastIncomingHasPassed = wasDelayed ?
                        incomingTime < mLastIncomingChange :
                        currentTime < mLastIncomingChange + CONTENT_CHANGE_USER_ACTION_THRESHOLD;

                // Postpone while the max throttle time has not passed and either the last
                // notification was recent or further changes are still coming in.
                if (!maxThrottleTimeHasPassed &&
                        (!timeSinceLastNotificationHasPassed || timeSinceLastIncomingHasPassed)) {
                    // Waits until 600 ms after the later of the last incoming change and the last
                    // notification. For example, current 1000, last incoming 700 and last notified
                    // 0 give 300 ms. After a notification at 1000 (stored as 1800), another uri at
                    // 1200 gets 600 - (1200 - 1800) = 1200 ms.
                    long delayedTime = CONTENT_CHANGE_USER_ACTION_THRESHOLD
                            - (currentTime - Math.max(mLastIncomingChange, mLastNotifiedChange));

                    // The stored time is the current time, so the next check compares against
                    // changes after this point.
                    putOutgoingContentChange(MSG_POSTPONED_CONTENT_CHANGE, url,
                            delayedTime, currentTime);
                } else {
                    long timeSinceLastChange = currentTime - mLastNotifiedChange;
                    if (LogUtils.isEnabled(LogCat.CONTENT_CHANGE)) {
                        final String incoming = wasDelayed ? "POSTPONED" : "INCOMING";
                        Logger.d(LogCat.CONTENT_CHANGE, mLogId + incoming + " content change will "
                                + "be NOTIFIED to listener for " + (url != Uri.EMPTY
                                ? url.toString() : "null")
                                + ". Time since last content change was: " + timeSinceLastChange);
                    }
                    // Any other changes that are posted in the next wait time should be just ignored
                    // since the user should see the changes as soon as they notify.
                    mLastNotifiedChange = currentTime + CONTENT_CHANGE_WAIT;
                    putOutgoingContentChange(MSG_NOTIFY_CONTENT_CHANGE, url, CONTENT_CHANGE_WAIT,
                            currentTime);
                }
            }
        }
    }
}
