/*
 * Shows a list of image uris as a centered grid of square items inside a vertical scroll view, and
 * decodes images only for a window of rows near the scroll position. Every item view sits in one
 * FrameLayout at coordinates computed in onLayout, while a dummy view sized in onMeasure gives
 * that container the height of the whole grid. Scrolling moves the window through updateWindow,
 * which cancels and recycles rows leaving it and asks the ImageLoader for rows entering it;
 * finished loads come back through onImageLoaded. Tapping an item marks it and shows its remove
 * button. Removing it reorders the children, loads the item that shifts into the window's end, and
 * animates the remaining items into their new slots on the next layout.
 */
package com.sonyericsson.album.online.upload.image;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.util.BaseAnimatorListener;
import com.sonyericsson.album.online.upload.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scrolling layout showing images in a grid. Only the images in a window of
 * rows around the visible area are loaded.
 *
 */
public class ImageUploadLayout extends ScrollView implements ImageLoader.ImageLoaderListener {

    /**
     * Half the height, in rows, of the window of rows whose images are kept loaded.
     */
    private static final int HALF_WINDOW_SIZE = 5;

    /**
     * Number of rows loaded at once; with HALF_WINDOW_SIZE at 5 the window spans 10 rows.
     */
    private static final int WINDOW_SIZE = 2 * HALF_WINDOW_SIZE;

    /**
     * Gap in pixels between items and between the grid and the container edges, read once from the
     * standard_margin dimension.
     */
    private final float MARGIN;

    /**
     * Sole child of the scroll view; it holds every item view plus the dummy view, each placed by
     * absolute position.
     */
    private final FrameLayout mScrollContainer;

    /**
     * One params object shared by every item view, so setting its width and height in onMeasure
     * resizes all items at once; it stays 0 by 0 until the first measure.
     */
    private final LayoutParams mLayoutParams;

    /**
     * Size of the dummy view, recomputed in each onMeasure to match the full grid height.
     */
    private LayoutParams mDummyViewLayoutParams;

    /**
     * Empty view kept first in the child order; its only role is to give the container the grid's
     * full height so the scroll view can scroll.
     */
    private final View mDummyView;

    /**
     * Set by deleteItem so the next onLayout animates items into their new slots, and read by
     * onMeasure to decide whether a last remaining item needs pre-scaling; cleared at the end of
     * that layout pass.
     */
    private boolean mItemDeleted = false;

    /**
     * First row of the loaded window; rows mOldTopRow through mOldTopRow + WINDOW_SIZE - 1 have
     * images loading or loaded.
     */
    private int mOldTopRow = 0;

    /**
     * Row nearest the top of the viewport at the last window update, so updateWindow runs only
     * when this row changes.
     */
    private int mOldCenterRow = 0;

    /**
     * Side length of each square item in pixels, as last computed in onMeasure.
     */
    private int mItemSize;

    /**
     * Decode bound for every image load; it is set only in setImageList, from the screen size
     * rather than the measured view.
     */
    private int mMaxItemSize;

    /**
     * 3 in landscape and 2 in portrait, fixed at construction; a single item is still laid out in
     * one column.
     */
    private int mColumns;

    /**
     * Holders in display order; an item's grid slot follows from its index and the column count,
     * so removing one shifts every later item back one slot.
     */
    private final ArrayList<ViewHolder> mViewList;

    /**
     * Single instance reused for whichever item currently shows its remove button.
     */
    private final RemoveClickListener mRemoveClickListener = new RemoveClickListener();

    /**
     * Single instance rebound through initInstance before each use, so it only reloads the holder
     * bound most recently.
     */
    private final ImageAnimatorListener mImageListener = new ImageAnimatorListener();

    private ImageDeletedListener mImageDeletedListener;

    /**
     * Per-column insertion positions used while zSortChilds rebuilds the child order.
     */
    private int[] mIndexes;
    /**
     * Issues every image load made by this layout; results come back to onImageLoaded.
     */
    private final ImageLoader mImageLoader;

    /**

     * Callback for ImageUploadLayout image removal.
     *
     */
    public interface ImageDeletedListener {
        /**
         * Callback with uri of deleted image
         *
         * @param image uri of deleted image
         */
        public void onImageDeleted(Uri image);
    }

