package com.prirevik.tile.util;

/**
 * A rectangle with float edges, used for texture coordinates.
 */
public final class MyRect {
	/** The left edge. */
	public float left;
	/** The top edge. */
	public float top;
	/** The right edge. */
	public float right;
	/** The bottom edge. */
	public float bottom;

	/**
	 * Moves the rectangle.
	 *
	 * @param dx added to the left and right edges.
	 * @param dy added to the top and bottom edges.
	 */
	public void offset(float dx, float dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	/**
	 * Scales every edge by a factor, relative to the origin.
	 *
	 * @param factor the factor.
	 */
	public void scale(float factor) {
		left *= factor;
		top *= factor;
		right *= factor;
		bottom *= factor;
	}
}
