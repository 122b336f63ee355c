package com.sonyericsson.album.faceeditor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * This class supports for rendering ScalableImageView.<br>
 */
public class ScalableImageView extends ImageView {

    /**
     * Live values mirrored from the render matrix by loadMatrixValue(). getScaleInfo() hands out
     * this same instance, so callers see later gestures change it. Edges are rounded to whole
     * pixels.
     */
    public static class ScaleInfo {

        /**
         * Current scale value from initial state.
         */
        public float scaleSize = INITIALIZE_SCALE_SIZE;

        /**
         * X translation of the rendered image.
         */
        public int leftEdge = 0;

        /**
         * Y translation of the rendered image.
         */
        public int topEdge = 0;
    }

    /**
     * Listener interface for <code>ScalableImageView</code>.
     */
    public interface Listener {

        /**
         * Callback function of touch event handling.<br>
         * If user can touch this <code>ScalableImageView</code>, this method is called.
         * @param positionX position x of touched event.
         * @param positionY position y of touched event.
         */
        void onSingleTap(float positionX, float positionY);

        /**
         * Callback function of zoom-in or zoom-out animation will be started in <code>ImageView</code>.
         */
        void onScaleStart();

        /**
         * Callback function of zoom-in or zoom-out animation has already ended in <code>ImageView</code>.
         */
        void onScaleEnd();

        /**
         * Callback function of move animation will be started in <code>ImageView</code>.
         */
        void onMoveStart();

        /**
         * Callback function of move animation has already ended in <code>ImageView</code>.
         */
        void onMoveEnd();
    }

    /**
     * Zoom reached by a double tap at the initial scale.
     */
    private static final float DOUBLE_TP_SCALE_SIZE = 2.0f;

    /**
     * Upper bound for a pinch. A step that would pass it is dropped, not clamped, so the scale can
     * stay just below 5.
     */
    private static final float SCALE_SIZE_LIMITATION = 5.0f;

    /**
     * Scale 1 means one image pixel per view pixel, because the initial matrix only translates and
     * never fits the image to the view.
     */
    private static final float INITIALIZE_SCALE_SIZE = 1.0f;

    /**
     * The {@link android.graphics.Matrix} about initialize image.
     */
    private final Matrix mInitializeMatrix = new Matrix();

    /**
     * The {@link android.graphics.Matrix} using render image.
     */
    private final Matrix mMatrix = new Matrix();

    /**
     * The saved {@link android.graphics.Matrix} using render image.
     */
    private final Matrix mSavedMatrix = new Matrix();

    /**
     * The first position of move event.
     */
    private final PointF mMoveStartPosition = new PointF();

    /**
     * The position of scale center.
     */
    private final PointF mScaleCenterPosition = new PointF();

    /**
     * Intrinsic width of the displayed image.
     */
    private int mImageWidth = 0;

    /**
     * Intrinsic height of the displayed image.
     */
    private int mImageHeight = 0;

    /**
     * Information for scale calculation.
     */
    private ScaleInfo mScaleInfo = null;

    /**
     * Callback for <code>ScalableImageView</code> event.
     */
    private Listener mListener = null;

    /**
     * Touch event handler for image rendering.
     */
    private GestureEventDetector mGestureEventDetector = null;

