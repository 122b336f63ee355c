package com.sonyericsson.scenic.controller;

import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * A node controller that handles animations along a path either according to a TimePosFunc function or a keyframe animation.
 */
public class AnimationPathController implements NodeController {

	private List<AnimationPathBase> mAnimationPaths;
	/**
	 * Updates iterate over this copy, so listeners that add or remove paths during an update do
	 * not shift the loop.
	 */
	private List<AnimationPathBase> mAnimationPathsUpdate;
	// Set when a path is removed, forcing an update of the node
	private boolean mControllerDirty;
	private Transform mInitialTransform;

	private boolean mIsAbsolute;

	/**
	 * Creates a new AnimationPathController, possibly absolute or relative.
	 * @param absolute true if the controller should be absolute.
	 */
	public AnimationPathController(boolean absolute) {
		mAnimationPaths = new ArrayList<AnimationPathBase>();
		mAnimationPathsUpdate = new ArrayList<AnimationPathBase>();
		mControllerDirty = false;
		mInitialTransform = null;
		mIsAbsolute = absolute;
		if (absolute) {
			mInitialTransform = new Transform();

		}
	}

	/**
	 * Creates a new absolute AnimationPathController.
	 */
	public AnimationPathController() {
		this(true);
	}

	/**
	 * Creates a new absolute AnimationPathController.
	 * @param initial initial transform that is used when object should return to initial position.
	 * @see AnimationPathController
	 */
	public AnimationPathController(Transform initial) {
		this(true);
		setInitialTransform(initial);
	}

	public boolean update(SceneNode node, long time, float dt) {
		mAnimationPathsUpdate.addAll(mAnimationPaths);
		final int nbrUpdatePaths = mAnimationPathsUpdate.size();

		/* check if controller should be updated (this may happen for example after a removeAnimationPath call) */
		boolean dirty = mControllerDirty;
		// A removal since the last tick forces exactly one rebuild, even when no path is dirty.
		mControllerDirty = false; // dirty status is checked here and only reset once

		// If any path is dirty, all paths are recombined. A single dirty path is enough.
		if (dirty || nbrUpdatePaths > 0) {
			/*
			 * if this controller wasn't dirty, check the animation paths to see if any one of them is dirty
			 * could happen when an animation has ended, is looping, or the time position function has changed
			 */
			for (int i = 0; i < nbrUpdatePaths && !dirty; i++) {
				if (mAnimationPathsUpdate.get(i).isDirty()) {
					dirty = true;
				}
			}
		}

		// Nothing changed, so the node transform is left as it is.
		if (!dirty) {
			// Must clear here
			mAnimationPathsUpdate.clear();
			return true;
		}

		Transform t2 = null;
		Transform nodeTransform = node.getTransform();

		if (mIsAbsolute) {
			// Absolute controllers rebuild from the initial transform every time. Relative ones
			// combine onto whatever the node holds, so each dirty tick applies the path transforms
			// on top again.
			nodeTransform.set(mInitialTransform);
		}

		/* use a list of animation paths to allow several paths to affect same node */
		for (int i = 0; i < nbrUpdatePaths; i++) {
			AnimationPathBase path = mAnimationPathsUpdate.get(i);
			// Clean paths are not updated, but their last transform is still combined. Paths are
			// combined in the order they were added.
			if (path.isDirty()) path.update(node, time, dt);
			if (path instanceof TransformationPath) {
				t2 = ((TransformationPath) path).getTransform();
				nodeTransform.combine(t2);
			}
		}

		// Clear list between updates
		mAnimationPathsUpdate.clear();

		return true;
	}

	/**
	 * Adds and animation path to the controller, allowing several animations to affect the same node. One animation start doesn't
	 * stop another on-going animation. Use
	 * {@link AnimationPathController#removeAnimationPath(AnimationPathBase)} only for stopping and removing an animation path.
	 *
	 * @param animationPath
	 *            to add.
	 */
	public void addAnimationPath(AnimationPathBase animationPath) {
		// Duplicates are not rejected. A path added twice is combined twice.
		mAnimationPaths.add(animationPath);
	}

	/**
	 * Gets an animation path based on the name of the animation path.
	 *
	 * @param name
	 *            of the path to get.
	 *
	 * @return specified path or null if no path with specified name is found.
	 */
	public AnimationPathBase getAnimationPath(String name) {
		AnimationPathBase path;
		int nbrPaths = mAnimationPaths.size();

		for (int i = 0; i < nbrPaths; i++) {
			path = mAnimationPaths.get(i);
			// Returns the first path with this name. A null name argument throws.
			if (name.equals(path.getName())) return path;
		}

		return null;
	}

	/**
	 * Removes a specified animation path. This should only be called when one specifically wants to stop
	 * and remove the animation, otherwise use the methods for starting, continuing and stopping animation
	 * paths available directly in the path classes, e.g. {@link TransformationPath}.
	 *
	 * @param path
	 *            to remove.
	 */
	public void removeAnimationPath(AnimationPathBase path) {
		if (path != null) {
			// Removes the first occurrence only. The controller is marked dirty even if the path
			// was not present.
			mAnimationPaths.remove(path);
			mControllerDirty = true;
		}
	}

	/**
	 * Removes a specified animation path. This should only be called when one specifically wants to stop
	 * and remove the animation, otherwise use the methods for starting, continuing and stopping animation
	 * paths available directly in the path classes, e.g. {@link TransformationPath}.
	 *
	 * @param name
	 *            of the path to remove.
	 */
	public void removeAnimationPath(String name) {
		// An unknown name resolves to null, which is ignored.
		removeAnimationPath(getAnimationPath(name));
	}

	/**
	 * Sets the initial transform for when the locator returns to its initial position. This can only be done on absolute paths.
	 *
	 * @param t
	 *            transform to use.
	 */
	public void setInitialTransform(Transform t) {
		if (mIsAbsolute) {
			if (mInitialTransform != null) {
				// Copies t into the existing transform, so later changes to t have no effect.
				mInitialTransform.set(t);
			}
		} else {
			throw new IllegalArgumentException("No initial transform for relative animations");
		}
	}


	/**
	 * Gets how many animation paths this controller has.
	 *
	 * @return number of animation paths.
	 */
	public int getAnimationPathCount() {
		return mAnimationPaths.size();
	}

	/**
	 * Gets a specific animation path.
	 *
	 * @param index
	 *            of desired path.
	 *
	 * @return animation path at specified index.
	 */
	public AnimationPathBase getAnimationPath(int index) {
		// Throws for an index outside [0, getAnimationPathCount()).
		AnimationPathBase path = mAnimationPaths.get(index);

		return path;
	}
}
