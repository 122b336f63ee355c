/*
 * Samples an Animation at a path position from 0 to 1 and writes the resulting matrix into the
 * inherited path transform. The position is spread across the intervals between keyframes, and the
 * two frames around it are blended: slerp for rotation, linear interpolation for position and
 * scale. Missing frame data falls back to identity rotation, zero position and unit scale. The
 * scratch objects are fields reused on each update.
 */
package com.sonyericsson.scenic.animation;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.Logger;

/**
 * Transformation path for keyframe animations.
 */
public class KeyframeTransformationPath extends TransformationPath {
	private Matrix4 _m = new Matrix4();

	private Vector3 _v = new Vector3();
	
	private Vector3 _s = new Vector3();

	private Quat _q = new Quat();

	private Matrix4 tmprot = new Matrix4();
	
	private Animation animation;
	
	private float frameDiff;
	
	/**
	 * @param name
	 *            Name of the path.
	 * @param animation
	 *            Keyframe animation data
	 */
	public KeyframeTransformationPath(String name, Animation animation) {
		// Duration in milliseconds, for example 30 frames at 15 fps gives 2000.
		super(name, (animation.getNbrFrames() * 1000f) / animation.getFrameRate());
		this.animation = animation;

		// Read only by the diagnostic log in updatePath.
		frameDiff = 1f / animation.getNbrFrames();
	}

	@Override
	public void updatePath(float pathPosition) {
		int nbrFrames = animation.getNbrFrames();
		int nbrFrames1 = nbrFrames - 1;
		
		// Maps 0 to the first frame and 1 to the last. Example: 5 frames, position 0.6 gives
		// frameTime 2.4, frame 2, fraction 0.4.
		float frameTime = pathPosition * (float) nbrFrames1;
		float fraction;
		int frame = (int) Math.floor(frameTime);
		fraction = frameTime - frame;
		
		if (fraction > 1.0f || fraction < 0.0f) {
			Logger.i("pathPos: " + pathPosition + " frame: " + frame + "/" + nbrFrames1
					+ " fraction: " + fraction
					+ " frameDiff: " + frameDiff);
		}

		// Covers position 1 and a single-frame animation, where nbrFrames1 is 0; the last frame is
		// used unblended because frame + 1 would be past the array end.
		if (frame >= nbrFrames1) {
			Quat rot = animation.getFrameRot(nbrFrames1);
			if (rot != null) {
				_q.set(rot);
			} else {
				_q.setIdentity();
			}
			Vector3 pos = animation.getFramePos(nbrFrames1);
			if (pos != null) {
				_v.set(pos);
			} else {
				_v.set(0, 0, 0);
			}
			Vector3 scale = animation.getFrameScale(nbrFrames1);
			if (scale != null) {
				_s.set(scale);
			} else {
				_s.set(1, 1, 1);
			}
		} else {
			Quat rot1 = animation.getFrameRot(frame);
			Quat rot2 = animation.getFrameRot(frame + 1);
			if (rot1 != null && rot2 != null) {
				_q.slerp(fraction, rot1, rot2);
			} else {
				_q.setIdentity();
			}
			
			Vector3 p1 = animation.getFramePos(frame);
			Vector3 p2 = animation.getFramePos(frame + 1);
			if (p1 != null && p2 != null) {
				_v.interpolate(p1, p2, fraction);
			} else {
				_v.set(0, 0, 0);
			}
			
			Vector3 s = animation.getFrameScale(frame);
			Vector3 s2 = animation.getFrameScale(frame + 1);
			if (s != null && s2 != null) {
				_s.interpolate(s, s2, fraction);
			} else {
				_s.set(1, 1, 1);
			}
		}

		// Builds the matrix as identity, then translation, then multiplies in the rotation, then
		// applies scale.
		tmprot.setRotate(_q);
		_m.setIdentity();
		_m.translate(_v.x, _v.y, _v.z);
		_m.mul(_m, tmprot);
		_m.scale(_s.x, _s.y, _s.z);
		getTransform().set(_m.getValues());
	}

	/**
	 * @return the animation used by this path
	 */
	public Animation getAnimation() {
		return animation;
	}
}
