/*
 * Holds keyframe animation data: a frame count and rate, a start pose, and arrays of per-frame
 * position, rotation and scale. setNbrFrames must run before any per-frame setter or getter,
 * because it allocates the three arrays and they are null until then. Both duration getters divide
 * the frame count by the frame rate.
 */
package com.sonyericsson.scenic.animation;

import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Keyframe animation data.
 */
public class Animation {
	/** Affect rotation first. */
	public static final int ORDER_ROT_TRANS = 1;
	/** Affect translation first. */
	public static final int ORDER_TRANS_ROT = 2;
	
	private int mRotTransOrder = ORDER_ROT_TRANS;
	
	public void setRotTransOrder(int order) {
		mRotTransOrder = order;
	}
	
	public int getRotTransOrder() {
		return mRotTransOrder;
	}
	
	public final static int REF_ABSOLUTE = 1;
	public final static int REF_RELATIVE = 2;
	
	private int nbrFrames;
	private float frameRate;
	private int reference;
	
	private Vector3 startPos;
	private Quat startRot;
	
	private Vector3[] framePos;
	private Quat[] frameRot;
	
	private Vector3 startScale;
	private Vector3[] frameScale;
	
	/**
	 * Init
	 */
	public Animation() {
		nbrFrames = 0;
		frameRate = 0;
		reference = 0;
		
		startPos = null;
		startRot = null;
		
		framePos = null;
		frameRot = null;
		
		startScale = null;
		frameScale = null;
	}
	
	public int getNbrFrames() {
		return nbrFrames;
	}
	
	/**
	 * Sets number of frames.
	 * @param value nbr of frames.
	 */
	public void setNbrFrames(int value) {
		nbrFrames = value;
		
		// Allocates all three arrays anew at the new size, so any frames set earlier are dropped
		// and every slot starts null, which KeyframeTransformationPath reads as identity rotation,
		// zero position or unit scale.
		framePos = new Vector3[nbrFrames];
		frameRot = new Quat[nbrFrames];
		frameScale = new Vector3[nbrFrames];
	}
	
	public float getFrameRate() {
		return frameRate;
	}
	
	public void setFrameRate(float value) {
		frameRate = value;
	}
	
	public float getDurationInSeconds() {
		// Float division, so 30 frames at 15 frames per second gives 2.0 seconds; a frame rate of
		// 0 gives Infinity, or NaN with 0 frames.
		return (nbrFrames / frameRate);
	}
	
	public float getDurationInMilliseconds() {
		// Same ratio in milliseconds: 30 frames at 15 fps gives 2000, the duration
		// KeyframeTransformationPath passes to its base class.
		return (nbrFrames * 1000.0f / frameRate);
	}
	
	public int getReference() {
		return reference;
	}
	
	public void setReference(int value) {
		reference = value;
	}

	public Vector3 getStartPos() {
		return startPos;
	}
	
	public void setStartPos(Vector3 value) {
		startPos = new Vector3(value);
	}

	public Quat getStartRot() {
		return startRot;
	}
	
	public void setStartRot(Quat value) {
		startRot = new Quat(value);
	}
	
	public Vector3 getStartScale() {
		return startScale;
	}
	
	public void setStartScale(Vector3 value) {
		startScale = new Vector3(value);
	}

	public Vector3 getFramePos(int index) {
		// Valid indices are 0 to nbrFrames-1; calling this before setNbrFrames throws
		// NullPointerException.
		return framePos[index];
	}
	
	public void setFramePos(int index, Vector3 value) {
		framePos[index] = new Vector3(value);
	}

	public Quat getFrameRot(int index) {
		return frameRot[index];
	}
	
	public void setFrameRot(int index, Quat value) {
		frameRot[index] = new Quat(value);
	}

	public void setFrameScale(int index, Vector3 value) {
		frameScale[index] = new Vector3(value);
	}

	public Vector3 getFrameScale(int index) {
		return frameScale[index];
	}
	
	@Override
	public String toString() {
		String str = "[ nbrFrames = " + nbrFrames + 
			" frameRate = " + frameRate + " reference = " + reference +
			" startPos = " + startPos + " startRot = " + startRot +
			" startScale = " + startScale;

		// Unset frame slots print as null.
		for (int i = 0; i < nbrFrames; i++) {
			str += "\n  i: " + i + " pos: " + framePos[i] + 
					" rot: " + frameRot[i] + " scale: " + frameScale[i];	
		}

		str += "\n]";
		return str;
	}
}
