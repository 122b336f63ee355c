package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.ImageQualityManager;
import com.sonyericsson.album.decoder.PicnicRequestPriority.ManualBurstRequestPriority;
import com.sonyericsson.album.fullscreen.PreviewJobConfigFactory;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Contains all image nodes belonging to a Manual Burst set.
 */
public class ManualBurstSlidingWindow extends SlidingWindow {

    /**
     * This is the number of slots on each side of the current node. With 10, the window holds 10 *
     * 2 + 1 = 21 nodes and the current node sits at index 10.
     */
    private static int HEAD_TAIL_SIZE = 10;

    //The preview priority is different when the index to load is
    // - smaller than the CHANGE_PRIORITY_THRESHOLD_INDEX or
    // - greater or equal than CHANGE_PRIORITY_THRESHOLD_INDEX
    private static int CHANGE_PRIORITY_THRESHOLD_INDEX = 7;

    private final ListSource mListSource;

    /**
     * {@link SlidingWindow#releaseOld()} will not release copied image nodes immediately.
     * This list is to record copied image nodes which will be release later.
     */
    private final List<ImageNode> mReleaseList = new ArrayList<>();

    public ManualBurstSlidingWindow(ListSource listSource) {
        mSize = HEAD_TAIL_SIZE * 2 + 1;
        mNodes = new ImageNode[mSize];
        mNodesCurrentIndex = HEAD_TAIL_SIZE;

        mListSource = listSource;
    }

