/*
 * Keeps a fixed array of image nodes around the current item, with tail slots for earlier items,
 * the current item at index tail, and head slots for later items. moveToNext and moveToPrev shift
 * the array one step. The node pushed off one end is queued in mReleaseList, and the slot at the
 * other end is left null. loadUnLoaded then fills null slots outward from the current node by
 * asking the source for the image before or after its neighbour. releaseOld frees the queued
 * nodes. A separate multi-image node can be swapped into the current slot and swapped back out.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Sliding window implementation that maintain a list of underlying data
 * source.
 */
public class FullscreenSlidingWindow extends SlidingWindow {

    private static final int CURRENT_SIZE = 1;
    private static final boolean DEFAULT_VISIBILITY_WHEN_SLIDING = true;
    /**
     * Nodes shifted out of the window wait here until releaseOld runs; releaseContent also calls
     * it.
     */
    private final List<ImageNode> mReleaseList = new ArrayList<ImageNode>();
    private ImageNode mMultiImageNode;
    private final ListSource mSource;
    private int mTailSize;
    private int mHeadSize;
    private Set<MediaType> mExcludeMediaTypes;
    private final MultiImageCreator mMultiImageCreator;
    private final ItemAdapterHolder mItemAdapterHolder;
    /**
     * An empty set used when null is passed, so no media type is excluded.
     */
    private static final Set<MediaType> sDefaultExcludedMediaTypes = EnumSet
            .noneOf(MediaType.class);

    /**
     * Creates a SlidingWindow backed by the specified source. The window holds
     * N = tail + head + 1 (for the current image) nodes and the current image
     * is placed at index tail. See {@link #moveToNext()} and {@link #moveToPrev()}.
     *
     * @param source The underlying list source.
     * @param tail Number of tail (previous) items.
     * @param head Number of head (next) items.
     * @param wrapAround Whether the list should wrap around or not.
     * @param excludeMediaTypes the exclude media types set.
     * @param multiImageCreator The creator class for multi image nodes.
     * @param itemAdapterHolder The holder of item adapters for multi view.
     */
    public FullscreenSlidingWindow(final ListSource source, final int tail, final int head,
            final boolean wrapAround, final Set<MediaType> excludeMediaTypes,
            final MultiImageCreator multiImageCreator,
            final ItemAdapterHolder itemAdapterHolder) {
        super();
        // For example, tail 2 and head 3 give 6 slots, with the current node at index 2.
        final int size = tail + CURRENT_SIZE + head;
        mSource = source;
        mSize = size;
        mTailSize = tail;
        mHeadSize = head;
        mNodes = new ImageNode[size];
        mNodesCurrentIndex = tail;
        setIsWrapAround(wrapAround);

        mExcludeMediaTypes = excludeMediaTypes == null
                ? sDefaultExcludedMediaTypes : excludeMediaTypes;

        mMultiImageCreator = multiImageCreator;
        mItemAdapterHolder = itemAdapterHolder;
    }

    @Override
    public void reconfigure(
            final int tail, final int head, final boolean wrapAround,
            final Set<MediaType> excludeMediaTypes) {
        final int size = tail + CURRENT_SIZE + head;
        final ImageNode[] newNodes = new ImageNode[size];
        // The current node is moved into the new array and taken out of the old one before
        // releaseContent, so it carries over rather than being left in an old slot.
        final ImageNode currentNode = mNodes[mNodesCurrentIndex];
        newNodes[tail] = currentNode;
        mNodes[mNodesCurrentIndex] = null;
        releaseContent();

        mNodes = newNodes;
        mNodesCurrentIndex = tail;
        mSize = size;
        mTailSize = tail;
        mHeadSize = head;
        setIsWrapAround(wrapAround);
        mExcludeMediaTypes = excludeMediaTypes == null
                ? sDefaultExcludedMediaTypes : excludeMediaTypes;

        // Fills every slot of the resized window except the carried-over current node.
        loadUnLoaded();
    }

    @Override
    public void moveToNext() {
        // For example, with size 3, [A,B,C] becomes [B,C,null] and A is queued. The current index
        // now holds C, and loadUnLoaded must run to fill the last slot.
        if (mNodes[0] != null) {
            mReleaseList.add(mNodes[0]);
        }
        for (int i = 0; i < mSize - 1; i++) {
            mNodes[i] = mNodes[i + 1];
        }
        mNodes[mSize - 1] = null;
    }

    @Override
    public void moveToPrev() {
        if (mNodes[mSize - 1] != null) {
            mReleaseList.add(mNodes[mSize - 1]);
        }
        // Copies from the top down so that each node is moved before its slot is overwritten.
        for (int i = mSize - 2; i > -1; i--) {
            mNodes[i + 1] = mNodes[i];
        }
        mNodes[0] = null;
    }

    @Override
    public void releaseContent() {
        releaseOld();
        super.releaseContent();
        if (mMultiImageNode != null) {
            mMultiImageNode.releaseImage();
            mMultiImageNode = null;
        }
    }

