/*
 * Static helpers for edge lengths and for angle arithmetic in degrees.
 */
package com.prirevik.viewport;

public class Utils {
	
	public static float calculateHypotenuse(final float x, final float y) {
		return (float) Math.sqrt(Math.pow(x, 2f) + Math.pow(y, 2f));
	}
	
	public static double normalizeAngle(final double angle) {
		// Java's % keeps the sign of the dividend, so negative results are shifted up: -90 becomes
		// 270.
		double returnAngle = angle % 360;
		if(returnAngle < 0)
			returnAngle += 360;
		return returnAngle;
	}
	public static double resetRotation(final double startAngle, final double endAngle) {

		final double startAngle360 = normalizeAngle(startAngle);
		final double endAngle360 = normalizeAngle(endAngle);

		// Chooses the shorter way round, with ties going counter-clockwise; the result is the
		// multiple of 360 that, added to endAngle, lands next to startAngle: start 350 and end 10
		// give target 370 and return 360.
		double rotateClockWise = endAngle360 - startAngle360;
		if (rotateClockWise < 0)
			rotateClockWise += 360;

		double rotateCounterClockWise = startAngle360 - endAngle360;
		if (rotateCounterClockWise < 0)
			rotateCounterClockWise += 360;

		double targetAngle;
		if (Math.abs(rotateClockWise) < Math.abs(rotateCounterClockWise))
			targetAngle = startAngle + rotateClockWise;
		else
			targetAngle = startAngle - rotateCounterClockWise;

		return targetAngle - endAngle;
	}

}
