/*
 * Builds a viewport around the content rectangle at the base angle, then grows it outward by
 * screen-pixel margins converted into world units. Every constructor and setMargins rebuild the
 * quad from scratch through calculateRestrictingViewport, which drops any earlier pan, zoom or
 * rotation and leaves mAngle at the base angle. centerX, centerY, scale and
 * getViewportVectorToCenter use the on-screen point midway between the margins instead of the quad
 * center.
 */
package com.prirevik.viewport;

import android.graphics.PointF;
import android.graphics.RectF;

public class RestrictingViewport extends Viewport {
	private int mTopRestrictionMargin = 0;
	private int mLeftRestrictionMargin = 0;
	private int mBottomRestrictionMargin = 0;
	private int mRightRestrictionMargin = 0;

	public RestrictingViewport(final int frameWidth, final int frameHeight,
			final int contentWidth, final int contentHeight) {
		super(frameWidth, frameHeight, contentWidth, contentHeight);
		calculateRestrictingViewport(false);
	}

	public RestrictingViewport(RestrictingViewport viewport) {
		super(viewport);

		mTopRestrictionMargin = viewport.mTopRestrictionMargin;
		mLeftRestrictionMargin = viewport.mLeftRestrictionMargin;
		mBottomRestrictionMargin = viewport.mBottomRestrictionMargin;
		mRightRestrictionMargin = viewport.mRightRestrictionMargin;

		// Margins are copied first so the rebuild below applies them; the source's pan and zoom
		// are not kept.
		calculateRestrictingViewport(false);
	}

	public RestrictingViewport(Viewport viewport) {
		super(viewport);
		calculateRestrictingViewport(false);
	}
	
	@Override
	public float centerX() {
		// Screen point midway between the margins: a 1000-pixel frame with left 100 and right 300
		// gives 500 - 100 = 400, which is then mapped into world coordinates.
		final float x = mFrameWidth / 2f
				- (mRightRestrictionMargin - mLeftRestrictionMargin) / 2f;
		final float y = mFrameHeight / 2f
				- (mBottomRestrictionMargin - mTopRestrictionMargin) / 2f;
		return translateScreenCoordinatesToWorld(x, y).x;
	}

	@Override
	public float centerY() {
		final float x = mFrameWidth / 2f
				- (mRightRestrictionMargin - mLeftRestrictionMargin) / 2f;
		final float y = mFrameHeight / 2f
				- (mBottomRestrictionMargin - mTopRestrictionMargin) / 2f;
		return translateScreenCoordinatesToWorld(x, y).y;
	}

	@Override
	public PointF getViewportVectorToCenter() {
		final double worldCenterVectorX = mContentWidth / 2f - centerX();
		final double worldCenterVectorY = mContentHeight / 2f - centerY();
		return translateWorldVector((float) worldCenterVectorX,
				(float) worldCenterVectorY);
	}
	
	public int getTopRestrictionMargin() {
		return mTopRestrictionMargin;
	}

	public int getLeftRestrictionMargin() {
		return mLeftRestrictionMargin;
	}

	public int getBottomRestrictionMargin() {
		return mBottomRestrictionMargin;
	}

	public int getRightRestrictionMargin() {
		return mRightRestrictionMargin;
	}
	
	@Override
	public void scale(double scale) {
		// Pivots on the margin-adjusted center rather than the quad center.
		super.scale(scale, centerX(), centerY());
	}
	
	public void setMargins(final int left, final int top, final int right,
			final int bottom) {
		// Negative margins become zero.
		mBottomRestrictionMargin = Math.max(bottom, 0);
		mRightRestrictionMargin = Math.max(right, 0);
		mTopRestrictionMargin = Math.max(top, 0);
		mLeftRestrictionMargin = Math.max(left, 0);
		calculateRestrictingViewport(false);
	}

	private void calculateRestrictingViewport(final boolean considerAngle) {
		// init also sets mAngle to 0, so the rotations below start from an unrotated rectangle
		// with no aspect correction.
		super.set(new RectF(0, 0, mContentWidth, mContentHeight), false); // Create
																			// non
																			// rotated

																			// world
																			// representation
																			// bounding
																			// box

		if (considerAngle)
			super.rotateAroundPoint(-mAngle, centerX(), centerY());
		else
			super.rotateAroundPoint(-mBaseAngle, centerX(), centerY());

		super.set(getBoundingBoxF(), false); // Surround rotated render quad
												// with axis aligned
												// boundingbox. This ensures
												// that the rotated rectangle or
												// square rendered on screen is
												// fully covered.

		if (considerAngle)
			super.rotateAroundPoint(mAngle, centerX(), centerY());
		else
			super.rotateAroundPoint(mBaseAngle, centerX(), centerY());

		// With no margins, the rotated bounding box is the result.
		if (mTopRestrictionMargin == 0 && mBottomRestrictionMargin == 0
				&& mLeftRestrictionMargin == 0 && mRightRestrictionMargin == 0)
			return;

		// Frame pixels become world units through the quad-to-frame ratio: height 2000 over a
		// 1000-pixel frame turns a 50-pixel top margin into 100.
		final float worldTopMargin = height() * mTopRestrictionMargin
				/ mFrameHeight;

		final float worldBottomMargin = height() * mBottomRestrictionMargin
				/ mFrameHeight;

		final float worldLeftMargin = width() * mLeftRestrictionMargin
				/ mFrameWidth;

		final float worldRightMargin = width() * mRightRestrictionMargin
				/ mFrameWidth;

		// grow pushes the edges out along the quad's own rotated axes.
		super.grow(worldLeftMargin, worldTopMargin, worldRightMargin,
				worldBottomMargin);

	}

}
