package com.sonyericsson.scenic.obj;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.fx.Skeleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scenicx exported object.
 * The object is a regular {@link com.sonyericsson.scenic.SceneNode}, and can be
 * attached as a regular scene graph node. In the object are children nodes as well,
 * and more information that is a regular scene node and all kinds of functionality
 * can be applied to the object.
 */
public class ScenicxObject extends SceneNode {

    /**
     * Only ScenicxObject children are listed here; the animation, pause and geometry lookups
     * recurse through this list and nothing else.
     */
    private ArrayList<ScenicxObject> mChildren;
    /**
     * Models are the roots searched by getModel and getGeometries; nodes attached to them later
     * are still found, since the walk is done on each call.
     */
    private ArrayList<SceneNode> mModels;

    /**
     * Root node that child objects, models and the animation path controller
     * are attached to.
     */
    private SceneNode mRoot0;

    private ArrayList<Skeleton> mSkeletons;
    private ArrayList<SkeletonAnimationUpdater> mSkeletonUpdaters;

    /**
     * New scenicx object.
     *
     * @param name of the object.
     */
    public ScenicxObject(String name) {
        // Children, models and the animation path controller hang under mRoot0, never directly
        // under this node.
        super(name);

        mRoot0 = new SceneNode("ScenicxObject-root");

        addChild(mRoot0);
    }

