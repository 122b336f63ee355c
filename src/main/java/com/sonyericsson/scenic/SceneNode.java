package com.sonyericsson.scenic;

import com.sonyericsson.scenic.math.BoundingVolume;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.graph.GraphRenderer;
import com.sonyericsson.scenic.util.NativeClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SceneNode base class. All nodes attached to the scene graph(s) should be
 * derived from this base class.
 */
public class SceneNode extends NativeClass {
    /**
     * Maximum amount of lights to be accumulated at once when finding
     * lights for a GeometryNode
     */
    public static int MAX_LIGHTS = 8;

    /**
     * Used as ReferenceFrame while setting the relative frame
     * of reference of a SceneNode
     */
    public static final int REFERENCE_FRAME_RELATIVE = 0;
    /**
     * Used as ReferenceFrame while setting the absolute frame
     * of reference of a SceneNode
     */
    public static final int REFERENCE_FRAME_ABSOLUTE = 1;

    /**
     * Created lazily by addController() or getControllers(). Null means the node has no
     * controllers, and every reader checks for that.
     */
    private List<NodeController> mControllers;
    /**
     * Java copy of the child list. getChildCount() and getChild() read only this list, so every
     * add and remove below changes it and the native list at the same position, keeping indexes
     * aligned.
     */
    private ArrayList<SceneNode> mChildren = new ArrayList<SceneNode>();
    /**
     * Null until the first setProperty(); readers treat null as "no properties".
     */
    private Map<Integer, Object> mProperties = null;

    protected SceneNode(long handle) {
        // Wraps an existing native node without setting a name.
        super(handle);
    }

    /**
     * Construct a SceneNode
     */
    public SceneNode() {
        this("");
    }

    /**
     * Constructs a named SceneNode
     * @param name The name of the node
     */
    public SceneNode(String name) {
        this(alloc());
        setName(name);
    }

    private native static long alloc();

    @Override
    public void release() {
        // Releases only this node and leaves the children alone; releaseNode() releases the whole
        // subtree.
        super.release();
    }

    /**
     * This method causes a child of the node to be added to the
     * node at a given index, the previously added children count
     * must be larger than the index. The index must be within
     * interval: [0, previous child count]
     * @param index The index to add the node at
     * @param child The child node
     */
    private native void _addChild(int index, SceneNode child);

    /**
     * This method causes a child to be added to the node. It
     * will be added to the end of this node's children.
     * @param child The node to add
     */
    private native void _addChild(SceneNode child);

    /**
     * Removes a node. The node at index is removed from the children.
     * The index must be within interval: [0, previous child count
     * - 1]
     * @param index The index at which the node should be removed
     */
    private native void _removeChild(int index);

    /**
     * Removes a node. If the child is found it is removed from the
     * children. Only the first instance of the child is
     * considered should all children be removed, keep removing until all children are removed.
     * @param child Child to remove
     */
    private native void _removeChild(SceneNode child);

    /**
     * Causes the scene to be updated, if dirty, due to
     * transformation changes or node reordering. The Renderer will
     * not draw any nodes that have not be updated. No nodes
     * may be altered after this method, otherwise render
     * exceptions may occur.
     * @param applicationTime The system time. Constantly evolving time used for animations.
     * @param applicationStep The resolution of the time. Slower systems requires larger step.
     */
    public native void nativeUpdateScene(long applicationTime, float applicationStep);

    /**
     * Explicitly release() all nodes in the subtree rooted with this node. Has no effect if the
     * node is already released.
     */
    public void releaseNode() {
        // The isReleased() check makes repeated calls a no-op. Children are released depth first,
        // before this node. Released children stay in mChildren, so the loop bound does not change
        // while it runs.
        if (!isReleased()) {
            for (int i = 0; i < getChildCount(); ++i) {
                getChild(i).releaseNode();
            }
            release();
        }
    }

    /**
     * Causes the scene to be updated, using the default methods. Updates to
     * node transforms, visibility, bounding volumes and adding or removing
     * nodes may make the scene to be flagged dirty which commands it to be
     * updated before rendering. Only nodes in the subtree of a RendererNode
     * which are flagged as dirty are updated.
     * @param applicationTime The system time. Constantly evolving time used for animations.
     * @param applicationStep The resolution of the time. Slower systems requires larger step.
     */
    public void updateScene(long applicationTime, float applicationStep) {
        // The child count is read once, so a child added during this pass is first updated on the
        // next call.
        int size = getChildCount();
        boolean visible = isVisible();

        // A hidden node skips its whole subtree, including its own controllers, which do not
        // advance while it is hidden.
        if (!visible) {
            // Don't update children or controllers. Return now.
            return;
        }

        // Children are updated before this node's controllers, so each visible subtree is updated
        // bottom-up.
        for (int i = 0; i < size; i++) {
            getChild(i).updateScene(applicationTime, applicationStep);
        }

        update(applicationTime, applicationStep);
        updateControllers(applicationTime, applicationStep);
    }