    /**
     * Gesture callback for ScalableImageView.
     */
    private final GestureEventDetector.Listener mGestureListener = new GestureEventDetector.Listener() {

        @Override
        public boolean onSingleTap(final float positionX, final float positionY) {
            if (!isGestureEventHandled()) {
                return false;
            }

            // The listener is told of every tap, whether or not this view consumes it.
            if (mListener != null) {
                mListener.onSingleTap(positionX, positionY);
            }

            if (ScalableImageView.this.handleSingleTap(positionX, positionY)) {
                return true;
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(final float positionX, final float positionY) {
            if (!isGestureEventHandled()) {
                return false;
            }

            // A double tap zooms at once, so scale start and end are reported back to back around
            // it.
            if (mListener != null) {
                mListener.onScaleStart();
            }

            boolean result = handleDoubleTap(positionX, positionY);

            if (mListener != null) {
                mListener.onScaleEnd();
            }

            return result;
        }

        @Override
        public boolean onScaleStart(final float positionX, final float positionY) {
            if (!isGestureEventHandled()) {
                return false;
            }

            if (mListener != null) {
                mListener.onScaleStart();
            }

            return handleScaleStart(positionX, positionY);
        }

        @Override
        public boolean onScale(final float scaleSize) {
            if (!isGestureEventHandled()) {
                return false;
            }

            return handleScale(scaleSize);
        }

        @Override
        public boolean onScaleEnd() {
            if (!isGestureEventHandled()) {
                return false;
            }

            boolean result = handleScaleEnd();

            if (mListener != null) {
                mListener.onScaleEnd();
            }

            return result;
        }

        @Override
        public boolean onMoveStart(final float positionX, final float positionY) {
            if (!isGestureEventHandled()) {
                return false;
            }

            // Dragging is allowed only while zoomed in; at the initial scale the image is never
            // panned.
            if (!isMoveEventHandled()) {
                return false;
            }

            if (mListener != null) {
                mListener.onMoveStart();
            }

            return handleMoveStart(positionX, positionY);
        }

        @Override
        public boolean onMove(final float touchX, final float touchY) {
            if (!isGestureEventHandled()) {
                return false;
            }

            return handleMove(touchX, touchY);
        }

        @Override
        public boolean onMoveEnd() {
            if (!isGestureEventHandled()) {
                return false;
            }

            boolean result = handleMoveEnd();

            if (mListener != null) {
                mListener.onMoveEnd();
            }

            return result;
        }

        @Override
        public boolean onFlick() {
            // do nothing
            return false;
        }

    };

    /**
     * Constructor.
     * This constructor is called when creating {@link ScalableImageView} from application source code.<br>
     * @param context An application's {@link android.content.Context}.
     * @see android.widget.ImageView#ImageView(Context)
     */
    public ScalableImageView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Constructor.
     * This constructor is called when creating {@link ScalableImageView} from layout file.<br>
     * @param context An application's {@link android.content.Context}.
     * @param attrs An {@link android.util.AttributeSet} of the application source.
     * @see android.widget.ImageView#ImageView(Context, AttributeSet)
     */
    public ScalableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor.
     * This constructor is called when creating {@link ScalableImageView} from layout file.<br>
     * @param context An application's {@link android.content.Context}.
     * @param attrs An {@link android.util.AttributeSet} of the application source.
     * @param defStyle A resource id for defining this view's style.
     * @see android.widget.ImageView#ImageView(Context, AttributeSet, int)
     */
    public ScalableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // The detector sees every event first; when it consumes one, ImageView's own dispatch,
        // such as click handling, is skipped.
        if (mGestureEventDetector.onTouchEvent(event)) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);

        // A null drawable leaves the cached size and matrix of the previous image in place.
        // During super construction the fields are not ready yet; initialize() handles that case.
        if (drawable != null && mMatrix != null) {
            // cache size of image
            mImageWidth = drawable.getIntrinsicWidth();
            mImageHeight = drawable.getIntrinsicHeight();

            // Centering uses the current view size. Before layout that is 0, so the image is
            // offset by minus half its size.
            initializeImageRendering();
        }
    }

    /**
     * Set callback to this <code>ScalableImageView</code>.<br>
     * @param listener entry of callback.
     */
    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Gets current scale information.
     * @return current scale information.
     */
    public ScaleInfo getScaleInfo() {
        return mScaleInfo;
    }

    /**
     * Initialize this <code>ScalableImageView</code>.<br>
     */
    private void initialize() {
        // setImageMatrix only affects drawing under ScaleType.MATRIX, so this must stay set.
        setScaleType(ScaleType.MATRIX);

        mGestureEventDetector = GestureEventDetector.newInstance(getContext(), mGestureListener);

        mScaleInfo = new ScaleInfo();

        Drawable drawable = getDrawable();
        if (drawable != null) {
            mImageWidth = drawable.getIntrinsicWidth();
            mImageHeight = drawable.getIntrinsicHeight();
            initializeImageRendering();
        }
    }

    /**
     * Get display size of this view.
     * @return size of this view.
     */
    private Point getDispSize() {
        return new Point(getWidth(), getHeight());
    }

    /**
     * It'll be called when user touched this view and moved his finger before onMoveStart() is called.
     * @return true if onMoveStartEvent is handled, else false
     */
    private boolean isMoveEventHandled() {
        // At or below 1.0 the image is not enlarged, so there is nothing to pan.
        if (mScaleInfo.scaleSize <= INITIALIZE_SCALE_SIZE) {
            return false;
        }

        return true;
    }

