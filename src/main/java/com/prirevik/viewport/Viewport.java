/*
 * Models a viewport as a rotated quad in content (world) coordinates: a center and four corners
 * that each pan, rotation and scale updates in place. Rotation and scaling build a matrix in the
 * shared mTranslationMatrix, bracket it with translations to and from a pivot, and multiply it
 * into each point, while mAngle accumulates the rotation. Size, scale and screen-to-world
 * conversions are derived from corner distances and the frame and content sizes.
 */
package com.prirevik.viewport;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;

public class Viewport extends AbstractViewport {

	public Viewport() {
		super();
	}

	/**
	 * Deep-copies the points; mMaxZoomLevel is not copied and stays at 1.
	 */
	public Viewport(final Viewport viewport) {
		super();

		this.mAngle = viewport.mAngle;
		this.mBaseAngle = viewport.mBaseAngle;
		this.mFrameWidth = viewport.mFrameWidth;
		this.mFrameHeight = viewport.mFrameHeight;
		this.mContentWidth = viewport.mContentWidth;
		this.mContentHeight = viewport.mContentHeight;
		for (int i = 0; i < mPoint.length; i++)
			mPoint[i] = viewport.mPoint[i].clone();
		for (int i = 0; i < mTranslationMatrix.length; i++)
			mTranslationMatrix[i] = viewport.mTranslationMatrix[i];
	}

	public Viewport(final int frameWidth, final int frameHeight,
			final int contentWidth, final int contentHeight) {

		super();

		mFrameWidth = frameWidth;
		mFrameHeight = frameHeight;
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;

		// The content rectangle is widened or heightened to the frame's aspect ratio.
		init(new RectF(0f, 0f, mContentWidth, mContentHeight), true);
	}

	private void init(final RectF rect, final boolean constrainAspect) {

		if (constrainAspect) {

		// Grows the shorter side of rect, in place, to match the frame aspect around the same
		// center: content 1000x500 in a 500x500 frame has ratio 2 above 1, so height becomes
		// 1000*500/500 = 1000 and spans -250 to 750.
		float rectRatio = rect.width() / rect.height();
			float frameRatio = (float) mFrameWidth / mFrameHeight;
			if (rectRatio > frameRatio) {
				float adjustedHeight = (rect.width() * mFrameHeight) / mFrameWidth;
				float centralHeight = rect.centerY();
				rect.top = centralHeight - (adjustedHeight / 2);
				rect.bottom = centralHeight + (adjustedHeight / 2);

			} else {
				float adjustedWidth = (rect.height() * mFrameWidth) / mFrameHeight;
				float centralWidth = rect.centerX();
				rect.left = centralWidth - (adjustedWidth / 2);
				rect.right = centralWidth + (adjustedWidth / 2);
				
			}
		}

		// W is 0 in every point, so any translation part of a matrix would not move them; pivots
		// are handled by translate instead.
		mPoint[CENTER][X] = rect.centerX();
		mPoint[CENTER][Y] = rect.centerY();
		mPoint[CENTER][Z] = 0f;
		mPoint[CENTER][W] = 0f;

		mPoint[TOP_LEFT][X] = rect.left;
		mPoint[TOP_LEFT][Y] = rect.top;
		mPoint[TOP_LEFT][Z] = 0f;
		mPoint[TOP_LEFT][W] = 0f;

		mPoint[BOTTOM_LEFT][X] = rect.left;
		mPoint[BOTTOM_LEFT][Y] = rect.bottom;
		mPoint[BOTTOM_LEFT][Z] = 0f;
		mPoint[BOTTOM_LEFT][W] = 0f;

		mPoint[TOP_RIGHT][X] = rect.right;
		mPoint[TOP_RIGHT][Y] = rect.top;
		mPoint[TOP_RIGHT][Z] = 0f;
		mPoint[TOP_RIGHT][W] = 0f;

		mPoint[BOTTOM_RIGHT][X] = rect.right;
		mPoint[BOTTOM_RIGHT][Y] = rect.bottom;
		mPoint[BOTTOM_RIGHT][Z] = 0f;
		mPoint[BOTTOM_RIGHT][W] = 0f;

		// Only the accumulated angle is reset; mBaseAngle keeps its value.
		mAngle = 0;

	}