    /**
     * Called on every scene update of a visible node, after its children and before its
     * controllers. Nodes that animate themselves override it; a plain node does nothing here.
     *
     * @param applicationTime The system time.
     * @param applicationStep The resolution of the time.
     */
    protected void update(long applicationTime, float applicationStep) {
    }

    /**
     * @param name the name to set for the node
     */
    public native void setName(String name);

    /**
     * Sets whether the node should automatically set the bounding
     * volume to an axis aligned bounding box encompassing the node's
     * children. For a GeometryNode, that means the bounding volume of the
     * underlying mesh. The bounding volume will be recalculated every time
     * the child node list changes for both GeometryNode and SceneNode.
     * @param autoBoundingVolume Boolean that indicates whether to enable automatic bounding
     * volume calculation.
     */
    public native void setAutoBoundingVolume(boolean autoBoundingVolume);

    /**
     * Sets the bounding volume for the node. Deactivates any automatic boundingvolume
     * calculations, if activated.
     * @param boundingVolume A finite BoundingVolume representing the local bounding volume
     * of the node, and its children (if any).
     */
    public native void setBoundingVolume(BoundingVolume boundingVolume);

    /**
     * Gets the number of children attached to this node
     * @return The number of children attached to this node
     */
    public int getChildCount() {
        return mChildren.size();
    }

    /**
     * Gets a specific child
     * @param index The index of the child
     * @return The child at the specified index
     */
    public SceneNode getChild(int index) {
        return mChildren.get(index);
    }

    /**
     * Adds a child to the reference of the node. Multiple references
     * of the same node to the same parent is not allowed. If the
     * child is already assigned to a parent it will be removed from
     * that parent, too. If the child equals the parent an
     * IllegalArgumentException is thrown
     * @param child The child to add into the reference
     */
    public void addChild(SceneNode child) {
        // Appends to the end of both the Java and the native list, so the child has the same index
        // in each. The native call also detaches the child from any previous parent, so the child
        // is dropped from that parent's Java list too.
        SceneNode parent = child.getParent();
        _addChild(child);
        if (parent != null) {
            parent.mChildren.remove(child);
        }
        mChildren.add(child);
    }

    /**
     * Adds a child at the given index of this node's list of children.
     * @param index node index
     * @param child The child to add into the reference
     */
    public void addChild(int index, SceneNode child) {
        // The index must be in [0, getChildCount()]. Outside that range ArrayList.add throws
        // IndexOutOfBoundsException before the native list is touched.
        mChildren.add(index, child);
        _addChild(index, child);
    }

    /**
     * Removes the child from the scene graph. Only the first
     * instance is considered should all children be removed, keep
     * removing until all children are removed.
     * @param child The child to remove
     */
    public void removeChild(SceneNode child) {
        // List.remove(Object) drops only the first matching element and does nothing if child is
        // absent, matching the native rule of removing one instance.
        _removeChild(child);
        mChildren.remove(child);
    }

    /**
     * Removes the node at <b>index</b> from the children
     * @param index The node to remove at <b>index</b>
     */
    public void removeChild(int index) {
        // An int argument selects List.remove(int), so this removes by position, not by value. The
        // index must be in [0, getChildCount() - 1].
        _removeChild(index);
        mChildren.remove(index);
    }

    /**
     * Adds the specified controller to the list of controllers. Controlers are updated in the order
     * they were added. Please note that it is possible for the same controller to be added several
     * times, and will then be added once for each time it was added.
     * @param controller the NodeController to be added
     */
    public void addController(NodeController controller) {
        // There is no duplicate check. A controller added twice is updated twice per pass and must
        // be removed twice.
        if (mControllers == null) {
            mControllers = new ArrayList<NodeController>();
        }

        mControllers.add(controller);
    }

    /**
     * Returns the list of controllers
     * @return A list of NodeControllers of this node
     */
    public List<NodeController> getControllers() {
        // Never returns null. The returned list is the live one, so adding or removing through it
        // changes which controllers run.
        if (mControllers == null) {
            mControllers = new ArrayList<NodeController>();
        }

        return mControllers;
    }

    /**
     * See whether this controller is amongst the controllers
     * @param controller the NodeController to be checked
     * @return true if the controller was listed; otherwise false
     */
    public boolean hasController(NodeController controller) {
        if (mControllers == null) {
            return false;
        }

        return mControllers.contains(controller);
    }