    @Override
    public boolean createMultiImage() {
        // Returns true if a node already exists. Returns false when there is no adapter for the
        // current file or its adapter is closed.
        if (mMultiImageNode != null) {
            return true;
        }
        final String fileUri = getCurrent().getItem().getFileUri();
        final ItemAdapter itemAdapter = mItemAdapterHolder.getItemAdapter(fileUri);
        if (itemAdapter == null) {
            return false;
        }
        if (itemAdapter.isClosed()) {
            return false;
        }

        mMultiImageNode = mMultiImageCreator.createMultiImageNode(
                getMaxWidth(), getMaxHeight(), itemAdapter);

        return true;
    }

    @Override
    public void showMultiImage() {
        // The replaced current node loses focus, is released and is detached from the scene. Its
        // slot then holds the multi-image node.
        if (mMultiImageNode != null && getCurrent() != mMultiImageNode) {
            getCurrent().onItemFocusLost();
            getCurrent().releaseImage();
            removeChild(getCurrent());

            mNodes[mNodesCurrentIndex] = mMultiImageNode;
            addChild(mMultiImageNode);
        }
    }

    @Override
    public void removeMultiImage() {
        if (mMultiImageNode != null && getCurrent() == mMultiImageNode) {
            // A fresh current image is fetched from the source, because showMultiImage released
            // the node it replaced.
            mNodes[mNodesCurrentIndex] = getCurrentImage();
            addChild(getCurrent());
            removeChild(mMultiImageNode);
            mMultiImageNode.releaseImage();
            mMultiImageNode = null;
        }
    }

    @Override
    public void loadUnLoaded() {
        // The current slot is filled first; the loops below use it as the base for their neighbour
        // lookups.
        ImageNode currNode = mNodes[mNodesCurrentIndex];

        if (currNode == null) {
            currNode = getCurrentImage();
            mNodes[mNodesCurrentIndex] = currNode;

            // With no current image, no neighbours can be found, so the method stops with every
            // slot still empty.
            if (currNode == null) {
                Logger.e("Failed to load current image.");
                return;
            }
            loadPreview(currNode);
            currNode.setVisible(getVisibilityWhenSliding());
            addChild(currNode);
        }

        ImageNode currNodeLoop = currNode;
        // Walks backwards from the current node. If the source returns null, the slot stays empty
        // and the base is unchanged. For example, with tail 2 and no earlier item, slots 1 and 0
        // both stay null.
        for (int i = 0, j = mNodesCurrentIndex - 1; i < mTailSize && j >= 0; i++, j--) {
            if (mNodes[j] == null) {
                final ImageNode prevMedia = getPrevImage(currNodeLoop);
                if (prevMedia != null) {
                    mNodes[j] = prevMedia;
                    loadPreview(prevMedia);
                    addChild(prevMedia);
                    prevMedia.setVisible(getVisibilityWhenSliding());
                    currNodeLoop = prevMedia;
                }
            } else {
                currNodeLoop = mNodes[j];
            }
        }

        currNodeLoop = currNode;
        // Mirrors the tail loop forward through the head slots; j is also bounded by the array
        // length.
        for (int i = 0, j = mNodesCurrentIndex + 1; i < mHeadSize && j < mNodes.length; i++, j++) {
            if (mNodes[j] == null) {
                final ImageNode nextMedia = getNextImage(currNodeLoop);
                if (nextMedia != null) {
                    mNodes[j] = nextMedia;
                    loadPreview(nextMedia);
                    addChild(nextMedia);
                    nextMedia.setVisible(getVisibilityWhenSliding());
                    currNodeLoop = nextMedia;
                }
            } else {
                currNodeLoop = mNodes[j];
            }
        }
    }

    private ImageNode getCurrentImage() {
        return mSource.getCurrentImage(getMaxWidth(), getMaxHeight());
    }

    private ImageNode getPrevImage(final ImageNode baseImage) {
        return mSource.getPrevImage(baseImage, getMaxWidth(), getMaxHeight(), isWrapAround(),
                mExcludeMediaTypes);
    }

    private ImageNode getNextImage(final ImageNode baseImage) {
        return mSource.getNextImage(baseImage, getMaxWidth(), getMaxHeight(), isWrapAround(),
                mExcludeMediaTypes);
    }

    @Override
    protected boolean getVisibilityWhenSliding() {
        return DEFAULT_VISIBILITY_WHEN_SLIDING;
    }

    @Override
    public void releaseOld() {
        for (ImageNode old : mReleaseList) {
            // The adapter for each released node is dropped by its file URI before the node's
            // image is released and the node is detached.
            mItemAdapterHolder.removeItemAdapter(old.getItem().getFileUri());
            old.releaseImage();
            removeChild(old);
        }
        // Cleared so that the same node is not released twice on a later call.
        mReleaseList.clear();
    }
}
