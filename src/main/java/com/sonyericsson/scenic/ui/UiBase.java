/*
 * Base node of a UI tree tied to a scene node, holding a child list with a back-pointer from each
 * child to its parent. runUpdate walks the tree depth-first. At each node it first advances that
 * node's animations, then calls onUpdate, then visits the children. Input hooks are no-op defaults
 * returning false for subclasses to override. An animation manager is created lazily on the first
 * runAnimation with this node as listener, so completions arrive at onAnimationComplete. A helper
 * is created by a parentless node, and descendants without one delegate to their parent.
 */
package com.sonyericsson.scenic.ui;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.ui.input.UiMultiTouchEvent;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class UiBase implements UiAnimationManager.AnimationListener {

    private SceneNode mRoot;
   
    private ArrayList<UiBase> mChildren;
    
    private UiBase mParent;
    private UiHelper mHelper;
    
	private UiAnimationManager mAnimationManager;
    
    public UiBase(SceneNode root) {
        super();
        mChildren = new ArrayList<UiBase>();
        mRoot = root;
    }
    
	/**
	 * A node without its own helper asks its parent each time and does not cache the answer, so
	 * re-parenting changes which helper it gets. Only a parentless node creates and keeps one.
	 */
	public UiHelper getHelper() {
	    if(mHelper == null){
	    	if(mParent != null){
	    		return mParent.getHelper();
	    	} else {
	    		mHelper = new UiHelper(this);
	    	}
	    }    
	    return mHelper;
    }

	/**
	 * Called from addChild and removeChild; it does not touch the parent's child list itself.
	 */
	protected void setParent(UiBase baseUi) {
    	mParent = baseUi;
    }
    
    /**
     * These defaults make a node ignore all input until a subclass overrides the relevant hooks.
     */
    public boolean isTouchable() {
        return false;
    }

    public boolean isTouchDisabled(SceneNode root) {
    	return false;
    }

    /**
	 * Returns true if multitouch is supported.
	 * 
	 * @param multiTouchEvent
	 *            Contains touches.
	 */
    public boolean onBeginMultiTouch(UiMultiTouchEvent multiTouchEvent) {
        return false;
    }

    public void onEndMultiTouch(UiMultiTouchEvent touchEvent) {
    }
    
    /**
	 * @param multiTouchEvent
	 *            Contains touches.
	 */
    public void onMultiTouch(UiMultiTouchEvent multiTouchEvent) {
    }
    
    protected void onUpdate(float frameTime) {
    }

    public boolean onDown(UiTouchEvent touchEvent) {
        return false;
    }
    
    public void onUp(UiTouchEvent touchEvent) {
    }

    public void onShowPress(UiTouchEvent touchEvent) {
    }

    public void onSingleTapUp(UiTouchEvent touchEvent) {
    }

    public void onLongPress(UiTouchEvent touchEvent) {
    }

    public void onScroll(UiTouchEvent touchEvent, float distanceX, float distanceY) {
    }

    public void onFling(UiTouchEvent touchEvent, float velocityX, float velocityY) {
    }
    
    public void onDoubleTap(UiTouchEvent touchEvent) {
    }

    public void onDoubleTapEvent(UiTouchEvent touchEvent) {
    }
    
    public void onSingleTapConfirmed(UiTouchEvent touchEvent) {
    }
    
    public boolean onHoverEnter(UiTouchEvent touchEvent) {
        return false;
    }

    public void onHoverMove(UiTouchEvent touchEvent) {
    }

    public void onHoverExit(UiTouchEvent touchEvent) {
    }
    
    /**
	 * Called when an animation is finished.
	 */
	@Override
	public void onAnimationComplete(UiAnimation animation) {
	}

    public SceneNode getRoot() {
        return mRoot;
    }

    public void setRoot(SceneNode root) {
        mRoot = root;
    }

    /**
     * No check for duplicates or an existing parent, so a child still listed under another node
     * stays there while its parent pointer moves here.
     */
    public void addChild(UiBase child) {
        mChildren.add(child);
        child.setParent(this);
    }
    
    public void removeChild(UiBase child) {
        // The parent pointer is cleared even if the child was not in this list.
        mChildren.remove(child);
        child.setParent(null);
    }
    
    public int getNbrChildren() {
        return mChildren.size();
    }
    
    public UiBase getChild(int index) {
        return mChildren.get(index);
    }
    
    /**
     * Returns the live internal list, so edits made through it skip setParent.
     */
    public List<UiBase> getChildren() {
        return mChildren;
    }
    
    public void runUpdate(float frameTime) {
        doUpdate(frameTime);
    }

	/**
	 * Animations advance before onUpdate, so onUpdate sees this frame's animated values. count is
	 * read once, so children added during this pass are first updated next frame.
	 */
	protected void doUpdate(float frameTime) {
        updateAnimations(frameTime);
        onUpdate(frameTime);
        int count = mChildren.size();
        for (int i=0; i<count; i++) {
            mChildren.get(i).doUpdate(frameTime);
        }
    }

    private void updateAnimations(float frameTime) {
    	if(mAnimationManager != null){
    		mAnimationManager.updateAnimations(frameTime);
    	}
    }
    
    protected void runAnimation(UiAnimation animation, AnimationPathBase.TimePosFunc tPFunc, float fromPos, float toPos) {
    	// Created lazily with this node as listener, so completions come back to
    	// onAnimationComplete.
    	if(mAnimationManager == null){
    		mAnimationManager = new UiAnimationManager(this);
    	}
    	mAnimationManager.runAnimation(animation, tPFunc, fromPos, toPos);
    }
    
    protected void runAnimation(UiAnimation animation, AnimationPathBase.TimePosFunc tPFunc, float maxT) {
    	if(mAnimationManager == null){
    		mAnimationManager = new UiAnimationManager(this);
    	}
    	mAnimationManager.runAnimation(animation, tPFunc, maxT);
    } 
    
    protected void abortAnimation(UiAnimation animation) {
       if(mAnimationManager != null){
       	mAnimationManager.abortAnimation(animation);
       }
    }
    
	/**
	 * Without a manager nothing has ever run, so this reports false and getAnimationTime reports
	 * 0.
	 */
	protected boolean isAnimationRunning(UiAnimation animation){
		if(mAnimationManager != null){
			return mAnimationManager.isAnimationRunning(animation);
		} else {
			return false;
		}
	}
	
	protected float getAnimationTime(UiAnimation animation){
		if(mAnimationManager != null){
			return mAnimationManager.getAnimationTime(animation);
		} else {
			return 0;
		}
	}
	
	/**
	 * Requires a non-null root, since it reads the scene node's name.
	 */
	@Override
	public String toString() {
		return mRoot.getName();
	}

}