    /**
     * Simple viewholder class for our views containing extra information
     * related to the view.
     *
     */
    static class ViewHolder {

        View view;
        /**
         * Target position in container coordinates, rounded to whole pixels in onLayout.
         */
        float wanted_x;
        float wanted_y;
        Uri imageUri;
        ImageView imageView;
        View removeBtn;
        View brokenImage;
        /**
         * Pending load, or null once a result has arrived; a null or canceled task lets
         * startImageLoading issue a new one.
         */
        public ImageLoader.ImageLoadTask task;
        /**
         * True while this item shows its remove button; at most one holder has it set, because the
         * item click listener clears it on all others.
         */
        protected boolean markedForDeletion;

        /**
         * Looks up the image, remove button and broken image marker by id inside the item layout,
         * so the layout must contain all three.
         */
        public ViewHolder(View itemLayout, Uri uri, float wanted_x, float wanted_y) {
            view = itemLayout;
            this.wanted_x = wanted_x;
            this.wanted_y = wanted_y;
            imageUri = uri;
            imageView = (ImageView) itemLayout.findViewById(R.id.image);
            removeBtn = itemLayout.findViewById(R.id.remove_button);
            brokenImage = itemLayout.findViewById(R.id.broken_image);
        }
    }

    /**
     * Reloads an item's image after its resize animation ends, passing the view's current width as
     * both bounds so the bitmap matches the enlarged square.
     */
    private class ImageAnimatorListener extends BaseAnimatorListener {
        private ViewHolder vh;
        private ImageLoader imageLoader;

        /**
         * Binds the holder and loader and returns this, so the call can be passed straight in as
         * the animation listener.
         */
        public ImageAnimatorListener initInstance(ViewHolder vh, ImageLoader imageLoader) {
            this.vh = vh;
            this.imageLoader = imageLoader;
            return this;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Does nothing if initInstance was never called.
            if (vh != null && imageLoader != null) {
                vh.task = imageLoader.loadImage(vh.imageUri,
                    vh.view.getWidth(),
                    vh.view.getWidth(),
                    ImageUploadLayout.this);
            }
        }

    }

    /**
     * Deletes the holder last stored by showRemoveBtn, not one looked up from the clicked view.
     */
    private class RemoveClickListener implements OnClickListener {

        public ViewHolder viewHolder;

        @Override
        public void onClick(View v) {
            deleteItem(viewHolder);
        }
    }

    /**
     * Not supported, always throws IllegalStateException.
     *
     * @param context Context to use
     */
    public ImageUploadLayout(Context context) {
        super(context);
        throw new IllegalStateException("This class is not desigend to be used from xml");
    }