    /**
     * Removes the specified controller from the list of controllers
     * @param controller NodeController to be removed. Be aware of the fact, that if the node
     * has been added several times, to remove it as many times before all instances are removed
     * @return true if the controller was removed; if not, the controller was not found
     */
    public boolean removeController(NodeController controller) {
        if (mControllers == null) {
            return false;
        }

        // Removes only the first occurrence; returns false if the controller is absent.
        return mControllers.remove(controller);
    }

    /**
     * Removes all the controllers from the node...
     */
    public void removeAllControllers() {
        if (mControllers == null) {
            return;
        }

        // Empties the list but keeps it allocated.
        mControllers.clear();
    }

    /**
     * Runs through all controllers for updating the scene graph node
     * @param currentTime The current time
     * @param timeStep Increment of time
     */
    private void updateControllers(long currentTime, float timeStep) {
        // Controllers run in the order they were added.
        if (mControllers == null) {
            return;
        }

        int size = mControllers.size();
        for (int i = 0; i < size; i++) {
            NodeController controller = mControllers.get(i);
            if (!controller.update(this, currentTime, timeStep)) {
                // Controller returned false. Remove it.
                mControllers.remove(i);
                // After remove(i), the next controller has shifted into slot i, so i and size both
                // drop by one to revisit that slot. Example: for [A, B, C] where B returns false
                // at i = 1, the list becomes [A, C], i drops to 0 and size to 2, and the loop then
                // runs C at i = 1.
                --i;
                --size;
            }
        }
    }

    /**
     * Retrieves node name
     * @return The named of the node
     */
    public native String getName();

    /**
     * Retrieve the transform stored of this node
     * @return The transform of this scene graph node
     */
    public native Transform getTransform();

    /**
     * Sets the transform of this node. May cause recalculation of world transforms, bounding
     * volumes and similar values for the children on next display.
     * @param transform The new transform
     */
    public native void setTransform(Transform transform);

    /**
     * Check whether the node is visible or not.
     * @return Return a flag indicating whether the node is visible to the view or not.
     */
    public native boolean isVisible();

    /**
     * Set whether the node is visible to the view or not.
     * @param visible flag indicating whether the node should be visible or not.
     */
    public native void setVisible(boolean visible);

    /**
     * Returns the current parent node of this node
     * @return The parent or null if no parent exists
     */
    private native SceneNode getParent();

    /**
     * Returns the current local BoundingVolume object of the node.
     * @return The current local bounding volume of the node.
     */
    public native BoundingVolume getBoundingVolume();

    /**
     * Returns the current BoundingVolume of the node in world space.
     * @return The current world bounding volume of the node.
     */
    public native BoundingVolume getWorldBoundingVolume();

    /**
     * Returns the current Transform of the node in world space.
     * @return The current world transform of the node.
     */
    public native Transform getWorldTransform();

    /**
     * Set the reference frame used for this node. Available types are relative and absolute.
     * If prior to this call the ReferenceFrame was of type relative, the node's Transform
     * will be directly applied when rendering this node. If prior to this call the ReferenceFrame
     * was of type absolute, the node will disregard its Transform when rendering this node.
     * @param referenceFrame the reference frame used for this node. Valid values are
     * SceneNode.REFERENCE_FRAME_RELATIVE and SceneNode.REFERENCE_FRAME_ABSOLUTE
     * @see SceneNode#REFERENCE_FRAME_ABSOLUTE
     * @see SceneNode#REFERENCE_FRAME_RELATIVE
     */
    public native void setReferenceFrame(int referenceFrame);

    /**
     * Get the reference frame used for this node.
     * @return the reference frame used for this node.
     * @see SceneNode#setReferenceFrame(int)
     */
    public native int getReferenceFrame();

    /**
     * Check if this node is an ancestor to another node
     * @return true if this node is an ancestor of the other node, false otherwise
     */

    public native boolean isAncestor(SceneNode node);

    /**
     * Retrieves the RenderState object of a this SceneNode. Will return
     * null if no render state is present
     * @return The RenderState or null
     */
    public native RenderState getRenderState();

    /**
     * This method is deprecated. If the render state for the Render Graph Node has changed
     * the state is automatically flagged as dirty.
     */
    @Deprecated
    public native void setRenderStateDirty();

    /**
     * Adds a property to a supplied node
     * @param propertyID The ID of the property to be added
     */
    public void setProperty(int propertyID) {
        // Stores the ID with a null value. hasProperty() then returns true, while getProperty()
        // returns null just as it does for an absent ID.
        setProperty(propertyID, null);
    }

    /**
     * Add property
     * @param propertyID ID of the property to be added
     * @param value value to be stored
     */
    public void setProperty(int propertyID, Object value) {
        checkInitProperties();
        // Setting the same ID again replaces the earlier value.
        mProperties.put(propertyID, value);
    }

