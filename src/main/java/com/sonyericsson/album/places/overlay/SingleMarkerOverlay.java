/*
 * Draws one MarkerOverlayView on a map and, while editing is on, lets the user move it by tapping
 * or by long-press dragging. Map touch events go through onTouchEvent to an inner listener, which
 * tracks long-press state, feeds a GestureDetector and turns touch pixels into geo points through
 * the map projection before moving the view. Drawing hands the map projection to the view's onDraw
 * and redraws the map while the view reports an animation in progress. Moves and drawing do
 * nothing until setView supplies a view, and after destroy onTouchEvent returns false.
 */
package com.sonyericsson.album.places.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Single file marker overlay. Item is editable by drag and drop.
 */
public class SingleMarkerOverlay extends Overlay {

    /**
     * Pixels subtracted from the touch y before conversion, so the marker lands above the finger:
     * 40 while dragging, 35 on release.
     */
    private static final int ON_MOVE_OFFSET = 40;
    private static final int ON_RELEASE_OFFSET = 35;

    private final int mVibrationLength;

    private OverlayDetectorListener mGestureListener;

    private MarkerOverlayView mView;
    private PointChangedListener mListener;

    private final Context mContext;

    /**
     * Besides gating every move, this flag selects the view's highlighted marker.
     */
    private boolean mIsItemsEditable = false;
    private GestureDetector mGestureDetector;

    /**
     * Constructs a single marker overlay.
     *
     * @param context The context to use.
     * @param vibration The pre-defined time length of the vibration
     */
    public SingleMarkerOverlay(Context context, int vibration) {
        mContext = context;
        mGestureListener = new OverlayDetectorListener();
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mGestureListener);
        mVibrationLength = vibration;
    }

    /**
     * Allow application to directly control whether item is allowed to be touch edited by the user
     * or not.
     *
     * @param itemsEditable Edit ability value.
     */
    public void setEditable(boolean itemsEditable) {
        mIsItemsEditable = itemsEditable;
        if (mView != null) {
            // Keeps the highlight in step with the editable state when a view is already attached.
            mView.setUseHighlight(itemsEditable);
        }
    }

    /**
     * Get items edit ability state value.
     *
     * @return Current edit state.
     */
    public boolean isEditable() {
        return mIsItemsEditable;
    }

    /**
     * Sets the callback listener to be notified about point changes.
     *
     * @param listener The listener implementation.
     */
    public void setListener(PointChangedListener listener) {
        mListener = listener;
    }

    /**
     * Sets the overlay view.
     *
     * @param view The view.
     */
    public void setView(MarkerOverlayView view) {
        mView = view;
        // Applies the current editable state to the new view; a null view throws here.
        mView.setUseHighlight(mIsItemsEditable);
    }

    @SuppressLint("WrongCall")
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mView != null && mView.getVisibility() == MarkerOverlayView.VISIBLE) {
            // onDraw returns true while the view is still animating from its former to its current
            // point, so invalidating asks for another frame until that animation ends.
            if (mView.onDraw(canvas, mapView.getProjection())) {
                mapView.invalidate();
            }
        }
    }

    public MarkerOverlayView getView() {
        return mView;
    }

    /**
     * Returns the point that might be being edited, or viewed.
     *
     * @return The point being edited, or viewed.
     */
    public GeoPoint getCurrentPoint() {
        if (mView != null) {
            return mView.getCurrentPoint();
        }
        return null;
    }

    private void moveItem(MotionEvent event, boolean animate, int offset, Projection proj) {
        // Example: a drag at pixel (200, 500) with offset 40 becomes the geo point under (200,
        // 460).
        GeoPoint gp = proj.fromPixels((int)event.getX(), (int)event.getY() - offset);
        moveItem(gp, animate);
    }

    private void moveItem(GeoPoint geoPoint, boolean animate) {
        MarkerOverlayView view = mView;
        // An equal point is skipped, because setPoint would push the current point into the former
        // slot and the next animation would start where it ends; a null point is still applied.
        if (view != null && (geoPoint == null || !geoPoint.equals(view.getCurrentPoint()))) {
            view.setPoint(geoPoint);
            view.setVisibility(MarkerOverlayView.VISIBLE);
            if (animate) {
                view.animateOnNextDraw();
            }
        }
    }

    private void onPointChanged() {
        if (mListener != null) {
            mListener.onPointChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // The listener is null only after destroy; the MapView is handed over on each event
        // because the gesture callbacks need its projection and controller.
        if (mGestureListener != null) {
            mGestureListener.setMapView(mapView);
            // The view argument is not read by onTouch, so null is passed.
            return mGestureListener.onTouch(null, e);
        }

        return false;
    }

    public void destroy() {
        mGestureDetector.setOnDoubleTapListener(null);
        mGestureDetector = null;

        mGestureListener = null;
        mView = null;
    }

    private class OverlayDetectorListener implements
            GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener, View.OnTouchListener {

        private boolean mIsLongPressed;
        private MapView mMapView;

        public void setMapView(MapView mapView) {
            mMapView = mapView;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in while keeping the tapped pixel at the same screen position.
            mMapView.getController().zoomInFixing((int)e.getX(), (int)e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mIsItemsEditable) {
                // A confirmed single tap moves the marker exactly under the tap (offset 0),
                // animated, and then notifies the listener.
                moveItem(e, true, 0, mMapView.getProjection());
                mMapView.invalidate();
                onPointChanged();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Set even when not editable; only ACTION_UP or ACTION_CANCEL clears it.
            mIsLongPressed = true;

            if (mIsItemsEditable) {
                /* Vibrate for being selected and start drag and drop */
                Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(mVibrationLength);

                // Starts the drag by jumping the marker, animated, to 40 pixels above the finger;
                // the listener is told only on release.
                moveItem(e, true, ON_MOVE_OFFSET, mMapView.getProjection());
                mMapView.invalidate();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This state machine runs before the gesture detector, so a drop or drag is handled
            // here while taps and long presses are still detected below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mIsLongPressed) {
                        mIsLongPressed = false;
                        if (mIsItemsEditable) {
                            // Drops the marker with the smaller release offset and reports the
                            // final point to the listener.
                            moveItem(event, true, ON_RELEASE_OFFSET, mMapView.getProjection());
                            mMapView.invalidate();
                            onPointChanged();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mIsLongPressed) {
                        if (mIsItemsEditable) {
                            /* Dragging a selected item */
                            moveItem(event, false, ON_MOVE_OFFSET, mMapView.getProjection());
                            mMapView.invalidate();
                            // Returns without passing the move to the detector, and reports the
                            // event as handled so the drag is treated as consumed.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mIsLongPressed = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }
            // Every event that is not a drag move reaches the detector, which triggers the tap,
            // double-tap and long-press callbacks above.
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

    }
}
