/*
 * Places and animates a remark marker on a fullscreen image, using camera metadata read from the
 * file's XMP. The constructor builds the remark node, its animator and focus helpers, attaches the
 * node to the image node, and starts a background task that parses the metadata. When the task
 * finishes on the UI thread, it stores the marker position and pushes it to the remark node;
 * setDimension reuses that stored position later. Overlay and focus callbacks drive fade
 * scheduling and an action-layer flag shared with the highlight checker, so a keyboard highlight
 * can appear only while the action layer is showing. destroy detaches the node and cancels a
 * pending task.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.animation.RemarkAnimator;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.RemarkNode;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.metadata.XmpXperiaCameraFaceParameter;
import com.sonyericsson.album.metadata.XmpXperiaCameraMetaDataParser;
import com.sonyericsson.album.metadata.XmpXperiaCameraMetadata;
import com.sonyericsson.album.metadata.XmpXperiaCameraMetadataV1;
import com.sonyericsson.album.metadata.XmpXperiaCameraMetadataV2;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.album.xmp.XmpReader;
import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class PdcController extends BaseMediaTypeController {

    /**
     * Fraction of the face height left as a gap above the face's top edge. For example, a face 150
     * px tall puts the marker 30 px above it.
     */
    private static final float FACE_MARGIN_RATIO_Y = 0.2f;

    private final Context mContext;

    /**
     * Prefix returned when the XperiaCamera namespace is registered. The loading task gives up
     * when it is empty.
     */
    private final String mRegisteredPrefix;

    private final ImageNode mImageNode;

    private final RemarkNode mRemarkNode;

    private final RemarkAnimator mRemarkAnimator;

    private final HighlightEnabledChecker mHighlightEnabledChecker;

    private final ControllerFocusManager mControllerFocusManager;

    private LoadRemarkPositionTask mLoadRemarkPositionTask;

    /**
     * The marker position is in -1..1 coordinates with y pointing up, already rotated by the
     * item's rotation. It stays 0,0 (the center) until the task completes, and it is reset to 0,0
     * when no point is found.
     */
    private float mRemarkPositionX;

    private float mRemarkPositionY;

    /**
     * Tracks whether the action layer is showing, so that the show and hide callbacks update
     * highlight and talkback only on a real change.
     */
    private boolean mActionLayerShowing;

    private XmpXperiaCameraMetadata mXmpXperiaCameraMetadata;

    /**
     * Constructor.
     *
     * @param ds {@link DefaultStuff}
     * @param imageNode {@link ImageNode}
     * @param imageState {@link ImageNode.ImageState}
     * @param controller A {@link MaterialController}
     * @param loader A {@link ResourceLoader}
     * @param maxWidth Maximum Width
     * @param maxHeight Maximum Height
     */
    public PdcController(DefaultStuff ds, ImageNode imageNode, ImageNode.ImageState imageState,
            MaterialController controller, ResourceLoader loader, float maxWidth, float maxHeight) {
        // The namespace is registered before the task is started because doInBackground reads this
        // prefix.
        mRegisteredPrefix = XmpReader.registerNamespace("http://xmlns.sony.net/xperia/camera/1.0/", "XperiaCamera");
        mContext = ds.mAndroidContext;
        mImageNode = imageNode;
        mRemarkNode = new RemarkNode(ds, controller, loader, imageState);
        mRemarkNode.loadText();
        mRemarkNode.setDimension(maxWidth, maxHeight);
        mHighlightEnabledChecker = new HighlightEnabledChecker();
        mControllerFocusManager = new ControllerFocusManager(mRemarkNode, mHighlightEnabledChecker);
        mRemarkAnimator = new RemarkAnimator(controller, mRemarkNode);
        mImageNode.addChild(mRemarkNode);
        // This must come last, because onPostExecute calls setRemarkPosition on mRemarkNode, which
        // has to exist by then.
        loadRemarkPosition();
    }

    @Override
    public void start() {
        mRemarkAnimator.initAnimation();
        mRemarkAnimator.startRemarkAnimation();
        mRemarkAnimator.startFadeAnimation(true);
    }

    @Override
    public void setDimension(float maxWidth, float maxHeight, float padding) {
        // Reapplies the last stored position for the image node's current size. Before the task
        // finishes, this places the marker at 0,0.
        mRemarkNode.setRemarkPosition(mImageNode.getWidth(), mImageNode.getHeight(), mRemarkPositionX,
                mRemarkPositionY);
        mRemarkNode.setDimension(maxWidth, maxHeight);
    }

    @Override
    public void stop() {
        mRemarkAnimator.stopRemarkAnimation();
        mRemarkAnimator.stopFadeAnimation();
        mRemarkAnimator.unscheduleFadeAnimation();
        // Resets the animation after stopping so the next start begins from its initial state.
        mRemarkAnimator.initAnimation();
    }

    @Override
    public void destroy() {
        mImageNode.removeChild(mRemarkNode);
        mRemarkNode.destroy();
        mRemarkAnimator.destroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a late result
        // cannot touch the destroyed remark node.
        if (mLoadRemarkPositionTask != null) {
            mLoadRemarkPositionTask.cancel(true);
            mLoadRemarkPositionTask = null;
        }
    }

    @Override
    public boolean dispatchSingleClickEvent(Ray ray) {
        // While the remark is fully faded out (alpha exactly 0), clicks are not claimed, so taps
        // on an invisible marker fall through.
        if (mRemarkAnimator.getFadeAnimationAlpha() == 0f) {
            return false;
        }
        return mRemarkNode.hitTest(ray);
    }

    @Override
    public boolean dispatchEnterKeyEvent() {
        // The enter key is consumed only while the highlight is enabled, and that requires the
        // action layer to be showing through HighlightEnabledChecker.
        return mControllerFocusManager.isHighlightEnabled();
    }

    @Override
    public void onShowOverlayIcon() {
        super.onShowOverlayIcon();
        mRemarkAnimator.unscheduleFadeAnimation();
        mRemarkAnimator.startFadeAnimation(true);
        mRemarkNode.setActionLayerOffsetEnabled(true);

        // The flag turns repeated show calls into a no-op for highlight and talkback. Fading still
        // restarts on every call.
        if (!mActionLayerShowing) {
            mActionLayerShowing = true;
            mHighlightEnabledChecker.setActionLayerShowingState(true);
            mControllerFocusManager.updateHighlight();
            mControllerFocusManager.playTalkBackItem();
        }
    }

    @Override
    public void onHideOverlayIcon() {
        super.onHideOverlayIcon();
        mRemarkAnimator.unscheduleFadeAnimation();
        // Hiding schedules the fade-out instead of starting it, unlike onShowOverlayIcon, which
        // fades in at once.
        mRemarkAnimator.scheduleFadeAnimation(false);
        mRemarkNode.setActionLayerOffsetEnabled(false);

        if (mActionLayerShowing) {
            mActionLayerShowing = false;
            mHighlightEnabledChecker.setActionLayerShowingState(false);
            mControllerFocusManager.updateHighlight();
        }
    }

    @Override
    public void onFocusedNodeChanged(boolean focused) {
        super.onFocusedNodeChanged(focused);
        mRemarkAnimator.scheduleFadeAnimation(focused);
        mRemarkNode.setActionLayerOffsetEnabled(focused);
        // Unlike show and hide, this sets the flag unconditionally and always forwards the change
        // to the focus manager.
        mActionLayerShowing = focused;

        mHighlightEnabledChecker.setActionLayerShowingState(focused);
        mControllerFocusManager.handleFocusedNodeChanged();
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        mControllerFocusManager.setFocused(focused);
    }

    @Override
    public void onHoverEnter(Ray ray) {
        super.onHoverEnter(ray);
        final boolean hit = mRemarkNode.hitTest(ray);
        mControllerFocusManager.handleHoverEnter(hit);
    }

    @Override
    public void onHoverExit(Ray ray) {
        mControllerFocusManager.handleHoverExit();
    }

    @Override
    public void setAccessibilityFocused(boolean accessibilityFocused) {
        super.setAccessibilityFocused(accessibilityFocused);
        mControllerFocusManager.setAccessibilityFocused(accessibilityFocused);
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        return FullscreenClickEventFactory.createRemarkEffectClickedEvent();
    }

    @Override
    public Object getMetadata() {
        // Null until the background task has parsed the metadata, and it stays null when parsing
        // fails.
        return mXmpXperiaCameraMetadata;
    }

    /**
     * Cancels any earlier task so only the latest one can write the position.
     */
    private void loadRemarkPosition() {
        if (mLoadRemarkPositionTask != null) {
            mLoadRemarkPositionTask.cancel(true);
        }
        mLoadRemarkPositionTask = new LoadRemarkPositionTask();
        mLoadRemarkPositionTask.execute();
    }

    /**
     * Extends the default highlight rules with one extra condition: the action layer must be
     * showing.
     */
    private static class HighlightEnabledChecker extends ControllerFocusManager.DefaultHighlightEnabledChecker {
        private boolean mActionLayerShowing;

        @Override
        public boolean isHighlightEnabled(boolean isAccessibilityFocused, boolean isUnFocused, boolean isHovered) {
            // Both the default rules and the action-layer flag must allow the highlight. Hiding
            // the layer therefore disables the highlight even while the controller is hovered or
            // focused.
            return super.isHighlightEnabled(isAccessibilityFocused, isUnFocused, isHovered) && mActionLayerShowing;
        }

        public void setActionLayerShowingState(boolean isShowing) {
            mActionLayerShowing = isShowing;
        }
    }

    private class LoadRemarkPositionTask extends AsyncTask<Void, Void, PointF> {

        /**
         * Full turn used to turn the face roll angle into the rotation applied in
         * getRotatedRemarkPoints.
         */
        private static final double MAX_DEGREE = 360.0;

        /**
         * Each missing piece (URI, prefix, reader, metadata, point) returns null, and
         * onPostExecute then centers the marker at 0,0.
         */
        @Override
        protected PointF doInBackground(Void... params) {
            final String uri = mImageNode.getItem().getFileUri();
            if (uri == null) {
                return null;
            }

            if (TextUtils.isEmpty(mRegisteredPrefix)) {
                return null;
            }

            XmpReader xmpReader = XmpReader.createXmpReader(uri);
            if (xmpReader == null) {
                return null;
            }

            mXmpXperiaCameraMetadata = XmpXperiaCameraMetaDataParser.parseAll(xmpReader, mRegisteredPrefix);
            if (mXmpXperiaCameraMetadata == null) {
                return null;
            }

            Vector3 position = null;
            // Version 1 metadata always uses the motion grid. Version 2 picks by climax scene:
            // "Motion" uses the motion grid, "Expression" uses the selected face, and any other
            // scene gives no point.
            if (mXmpXperiaCameraMetadata instanceof XmpXperiaCameraMetadataV1) {
                position = getMotionPoint(mXmpXperiaCameraMetadata);
            } else if (mXmpXperiaCameraMetadata instanceof XmpXperiaCameraMetadataV2) {
                if ("Motion".equals(mXmpXperiaCameraMetadata.getAsrClimaxScene())) {
                    position = getMotionPoint(mXmpXperiaCameraMetadata);
                } else if ("Expression".equals(mXmpXperiaCameraMetadata.getAsrClimaxScene())) {
                    position = getSelectedFacePoint((XmpXperiaCameraMetadataV2) mXmpXperiaCameraMetadata);
                }
            }
            if (position != null) {
                // Rotates the point by the item's rotation so it matches the orientation in which
                // the image is shown.
                return getRotatedPoint(position, mImageNode.getItem().getRotation());
            }
            return null;
        }

        private Vector3 getMotionPoint(XmpXperiaCameraMetadata xmpXperiaCameraMetadata) {
            Vector3 motionPoint = null;
            // A grid of flags where each true cell marks motion. The rows become x and the columns
            // become y in convertNormalizedCoordinates.
            boolean[][] motionInfo = xmpXperiaCameraMetadata.getMotionData();
            if (motionInfo == null) {
                return null;
            }

            List<PointF> positionList = convertNormalizedCoordinates(motionInfo);
            // The marker goes to the point that MathUtil.calcCenterOfGravity derives from all
            // marked cells.
            PointF gravity = MathUtil.calcCenterOfGravity(positionList);
            motionPoint = new Vector3(gravity.x, gravity.y, 0);
            return motionPoint;
        }

        private Vector3 getSelectedFacePoint(XmpXperiaCameraMetadataV2 metadata) {
            Vector3 facePoint = null;
            Integer selectedFaceIndex = metadata.getFaceSelectedIndex();
            if (selectedFaceIndex == null) {
                return null;
            }
            // The selected index chooses one entry from the face parameter array.
            XmpXperiaCameraFaceParameter faceParam = (metadata.getFaceParameter())[selectedFaceIndex];
            if (faceParam == null) {
                return null;
            }
            PointF vertex = convertNormalizedFaceCoordinates(mImageNode.getItem(), faceParam);
            if (vertex == null) {
                return null;
            }
            facePoint = new Vector3(vertex.x, vertex.y, 0);
            return facePoint;
        }

        private PointF getRotatedPoint(Vector3 point, int rotation) {
            Matrix3 matrix = new Matrix3();
            // Rotates about the axis (0,0,-1) through the origin, which is the image center in
            // these -1..1 coordinates.
            matrix.setRotate(rotation, 0f, 0f, -1);
            point.mul(matrix);
            return new PointF(point.x, point.y);
        }

        @Override
        protected void onPostExecute(PointF result) {
            super.onPostExecute(result);
            // A null result resets the marker to the center rather than keeping a previous
            // position.
            if (result != null) {
                mRemarkPositionX = result.x;
                mRemarkPositionY = result.y;
            } else {
                mRemarkPositionX = 0;
                mRemarkPositionY = 0;
            }
            mRemarkNode.setRemarkPosition(mImageNode.getWidth(), mImageNode.getHeight(), mRemarkPositionX,
                    mRemarkPositionY);
        }

        /**
         * Each true cell (i, j) becomes one point. The row index i is scaled over 0..rows-1 as x,
         * and the column index j is scaled over 0..cols-1 as y.
         */
        private List<PointF> convertNormalizedCoordinates(@NonNull boolean[][] motionInfo) {
            List<PointF> pointList = new ArrayList<PointF>();
            int rows = motionInfo.length;
            for (int i = 0; i < rows; i++) {
                int cols = motionInfo[i].length;
                for (int j = 0; j < cols; j++) {
                    if (motionInfo[i][j]) {
                        PointF point = getRelativePoint(i, 0, rows - 1, j, 0, cols - 1);
                        pointList.add(point);
                    }
                }
            }
            return pointList;
        }

        private PointF convertNormalizedFaceCoordinates(@NonNull AlbumItem item,
                @NonNull XmpXperiaCameraFaceParameter faceParam) {
            Integer facePosX = faceParam.getFacePosX();
            Integer facePosY = faceParam.getFacePosY();
            Integer faceAreaWidth = faceParam.getFaceAreaWidth();
            Integer faceAreaHeight = faceParam.getFaceAreaHeight();
            Float faceAngleRoll = faceParam.getFaceAngleRoll();
            // If any face field is missing, there is no face-based marker and the task returns
            // null.
            if (facePosX == null || facePosY == null || faceAreaWidth == null || faceAreaHeight == null
                    || faceAngleRoll == null) {
                return null;
            }

            int itemWidth = item.getWidth();
            int itemHeight = item.getHeight();
            int remarkPosX = 0;
            int remarkPosY = 0;

            // horizontal center of the face, a margin above its top edge
            remarkPosX = facePosX + faceAreaWidth / 2;
            // The cast truncates. For example, facePosY 400 and height 150 give 400 - 30 = 370.
            remarkPosY = facePosY - (int) (faceAreaHeight * FACE_MARGIN_RATIO_Y);

            // faceAreaWidth / 2 and faceAreaHeight / 2 are integer divisions done before
            // conversion to float, so a width of 101 contributes 50. The marker is rotated around
            // the face center.
            float rotationCenterX = facePosX + faceAreaWidth / 2;
            float rotationCenterY = facePosY + faceAreaHeight / 2;
            float[] newPos = getRotatedRemarkPoints(remarkPosX, remarkPosY, faceAngleRoll, rotationCenterX,
                    rotationCenterY);
            // The float-to-int cast truncates toward zero.
            int roundedRemarkPosX = (int) newPos[0];
            int roundedRemarkPosY = (int) newPos[1];

            // Clamps into the pixel bounds so a marker pushed off the image, for example y = -12
            // for a face at the top, lands on the edge (0).
            roundedRemarkPosX = roundingRemarkPosIfNeeded(roundedRemarkPosX, 0, itemWidth - 1);
            roundedRemarkPosY = roundingRemarkPosIfNeeded(roundedRemarkPosY, 0, itemHeight - 1);
            PointF remarkPoint = getRelativePoint(roundedRemarkPosX, 0, itemWidth - 1,
                    roundedRemarkPosY, 0, itemHeight - 1);
            return remarkPoint;
        }

        private float[] getRotatedRemarkPoints(int remarkPosX, int remarkPosY, float angleRoll, float centerX,
                float centerY) {
            // The roll is converted from radians to degrees, and 360 minus that value rotates the
            // opposite way. For example, a roll of about 0.5236 becomes about 330 degrees. The
            // String round trip turns the float into the double that matches its decimal text.
            float movedAngle = (float) (MAX_DEGREE - Math.toDegrees(Double.valueOf(String.valueOf(angleRoll))));
            Matrix matrix = new Matrix();
            matrix.postRotate(movedAngle, centerX, centerY);
            float[] newPos = new float[2];
            newPos[0] = remarkPosX;
            newPos[1] = remarkPosY;
            matrix.mapPoints(newPos);
            return newPos;
        }

        private PointF getRelativePoint(int xPos, int xMin, int xMax, int yPos, int yMin, int yMax) {
            // The value from convertValueInRange is doubled and shifted down by 1. y is also
            // negated, so higher pixel rows give higher y.
            float point_x = MathUtil.convertValueInRange(xPos, xMin, xMax) * 2 - 1;
            float point_y = (MathUtil.convertValueInRange(yPos, yMin, yMax) * 2 - 1) * -1;
            return new PointF(point_x, point_y);
        }

        /**
         * Returns min when pos is below it, max when pos is above it, and pos otherwise.
         */
        private int roundingRemarkPosIfNeeded(int pos, int min, int max) {
            if (pos < min) {
                return min;
            } else if (pos > max) {
                return max;
            } else {
                return pos;
            }
        }
    }
}
