/*
 * Holds the state shared by viewports: a five-point quad, frame and content sizes, current and
 * base angles, a reusable 16-float matrix and a zoom limit that starts at 1.
 */
package com.prirevik.viewport;

public abstract class AbstractViewport {

	protected static final int X = 0;
	protected static final int Y = 1;
	protected static final int Z = 2;
	protected static final int W = 3;

	protected static final int CENTER = 0;
	protected static final int TOP_LEFT = 1;
	protected static final int TOP_RIGHT = 2;
	protected static final int BOTTOM_LEFT = 3;
	protected static final int BOTTOM_RIGHT = 4;

	/**
	 * Rows are indexed by the point constants and columns by X to W, so each row is a four-float
	 * vector ready for 4x4 matrix multiplication.
	 */
	protected float[][] mPoint; // center, top-left, top-right,
								// bottom-left, bottom-right

	protected int mFrameWidth;
	protected int mFrameHeight;
	protected int mContentWidth;
	protected int mContentHeight;

	protected double mAngle;
	protected float mBaseAngle;

	protected float[] mTranslationMatrix;
	
	protected float mMaxZoomLevel;

	public AbstractViewport() {
		mPoint = new float[5][4];
		mTranslationMatrix = new float[16];
		mMaxZoomLevel = 1.0f;
	}

}
