package com.sonyericsson.album.scenic.toolkit.texture;

import java.util.ArrayList;

/**
 * Queues texture-load messages from any thread and hands them to their handlers a frame at a time,
 * within a pixel budget. Dispatched messages are recycled through a pool.
 */
public class TextureLoaderController {

    // Only allow a 384 pixel wide (squared) texture per frame to make sure we don't spend too much time loading new texture data.
    private static final int ALLOWED_TEXTURE_WIDTH_PER_FRAME = 48 * 8;

    /**
     * 384 * 384 = 147456 pixels per frame.
     */
    private static final int ALLOWED_NBR_OF_PIXELS_PER_FRAME = ALLOWED_TEXTURE_WIDTH_PER_FRAME * ALLOWED_TEXTURE_WIDTH_PER_FRAME;

    /**
     * This one lock guards both the queue and the pool.
     */
    private final Object mQueueGuards = new Object();
    private ArrayList<TextureMessage> mMessageQueue = new ArrayList<TextureMessage>();
    private ArrayList<TextureMessage> mMessagePool = new ArrayList<TextureMessage>();

    /**
     * Send a TextureMessage to be queued for handling at an appropriate time. This is used
     * subsequently by calling {@link #dispatchMessagesThisFrame()}.
     * @param message the {@link TextureMessage} object to be queued.
     */
    public void sendMessage(TextureMessage message) {
        synchronized (mQueueGuards) {
            mMessageQueue.add(message);
        }
    }

    /**
     * Get a {@link TextureMessage} instance from the existing TextureMessage pool.
     * (or create a new instance if the pool is empty.)
     * @param target the associated {@link TextureLoaderHandler} object
     * @param what the ID to send to the {@link TextureLoaderHandler#handleTextureLoad} method
     * @param obj object to send to {@link TextureLoaderHandler#handleTextureLoad} method,
     *        or null if none.
     * @return a new {@link TextureMessage} object.
     */
    public TextureMessage obtainMessage(TextureLoaderHandler target, int what, Object obj) {
        synchronized (mQueueGuards) {
            TextureMessage tm;
            int size = mMessagePool.size();
            if (size == 0) {
                tm = new TextureMessage();
            } else {
                // Taking from the end of the list avoids shifting the remaining elements.
                tm = mMessagePool.remove(size-1);
            }
            tm.mTarget = target;
            tm.what = what;
            tm.obj = obj;
            return tm;
        }
    }

    /**
     * Take the queued {@link TextureMessage}s and dispatch them to the associated
     * {@link TextureLoaderHandler}s as necessary, limited by the size (pixels) allowed
     * per frame.
     */
    public void dispatchMessagesThisFrame() {
        int nbrOfHandledPixels = 0;
        synchronized (mQueueGuards) {
            int size = mMessageQueue.size();
            // The budget is checked before each message, so the last message can overshoot it.
            // With 100000 pixels handled, a 256-wide texture adds 65536, giving 165536. Messages
            // are taken from the end, so the newest go first. Whatever is left waits for a later
            // frame.
            while (size > 0 && nbrOfHandledPixels < ALLOWED_NBR_OF_PIXELS_PER_FRAME) {
                TextureMessage tm = mMessageQueue.remove(size-1);

                // Handle this message.
                int textureWidth = tm.mTarget.handleTextureLoad(tm);
                // A returned width of 0 costs nothing against the budget.
                nbrOfHandledPixels += textureWidth * textureWidth;

                // Recycle this TextureMessage instance.
                tm.mTarget = null;
                // Fields are cleared so that pooled messages hold no references to handlers or
                // payloads.
                tm.what = -1;
                tm.obj = null;
                mMessagePool.add(tm);

                size--;
            }
        }
    }

    public static interface TextureLoaderHandler {
        /**
         * Do whatever you want with the TextureMessage, e.g. load the associated texture image.
         * @param message the {@link TextureMessage} object.
         * @return The size of the texture image, in width pixels.
         */
        public int handleTextureLoad(TextureMessage message);
    }

    public static class TextureMessage {
        private TextureLoaderHandler mTarget;
        public int what;
        public Object obj;

        /**
         * Instances are only created through obtainMessage.
         */
        private TextureMessage() {
        }
    }
}