	public void set(final int frameWidth, final int frameHeight,
			final int contentWidth, final int contentHeight) {

		mFrameWidth = frameWidth;
		mFrameHeight = frameHeight;
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;

		// Unlike the constructor, this also clears the base angle.
		mBaseAngle = 0f;

		init(new RectF(0f, 0f, mContentWidth, mContentHeight), true);
	}

	public void set(final RectF rect) {
		// Always corrects the rectangle to the frame aspect.
		init(rect, true);
	}

	public void set(final RectF rect, final boolean applyRestrictions) {
		init(rect, applyRestrictions);
	}

	/**
	 * Moves the edges outward along the quad's own axes, with negative values pulling them in: the
	 * quad is turned back to angle 0 about the origin, the corners shifted, the center recomputed,
	 * and the old angle restored about the same origin so the pivot cancels out.
	 */
	protected void grow(final float left, final float top, final float right,
			final float bottom) {

		final double oldAngle = mAngle;

		rotateAroundPoint(-mAngle, 0, 0);

		mPoint[TOP_LEFT][X] -= left;
		mPoint[TOP_LEFT][Y] -= top;
		mPoint[TOP_LEFT][Z] = 0f;
		mPoint[TOP_LEFT][W] = 0f;

		mPoint[BOTTOM_LEFT][X] -= left;
		mPoint[BOTTOM_LEFT][Y] += bottom;
		mPoint[BOTTOM_LEFT][Z] = 0f;
		mPoint[BOTTOM_LEFT][W] = 0f;

		mPoint[TOP_RIGHT][X] += right;
		mPoint[TOP_RIGHT][Y] -= top;
		mPoint[TOP_RIGHT][Z] = 0f;
		mPoint[TOP_RIGHT][W] = 0f;

		mPoint[BOTTOM_RIGHT][X] += right;
		mPoint[BOTTOM_RIGHT][Y] += bottom;
		mPoint[BOTTOM_RIGHT][Z] = 0f;
		mPoint[BOTTOM_RIGHT][W] = 0f;

		// Center is taken from the corners because unequal margins move it.
		mPoint[CENTER][X] = (mPoint[TOP_LEFT][X] + mPoint[TOP_RIGHT][X]) / 2f;
		mPoint[CENTER][Y] = (mPoint[TOP_LEFT][Y] + mPoint[BOTTOM_LEFT][Y]) / 2f;
		mPoint[CENTER][Z] = 0f;
		mPoint[CENTER][W] = 0f;

		rotateAroundPoint(oldAngle, 0, 0);
	}

	/**
	 * Normalizes the angle to be within 360 degrees to it's relative angle
	 */
	public void resetAngleWithin360() {
		mAngle = Utils.normalizeAngle(mAngle);
	}

	/**
	 * Rotates the viewport around the specified point.
	 * 
	 * @param deltaAngle
	 *            the angle to rotate, in degrees
	 */
	public void rotateAroundPoint(final double deltaAngle, final float x,
			final float y) {
		// mAngle accumulates every delta. Points are shifted so the pivot sits at the origin,
		// rotated about Z by the matrix, then shifted back; the matrix is reset first because
		// mTranslationMatrix is shared scratch space.
		mAngle += deltaAngle;
		Matrix.setIdentityM(mTranslationMatrix, 0);
		translate(-x, -y);
		Matrix.rotateM(mTranslationMatrix, 0, (float) deltaAngle, 0f, 0f, 1f);
		applyMatrix(mTranslationMatrix);
		translate(x, y);

	}

	/**
	 * Turns the viewport about its center back to angle 0, so its edges are parallel to the
	 * content's axes.
	 */
	public void alignCorners() {
		rotateAroundPoint(-mAngle, centerX(), centerY());
	}

