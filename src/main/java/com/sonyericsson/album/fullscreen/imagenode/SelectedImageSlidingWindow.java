/*
 * Keeps up to four image nodes in a ring and loads the current one plus its two neighbours, so the
 * user can slide among the first items of an ItemAdapter. The slot number in mNodes is also the
 * adapter position, so slot 2 always holds the item at position 2. init supplies the adapter and
 * the start position; loadUnLoaded then fills the empty slots around the current one. moveToNext
 * and moveToPrev only move the index around the ring. The reconfigure and multi-image operations
 * throw UnsupportedOperationException.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.fullscreen.iqi.IQIManager;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import java.util.Set;

/**
 * A working class for managing image preview during sliding movement
 * among a small, wrapping set of image nodes.
 */
public class SelectedImageSlidingWindow extends SlidingWindow {
    private ItemAdapter mAdapter;

    /**
     * Caps both the array length and the adapter positions that can be reached: with a 10-item
     * adapter, only positions 0 to 3 are ever loaded.
     */
    private static final int IMAGE_NODE_SIZE = 4;
    private final IQIManager mIQIManager;
    private final ImageNodeFactory mImageNodeFactory;

    /**
     * @param iqiManager IQI manager
     * @param imageNodeFactory image node factory
     */
    public SelectedImageSlidingWindow(IQIManager iqiManager, ImageNodeFactory imageNodeFactory) {
        // The array always has IMAGE_NODE_SIZE slots, even for a smaller adapter; slots beyond
        // getSlidingImageSize stay null.
        mNodes = new ImageNode[IMAGE_NODE_SIZE];
        setIsWrapAround(true);
        mIQIManager = iqiManager;
        mImageNodeFactory = imageNodeFactory;
    }

    /**
     * @param adapter AlbumItem list from adapter
     * @param startIndex current index of the adapter
     */
    public void init(ItemAdapter adapter, int startIndex) {
        mAdapter = adapter;
        // The start position is not checked here; loadUnLoaded clamps it to the last reachable
        // slot. init must run before any call that reads mAdapter, including isWrapAround.
        mNodesCurrentIndex = startIndex;
    }

    @Override
    public void reconfigure(int positionCenter, int maxCenter, boolean backward,
            Set<MediaType> multiImageTypes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveToNext() {
        // Only the index moves; loadUnLoaded has to follow to create the neighbours of the new
        // position.
        mNodesCurrentIndex = getNextIndex();
    }

    @Override
    public void moveToPrev() {
        mNodesCurrentIndex = getPrevIndex();
    }

    @Override
    public boolean createMultiImage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showMultiImage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMultiImage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for a position outside the window or for an adapter item that is not an
     * AlbumItem; setupImage then adds nothing.
     */
    private ImageNode getImageNodeInternal(int index) {
        if (0 <= index && index < getSlidingImageSize()) {
            Object item = mAdapter.getItem(index);
            if (item instanceof AlbumItem) {
                ImageNode imageNode = createImageNode((AlbumItem) item, index);
                return imageNode;
            } else {
                return null;
            }
        }
        return null;
    }

    private ImageNode createImageNode(AlbumItem item, int index) {
        // The item identity is narrowed to int for the IQI loader.
        IQITextureLoader iqiTextureLoader = mIQIManager.createLoaderForImage((int) item.getIdentity());
        ImageNode imageNode = mImageNodeFactory.createWithUiDrawableController(item, index,
                getSlidingImageSize(), getMaxWidth(), getMaxHeight(), iqiTextureLoader);

        return imageNode;
    }

    @Override
    protected boolean getVisibilityWhenSliding() {
        // Newly created nodes are added hidden, whatever their slot.
        return false;
    }

    @Override
    public ImageNode getNext() {
        // In wrap mode the next node is the following slot in the ring: with a window of 4 and
        // current slot 3 it is slot 0. Without wrap it falls back to the base array lookup.
        if (isWrapAround()) {
            int nextIndex = getNextIndex();
            ImageNode next = mNodes[nextIndex];
            return next;
        } else {
            return super.getNext();
        }
    }

    @Override
    public ImageNode getPrev() {
        if (isWrapAround()) {
            int prevNodeIndex = getPrevIndex();
            ImageNode prev = mNodes[prevNodeIndex];
            return prev;
        } else {
            return super.getPrev();
        }
    }

    @Override
    public void loadUnLoaded() {
        // Clamps a position left past the end after the adapter shrank: with 2 items and index 3
        // the index becomes 1. With an empty adapter it becomes -1, and the range check in
        // loadImage then skips every slot.
        if (getSlidingImageSize() <= mNodesCurrentIndex) {
            mNodesCurrentIndex = getSlidingImageSize() - 1;
        }

        loadCurrentImage();
        loadPrevImage();
        loadNextImage();
    }

    @Override
    public void releaseOld() {
        // nothing to release; at most IMAGE_NODE_SIZE nodes are held
    }

    private void loadCurrentImage() {
        loadImage(mNodesCurrentIndex);
    }

    private void loadPrevImage() {
        int prevNodeIndex = getPrevIndex();
        loadImage(prevNodeIndex);
    }

    private void loadNextImage() {
        int nextNodeIndex = getNextIndex();
        loadImage(nextNodeIndex);
    }

    private void loadImage(int targetNodeCurrentIndex) {
        if (0 <= targetNodeCurrentIndex && targetNodeCurrentIndex < getSlidingImageSize()) {
            // Filled slots are kept, so repeated calls only fill gaps; releaseContent empties the
            // slots, which lets loadNodes rebuild them all.
            if (mNodes[targetNodeCurrentIndex] != null) {
                return;
            }

            ImageNode imageNode = getImageNodeInternal(targetNodeCurrentIndex);
            setupImage(targetNodeCurrentIndex, imageNode);
        }
    }

    private void setupImage(int targetNodeCurrentIndex, ImageNode imageNode) {
        if (imageNode == null) {
            return;
        }

        // The node is stored in its slot before its preview is requested and it is attached to the
        // scene.
        mNodes[targetNodeCurrentIndex] = imageNode;
        loadPreview(imageNode);

        addChild(imageNode);

        boolean isVisible = getVisibilityWhenSliding();
        imageNode.setVisible(isVisible);
    }

    @Override
    protected boolean isWrapAround() {
        // Wrapping needs at least two items. With one item, prev is -1 and next is 1, both out of
        // range. With two items, prev and next are the same slot.
        return super.isWrapAround() && (mAdapter.getSize() > 1);
    }

    private int getSlidingImageSize() {
        return Math.min(mAdapter.getSize(), IMAGE_NODE_SIZE);
    }

    private int getPrevIndex() {
        int prevNodeIndex = mNodesCurrentIndex - 1;
        if (isWrapAround()) {
            if (prevNodeIndex < 0) {
                // Example: window 4 and current 0 give prev 3.
                prevNodeIndex = getSlidingImageSize() - 1;
            }
        }
        return prevNodeIndex;
    }

    private int getNextIndex() {
        int nextIndex = mNodesCurrentIndex + 1;
        if (isWrapAround()) {
            if (nextIndex >= getSlidingImageSize()) {
                nextIndex = 0;
            }
        }
        return nextIndex;
    }

    @Override
    public int getSize() {
        // Reports the window size, not the inherited mSize.
        return getSlidingImageSize();
    }
}
