package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;

/**
 * Image zoom mode for BurstLayout.
 */
public class ManualBurstZoomMode extends ImageZoomMode {

    /**
     * X offset margin in Pixels.
     */
    private int mXPositionOffsetPx = 0;

    /**
     * Y offset margin in Pixels.
     */
    private int mYPositionOffsetPx = 0;

    /**
     * Top margin in Pixels.
     */
    private int mWindowTopMarginPx = 0;

    /**
     * Bottom margin in Pixels.
     */
    private int mWindowBottomMarginPx = 0;

    /**
     * Offset for the top margin.
     */
    private float mTopGapOffset;

    /**
     * Offset for the bottom margin.
     */
    private float mBottomGapOffset;

    /**
     * Listens to zoom mode changes.
     */
    private ManualBurstZoomMode.ManualBurstZoomModeListener mListener;

    /**
     * Constructs a zoom mode.
     * @param camera Camera to get clip plane rectangle from.
     * @param listener Listens to zoom mode changes.
     * @param depth The depth, in camera space, to fit the view within.
     * @param displayInfo Info about the view and area.
     */
    public ManualBurstZoomMode(Camera camera, ManualBurstZoomModeListener listener, float depth,
            DisplayInfo displayInfo) {
        super(camera, listener, depth, displayInfo, false);
        mListener = listener;
    }

    @Override
    public PresentationType getType() {
        return PresentationType.MANUAL_BURST_IMAGE_ZOOMER;
    }

    @Override
    public void onLayoutChanged(LayoutSettings layoutSettings) {
        mWindowTopMarginPx = layoutSettings.getPxStatusBarHeight() + layoutSettings.mPxActionBarHeight
                + layoutSettings.mPxBurstWindowMargin;
        mWindowBottomMarginPx = layoutSettings.mPxActionLayerHeight + layoutSettings.mPxBurstWindowMargin;
        // Same formula as the transition mode, so the zoomed image rests where the transition left
        // it.
        mYPositionOffsetPx = mWindowBottomMarginPx - mWindowTopMarginPx;
        mXPositionOffsetPx = layoutSettings.getAdjustHorizontalNavigationBarWidth();
        updateImagesState();
    }

    @Override
    public void onUpdateSurfaceDimension() {
        // Runs before the superclass update, so the new centred position and gap offsets are in
        // place when it runs.
        updateImagesState();
        super.onUpdateSurfaceDimension();
    }

    private void updateGapOffset() {
        // Negative heights, at mDepth, of the top and bottom bars plus margin, handed to the
        // superclass through the getters below.
        mTopGapOffset = -mCamera.calcHeightAtNearDepth(mDepth, mWindowTopMarginPx);
        mBottomGapOffset = -mCamera.calcHeightAtNearDepth(mDepth, mWindowBottomMarginPx);
    }

    private void updateImagesState() {
        updateGapOffset();
        final float xPos = mCamera.calcWidthAtNearDepth(mDepth, mXPositionOffsetPx) * 0.5f;
        final float yPos = mCamera.calcHeightAtNearDepth(mDepth, mYPositionOffsetPx) * 0.5f;
        mCenteredImage.mPosition.set(xPos, yPos, 0);
    }

    @Override
    protected float getTopGapOffset() {
        return mTopGapOffset;
    }

    @Override
    protected float getBottomGapOffset() {
        return mBottomGapOffset;
    }

    /**
     * Listener for interaction with fullscreen when this zoom mode is active.
     */
    public interface ManualBurstZoomModeListener extends ZoomModeListener {

        /**
         * Called to set the index to display.
         * @param index The index of the item being zoomed in on.
         */
        void onManualBurstZoomIndexChanged(int index);

        /**
         * Called when the manual burst zoom has been finished.
         */
        void onManualBurstZoomFinished();
    }

    @Override
    public boolean onKeyBack() {
        // The superclass handles the key first; its result is ignored and true is always returned.
        super.onKeyBack();
        mListener.onManualBurstZoomFinished();
        return true;
    }

    @Override
    public boolean onBack() {
        // Unlike onKeyBack, the superclass handler is not called here.
        mListener.onManualBurstZoomFinished();
        return true;
    }

    @Override
    public void moveTo(int index) {
        super.moveTo(index);
        // The listener is told after the superclass has moved to the index.
        mListener.onManualBurstZoomIndexChanged(index);
    }

}