    /**
     * Checks if animation exist in object.
     *
     * @param animationName to check for.
     * @return true if animation exist.
     */
    public boolean hasAnimation(String animationName) {
        // An animation counts when this object or any descendant object has it under this name.
        if (mAnimations != null && mAnimations.containsKey(animationName)) {
            return true;
        } else if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject obj = mChildren.get(i);
                if (obj.hasAnimation(animationName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A controller that updates the animation in a skeleton.
     */
    private static class SkeletonAnimationUpdater implements NodeController {
        private Skeleton mSkeleton;

        /**
         * New skeleton animator.
         * @param skeleton to update.
         */
        public SkeletonAnimationUpdater(Skeleton skeleton) {
            mSkeleton = skeleton;
        }

        @Override
        public boolean update(SceneNode node, long currentTime, float dt) {
            // Advances the skeleton by the frame delta on every controller update.
            mSkeleton.updateAnimations(dt);
            return true;
        }
    }

    /**
     * Adds a skeleton to the object.
     *
     * @param skeleton to add.
     */
    public void addSkeleton(Skeleton skeleton) {
        if (mSkeletons == null) {
            mSkeletons = new ArrayList<Skeleton>();
        }
        mSkeletons.add(skeleton);
        // Only skeletons that already have animations get an updater. A skeleton added before its
        // animations is never advanced by this object.
        if (skeleton.getNumAnimations() > 0) {
            if (mSkeletonUpdaters == null) {
                mSkeletonUpdaters = new ArrayList<SkeletonAnimationUpdater>();
            }
            SkeletonAnimationUpdater updater = new SkeletonAnimationUpdater(skeleton);
            mSkeletonUpdaters.add(updater);
            addController(updater);
        }
    }

    /**
     * Get the first skeleton.
     *
     * @return skeleton. Null if no skeleton.
     */
    public Skeleton getSkeleton() {
        if (mSkeletons != null && !mSkeletons.isEmpty()) {
            return mSkeletons.get(0);
        }
        return null;
    }

    /**
     * Number of skeletons in object.
     *
     * @return number of skeletons in object.
     */
    public int getNumSkeletons() {
        return mSkeletons != null ? mSkeletons.size() : 0;
    }

    /**
     * Get skeleton at index.
     *
     * @param index of skeleton to get.
     * @return skeleton.
     */
    public Skeleton getSkeleton(int index) {
        // Both a missing list and an out-of-range index end in IndexOutOfBoundsException, the
        // latter from ArrayList.get.
        if (mSkeletons == null) {
            throw new IndexOutOfBoundsException("The object contains no skeletons, index "
                    + index + " is invalid.");
        }
        return mSkeletons.get(index);
    }

    /**
     * Cache of handles, so getAnimation returns the same instance for a name on every call.
     */
    private Map<String, Animation> mAnimationRef;

    /**
     * An animation is a reference to an animation on an object.
     *
     * Note. The easiest way to use animations.
     *
     * The object that is returned is linked with the parent object. In other
     * words, a reference to the exact same instance is returned every time.
     *
     * Animations are called multiple times specifying when they should be played, paused and
     * stopped.
     */
    public static class Animation {
        private ScenicxObject obj;
        private String name;

        /**
         * Holds only the name, so each call is resolved against the current object tree, including
         * children added after the handle was made.
         */
        private Animation(ScenicxObject obj, String name) {
            this.obj = obj;
            this.name = name;
        }

        /**
         * Starts animation.
         * @param loop for looped animation.
         */
        public void start(boolean loop) {
            obj.startAnimations(name, loop);
        }

        /**
         * Starts once
         */
        public void start() {
            obj.startAnimations(name);
        }

        /**
         * Stops animation
         */
        public void stop() {
            obj.stopAnimations(name);
        }

        /**
         * Pause animation.
         */
        public void pause() {
            obj.pauseAnimations(name);
        }

        /**
         * Resume animation.
         */
        public void resume() {
            obj.resumeAnimations(name);
        }

        /**
         * Check if animation is paused
         *
         * @return true if paused.
         */
        public boolean isPaused() {
            return obj.isPaused(name);
        }

        /**
         * Check if animation is running
         *
         * @return true if running.
         */
        public boolean isRunning() {
            return obj.isRunning(name);
        }
    }

    /**
     * Get reference to animation.
     *
     * Note. The easiest way to use animations.
     *
     * @param animationName of animation to get.
     * @return animation reference, null if no such animation exists.
     */
    public Animation getAnimation(String animationName) {
        if (mAnimationRef == null) {
            mAnimationRef = new HashMap<String, Animation>();
        }
        // An unknown name is not cached, so it resolves once an animation with that name is added
        // later.
        if (mAnimationRef.containsKey(animationName)) {
            return mAnimationRef.get(animationName);
        } else if (hasAnimation(animationName)) {
            final Animation animation = new Animation(this, animationName);
            mAnimationRef.put(animationName, animation);
            return animation;
        }
        return null;
    }

    private void listGeometries(SceneNode node, ArrayList<GeometryNode> list) {
        if (node instanceof GeometryNode) {
            list.add((GeometryNode) node);
        }
        // Depth-first and pre-order: a geometry comes before its own descendants in the list.
        for (int i = 0; i < node.getChildCount(); i++) {
            listGeometries(node.getChild(i), list);
        }
    }

    /**
     * Models of this object come first, then those of each child object in insertion order.
     * Geometry nodes not reached through a model are not listed.
     */
    private void getGeometries(ArrayList<GeometryNode> list) {
        if (mModels != null) {
            for (int i = 0; i < mModels.size(); i++) {
                listGeometries(mModels.get(i), list);
            }
        }
        if (mChildren != null) {
            for (int i = 0; i < mChildren.size(); i++) {
                mChildren.get(i).getGeometries(list);
            }
        }
    }

    /**
     * List all geometries in scenicx object graph.
     *
     * @return geometries in scenicx object graph.
     */
    public ArrayList<GeometryNode> getGeometries() {
        ArrayList<GeometryNode> list = new ArrayList<GeometryNode>();
        getGeometries(list);
        return list;
    }

    /**
     * Binds only when the argument's static type is ScenicxObject. One passed as a plain SceneNode
     * goes to the inherited overload and is left out of animation and geometry recursion.
     */
    public void addChild(ScenicxObject child) {
        if (mChildren == null) {
            mChildren = new ArrayList<ScenicxObject>();
        }
        mChildren.add(child);
        mRoot0.addChild(child);
    }

    private void startAnimations(String animation) {
        startAnimations(animation, false);
    }

    /**
     * Applies to this object and every descendant that holds an animation with this name. If none
     * matches, nothing happens.
     */
    private void startAnimations(String animation, boolean loop) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        if (anim != null) {
            // Loop is set on each start, so a later start(false) clears an earlier looped start.
            anim.setLoop(loop);
            anim.startAnimation(anim.getNormalDuration(), 0, 1);
        }

        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                child.startAnimations(animation, loop);
            }
        }
    }