    /**
     * {@inheritDoc}
     *
     * Not allowed to call on manual Burst sliding window.
     */
    @Override
    public void reconfigure(int maxWidth, int maxHeight, boolean wrap, Set<MediaType> filter) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * {@link SlidingWindow#releaseOld()} doesn't release copied image node.
     * This should be released by {@link ManualBurstSlidingWindow#releaseOld()}
     */
    @Override
    public void moveToNext() {
        // Release the unused head;
        if (mNodes[0] != null) {
            // The dropped head is only queued here. It stays a child until releaseOld() releases
            // and detaches it.
            mReleaseList.add(mNodes[0]);
        }
        // Shift everything one slot toward the head. The emptied tail slot is filled by the next
        // loadUnLoaded().
        for (int i = 0; i < mSize - 1; i++) {
            mNodes[i] = mNodes[i + 1];
        }
        mNodes[mSize - 1] = null;
    }

    /**
     * {@inheritDoc}
     *
     * {@link SlidingWindow#releaseOld()} doesn't release copied image node.
     * This should be released by {@link ManualBurstSlidingWindow#releaseOld()}
     */
    @Override
    public void moveToPrev() {
        // Release the unused tail;
        if (mNodes[mSize - 1] != null) {
            mReleaseList.add(mNodes[mSize - 1]);
        }

        // Copy from the end backwards so each element is moved before its slot is overwritten.
        for (int i = mSize - 2; i > -1; i--) {
            mNodes[i + 1] = mNodes[i];
        }
        mNodes[0] = null;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Also release the copied image nodes in {@link #mReleaseList}</p>
     */
    @Override
    public void releaseContent() {
        // Queued nodes are no longer in mNodes, so they are released here before the superclass
        // call.
        releaseOld();
        super.releaseContent();
    }

    /**
     * {@inheritDoc}
     *
     * <p>Also release the copied image nodes in {@link #mReleaseList}</p>
     */
    @Override
    public void releaseOld() {
        // Each queued node is released and detached once, and clearing the list afterwards keeps a
        // later call from touching it again.
        for (ImageNode unusedNode : mReleaseList) {
            unusedNode.releaseImage();
            removeChild(unusedNode);
        }
        mReleaseList.clear();
    }

    /**
     * {@inheritDoc}
     *
     * Not allowed to use Multi-image on the Manual Burst sliding window.
     */
    @Override
    public boolean createMultiImage() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * Not allowed to use Multi-image on the Manual Burst sliding window.
     */
    @Override
    public void showMultiImage() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * Not allowed to use Multi-image on the Manual Burst sliding window.
     */
    @Override
    public void removeMultiImage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the current image from the list source.
     */
    private ImageNode getCurrentImage() {
        return mListSource.getCurrentImage(getMaxWidth(), getMaxHeight());
    }

    /**
     * Gets the image before the given node from the list source, without wrapping.
     */
    private ImageNode getPrevImage(ImageNode curImageNode) {
        // The call never wraps at the ends of the list, and a null filter means no media-type
        // filtering.
        return mListSource.getPrevImage(curImageNode, getMaxWidth(), getMaxHeight(), false, null);
    }

    /**
     * Gets the image after the given node from the list source, without wrapping.
     */
    private ImageNode getNextImage(ImageNode curImageNode) {
        return mListSource.getNextImage(curImageNode, getMaxWidth(), getMaxHeight(), false, null);
    }

    /**
     * Loads the display contents of all children, if the images are not loaded.
     */
    @Override
    public void loadUnLoaded() {
        // Ring i from the current node gets level i - 1. Levels 0 to 6 (rings 1 to 7) load at
        // priority 3, and rings 8 to 10 load at the default priority 2. The current node loads at
        // 4.
        int priorityLevel = 0;
        ImageNode nextImageNode;
        ImageNode currentNode = mNodes[mNodesCurrentIndex];
        ImageNode prevImageNode;
        if (currentNode == null) {
            currentNode = getCurrentImage();
            if (currentNode == null) {
                Logger.e("Failed to load current image.");
                // Neighbours are found relative to the current node, so nothing else loads without
                // it.
                return;
            }
            mNodes[mNodesCurrentIndex] = currentNode;

            loadPreview(currentNode, ManualBurstRequestPriority.FULLSCREEN_CURRENT_IMAGE);
            currentNode.setVisible(getVisibilityWhenSliding());
            addChild(currentNode);
        }
        nextImageNode = currentNode;
        prevImageNode = currentNode;
        // Next and previous slots are filled in alternation, ring by ring. Nearer nodes on both
        // sides are requested before farther ones.
        for (int i = 1; i <= HEAD_TAIL_SIZE; i ++, priorityLevel ++) {
            nextImageNode = loadNext(priorityLevel, mNodesCurrentIndex + i, nextImageNode);
            prevImageNode = loadPrev(priorityLevel, mNodesCurrentIndex - i, prevImageNode);
        }
    }

    private ImageNode loadNext(int priorityLevel, int index, ImageNode nextImageNode) {
        // This index is past the tail, so the anchor is returned unchanged.
        if (index >= mNodes.length) {
            return nextImageNode;
        }
        if (mNodes[index] == null) {
            // If the list source has no next image, the slot stays empty and the same anchor is
            // used for the following index.
            ImageNode newImageNode = getNextImage(nextImageNode);

            if (newImageNode != null) {
                mNodes[index] = newImageNode;

                if (priorityLevel < CHANGE_PRIORITY_THRESHOLD_INDEX) {
                    loadPreview(newImageNode, ManualBurstRequestPriority.FULLSCREEN_PRELOAD_IMAGE_HIGH);
                } else {
                    loadPreview(newImageNode);
                }
                addChild(newImageNode);
                newImageNode.setVisible(getVisibilityWhenSliding());
                nextImageNode = newImageNode;
            }
        } else {
            // An existing node becomes the new anchor. Its preview is requested again with the
            // priority for its distance.
            nextImageNode = mNodes[index];
            if (priorityLevel < CHANGE_PRIORITY_THRESHOLD_INDEX) {
                loadPreview(nextImageNode, ManualBurstRequestPriority.FULLSCREEN_PRELOAD_IMAGE_HIGH);
            } else {
                loadPreview(nextImageNode);
            }
        }
        return nextImageNode;
    }

    private ImageNode loadPrev(int priorityLevel, int index, ImageNode prevImageNode) {
        if (index < 0) {
            return prevImageNode;
        }
        if (mNodes[index] == null) {
            // If the list source has no previous image, the slot stays empty and the same anchor
            // is used for the following index.
            ImageNode newImageNode = getPrevImage(prevImageNode);
            if (newImageNode != null) {
                mNodes[index] = newImageNode;

                if (priorityLevel < CHANGE_PRIORITY_THRESHOLD_INDEX) {
                    loadPreview(newImageNode, ManualBurstRequestPriority.FULLSCREEN_PRELOAD_IMAGE_HIGH);
                } else {
                    loadPreview(newImageNode);
                }
                addChild(newImageNode);
                newImageNode.setVisible(getVisibilityWhenSliding());
                prevImageNode = newImageNode;
            }
        } else {
            prevImageNode = mNodes[index];
            if (priorityLevel < CHANGE_PRIORITY_THRESHOLD_INDEX) {
                loadPreview(prevImageNode, ManualBurstRequestPriority.FULLSCREEN_PRELOAD_IMAGE_HIGH);
            } else {
                loadPreview(prevImageNode);
            }
        }
        return prevImageNode;
    }

    @Override
    protected void loadPreview(ImageNode imageNode) {
        // Nodes at level 7 and beyond load at this default priority 2.
        loadPreview(imageNode, ManualBurstRequestPriority.FULLSCREEN_PRELOAD_IMAGE_LOW);
    }

    public void loadPreview (ImageNode imageNode, int priority) {
        imageNode.loadPreview(
                ImageQualityManager
                        .getSingleQuality(
                                ImageQualityManager.shouldPreviewWithIQI(
                                        imageNode.getItem().getMimeType())),
                PreviewJobConfigFactory.Type.MANUAL_BURST, priority);
    }

    @Override
    protected boolean getVisibilityWhenSliding() {
        // Nodes added by this window start hidden.
        return false;
    }
}
