/*
 * Fills a fixed pair of footer views from an array of drawer items, pairing item i with slot i.
 * toggleVisibility shows a slot only when its item is visible, and for a visible slot it wires the
 * menu button and click listener, sets the title, and sets the icon. The icon comes from the
 * slot's stored bitmap, or else from a background decode of the item's icon URI, whose result is
 * saved back into that slot. The whole footer layout is hidden when no slot is shown. destroy
 * cancels the decodes, recycles the bitmaps and drops the item listener.
 */
package com.sonyericsson.album.drawer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sets item to the footer view.
 */

public class DrawerFooter {

    /**
     * Sizes the three parallel per-slot arrays, which are all indexed by the same slot number.
     */
    private static final int NO_OF_VIEWS = 2;

    private final ContentResolver mResolver;

    private final View[] mFooterViews;

    private final Bitmap[] mBitmaps;

    private final ImageResourceDecodeTask[] mTasks;

    private final LinearLayout mFooterLayout;

    private OnItemClickedListener mFooterListener;

    private OnMenuButtonClickListener mOnMenuButtonClickListener;

    /**
     * @param resolver ContentResolver used to open the icon uris.
     * @param view The view containing the footer items.
     */
    public DrawerFooter(ContentResolver resolver, View view) {
        mResolver = resolver;
        // The view must contain a LinearLayout with this id, or the cast fails.
        mFooterLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
        mBitmaps = new Bitmap[NO_OF_VIEWS];
        mTasks = new ImageResourceDecodeTask[NO_OF_VIEWS];
        mFooterViews = new View[NO_OF_VIEWS];
        mFooterViews[0] = view.findViewById(R.id.footer_item_1);
        mFooterViews[1] = view.findViewById(R.id.footer_item_2);
        // Every slot is focusable, and isFocused relies on this.
        for (View temp : mFooterViews) {
            temp.setFocusable(true);
        }
    }

    /**
     * @param listener OnItemClickedListener
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mFooterListener = listener;
    }

    /**
     * Set OnMenuButtonClickListener.
     *
     * @param onMenuButtonClickListener OnMenuButtonClickListener
     */
    public void setOnMenuButtonClickListener(OnMenuButtonClickListener onMenuButtonClickListener) {
        mOnMenuButtonClickListener = onMenuButtonClickListener;
    }

    /**
     * Shows the footer views of the visible items and hides the rest.
     */
    public void toggleVisibility(DrawerItem[] drawerItems) {
        boolean viewable = false;
        // drawerItems may hold at most two entries, because a third would index past mFooterViews.
        // Slots beyond drawerItems.length keep their previous visibility.
        for (int i = 0; i < drawerItems.length; i++) {
            // Declared final so the anonymous listeners below can capture the item for this slot.
            final DrawerItem item = drawerItems[i];
            View view = mFooterViews[i];
            if (setVisibility(item, view)) {
                viewable = true;
                ImageButton menuButton = (ImageButton) view.findViewById(R.id.context_menu_button);
                menuButton.setVisibility(item.hasContextMenu() ? View.VISIBLE : View.GONE);
                // A fresh listener is attached on each call, and it reads the listener field at
                // click time, so a listener set later still receives clicks.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuButtonClickListener != null) {
                            mOnMenuButtonClickListener.onMenuButtonClick(v, item);
                        }
                    }
                });
                TextView textView = (TextView) view.findViewById(R.id.itemText);
                textView.setText(item.getTitle());
                textView.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mFooterListener != null) {
                            mFooterListener.onItemClicked(item);
                        }
                    }
                });
                ImageView imageView = (ImageView) view.findViewById(R.id.itemIcon);
                // For example, the first call for slot 0 starts a decode, and once it finishes
                // mBitmaps[0] is set, so later calls assign the bitmap directly. A decode that
                // returned null leaves the slot null, so the next call decodes again.
                Bitmap bitmap = mBitmaps[i];
                if (bitmap == null) {
                    ImageResourceDecodeTask decodeTask =
                            new ImageResourceDecodeTask(imageView, item.getIconUri(), i);
                    mTasks[i] = decodeTask;
                    // The serial executor runs the footer decodes one after another.
                    decodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
        // An empty array or all-hidden items leave viewable false, which hides the whole footer.
        mFooterLayout.setVisibility(viewable ? View.VISIBLE : View.GONE);
    }

    /**
     * Call this method from activity/fragment tear down.
     */
    public void destroy() {
        // Cancels with interruption allowed, so a decode in progress can be stopped.
        for (ImageResourceDecodeTask task : mTasks) {
            if (task != null) {
                task.cancel(true);
            }
        }
        for (Bitmap bitmap : mBitmaps) {
            if (bitmap != null) {
                // Recycled bitmaps stay in mBitmaps, so toggleVisibility must not run after
                // destroy.
                bitmap.recycle();
            }
        }
        // Only the item listener is cleared; the menu-button listener is kept.
        mFooterListener = null;
    }

    public boolean isFocused() {
        for (View child : mFooterViews) {
            if (child.isFocused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the resulting visibility, so toggleVisibility can skip wiring hidden slots.
     */
    private boolean setVisibility(DrawerItem drawerItem, View view) {
        if (drawerItem.isVisible()) {
            view.setVisibility(View.VISIBLE);
            return true;
        }
        view.setVisibility(View.GONE);
        return false;
    }

    /**
     * Used to set the icon asynchronously.
     */
    private class ImageResourceDecodeTask extends AsyncTaskWrapper<Void, Void, Bitmap> {

        private final ImageView mView;
        private final String mIconUri;
        /**
         * Slot index used to store the decoded bitmap into mBitmaps.
         */
        private final int mId;

        ImageResourceDecodeTask(ImageView imageView, String iconUri, int id) {
            mView = imageView;
            mIconUri = iconUri;
            mId = id;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;

            InputStream is = null;
            try {
                Uri uri = Uri.parse(mIconUri);
                is = mResolver.openInputStream(uri);
            } catch (FileNotFoundException e) {
                // Missing content is only logged; the task then returns null and the slot receives
                // no bitmap.
                Logger.e("Could not find icon uri", e);
            }
            // The finally block closes the stream even when decoding throws.
            if (is != null) {
                try {
                    bm = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.e("Could not close input stream", e);
                    }
                }
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Storing the result makes later toggleVisibility calls reuse it instead of decoding
            // again.
            mBitmaps[mId] = bitmap;
            mView.setImageBitmap(bitmap);
        }
    }

    /**
     * Implemented by receiving class.
     */
    public interface OnItemClickedListener {

        /**
         * @param item The drawer item related to the clicked view.
         */
        void onItemClicked(DrawerItem item);
    }
}
