package com.sonyericsson.album.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Helper class for handling TalkBack features.
 */
public class TalkBackHelper {
    private final Context mContext;
    private final AccessibilityManager mAccessibilityManager;
    private final DateFormatter mDateFormatter;
    private final TalkBackHandler mTalkBackHandler;

    /**
     * Creates an instance to handle TalkBack for the specified context.
     *
     * @param context The context.
     */
    public TalkBackHelper(Context context) {
        mContext = context;
        mAccessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mDateFormatter = new DateFormatter(context);
        // Bound to the main looper, so delayed speech is always delivered on the main thread,
        // whichever thread scheduled it.
        mTalkBackHandler = new TalkBackHandler(Looper.getMainLooper());
    }

    /**
     * Checks if TalkBack is enabled right now.
     *
     * @return <code>true</code> if TalkBack is enabled.
     */
    public boolean isTalkBackEnabled() {
        // Touch exploration is the only signal checked. Accessibility services that don't enable
        // it count as TalkBack off.
        return mAccessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * If TalkBack is enabled, this function enqueues an {@link android.view.accessibility.AccessibilityEvent} to
     * inform the user what is currently focused or selected.
     *
     * @param object The currently focused or selected object.
     */
    public void speak(Object object) {
        if (!isTalkBackEnabled()) {
            return;
        }

        String text;
        // Only AlbumItem and Album are spoken. Any other object, including null, is ignored.
        if (object instanceof AlbumItem) {
            // Can be null for media types other than image and video. speakText then says nothing,
            // because it skips empty text.
            text = createItemInfoString((AlbumItem)object);
        } else if (object instanceof Album) {
            text = ((Album)object).getTitle();
        } else {
            return;
        }
        speakText(text);
    }

    /**
     * If TalkBack is enabled, this function enqueues an {@link android.view.accessibility.AccessibilityEvent} with
     * the specified text for the TalkBack system to read out.
     *
     * @param text The text to be read out loud by TalkBack.
     */
    public void speakText(String text) {
        if (!isTalkBackEnabled()) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            event.getText().add(text);
            // Interrupting first stops feedback that is still being spoken, so the new text is not
            // queued behind it.
            mAccessibilityManager.interrupt();
            mAccessibilityManager.sendAccessibilityEvent(event);
        }
    }

    private String createItemInfoString(AlbumItem item) {
        String typeString = null;
        MediaType type = item.getMediaType();
        // A null media type throws NullPointerException here.
        switch (type) {
            case IMAGE:
                typeString = mContext.getString(R.string.album_accessibility_photo_txt);
                break;
            case VIDEO:
                typeString = mContext.getString(R.string.album_accessibility_video_txt);
                break;

            default:
                // Only IMAGE and VIDEO get a description. Other types yield null, which speak()
                // treats as nothing to say.
                return null;
        }
        if (TextUtils.isEmpty(typeString)) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        // Prepare result
        result.append(typeString).append(" ");

        //Title
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            result.append(title).append(" ");
        }

        // Date taken or modified
        long time = item.getDateTaken();
        // A date taken of zero or less is treated as missing, and the modification date is used
        // instead.
        if (time <= 0) {
            time = item.getDateModified();
        }
        // The result reads "<type> <title> <date/time>". The title and its trailing space are left
        // out when the title is empty.
        result.append(mDateFormatter.getDateTime(time));

        return result.toString();
    }

    /**
     * Add a TalkBack state changed listener.
     *
     * @param listener The listener.
     */
    public void addTalkBackStateChangeListener(AccessibilityManager.TouchExplorationStateChangeListener listener) {
        mAccessibilityManager.addTouchExplorationStateChangeListener(listener);
    }

    /**
     * Remove a TalkBack state changed listener.
     *
     * @param listener The listener.
     */
    public void removeTalkBackStateChangeListener(AccessibilityManager.TouchExplorationStateChangeListener listener) {
        mAccessibilityManager.removeTouchExplorationStateChangeListener(listener);
    }

    /**
     * Converts the object to a string and speaks it via talkback after a specified delay.
     *
     * @param object The object to speak.
     * @param delay The delay to wait before speaking, in milliseconds.
     */
    public void speakDelayed(Object object, long delay) {
        // Clearing every pending message means only the latest delayed request is spoken.
        // speakTextDelayed shares this handler, so each call cancels the other's pending speech.
        mTalkBackHandler.removeCallbacksAndMessages(null);
        Message msg = mTalkBackHandler.obtainMessage();
        msg.what = TalkBackHandler.SPEAK_OBJECT_MESSAGE;
        msg.obj = object;
        mTalkBackHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Speaks a text (string resource) via talkback after a specified delay.
     *
     * @param resId The resource id of the string defining the text.
     * @param delay The delay to wait before speaking, in milliseconds.
     * @param formatArgs The format args for the string.
     */
    public void speakTextDelayed(int resId, long delay, Object... formatArgs) {
        mTalkBackHandler.removeCallbacksAndMessages(null);
        Message msg = mTalkBackHandler.obtainMessage();
        msg.what = TalkBackHandler.SPEAK_TEXT_MESSAGE;
        // The string is resolved now, when scheduled, not when it is spoken.
        msg.obj = mContext.getResources().getString(resId, formatArgs);
        mTalkBackHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Speaks a text (quantity string resource) via talkback.
     * @param resId The resource id of the string defining the text.
     * @param quantity The quantity of whatever the text is talking about.
     */
    public void speakQuantityText(int resId, int quantity) {
        // quantity is passed twice: once to pick the plural form and once as the format argument.
        String text = mContext.getResources().getQuantityString(resId, quantity, quantity);
        speakText(text);
    }

    /**
     * This is a non-static inner class, so each queued message keeps this helper and its context
     * reachable until it is delivered or removed.
     */
    private class TalkBackHandler extends Handler {
        static final int SPEAK_TEXT_MESSAGE = 1;
        static final int SPEAK_OBJECT_MESSAGE = 2;

        TalkBackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SPEAK_TEXT_MESSAGE:
                    String text = (String)msg.obj;
                    speakText(text);
                    break;

                case SPEAK_OBJECT_MESSAGE:
                    // speak() checks isTalkBackEnabled again when the message is delivered. If
                    // TalkBack was turned off during the delay, nothing is spoken.
                    speak(msg.obj);
                    break;

                default:
                    break;
            }
        };
    }

}