    /**
     * it'll called when user touched this view before onSingleTap() or another gesture event
     * are called.
     * @return true if gesture event is handled, else false
     */
    private boolean isGestureEventHandled() {
        // Both sizes start at 0 until a drawable is set, so every gesture is ignored before then.
        if (mImageWidth == 0 || mImageHeight == 0) {
            return false;
        }

        return true;
    }

    /**
     * Handler method of GestureEvent.onSingleTap.
     * @param positionX position x of touched event.
     * @param positionY position y of touched event.
     * @return result of touch event handling. If true, the event is consumed.
     */
    @SuppressWarnings("static-method")
    private boolean handleSingleTap(final float positionX, final float positionY) {
        return false;
    }

    /**
     * Handler method of GestureEvent.onScaleStart.
     * @param positionX position x of touched event.
     * @param positionY position y of touched event.
     * @return result of scale event handling. If true, the event is consumed.
     */
    private boolean handleScaleStart(final float positionX, final float positionY) {
        // save the current matrix
        mSavedMatrix.set(mMatrix);

        // updates matrix informations
        updateMatrixToBaseImage(mMatrix);

        // The pivot is fixed at the pinch start and reused for every scale step of that gesture.
        mScaleCenterPosition.set(positionX, positionY);

        return true;
    }

    /**
     * Handler method of GestureEvent.onScaleEnd.
     * @return result of scaleEnd event handling. If true, the event is consumed.
     */
    private boolean handleScaleEnd() {
        // Computed from the scale at gesture end. The branches below then keep the image inside
        // the view.
        PointF scaledImageSize = getScaledImageSize();

        // if the image scale size is below 1.0, reset to initial size
        if (mScaleInfo.scaleSize <= INITIALIZE_SCALE_SIZE) {
            initializeImageRendering();
        } else {
            Point dispSize = getDispSize();

            float transX = 0;
            float transY = 0;

            // avoiding the image is located on another position
            if (scaledImageSize.x <= dispSize.x) {
                // An axis that fits is centered. For example, view 1000, image 800 and leftEdge 50
                // give 100 - 50 = 50, so the left edge ends at 100.
                transX = (dispSize.x - scaledImageSize.x) / 2F - mScaleInfo.leftEdge;
            } else if (mScaleInfo.leftEdge > 0) {
                // A gap at the left is closed by moving the left edge back to 0.
                transX = -mScaleInfo.leftEdge;
            } else if (dispSize.x - mScaleInfo.leftEdge > scaledImageSize.x) {
                // A gap at the right is closed. For example, view 1000, image 1500 and leftEdge
                // -600 give 1000 + 600 - 1500 = 100, so the right edge lands on 1000.
                transX = dispSize.x - mScaleInfo.leftEdge - scaledImageSize.x;
            }

            if (scaledImageSize.y <= dispSize.y) {
                transY = (dispSize.y - scaledImageSize.y) / 2F - mScaleInfo.topEdge;
            } else if (mScaleInfo.topEdge > 0) {
                transY = -mScaleInfo.topEdge;
            } else if (dispSize.y - mScaleInfo.topEdge > scaledImageSize.y) {
                transY = dispSize.y - mScaleInfo.topEdge - scaledImageSize.y;
            }

            // update current matrix
            mMatrix.postTranslate(transX, transY);
            // Refreshes mScaleInfo so the edges match the corrected matrix.
            updateMatrixToBaseImage(mMatrix);
        }

        return true;
    }

    /**
     * Handler method of GestureEvent.onScale.
     * @param scaleFactor scale factor of the scale event.
     * @return result of scale event handling. If true, the event is consumed.
     */
    private boolean handleScale(final float scaleFactor) {
        // scaleFactor is relative to the current scale. For example, 4.0 with a factor of 1.5
        // gives 6.0, so this step is ignored.
        if (mScaleInfo.scaleSize * scaleFactor > SCALE_SIZE_LIMITATION) {
            return true;
        }

        // Shrinking to 1.0 or less snaps straight back to the centered initial state, so the scale
        // never stays below 1.
        if (mScaleInfo.scaleSize * scaleFactor <= INITIALIZE_SCALE_SIZE) {
            initializeImageRendering();
            return true;
        }

        // The step accumulates on mMatrix; mSavedMatrix is not used by scaling.
        mMatrix.postScale(scaleFactor, scaleFactor, mScaleCenterPosition.x, mScaleCenterPosition.y);

        // updates matrix informations
        updateMatrixToBaseImage(mMatrix);

        return true;
    }