    /**
     * Removes a property from the node
     * @param propertyID the ID of the property to be removed
     */
    public void removeProperty(int propertyID) {
        // A node that never had a property has no map, so there is nothing to remove.
        if (mProperties != null) {
            mProperties.remove(propertyID);
        }
    }

    /**
     * Returns true if the node contains the supplied property
     * @param propertyID The ID of the property to check for
     * @return True if the node contains the property; otherwise false
     */
    public boolean hasProperty(int propertyID) {
        if (mProperties == null) {
            return false;
        }

        // Uses containsKey, so a property stored with a null value still counts as present.
        return mProperties.containsKey(propertyID);
    }

    /**
     * Returns the value of a property of the node
     * @param propertyID The ID of the property that is desired
     * @return The value stored for the property, or null if the property is
     * not set or was added with no specified value
     */
    public Object getProperty(int propertyID) {
        if (mProperties == null) {
            return null;
        }
        // Returns null both for a missing ID and for an ID stored with null; use hasProperty() to
        // tell them apart.
        return mProperties.get(propertyID);
    }

    /**
     * Lightweight initializing of properties, not needing to be created until a property is
     * added/requested, thus saving memory/system resources.
     */
    private void checkInitProperties() {
        if (mProperties == null) {
            mProperties = new HashMap<Integer, Object>();
        }
    }

    /**
     * Tries to find the camera from this SceneNode by traversing upwards in
     * its scenegraph branch.
     * <P>
     * <B>Note:</B> Bare in mind that, if several cameras are used during the
     * node traversal, its the nearest one found through the upwards traversal
     * that is returned.
     *
     * @return The nearest camera found or <B>null</B> if no camera could be found;
     */
    public Camera findCamera() {
        // The walk starts at this node itself, so a RendererNode finds its own renderer's camera
        // before any ancestor's.
        SceneNode node = this;
        while (node != null) {
            if (node instanceof RendererNode) {
                GraphRenderer graphRenderer = ((RendererNode) node).getRenderer();
                // A RendererNode with no renderer, or whose renderer has no camera, is skipped,
                // and the walk goes on to its parent. The camera comes from the renderer, not from
                // RendererNode.getCamera().
                if (graphRenderer != null && graphRenderer.getCamera() != null) {
                    return graphRenderer.getCamera();
                }
            }
            // The parent comes from native. The walk ends when getParent() returns null at the
            // root.
            node = node.getParent();
        }

        return null;
    }

    /**
     * Checks if a light source has been set to light the SceneNode.
     * @param ls The light source to check for (this value must not be null)
     * @return true if the light source has been set to light this SceneNode,
     *         false otherwise
     */
    public native boolean hasLight(LightSource ls);

    /**
     * Checks if a light source has been set and is turned on for the
     * SceneNode.
     * @param ls The light source to check for (this value must not be null)
     * @return true if the light source has been set and is on for this
     *         SceneNode, false otherwise
     */
    public native boolean isLightOn(LightSource ls);

    /**
     * Adds a new Light to this SceneNode. The Light may not be null.
     * Adding the same light repeatedly will not result in it being added
     * multiple times.
     * @param ls The light source to add
     * @param on false if light is to be turned off
     */
    public native void setLight(LightSource ls, boolean on);

    /**
     * Deletes a Light from the SceneNode. If the provided light is
     * not present, nothing will happen.
     * @param ls The light source to delete
     */
    public native void removeLight(LightSource ls);

    /**
     * Retrieves all lights set for this SceneNode
     * @param res The list to store the lights in
     */
    public native void getLights(List<LightSource> res);

    /**
     * Retrieves all lights set for this SceneNode and its ancestors
     * @param res The list to store the lights in
     */
    public native void getAccumulatedLightSources(List<LightSource> res);

    /**
     * Retrieves all render states set for this SceneNode and its ancestors
     * @return The RenderState object, or <code>null</code> if none are found.
     */
    public native RenderState getAccumulatedRenderState();

    /**
     * Finds the child node with the given node name.
     *
     * @param name The name of the node to search for
     * @return The result
     */
    public native SceneNode findChild(String name);

    /**
     * Overloading the default toString, extending it... Outputs the basic
     * information about the node.
     */
    @Override
    public String toString() {
        String visibility = isVisible() ? "True" : "False";
        return this.getName() + " " + "\n" + "Visible: " + visibility + "\n" + " Local: "
                + this.getTransform().getMatrix().toString() + " \n" + " World: "
                + this.getWorldTransform().getMatrix().toString() + " \n" + " AABB: "
                + this.getBoundingVolume().toString() + " \n"
                + " WorldAABB: " + this.getWorldBoundingVolume().toString();
    }

}
