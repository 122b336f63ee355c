/*
 * A presentation mode that does nothing: it reports the NONE type, no progress and no snapshot
 * support, every void callback has an empty body, and every boolean input handler returns false. A
 * subclass can override just the callbacks it needs and inherit these neutral answers for the
 * rest.
 */
package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.math.Ray;

/*******************************************************************************
 * Presentation mode stub, should be used for easy inheritance in other modes.
 ******************************************************************************/
public class PresentationStub implements FullscreenPresentationMode {

    @Override
    public PresentationType getType() {
        // NONE is the PresentationType entry for no mode, so a mode built on this class should
        // override getType to identify itself.
        return PresentationType.NONE;
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    @Override
    public float getProgress() {
        // Zero progress matches isProgressSupported returning false.
        return 0;
    }

    @Override
    public boolean isSnapshotSupported() {
        // Snapshots are reported unsupported, so takeSnapshotAndStop and startUsingSnapshot below
        // are left empty.
        return false;
    }

    @Override
    public void takeSnapshotAndStop() {
    }

    @Override
    public void start(SlidingWindow slidingWindow, boolean isTransitionEffectActive,
            StateAction stateAction) {
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        // Every boolean input handler from here on returns false, so the event is not marked as
        // consumed by this mode.
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        return false;
    }

    @Override
    public boolean onKeyDown() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public boolean onKeyBack() {
        return false;
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onLayoutChanged(LayoutSettings settings) {
    }

    @Override
    public void moveTo(int sectionIndex) {
    }

    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public void onEndScale() {
    }

    @Override
    public boolean onScroll(float startX, float startY, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onScale(Ray ray, float focusY, float focusX, float spanX, float spanY,
            float previousSpanX, float previousSpanY) {
        return false;
    }

    @Override
    public void onUp() {
    }

    @Override
    public boolean onBack() {
        // onBack returns false like the key handlers, so this mode does not claim the back action.
        return false;
    }

    @Override
    public void onUpdateSurfaceDimension() {
    }
}
