/*
 * Base scene node that holds an array of ImageNode slots around a current index; subclasses share
 * it through the protected mNodes, mNodesCurrentIndex and mSize fields. Subclasses fill the slots
 * in loadUnLoaded and decide how the index moves. The base class gives non-wrapping neighbour
 * lookup and operations on every non-null slot: release, resize and focus. Bounds stored by
 * setItemBounds are read by subclasses when they create nodes. loadPreview picks a
 * low-quality-only preview when that flag is set.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.SceneNode;

import java.util.Set;

public abstract class SlidingWindow extends SceneNode {
    protected int mNodesCurrentIndex;
    protected ImageNode[] mNodes;
    protected int mSize;

    private boolean mLoadLowQualityPreviewOnly;
    private boolean mIsWrapAround;

    private float mMaxWidth;
    private float mMaxHeight;

    public abstract void reconfigure(int positionCenter, int maxCenter, boolean backward, Set<MediaType> multiImageTypes);

    public abstract void moveToNext();

    public abstract void moveToPrev();

    public abstract boolean createMultiImage();

    public abstract void showMultiImage();

    public abstract void removeMultiImage();

    protected abstract boolean getVisibilityWhenSliding();

    public abstract void loadUnLoaded();

    public abstract void releaseOld();

    /**
     * Expects the index to lie inside the array; gives null while the current slot is unloaded.
     */
    public ImageNode getCurrent() {
        return mNodes[mNodesCurrentIndex];
    }

    public boolean hasNext() {
        // Goes through getNext, so a subclass's wrapping override decides the result.
        ImageNode next = getNext();
        return next != null;
    }

    public boolean hasPrev() {
        ImageNode prev = getPrev();
        return prev != null;
    }

    public ImageNode getNext() {
        // Without wrapping, the last slot has no next: with 4 slots and index 3 this returns null.
        if (mNodes.length > mNodesCurrentIndex + 1) {
            return mNodes[mNodesCurrentIndex + 1];
        }
        return null;
    }

    public ImageNode getPrev() {
        if (mNodesCurrentIndex > 0) {
            return mNodes[mNodesCurrentIndex - 1];
        }
        return null;
    }

    public int getSize() {
        // mSize is never written in this class; subclasses set it or override getSize.
        return mSize;
    }

    public ImageNode getImageNode(int index) {
        return mNodes[index];
    }

    public void releaseContent() {
        for (int i = 0; i < mNodes.length; i++) {
            if (mNodes[i] != null) {
                // Releases the image, then detaches the node, then empties the slot, so a later
                // loadUnLoaded sees the slot as unloaded and recreates it.
                mNodes[i].releaseImage();
                removeChild(mNodes[i]);
                mNodes[i] = null;
            }
        }
    }

    public void setItemBounds(float maxWidth, float maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void resizeItemBounds(float maxWidth, float maxHeight) {
        // The stored bounds are updated first, so nodes created later use them too; existing nodes
        // are then resized in place.
        setItemBounds(maxWidth, maxHeight);
        for (int i = 0; i < mNodes.length; i++) {
            if (mNodes[i] != null) {
                mNodes[i].resizeBounds(maxWidth, maxHeight);
            }
        }
    }

    protected float getMaxWidth() {
        return mMaxWidth;
    }

    protected float getMaxHeight() {
        return mMaxHeight;
    }

    public void updateFocus() {
        for (int i = 0; i < mNodes.length; i++) {
            if (mNodes[i] != null) {
                mNodes[i].updateFocus();
            }
        }
    }

    public void setLoadLowQualityPreviewOnly(boolean onlyLowQuality) {
        mLoadLowQualityPreviewOnly = onlyLowQuality;
    }

    protected boolean isLoadLowQualityPreviewOnly() {
        return mLoadLowQualityPreviewOnly;
    }

    protected void setIsWrapAround(boolean isWrapAround) {
        mIsWrapAround = isWrapAround;
    }

    protected boolean isWrapAround() {
        return mIsWrapAround;
    }

    protected void loadPreview(ImageNode imageNode) {
        if (isLoadLowQualityPreviewOnly()) {
            imageNode.loadPreviewOnly(ImageNode.sSequencePlaybackQuality);
        } else {
            imageNode.loadPreview();
        }
    }

    /**
     * Reload all nodes in cache, keeping the same index for the current node.
     */
    public void loadNodes() {
        // The release has to come first, because loadUnLoaded only fills null slots and would
        // otherwise reload nothing.
        releaseContent();
        loadUnLoaded();
    }

    /**
     * Reload all nodes, keeping the same preview bitmap if it was in a loaded state.
     */
    public void reloadNodes() {
        ImageNode node = mNodes[mNodesCurrentIndex];
        if (node != null && node.hasVisibleContent()) {
            // The preview of the old current node is held across loadNodes and dropped by
            // Ref.decRef once the new current node has requested its preview.
            TextureRef preview = node.getSharedPreview();
            loadNodes();
            node = mNodes[mNodesCurrentIndex];
            if (preview != null && node != null) {
                loadPreview(node);
            }
            Ref.decRef(preview);
        } else {
            loadNodes();
        }
    }
}