	/**
	 * Moves the viewport sideways so its center is on the horizontal center of the content.
	 */
	public void alignToViewportCenterX() {
		translate(mContentWidth / 2f - centerX(), 0f);
	}

	/**
	 * Moves the viewport up or down so its center is on the vertical center of the content.
	 */
	public void alignToViewportCenterY() {
		translate(0f, mContentHeight / 2f - centerY());
	}

	/**
	 * Rotates the viewport around the center point.
	 * 
	 * @param deltaAngle
	 *            the angle to rotate, in degrees
	 */
	public void rotate(final double deltaAngle) {
		rotateAroundPoint(deltaAngle, centerX(), centerY());
	}

	/**
	 * Scale the viewport around of specified point by scale factor.
	 * 
	 * @param scale
	 *            the scale that should be applied
	 */
	public void scale(final double scale, final float x, final float y) {
		// Same pivot pattern as rotation; a factor above 1 enlarges the quad in world units,
		// raising width() and lowering getScale(). Z is scaled by 1 and mAngle is unchanged.
		Matrix.setIdentityM(mTranslationMatrix, 0);
		translate(-x, -y);
		Matrix.scaleM(mTranslationMatrix, 0, (float) scale, (float) scale, 1f);
		applyMatrix(mTranslationMatrix);
		translate(x, y);
	}

	/**
	 * Scale the viewport by scale factor.
	 * 
	 * @param scale
	 *            the scale that should be applied
	 */
	public void scale(final double scale) {
		scale(scale, centerX(), centerY());
	}

	protected void scaleToFit(final int boxWidth, final int boxHeight,
			final boolean relativeAngle, final boolean fill) {
	}

	/**
	 * Translates the viewport by dx and dy
	 * 
	 * @param dx
	 *            pan length in x direction
	 * @param dy
	 *            pan length in the y direction
	 */
	public void translate(float dx, float dy) {
		// Shifts all five points; Z and W are left as they are.
		mPoint[CENTER][X] += dx;
		mPoint[CENTER][Y] += dy;
		mPoint[TOP_LEFT][X] += dx;
		mPoint[TOP_LEFT][Y] += dy;
		mPoint[BOTTOM_LEFT][X] += dx;
		mPoint[BOTTOM_LEFT][Y] += dy;
		mPoint[TOP_RIGHT][X] += dx;
		mPoint[TOP_RIGHT][Y] += dy;
		mPoint[BOTTOM_RIGHT][X] += dx;
		mPoint[BOTTOM_RIGHT][Y] += dy;
	}

	public float width() {
		// Top edge length as a distance, so it holds at any angle: corners (0,0) and (300,400)
		// give 500.
		final float width_x = mPoint[TOP_LEFT][X] - mPoint[TOP_RIGHT][X];
		final float width_y = mPoint[TOP_LEFT][Y] - mPoint[TOP_RIGHT][Y];
		return Utils.calculateHypotenuse(width_x, width_y);
	}

	public float height() {
		// Left edge length, measured the same way.
		final float height_x = mPoint[TOP_LEFT][X] - mPoint[BOTTOM_LEFT][X];
		final float height_y = mPoint[TOP_LEFT][Y] - mPoint[BOTTOM_LEFT][Y];
		return Utils.calculateHypotenuse(height_x, height_y);
	}

	public PointF getTopLeft() {
		return new PointF(mPoint[TOP_LEFT][X], mPoint[TOP_LEFT][Y]);
	}

	public PointF getBottomRight() {
		return new PointF(mPoint[BOTTOM_RIGHT][X], mPoint[BOTTOM_RIGHT][Y]);
	}

