/*
 * Receives the value an animation manager computes for each update step.
 */
package com.sonyericsson.scenic.ui;

public interface UiAnimation{
	public void updateAnimation(float t);
}
