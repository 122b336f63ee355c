package com.sonyericsson.album.ui.shadereffect.ripple.animation;

import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.animation.ControllableAnimation;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * Animates the ellipse that spreads out in touch ripple effect.
 */
public class EllipseAnimation extends ControllableAnimation {
    /**
     * Uniform ids are registered once when the class loads and are shared by every instance.
     */
    private static final int sCircleCenter = ShaderMapping.addCustomMapping("u_CircleCenter");
    private static final int sCircleSize = ShaderMapping.addCustomMapping("u_CircleSize");
    private static final int sCircleEnabled = ShaderMapping.addCustomMapping("u_CircleEnabled");
    private final float mCircleDiameterWidth;
    private final float mCircleDiameterHeight;
    private final CustomUniform mEllipseSize;
    private final CustomUniform mCircleEnable;
    private final CustomUniform mEllipseCenter;
    private final RectF mTextureRect;
    private AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator(1f);
    private Vector3 mTouchCenter;

    /**
     * Constructs a new instance of the EllipseAnimation class.
     *
     * @param animDuration The duration of one animation in seconds.
     * @param uiItem The target item that is affected by the animation.
     * @param touchCenterVector The center of the initial touch point.
     */
    public EllipseAnimation(final float animDuration, final UiItem uiItem,
            final Vector3 touchCenterVector) {
        super(animDuration);
        final GeometryNode effectGeometry = uiItem.getEffectGeometry();
        mEllipseSize = effectGeometry.getCustomUniform(sCircleSize);
        mCircleEnable = effectGeometry.getCustomUniform(sCircleEnabled);
        mEllipseCenter = effectGeometry.getCustomUniform(sCircleCenter);
        mTouchCenter = touchCenterVector;
        mTextureRect = uiItem.getTextureMappingRect();
        if (mTextureRect != null) {
            // The diameter is the full diagonal, so the ellipse covers the whole rect wherever it
            // starts. For a 1 x 1 rect the half diagonal is about 0.707 and the diameter about
            // 1.414. The height is the width scaled by the texture aspect ratio.
            mCircleDiameterWidth = calcHypo(mTextureRect) * 2f;
            mCircleDiameterHeight = mCircleDiameterWidth * uiItem.getTextureAspectRatio();
        } else {
            // Without a texture rect the ellipse keeps a size of zero.
            mCircleDiameterWidth = 0f;
            mCircleDiameterHeight = 0f;
        }
    }

    /**
     * Restarts the animation and updates the current ellipse center. <br>
     * The new ellipse center location will be used by the next update.
     *
     * @param touchCenterVector The new touch center coordinates.
     */
    public void restart(final Vector3 touchCenterVector) {
        // The diameters are kept. Only the start point changes, and it is used from the next
        // update on.
        super.restart();
        mTouchCenter = touchCenterVector;
    }

    /**
     * Disables the ellipse in the shader. This should be called before the animation is started so
     * that the old values are discarded.
     */
    public void resetUniforms() {
        mCircleEnable.setInt(0);
    }

    @Override
    protected void onFirstUpdate() {
        mCircleEnable.setInt(1);
    }

    @Override
    protected void onUpdate(final float controllableTotalTimeProgress,
            final float controllableProgress,
            final float timeSinceLastUpdate, final float animationTotalTimeProgress) {
        // An AccelerateInterpolator with factor 1 gives t squared, so growth starts slowly. At
        // half time the value is 0.25.
        final float clampedDelta = mAccelerateInterpolator.getInterpolation(
                animationTotalTimeProgress);
        // The ellipse stays hidden while the interpolated value is below 0.02, which is about the
        // first 14% of the duration (0.141 squared is 0.02).
        if (clampedDelta < 0.02f) {
            mCircleEnable.setInt(0);
        } else {
            mCircleEnable.setInt(1);
        }
        // Grows from zero to the full diameter as the interpolated value goes from 0 to 1.
        final float currentRadiusWidth = mCircleDiameterWidth * clampedDelta;
        final float currentRadiusHeight = mCircleDiameterHeight * clampedDelta;
        mEllipseSize.setVector2(currentRadiusWidth, currentRadiusHeight);

        // The center slides from the touch point to the rect center and reaches it at value 1.
        // With touch x 0.2, center x 0.5 and value 0.25, x is 0.2 + 0.3 * 0.25 = 0.275.
        final float xOffset = mTextureRect == null ? 0f
                : (mTextureRect.centerX() - mTouchCenter.x) * clampedDelta;
        final float yOffset = mTextureRect == null ? 0f
                : (mTextureRect.centerY() - mTouchCenter.y) * clampedDelta;
        mEllipseCenter.setVector2(mTouchCenter.x + xOffset, mTouchCenter.y + yOffset);
    }

    @Override
    protected void onLastUpdate() {
        // Do nothing.
    }

    private static float calcHypo(final RectF r) {
        final float halfWidth = r.width() * 0.5f;
        final float halfHeight = r.height() * 0.5f;
        return (float)Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
    }
}
