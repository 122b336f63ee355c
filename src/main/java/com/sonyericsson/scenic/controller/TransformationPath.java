package com.sonyericsson.scenic.controller;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;

/**
 * Translation and scaling transform animation along a path.
 */
public abstract class TransformationPath extends AnimationPathBase {
	/**
	 * Holds only this path's contribution. The controller combines it into the node transform.
	 */
	protected Transform pathTransform;

	/**
	 * Init.
	 *
	 * @param name
	 *            of the path.
	 * @param duration
	 *            normal duration of the path.
	 */
	public TransformationPath(String name, float duration) {
		super(name, duration);
		pathTransform = new Transform();
	}

	/**
	 * Gets the path transform.
	 */
	public Transform getTransform() {
		return pathTransform;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sonyericsson.scenic.controller.AnimationPathBase#updatePath(com
	 * .sonyericsson.scenic.SceneNode, float)
	 */
	public void updatePath(SceneNode node, float pathPosition) {
		// The node is ignored. The controller combines this transform on every dirty tick, even
		// for paths it did not update, so implementations rewrite all of it on each call.
		updatePath(pathPosition);
	}

	/**
	 * Updates the animation path with a specific position.
	 *
	 * @param pathPosition
	 *            along the path.
	 */
	public abstract void updatePath(float pathPosition);
}
