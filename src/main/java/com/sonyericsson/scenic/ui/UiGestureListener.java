/*
 * Defers gesture callbacks until the RunnableQueue runs a single shared handler, then replays them
 * on the wrapped listener. Each callback appends an event code and its arguments to three parallel
 * FIFO lists under the handler's lock and enqueues the handler once. Each handler run consumes
 * exactly one event's entries, so the lists stay aligned only while enqueues and runs match one to
 * one. Dispatch happens outside the lock. The boolean callbacks return true at once, before the
 * wrapped listener has seen the event.
 */
package com.sonyericsson.scenic.ui;

import android.view.MotionEvent;

import com.sonyericsson.scenic.util.Logger;
import com.sonyericsson.scenic.util.RunnableQueue;

import java.util.ArrayList;
import java.util.List;

public class UiGestureListener implements OnGestureListenerEx{
	
    /**
     * Receives the replayed callbacks; its return values are ignored.
     */
    private OnGestureListenerEx mGesture;
    private RunnableQueue mRq;
    /**
     * One code per event, one or two motion events per event, and two floats only for scroll and
     * fling; all three are read front-first.
     */
    private List<Integer> mEvents; 
    private List<MotionEvent> mMotionEvents;
    private List<Float> mFloats;
    
    public UiGestureListener(RunnableQueue rq, OnGestureListenerEx gesture){
    	mEvents = new ArrayList<Integer>();
    	mMotionEvents = new ArrayList<MotionEvent>();
    	mFloats = new ArrayList<Float>();
    	mRq = rq;
    	mGesture = gesture;
    }

    @Override
    public boolean onDown(MotionEvent e) {
    	// The lock is the same object the handler locks while removing, so an event's appends
    	// never interleave with a removal.
    	synchronized (mEventHandler) {
			mEvents.add(EV_DOWN);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
    public void onShowPress(MotionEvent e) {   
    	synchronized (mEventHandler) {
			mEvents.add(EV_SHOW_PRESS);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		synchronized (mEventHandler) {
			mEvents.add(EV_SINGLE_TAP_UP);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Pushes e1 then e2, and distanceX then distanceY; the handler removes them in the same
		// order.
		synchronized (mEventHandler) {
			mEvents.add(EV_SCROLL);
	        mMotionEvents.add(e1);
	        mMotionEvents.add(e2);
	        mFloats.add(distanceX);
	        mFloats.add(distanceY);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
    public void onLongPress(MotionEvent e) {  
		synchronized (mEventHandler) {
			mEvents.add(EV_LONG_PRESS);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		// Same layout as scroll, with velocities in place of distances.
		synchronized (mEventHandler) {
			mEvents.add(EV_FLING);
	        mMotionEvents.add(e1);
	        mMotionEvents.add(e2);
	        mFloats.add(velocityX);
	        mFloats.add(velocityY);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
	public boolean onUp(MotionEvent e) {
		synchronized (mEventHandler) {
			mEvents.add(EV_UP);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		synchronized (mEventHandler) {
			mEvents.add(EV_DOUBLE_TAP);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		synchronized (mEventHandler) {
			mEvents.add(EV_DOUBLE_TAP_EVENT);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
    }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		synchronized (mEventHandler) {
			mEvents.add(EV_SINGLE_TAP_CONFIRMED);
	        mMotionEvents.add(e);
	        mRq.enqueue(mEventHandler);
		}
        return true;
	}
	
	/**
	 * The codes only need to be distinct and to match between the enqueue sites and both switches
	 * in the handler.
	 */
	private static final int EV_TOUCH = 11;
	private static final int EV_DOWN = 1;
    private static final int EV_SHOW_PRESS = 2;
    private static final int EV_SINGLE_TAP_UP = 3;
    private static final int EV_SCROLL = 4;
    private static final int EV_LONG_PRESS = 5;
    private static final int EV_FLING = 6;
    private static final int EV_UP = 7;
    private static final int EV_DOUBLE_TAP = 8;
    private static final int EV_DOUBLE_TAP_EVENT = 9;
    private static final int EV_SINGLE_TAP_CONFIRMED = 10;
    
    // Takes the oldest queued event under the lock, then dispatches it to the wrapped listener.
    private Runnable mEventHandler = new Runnable() {
		@Override
		public void run() {
			int id;
			MotionEvent motionEvent1 = null;
			MotionEvent motionEvent2 = null;
			float float1 = 0;
			float float2 = 0;
			
			// Arguments are pulled under the lock so a concurrent callback cannot append between
			// the removals of one event.
			synchronized (mEventHandler) {
				// Each run takes exactly one pending code, so it relies on an event having been
				// queued for it.
				id = mEvents.remove(0);
				
				switch(id){
					case EV_TOUCH:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_DOWN:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_SHOW_PRESS:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_SINGLE_TAP_UP:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_SCROLL:
						motionEvent1 = mMotionEvents.remove(0);
						motionEvent2 = mMotionEvents.remove(0);
				        float1 = mFloats.remove(0);
				        float2 = mFloats.remove(0);
						break;
					case EV_LONG_PRESS:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_FLING:
						motionEvent1 = mMotionEvents.remove(0);
				        motionEvent2 = mMotionEvents.remove(0);
				        float1 = mFloats.remove(0);
				        float2 = mFloats.remove(0);
						break;
					case EV_UP:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_DOUBLE_TAP:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_DOUBLE_TAP_EVENT:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					case EV_SINGLE_TAP_CONFIRMED:
						motionEvent1 = mMotionEvents.remove(0);
						break;
					default:
						// An unknown code removes no arguments, and the second switch has no case
						// for it, so nothing is dispatched.
						Logger.e("Invalid event id!");
						break;
				}
			}
			
			// Dispatch runs outside the lock, so listener code that triggers new callbacks does
			// not run while holding it.
			switch (id) {
	            case EV_DOWN:
	                mGesture.onDown(motionEvent1);
	                break;
	            case EV_SHOW_PRESS:
	                mGesture.onShowPress(motionEvent1);
	                break;
	            case EV_SINGLE_TAP_UP:
	                mGesture.onSingleTapUp(motionEvent1);
	                break;
	            case EV_SCROLL:
	                mGesture.onScroll(motionEvent1, motionEvent2, float1, float2);
	                break;
	            case EV_LONG_PRESS:
	                mGesture.onLongPress(motionEvent1);
	                break;
	            case EV_FLING:
	                mGesture.onFling(motionEvent1, motionEvent2, float1, float2);
	                break;
	            case EV_UP:
	                mGesture.onUp(motionEvent1);
	                break;
	            case EV_DOUBLE_TAP:
	                mGesture.onDoubleTap(motionEvent1);
	                break;
	            case EV_DOUBLE_TAP_EVENT:
	                mGesture.onDoubleTapEvent(motionEvent1);
	                break;
	            case EV_SINGLE_TAP_CONFIRMED:
	            	mGesture.onSingleTapConfirmed(motionEvent1);
	                break;
	            case EV_TOUCH:
	                mGesture.onTouchEvent(motionEvent1);
	                break;
	                
            }	
		}
    };

	@Override
	public void onTouchEvent(MotionEvent motionEvent) {
		// Raw touch events go through the same queue, so they stay in arrival order with the
		// gesture callbacks.
		synchronized (mEventHandler) {
			mEvents.add(EV_TOUCH);
	        mMotionEvents.add(motionEvent);
	        mRq.enqueue(mEventHandler);
		}
	}
    
}