    /**
     * Handler method of GestureEvent.onMoveStart.
     * @param positionX position x of touched event.
     * @param positionY position y of touched event.
     * @return result of moveStart event handling. If true, the event is consumed.
     */
    private boolean handleMoveStart(final float positionX, final float positionY) {
        // save the current matrix
        mSavedMatrix.set(mMatrix);

        // handleMove measures each drag offset from this point.
        mMoveStartPosition.set(positionX, positionY);

        return true;
    }

    /**
     * Handler method of GestureEvent.onMoveEnd.
     * @return result of moveEnd event handling. If true, the event is consumed.
     */
    private boolean handleMoveEnd() {
        PointF scaledImageSize = getScaledImageSize();
        Point dispSize = getDispSize();

        float transX = 0;
        float transY = 0;

        // avoiding the image is located on another position
        if (scaledImageSize.x > dispSize.x) {
            if (mScaleInfo.leftEdge > 0) {
                transX = -mScaleInfo.leftEdge;
            } else if (dispSize.x - mScaleInfo.leftEdge > scaledImageSize.x) {
                transX = dispSize.x - mScaleInfo.leftEdge - scaledImageSize.x;
            }
        }

        if (scaledImageSize.y > dispSize.y) {
            if (mScaleInfo.topEdge > 0) {
                transY = -mScaleInfo.topEdge;
            } else if (dispSize.y - mScaleInfo.topEdge > scaledImageSize.y) {
                transY = dispSize.y - mScaleInfo.topEdge - scaledImageSize.y;
            }
        }

        // update current matrix
        mMatrix.postTranslate(transX, transY);
        updateMatrixToBaseImage(mMatrix);

        return true;
    }

    /**
     * Handler method of GestureEvent.onMove.
     * @param touchX position x of touched event.
     * @param touchY position y of touched event.
     * @return result of move event handling. If true, the event is consumed.
     */
    private boolean handleMove(final float touchX, final float touchY) {
        // load saved matrix
        mMatrix.set(mSavedMatrix);

        // Scale does not change during a drag, so this size stays valid after the translation
        // below.
        PointF scaledImageSize = getScaledImageSize();
        Point dispSize = getDispSize();

        float transX = 0;
        float transY = 0;

        // An axis that fits in the view is not dragged.
        if (scaledImageSize.x > dispSize.x) {
            transX = touchX - mMoveStartPosition.x;
        }

        if (scaledImageSize.y > dispSize.y) {
            transY = touchY - mMoveStartPosition.y;
        }

        // Since the saved matrix was restored first, the offset is measured from the drag start
        // and is not added up across events.
        mMatrix.postTranslate(transX, transY);

        // sync local variables with current matrix
        loadMatrixValue();

        transX = 0;
        transY = 0;

        // avoiding the image is located on another position
        if (scaledImageSize.x <= dispSize.x) {
            transX = (dispSize.x - scaledImageSize.x) / 2F - mScaleInfo.leftEdge;
        } else if (mScaleInfo.leftEdge > 0) {
            transX = -mScaleInfo.leftEdge;
        } else if (dispSize.x - mScaleInfo.leftEdge > scaledImageSize.x) {
            transX = dispSize.x - mScaleInfo.leftEdge - scaledImageSize.x;
        }

        if (scaledImageSize.y <= dispSize.y) {
            transY = (dispSize.y - scaledImageSize.y) / 2F - mScaleInfo.topEdge;
        } else if (mScaleInfo.topEdge > 0) {
            transY = -mScaleInfo.topEdge;
        } else if (dispSize.y - mScaleInfo.topEdge > scaledImageSize.y) {
            transY = dispSize.y - mScaleInfo.topEdge - scaledImageSize.y;
        }

        mMatrix.postTranslate(transX, transY);

        // update current matrix
        updateMatrixToBaseImage(mMatrix);

        return true;
    }

