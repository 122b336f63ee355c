/*
 * Keeps a list of running animations and advances each one by the frame time whenever
 * updateAnimations is called. Each step passes the animation its time-position function applied to
 * the elapsed fraction. Animations that reach their end get a final update, are removed, and are
 * collected so the listener is told only after the whole list has been walked. Animations are
 * matched by reference. runAnimation adds a new entry on every call without checking for
 * duplicates, and the abort and query methods act on the first matching entry.
 */
package com.sonyericsson.scenic.ui;

import android.util.Log;

import com.sonyericsson.scenic.controller.AnimationPathBase;

import java.util.ArrayList;

public class UiAnimationManager{

	public interface AnimationListener {
	    void onAnimationComplete(UiAnimation animation);
	}
	
	/**
	 * mT is the current position and mDir its step sign (+1 or -1). mEnd is the target, and
	 * mDuration is the absolute span used to normalise the position.
	 */
	private static class AnimationInstance{
		private UiAnimation mAnim;
		private AnimationPathBase.TimePosFunc mTpf;
		private float mT, mDir;
		private float mDuration;
		private float mEnd;
		private boolean mStarted;
	}
	
	private ArrayList<AnimationInstance> mAnimations;
	private ArrayList<UiAnimation> mTmpCompleted;
	private AnimationListener mListener;
	
	public UiAnimationManager(AnimationListener listener){
		mAnimations = new ArrayList<AnimationInstance>();
		mTmpCompleted = new ArrayList<UiAnimation>();
		mListener = listener;
	}
	
	public void updateAnimations(float frameTime) {
        int count = mAnimations.size();
        float t, ln, dur, dir;
        UiAnimation anim;
        AnimationPathBase.TimePosFunc tpf;
        for (int j=0; j<count; j++) {
        	AnimationInstance ai = mAnimations.get(j);
        	dir = ai.mDir;
            t = ai.mT;
            // The first update after runAnimation shows the start position without advancing, so
            // fromPos is always rendered once.
            if(ai.mStarted){
	            t = t + dir * frameTime;
	            ai.mT = t;
            } else{
            	ai.mStarted = true;
            }
            ln = ai.mEnd;
            dur = ai.mDuration;
            anim = ai.mAnim;
            tpf = ai.mTpf;
            // The end check depends on direction. The final value is mEnd / mDuration and bypasses
            // the curve. For example, 0→2 with frame 0.5 gives getPos(0), getPos(0.25),
            // getPos(0.5), getPos(0.75) and then 1.0, while 2→0 ends with 0.
            if((dir > 0 && t >= ln) || (dir < 0 && t <= ln)) {
                anim.updateAnimation(ln / dur);
                mAnimations.remove(j);
                mTmpCompleted.add(ai.mAnim);
                // Stepping j and count back keeps the loop on the entry that slid into the removed
                // slot.
                --j;
                --count;
            } else {
                anim.updateAnimation(tpf.getPos(t / dur));
            }
        }
        // Listeners are called only after the loop, so a callback that starts or aborts animations
        // does not disturb the iteration above.
        count = mTmpCompleted.size();
        for(int j=0; j<count; j++){
        	mListener.onAnimationComplete(mTmpCompleted.get(j));
        }
        mTmpCompleted.clear();
    }
	
	 public void runAnimation(UiAnimation animation, AnimationPathBase.TimePosFunc tPFunc, float fromPos, float toPos) {
        AnimationInstance ai = new AnimationInstance();
        ai.mAnim = animation;
        ai.mTpf = tPFunc;
        ai.mT = fromPos;
        float stayOrMove = toPos - fromPos;
        float sign = Math.signum(stayOrMove);
        // signum is 0 when fromPos equals toPos, so nothing is added and the listener is never
        // called for it.
        if (Math.abs(sign) < 0.01f) {
        	Log.d("UiBase", "Zero-timed animation aborted.");
        	return;
        }
        // The absolute span normalises t / mDuration, and mDir is ±1, so the position moves one
        // unit per unit of frameTime.
        ai.mDuration = Math.abs(fromPos - toPos);
        ai.mDir = sign;
        ai.mEnd = toPos;
        ai.mStarted = false;
        mAnimations.add(ai);
    }
	
	/**
	 * Runs forward from 0 to maxT, so t / mDuration goes from 0 to 1.
	 */
	public void runAnimation(UiAnimation animation, AnimationPathBase.TimePosFunc tPFunc, float maxT) {
        AnimationInstance ai = new AnimationInstance();
        ai.mAnim = animation;
        ai.mTpf = tPFunc;
        ai.mT = 0;
        ai.mDir = 1;
        ai.mDuration = maxT;
        ai.mEnd = maxT;
        ai.mStarted = false;
        mAnimations.add(ai);
    }
    
	/**
	 * Only the first entry with this reference is removed, and the listener gets no completion
	 * callback.
	 */
	public void abortAnimation(UiAnimation animation) {
		int index = -1;
        for (int i=0; i<mAnimations.size(); i++) {
            if (mAnimations.get(i).mAnim == animation) {
            	index = i;
            	break;
            }
        }
        if(index != -1){
        	mAnimations.remove(index);
        }
    }

	public boolean isAnimationRunning(UiAnimation animation){
		for (int i=0; i<mAnimations.size(); i++) {
	        if (mAnimations.get(i).mAnim == animation) {
	        	return true;
	        }
		}
		return false;
	}
	
	/**
	 * Returns the raw position, not the normalised fraction, or 0 when not running, which cannot
	 * be told apart from a start at 0.
	 */
	public float getAnimationTime(UiAnimation animation){
		for (int i=0; i<mAnimations.size(); i++) {
	        if (mAnimations.get(i).mAnim == animation) {
	        	return mAnimations.get(i).mT;
	        }
		}
		return 0;
	}

	
}