    /**
     * Create scrolling view to show images in columns.
     *
     * @param context Context to use
     * @param imageLoader ImageLoader to use for our images
     */
    public ImageUploadLayout(Context context, ImageLoader imageLoader) {
        super(context);

        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            mColumns = 3;
        } else {
            mColumns = 2;
        }
        mIndexes = new int[mColumns];
        mScrollContainer = new FrameLayout(context);
        // Full width and wrapping height, so the container grows to the dummy view's height.
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mScrollContainer.setLayoutParams(params);
        addView(mScrollContainer);
        mLayoutParams = new FrameLayout.LayoutParams(0, 0);
        mDummyViewLayoutParams = new FrameLayout.LayoutParams(0, 0);
        mDummyView = new View(context);
        // The dummy view shares the container's params only until onMeasure gives it its own.
        mDummyView.setLayoutParams(params);
        mViewList = new ArrayList<ViewHolder>();
        mImageLoader = imageLoader;
        MARGIN = getResources().getDimension(R.dimen.standard_margin);
    }

    /**
     * Set the images to use to this layout
     *
     * @param imageList List of uri to the images we want to display
     */
    public void setImageList(List<Uri> imageList) {
        // getScreenWidth returns the display width in portrait and its height in landscape; it is
        // passed to getItemSize as both width and height, so the single-column case uses it as
        // well.
        int screenWidth = getScreenWidth(getContext());
        int cols = getNumberOfColumns(imageList.size());
        int maxItemsize = getItemSize(screenWidth, screenWidth, cols);
        mMaxItemSize = maxItemsize;

        // Holders are appended to any already in the list, without clearing it; each item starts
        // at 0 by 0 through the shared params until the first measure.
        for (int images = 0; images < imageList.size(); images++) {
            View itemLayout = inflate(getContext(), R.layout.image_layout, null);
            itemLayout.setLayoutParams(mLayoutParams);
            ViewHolder viewHolder = new ViewHolder(itemLayout, imageList.get(images), 0, 0);
            itemLayout.setOnClickListener(mOnItemClickListener);
            mViewList.add(viewHolder);
        }
        // The views only enter the container here, so this must run before they can be laid out.
        zSortChilds();
        // Loads the first WINDOW_SIZE rows, matching mOldTopRow's starting value of 0, or every
        // item when there are fewer.
        for (int row = 0; row < WINDOW_SIZE; row++) {
            for (int col = 0; col < mColumns; col++) {
                int idx = mColumns * row + col;
                if (idx >= mViewList.size()) {
                    // Leaves only the inner loop; later rows give even larger indices and are
                    // skipped the same way.
                    break;
                }
                ViewHolder vh = mViewList.get(idx);
                startImageLoading(vh, maxItemsize, maxItemsize, this);
            }
        }
    }

    @Override
    public void onImageLoaded(Uri key, Bitmap bitmap) {
        // Matching is by reference, so only a holder whose imageUri is the very object passed back
        // as key is updated.
        for (ViewHolder vh : mViewList) {
            if (vh.imageUri == key) {
                vh.brokenImage.setVisibility(View.GONE);
                // A canceled task means the row has left the window; its result is dropped, but
                // the task is still cleared below.
                if (vh.task != null && !vh.task.isCanceled()) {
                    boolean replace;
                    // A drawable already present means the item is visible, so the new bitmap
                    // replaces it without the zoom; after releaseImage the drawable is null and
                    // the view invisible, so a reload zooms in again.
                    if (vh.imageView.getDrawable() != null) {
                        replace = true;
                    } else {
                        replace = false;
                    }

                    // A null bitmap shows the broken image marker instead of an image.
                    if (bitmap != null) {
                        vh.imageView.setImageBitmap(bitmap);
                    } else {
                        vh.brokenImage.setVisibility(View.VISIBLE);
                    }
                    if (!replace) {
                        vh.view.setVisibility(View.VISIBLE);
                        AnimationUtils.zoomViewAnimation(vh.view);
                    }
                }
                // Clearing the task lets startImageLoading issue a new load for this holder later.
                vh.task = null;
            }
        }
    }

    public void setDeleteListener(ImageDeletedListener imageDeletedListener) {
        mImageDeletedListener = imageDeletedListener;
    }

    @Override
    protected void onScrollChanged(int hs, int vs, int oldHS, int oldVS) {
        super.onScrollChanged(hs, vs, oldHS, oldVS);
        // The window changes only when the nearest row changes, not on every pixel of scrolling.
        int center = getCenter(vs);
        if (mOldCenterRow != center) {
            updateWindow(center);
        }
    }

    /**
     * Rounds the scroll offset to the nearest row: with 300 pixel items and a 20 pixel margin,
     * scrollY 500 gives 500 / 320 + 0.5 = 2.06, so row 2.
     */
    private int getCenter(int scrollY) {
        return (int) ((scrollY / (mItemSize + MARGIN)) + 0.5f);
    }

    /**
     * Slides the loaded window to start HALF_WINDOW_SIZE - 1 rows above the center row, so center
     * 6 gives rows 2 to 11; each row that leaves one edge is released and the row entering at the
     * other edge is loaded.
     */
    private void updateWindow(int center) {

        // The loaded window of rows starts one row below center - HALF_WINDOW_SIZE
        int top = center - HALF_WINDOW_SIZE + 1;
        if (top < 0) {
            top = 0;
        }
        // Scrolling down releases row i and loads row i + WINDOW_SIZE, stopping once that row
        // would not exist, while mOldTopRow still moves to top.
        if (top > mOldTopRow) {
            int rows = getNumberOfRows();
            for (int i = mOldTopRow; i < top && i + WINDOW_SIZE < rows; i++) {
                for (int col = 0; col < mColumns; col++) {
                    releaseImage(mColumns * i + col);
                    loadImage(mColumns * (WINDOW_SIZE + i) + col);
                }
            }
            mOldTopRow = top;
        } else if (top >= 0 && top < mOldTopRow) {
            for (int i = mOldTopRow - 1; i >= top; i--) {
                for (int col = 0; col < mColumns; col++) {
                    releaseImage(mColumns * (WINDOW_SIZE + i) + col);
                    loadImage(mColumns * i + col);
                }
            }
            mOldTopRow = top;
        }
        mOldCenterRow = center;
    }

    /**
     * A removal shifts every later item back one slot, which leaves one new item at the window's
     * end; its index is the last in the window, so top row 0 with 2 columns gives (0 + 10) * 2 - 1
     * = 19.
     */
    private void updateViewWindowAfterDelete() {

        int loadIndex = (mOldTopRow + WINDOW_SIZE) * mColumns - 1;
        if (loadIndex < mViewList.size()) {
            loadImage(loadIndex);
        } else {
            // When the list no longer reaches the window's end, the window moves up one row if it
            // is not already at the top, and that new top row is loaded so the window stays full
            // near the bottom of the grid.
            int rows = getNumberOfRows();
            if (mOldTopRow > 0 && mOldTopRow + WINDOW_SIZE > rows) {
                mOldTopRow--;
                for (int col = 0; col < mColumns; col++) {
                    loadImage((mOldTopRow) * mColumns + col);
                }
            }

        }

    }
   /**
    * Ignores indices outside the list, so callers may pass window edges that lie beyond either end
    * of the grid.
    */
   private void loadImage(int index) {
        if (index >= 0 && index < mViewList.size()) {

            ViewHolder vh = mViewList.get(index);
            startImageLoading(vh, mMaxItemSize, mMaxItemSize, this);
        }
    }
    private void startImageLoading(ViewHolder vh, int maxItemsize, int maxItemsize2,
            ImageLoader.ImageLoaderListener listener) {
        // Skips holders that already have a live task, so overlapping window updates do not queue
        // duplicate loads.
        if (vh.task == null || vh.task.isCanceled()) {

            vh.task = mImageLoader.loadImage(vh.imageUri,
                maxItemsize,
                maxItemsize2,
                listener);
        }

    }

    /**
     * Cancels any pending load, hides the view and recycles its bitmap, so bitmaps are held only
     * inside the window; the cast requires the drawable to be a BitmapDrawable, as set by
     * setImageBitmap in onImageLoaded.
     */
    private void releaseImage(int index) {
        if (index >= 0 && index < mViewList.size()) {
            ViewHolder vh = mViewList.get(index);
            if (vh.task != null) {
                vh.task.cancelTask();
            }
            vh.view.setVisibility(View.INVISIBLE);
            BitmapDrawable draw = (BitmapDrawable) vh.imageView.getDrawable();
            if (draw != null) {
                draw.getBitmap().recycle();
                // Cleared after recycling so the view never draws the recycled bitmap and
                // onImageLoaded treats the next result as a first load.
                vh.imageView.setImageDrawable(null);
            }
        }
    }

    private int getNumberOfRows() {
        // Rounds up: 5 items in 2 columns give (5 + 1) / 2 = 3 rows.
        return (mViewList.size() + mColumns - 1) / mColumns;
    }

    /**
     * Removes the item, loads the one that shifts into the window, and flags the next layout to
     * animate; zSortChilds then rebuilds the children from the list, which leaves the removed view
     * out of the container.
     */
    private void deleteItem(ViewHolder itemToDelete) {
        mViewList.remove(itemToDelete);
        itemToDelete.view.setVisibility(GONE);
        // Runs after the removal so it works on the shifted indices.
        updateViewWindowAfterDelete();
        mItemDeleted = true;
        zSortChilds();
        if (mImageDeletedListener != null) {
            // The listener receives the removed image's uri after its view has already left the
            // grid.
            mImageDeletedListener.onImageDeleted(itemToDelete.imageUri);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Here the measured width and height, not the screen, set the item size, and a single item
        // uses one column.
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        int itemSize = getItemSize(screenWidth, screenHeight,
                getNumberOfColumns(mViewList.size()));

        if (itemSize != mItemSize) {
            mItemSize = itemSize;
            int listSize = mViewList.size();
            // When a deletion leaves one item its square grows; scaling it by old width over new
            // size keeps it looking unchanged until onLayout animates the scale back to 1, so 330
            // to 680 pixels gives 0.485.
            if (listSize == 1 && mItemDeleted) {
                View view = mViewList.get(0).view;
                float scaleFactor = (float) view.getWidth() / mItemSize;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            // Writes to the shared params, which resizes every item view.
            mLayoutParams.width = mItemSize;
            mLayoutParams.height = mItemSize;
        }
        int rows = getNumberOfRows();
        mDummyViewLayoutParams.width = MeasureSpec.getSize(widthMeasureSpec);
        // One margin above the first row plus one item and one margin per row: 3 rows of 330 pixel
        // items with a 20 pixel margin give 20 + 350 * 3 = 1070.
        mDummyViewLayoutParams.height = (int) (MARGIN + (mItemSize + MARGIN) * rows);
        mDummyView.setLayoutParams(mDummyViewLayoutParams);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions are recomputed only when the bounds change or after a deletion.
        if (changed || mItemDeleted) {
            // Band of two item sizes above and below the viewport; after a deletion only items
            // whose new position falls inside it are animated, and the rest are placed directly.
            int visibleArea = mItemSize * 2;
            int currentTopY = Math.max(0, getScrollY() - visibleArea);
            int currentBottomY = Math.min(
                    mScrollContainer.getHeight(),
                    getScrollY() + getHeight() + visibleArea);

            int cols = getNumberOfColumns(mViewList.size());
            // Centers the grid horizontally: 720 pixels wide with 330 pixel items, a 20 pixel
            // margin and 2 columns gives a grid 680 wide, so the first column starts at 360 - 340
            // = 20.
            float xOffset = (right - left) / 2.0f
                    - (mItemSize * cols / 2.0f + MARGIN * ((cols - 1.0f) / 2.0f));
            float xOffsetStep = mItemSize + MARGIN;
            float rowYOffset = mItemSize + MARGIN;
            float currentY = 0 + MARGIN;

            int col = 0;
            for (int i = 0; i < mViewList.size(); i++) {
                ViewHolder vh = mViewList.get(i);
                int oldSize = vh.view.getWidth();
                vh.wanted_x = col * xOffsetStep + xOffset;
                vh.wanted_x = (int) (vh.wanted_x + 0.5f);
                vh.wanted_y = (int) (currentY + 0.5f);

                // After cols items the column wraps to 0 and currentY moves down one row.
                col++;
                if (col == cols) {
                    col = 0;
                    currentY += rowYOffset;
                }

                if (mItemDeleted && vh.wanted_y > currentTopY && vh.wanted_y < currentBottomY) {

                    // A single remaining item scales from the size set in onMeasure back to full
                    // size, and the listener reloads its image at the new width when the animation
                    // ends.
                    if (mViewList.size() == 1) {
                        if (vh.view.getX() > oldSize) {
                            AnimationUtils.scaleViewAnimation(vh.view, vh.view.getScaleX(), 1.0f,
                                 vh.wanted_x, vh.wanted_y, mItemSize, true,
                                 mImageListener.initInstance(vh, mImageLoader));
                        } else {
                            AnimationUtils.scaleViewAnimation(vh.view, vh.view.getScaleX(), 1.0f,
                                 vh.wanted_x, vh.wanted_y, mItemSize, false,
                                 mImageListener.initInstance(vh, mImageLoader));
                        }
                    } else {
                        // Other items in the band slide to their new slots with no listener and
                        // keep their current bitmap.
                        AnimationUtils.moveAnimation(vh.view, vh.wanted_x, vh.wanted_y, null);
                    }
                } else {
                    AnimationUtils.setViewPosition(vh.view, vh.wanted_x, vh.wanted_y);
                }
            }
            // Cleared so later layout passes place items directly instead of animating them.
            mItemDeleted = false;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Rebuilds the container's children from mViewList, inserting each item at its column's
     * running position, so four items in two columns end in child order 1, 3, 2, 0; the dummy view
     * then goes first and is drawn beneath every item.
     */
    private void zSortChilds() {
        mScrollContainer.removeAllViews();
        // Reset because the container has just been emptied; counts left from the last rebuild
        // would point past its current children.
        Arrays.fill(mIndexes, 0);
        int colCnt = 0;
        for (ViewHolder viewHolder : mViewList) {
            mScrollContainer.addView(viewHolder.view, mIndexes[colCnt]);
            mIndexes[colCnt]++;

            colCnt++;
            if (colCnt >= mColumns) {
                colCnt = 0;
            }
        }
        mScrollContainer.addView(mDummyView, 0);
    }

    @SuppressWarnings("deprecation")
    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            return size.x;
        } else {
            return size.y;
        }
    }

    /**
     * A single item gets one column, so getItemSize and onLayout size and center it on its own.
     */
    private int getNumberOfColumns(int numberOfItems) {
        return (numberOfItems > 1) ? mColumns : 1;
    }

    /**
     * Splits the width, less one margin on each outer side and one between columns, evenly: 720
     * wide with a 20 pixel margin and 2 columns gives (680 - 20) / 2 = 330 after rounding; one
     * column uses the smaller of width and height instead.
     */
    private int getItemSize(int viewWidth, int viewHeight, int cols) {
        float tmpSize = viewWidth;
        if (cols == 1) {
            // If there is only one image, we use the smaller viewport dimension.
            if (viewWidth < viewHeight) {
                tmpSize = viewWidth;
            } else {
                tmpSize = viewHeight;
            }
        }
        tmpSize -= (2.0f * MARGIN);
        return (int) (((tmpSize - ((cols - 1) * MARGIN)) / cols) + 0.5f);
    }

    /**
     * Removes the click listener before the fade, so the fading button no longer deletes; the
     * button is only faded to transparent and stays visible.
     */
    private static void hideRemoveBtn(View removeBtn) {
        removeBtn.setOnClickListener(null);
        AnimationUtils.alphaAnimation(removeBtn, removeBtn.getAlpha(), 0.0f, null);
    }

    /**
     * Points the shared remove listener at this holder before the button is enabled.
     */
    private void showRemoveBtn(ViewHolder vh) {
        mRemoveClickListener.viewHolder = vh;
        vh.removeBtn.setOnClickListener(mRemoveClickListener);
        vh.removeBtn.setVisibility(VISIBLE);
        AnimationUtils.alphaAnimation(vh.removeBtn, vh.removeBtn.getAlpha(), 1.0f, null);
    }

    /**
     * Does nothing while only one item is left, so the last image cannot be removed; otherwise it
     * toggles the tapped item and unmarks every other one, so at most one remove button is active.
     */
    private OnClickListener mOnItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mViewList.size() > 1) {
                for (ViewHolder viewHolder : mViewList) {
                    if (viewHolder.view == v) {
                        if (viewHolder.markedForDeletion) {
                            viewHolder.markedForDeletion = false;
                            AnimationUtils.releseAnimation(viewHolder.view);
                            hideRemoveBtn(viewHolder.removeBtn);
                        } else {
                            viewHolder.markedForDeletion = true;
                            showRemoveBtn(viewHolder);
                            AnimationUtils.pressedAnimation(v);
                        }
                    } else if (viewHolder.markedForDeletion) {
                        viewHolder.markedForDeletion = false;
                        AnimationUtils.releseAnimation(viewHolder.view);
                        hideRemoveBtn(viewHolder.removeBtn);
                    }
                }
            }
        }
    };

    /**
     * Logs row indices with the loaded window in brackets, so top row 2 of 14 rows prints 0 1 [ 2
     * ... 11 ] 12 13.
     */
    private void dumpWindow() {
        StringBuilder sb = new StringBuilder();

        sb.append("");
        for (int i = 0; i < mOldTopRow;i++) {
            sb.append(i).append(" ");
        }
        sb.append("[ ");
        for (int i = mOldTopRow; i < mOldTopRow + WINDOW_SIZE;i++) {
            sb.append(i).append(" ");
        }
        sb.append("] ");
        int rows = getNumberOfRows();
        for (int i = mOldTopRow + WINDOW_SIZE; i < rows;i++) {
            sb.append(i).append(" ");
        }
        Log.d("Album",sb.toString());
    }

}