	public Rect getBoundingBox() {

		// Axis-aligned box around the four corners; the int casts truncate toward zero, so 10.9
		// becomes 10 and -0.5 becomes 0.
		final float left = Math.min(Math.min(mPoint[TOP_LEFT][X],
				mPoint[TOP_RIGHT][X]),
				Math.min(mPoint[BOTTOM_LEFT][X], mPoint[BOTTOM_RIGHT][X]));

		final float right = Math.max(Math.max(mPoint[TOP_LEFT][X],
				mPoint[TOP_RIGHT][X]),
				Math.max(mPoint[BOTTOM_LEFT][X], mPoint[BOTTOM_RIGHT][X]));

		final float top = Math.min(Math.min(mPoint[TOP_LEFT][Y],
				mPoint[TOP_RIGHT][Y]),
				Math.min(mPoint[BOTTOM_LEFT][Y], mPoint[BOTTOM_RIGHT][Y]));

		final float bottom = Math.max(Math.max(mPoint[TOP_LEFT][Y],
				mPoint[TOP_RIGHT][Y]),
				Math.max(mPoint[BOTTOM_LEFT][Y], mPoint[BOTTOM_RIGHT][Y]));
		
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * Same box without truncation; RestrictingViewport rebuilds its quad from it.
	 */
	public RectF getBoundingBoxF() {

		final float left = Math.min(Math.min(mPoint[TOP_LEFT][X],
				mPoint[TOP_RIGHT][X]),
				Math.min(mPoint[BOTTOM_LEFT][X], mPoint[BOTTOM_RIGHT][X]));

		final float right = Math.max(Math.max(mPoint[TOP_LEFT][X],
				mPoint[TOP_RIGHT][X]),
				Math.max(mPoint[BOTTOM_LEFT][X], mPoint[BOTTOM_RIGHT][X]));

		final float top = Math.min(Math.min(mPoint[TOP_LEFT][Y],
				mPoint[TOP_RIGHT][Y]),
				Math.min(mPoint[BOTTOM_LEFT][Y], mPoint[BOTTOM_RIGHT][Y]));

		final float bottom = Math.max(Math.max(mPoint[TOP_LEFT][Y],
				mPoint[TOP_RIGHT][Y]),
				Math.max(mPoint[BOTTOM_LEFT][Y], mPoint[BOTTOM_RIGHT][Y]));
		
		return new RectF(left, top, right, bottom);
	}

	public float centerX() {
		// Quad center in world units, kept current by every transform.
		return mPoint[CENTER][X];
	}

	public float centerY() {
		return mPoint[CENTER][Y];
	}

	public float getAngle() {
		return (float) mAngle;
	}

	private void applyMatrix(final float[] m) {
		// Transforms all five points, center included, by m.
		for (int i = 0; i < mPoint.length; i++) {
			Matrix.multiplyMV(mPoint[i], 0, m, 0, mPoint[i], 0);
		}
	}

	public float getScale() {
		// Frame pixels per world unit along the top edge: a 1000-pixel frame over a width() of 500
		// gives 2.
		return (float) mFrameWidth / width();
	}

	public void setBaseAngle(final float originalAngle) {
		// Only stored here; RestrictingViewport rotates by it when rebuilding, and set(int, int,
		// int, int) resets it to 0.
		this.mBaseAngle = originalAngle;
	}

	public float getBaseAngle() {
		return mBaseAngle;
	}

	public PointF translateWorldVector(final float x, final float y) {
		// Rotates (x, y) about the origin by mAngle degrees, so at 90 degrees (1, 0) becomes about
		// (0, 1); W is 0 and no position is added. Overwrites mTranslationMatrix.
		final float[] screenVector = new float[] { x, y, 0f, 0f };

		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.rotateM(mTranslationMatrix, 0, (float) mAngle, 0f, 0f, 1f);
		Matrix.multiplyMV(screenVector, 0, mTranslationMatrix, 0, screenVector,
				0);

		return new PointF(screenVector[X], screenVector[Y]);
	}

	public PointF translateViewportVector(final float x, final float y) {
		// Inverse of translateWorldVector: rotates by -mAngle.
		final float[] worldVector = new float[] { x, y, 0f, 0f };

		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.rotateM(mTranslationMatrix, 0, (float) -mAngle, 0f, 0f, 1f);
		Matrix.multiplyMV(worldVector, 0, mTranslationMatrix, 0, worldVector,
				0);

		return new PointF(worldVector[X], worldVector[Y]);
	}

	public PointF translateScreenCoordinatesToWorld(final float x,
			final float y, final boolean useFrameSize) {

		final float viewportVectorX;
		final float viewportVectorY;

		// The screen offset is scaled by quad size over frame size, or over content size when
		// useFrameSize is false, then rotated by mAngle and added to the top-left corner: with an
		// unrotated top-left at (100, 100), width 500 and a 1000-pixel frame, screen x 200 maps to
		// 100 + 500 * 0.2 = 200.
		if(useFrameSize) {
			viewportVectorX = width() * (x / (float) mFrameWidth);
			viewportVectorY = height() * (y / (float) mFrameHeight);
		}
		else {
			viewportVectorX = width() * (x / (float) mContentWidth);
			viewportVectorY = height() * (y / (float) mContentHeight);
		}

		final PointF returnVector = translateWorldVector(viewportVectorX,
				viewportVectorY);
		returnVector.x += mPoint[TOP_LEFT][X];
		returnVector.y += mPoint[TOP_LEFT][Y];
		return returnVector;
	}
	
	public PointF translateScreenCoordinatesToWorld(final float x, final float y) {
		return translateScreenCoordinatesToWorld(x, y, true);
	}

	protected PointF getViewportVectorToCenter() {
		// Content center turned by mAngle as a vector from the origin; RestrictingViewport
		// subtracts its own center first.
		final double worldCenterVectorX = mContentWidth / 2f;
		final double worldCenterVectorY = mContentHeight / 2f;
		return translateWorldVector((float) worldCenterVectorX,
				(float) worldCenterVectorY);
	}

	@Override
	public boolean equals(final Object viewport) {
		if (viewport == null)
			return false;
		if (this == viewport)
			return true;
		if (viewport instanceof Viewport == false)
			return false;

		// Only X and Y of the five points are compared, with exact float equality; angles, sizes,
		// Z and W are ignored.
		for(int i = 0; i < mPoint.length; i++)
		{
			if(mPoint[i][X] != ((Viewport)viewport).mPoint[i][X])
				return false;
			if(mPoint[i][Y] != ((Viewport)viewport).mPoint[i][Y])
				return false;
		}
		return true;
	}

	/**
	 * Copies into an existing viewport element by element, so the two share no arrays;
	 * ViewportAnimator writes each frame into the caller's viewport this way.
	 */
	public void cloneTo(final Viewport vp) {
		vp.mAngle = mAngle;
		vp.mBaseAngle = mBaseAngle;
		vp.mFrameWidth = mFrameWidth;
		vp.mFrameHeight = mFrameHeight;
		vp.mContentWidth = mContentWidth;
		vp.mContentHeight = mContentHeight;
		for (int i = 0; i < mPoint.length; i++) {
			vp.mPoint[i][X] = mPoint[i][X];
			vp.mPoint[i][Y] = mPoint[i][Y];
			vp.mPoint[i][Z] = mPoint[i][Z];
			vp.mPoint[i][W] = mPoint[i][W];
		}
		for (int i = 0; i < mTranslationMatrix.length; i++)
			vp.mTranslationMatrix[i] = mTranslationMatrix[i];
	}

	@Override
	public String toString() {

		// Debug text of sizes, derived width and height, both angles and every point row.
		String s = new String();
		s += "FW: " + mFrameWidth + " FH: " + mFrameHeight + " CW: "
				+ mContentWidth + " CH: " + mContentHeight + "\n";
		s += "width: " + width() + " height: " + height() + "\n";
		s += "mAngle: " + mAngle + " baseAngle: " + mBaseAngle + "\n";
		s += "mPoint:" + "\n";
		for (int i = 0; i < 5; i++) {
			s += "[";
			for (int j = 0; j < mPoint[i].length; j++) {
				s += mPoint[i][j] + ",";
			}
			s += "]" + "\n";
		}
		return s;
	}

}