    private void stopAnimations(String animation) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        if (anim != null) {
            anim.stopAnimation();
        }

        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                child.stopAnimations(animation);
            }
        }
    }

    private void pauseAnimations(String animation) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        if (anim != null) {
            anim.pauseAnimation();
        }

        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                child.pauseAnimations(animation);
            }
        }
    }

    private void resumeAnimations(String animation) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        if (anim != null) {
            anim.resumeAnimation();
        }

        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                child.resumeAnimations(animation);
            }
        }
    }

    private boolean isPaused(String animation) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        // When this object has the animation, its own state decides and the children are not
        // consulted.
        if (anim != null) {
            return anim.isPaused();
        }

        // Otherwise true as soon as any descendant reports it paused.
        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                if (child.isPaused(animation)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRunning(String animation) {
        TransformationPath anim = null;
        if (mAnimations != null) {
            anim = mAnimations.get(animation);
        }

        // Same rule as isPaused: an own animation decides alone, otherwise any running descendant
        // makes this true.
        if (anim != null) {
            return anim.isRunning();
        }

        if (mChildren != null) {
            int size = mChildren.size();
            for (int i = 0; i < size; i++) {
                ScenicxObject child = mChildren.get(i);
                if (child.isRunning(animation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds SceneNode to be managed by this object.
     *
     * @param model to add.
     */
    public void addModel(SceneNode model) {
        if (mModels == null) {
            mModels = new ArrayList<SceneNode>();
        }
        mModels.add(model);

        mRoot0.addChild(model);
    }

    /**
     * Reuses the first AnimationPathController already on the node, so every animation of this
     * object shares one controller. One is created on the transform of the node only on first use.
     */
    private AnimationPathController getFirstAPCForNode(SceneNode node) {
        List<NodeController> controllers = node.getControllers();
        for (int i = 0; i < controllers.size(); i++) {
            NodeController controller = controllers.get(i);
            if (controller instanceof AnimationPathController) {
                return (AnimationPathController) controller;
            }
        }
        AnimationPathController c = new AnimationPathController(node.getTransform());
        node.addController(c);
        return c;
    }

    private Map<String, TransformationPath> mAnimations;

    public void addAnimation(String animationName, TransformationPath animation) {
        if (mAnimations == null) {
            mAnimations = new HashMap<String, TransformationPath>();
        }
        // A second animation with the same name replaces the map entry, but the earlier path stays
        // added to the controller.
        mAnimations.put(animationName, animation);

        // Paths drive mRoot0, so an animation moves the children and models together while this
        // node's own transform is left alone.
        AnimationPathController c = getFirstAPCForNode(mRoot0);
        c.addAnimationPath(animation);
    }

    /**
     * Get model by name.
     * Child objects are searched when the name is null or this object has no models.
     *
     * @return the matching model, this object if none of its models matches, or null.
     */
    public SceneNode getModel(String name) {
        // With a non-null name and at least one model, child objects are never searched.
        if (name == null || mModels == null) {
            if (mChildren != null) {
                for (int i = 0; i < mChildren.size(); i++) {
                    SceneNode model = mChildren.get(i).getModel(name);
                    if (model != null) {
                        return model;
                    }
                }
            }
            return null;
        }

        for (int i = 0, s = mModels.size(); i < s; i++) {
            SceneNode node = mModels.get(i);
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return this;
    }

    private SceneNode findNode(String name, SceneNode parent) {
        // A null name never matches, because equals(null) is false, so getNode(null) returns null.
        if (parent.getName() != null && parent.getName().equals(name)) {
            return parent;
        }

        int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            SceneNode result = findNode(name, parent.getChild(i));
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Finds node by name.
     *
     * @param name of the node to find.
     * @return node. null if not found.
     */
    public SceneNode getNode(String name) {
        // The search includes this node, the internal root named "ScenicxObject-root", models,
        // child objects and all their descendants.
        return findNode(name, this);
    }

}
