package com.sonyericsson.album.dlna;

import android.content.Context;

import com.sonyericsson.dlna.DlnaFactory;
import com.sonyericsson.dlna.DlnaRendererManager;

/**
 * Simple DLNA renderer manager.
 * This class provide a DLNA renderer manager simply.
 * This class wrap DlnaFactory, so Caller may not need to use DlnaFactory.
 */
public class DlnaRendererManagerWrapper {
    private DlnaRendererManager mRendererManager = null;
    private DlnaRendererManager.IDlnaRendererListener mIRendererListener = null;
    private OnAvailabilityChangedListener mListener = null;
    private int mNumOfRenderers = 0;
    /**
     * An interface of OnAvailabilityChangedListener.
     */
    public interface OnAvailabilityChangedListener {
        /**
         * This method is called from DlnaRendererManagerWrapper when the availability of Renderers
         * is changed.
         *
         * @param numOfRenderers a number of Renderers.
         */
        void onAvailabilityChanged(final int numOfRenderers);
    }

    /**
     * Constructor of DlnaRendererManagerWrapper.
     *
     * @param context Context.
     * @param listener OnAvailabilityChangedListener.
     */
    public DlnaRendererManagerWrapper(final Context context,
            final OnAvailabilityChangedListener listener) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (DlnaUtils.isDlnaAvailable(context)) {
            mRendererManager = DlnaFactory.createDlnaRendererManager(context);
            if (mRendererManager != null) {
                // Set listeners.
                mListener = listener;
                mIRendererListener = new DlnaRendererListener();
                mRendererManager.addDlnaRendererListener(mIRendererListener);
            }
        }
    }

    /**
     * Removes the renderer listener and releases the renderer manager.
     */
    public void destroy() {
        if (mRendererManager != null) {
            // Remove listener.
            mRendererManager.removeDlnaRendererListener(mIRendererListener);
            mRendererManager = null;
        }
        mNumOfRenderers = 0;
    }

    /**
     * This method get a number of available Renders.
     *
     * @return numOfRenderers A number of available Renders.
     */
    public int getNumOfRenderers() {
        return mNumOfRenderers;
    }

    /**
     * This class is listener for rendering manager.
     */
    private class DlnaRendererListener implements DlnaRendererManager.IDlnaRendererListener {
        public void onRendererCountChanged(final int numOfRenderers) {
            mNumOfRenderers = numOfRenderers;
            if (mListener != null) {
                // Call external listener.
                mListener.onAvailabilityChanged(numOfRenderers);
            }
        }
    }
}