    /**
     * Handler method of GestureEvent.onDoubleTap.
     * @param positionX position x of touched event.
     * @param positionY position y of touched event.
     * @return result of scale event handling. If true, the event is consumed.
     */
    private boolean handleDoubleTap(final float positionX, final float positionY) {
        // Exact comparison. The value is exactly 1.0 only after initializeImageRendering(), whose
        // matrix is a pure translation. Any other zoom resets instead.
        if (mScaleInfo.scaleSize == INITIALIZE_SCALE_SIZE) {
            // loadMatrixValue() below overwrites this with the matrix scale, which is 2.0 when
            // starting from 1.0.
            mScaleInfo.scaleSize = DOUBLE_TP_SCALE_SIZE;

            // update current matrix
            mMatrix.postScale(mScaleInfo.scaleSize, mScaleInfo.scaleSize, positionX, positionY);
            // Must run before getScaledImageSize(), which reads the new scale.
            updateMatrixToBaseImage(mMatrix);

            PointF scaledImageSize = getScaledImageSize();

            Point dispSize = getDispSize();

            float transX = 0;
            float transY = 0;

            // avoiding the image is located on another position
            if (scaledImageSize.x <= dispSize.x) {
                transX = (dispSize.x - scaledImageSize.x) / 2F - mScaleInfo.leftEdge;
            } else if (mScaleInfo.leftEdge > 0) {
                transX = -mScaleInfo.leftEdge;
            } else if (dispSize.x - mScaleInfo.leftEdge > scaledImageSize.x) {
                transX = dispSize.x - mScaleInfo.leftEdge - scaledImageSize.x;
            }

            if (scaledImageSize.y <= dispSize.y) {
                transY = (dispSize.y - scaledImageSize.y) / 2F - mScaleInfo.topEdge;
            } else if (mScaleInfo.topEdge > 0) {
                transY = -mScaleInfo.topEdge;
            } else if (dispSize.y - mScaleInfo.topEdge > scaledImageSize.y) {
                transY = dispSize.y - mScaleInfo.topEdge - scaledImageSize.y;
            }

            // update current matrix
            mMatrix.postTranslate(transX, transY);
            updateMatrixToBaseImage(mMatrix);
        } else {
            initializeImageRendering();
        }

        return true;
    }

    /**
     * Initialize rendering of image.
     */
    private void initializeImageRendering() {
        Point dispSize = getDispSize();
        // Centers the unscaled image. For example, view 1080x1920 and image 540x960 give a
        // translation of (270, 480). An image larger than the view gets negative offsets.
        float x = (dispSize.x - mImageWidth) / 2F;
        float y = (dispSize.y - mImageHeight) / 2F;

        mInitializeMatrix.setTranslate(x, y);
        // mMatrix must equal the initial matrix before the update, because loadMatrixValue() reads
        // mMatrix, not the matrix passed in.
        mMatrix.set(mInitializeMatrix);

        updateMatrixToBaseImage(mInitializeMatrix);
    }

    /**
     * Set given matrix to base image, and reflect scale information.
     * @param matrix matrix to be applied to base image.
     */
    private void updateMatrixToBaseImage(final Matrix matrix) {
        setImageMatrix(matrix);

        loadMatrixValue();
    }

    /**
     * Get the size of image after calculating scale.
     * @return The size of image.
     */
    private PointF getScaledImageSize() {
        // Uses only the X scale. Every scale here is uniform via postScale(f, f), so X and Y
        // agree.
        float imageWidth = mScaleInfo.scaleSize * mImageWidth;
        float imageHeight = mScaleInfo.scaleSize * mImageHeight;

        return new PointF(imageWidth, imageHeight);
    }

    /**
     * Get {@link android.graphics.Matrix} values set to current displaying image.
     * @param matrix target matrix to refer.
     * @return The values of matrix.
     */
    private static float[] getMatrixValues(final Matrix matrix) {
        // Matrix.getValues() needs room for all 9 entries of the 3x3 matrix.
        float[] values = new float[9];

        matrix.getValues(values);

        return values;
    }

    /**
     * Sync local variables with Matrix values.
     */
    private void loadMatrixValue() {
        float[] values = getMatrixValues(mMatrix);

        // sync local variables with graphics-object
        mScaleInfo.leftEdge = Math.round(getMatrixTranslateX(values));
        mScaleInfo.topEdge = Math.round(getMatrixTranslateY(values));

        // MSCALE_X is the pure scale only because this matrix is never rotated or skewed.
        mScaleInfo.scaleSize = getMatrixScaleX(values);
    }

    /**
     * Get x translation of the matrix.
     * @param values matrix values.
     * @return x translation.
     */
    private static float getMatrixTranslateX(final float[] values) {
        return values[Matrix.MTRANS_X];
    }

    /**
     * Get y translation of the matrix.
     * @param values matrix values.
     * @return y translation.
     */
    private static float getMatrixTranslateY(final float[] values) {
        return values[Matrix.MTRANS_Y];
    }

    /**
     * Get x scale size of view after matrix conversion.
     * @param values matrix values.
     * @return x scale size of view.
     */
    private static float getMatrixScaleX(final float[] values) {
        return values[Matrix.MSCALE_X];
    }

}
