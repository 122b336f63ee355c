/*
 * Supplies the pages of a ViewPager. Each page is an inflated player_page layout that holds a
 * placeholder image and a VideoSurfaceView, and it is cached in a SparseArray keyed by pager
 * position. Pages are built lazily, either by instantiateItem or by getVideoSurfaceView, and leave
 * the cache in destroyItem, moveCurrentPositionTo or destroy. getItemPosition reports the cached
 * key of a view, so after notifyDataSetChanged the pager keeps cached pages and drops the rest.
 * The frame flag is applied to cached pages and to pages created later, while a new page that is
 * not the current item starts GONE.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.widget.CustomizedPagerAdapter;

class PlayerPagerAdapter extends CustomizedPagerAdapter {

    /**
     * Starts at 1 to match page 0, which the constructor builds.
     */
    private int mNumOfPages = 1;
    /**
     * Maps pager position to page root. Not every position has an entry, and getItemPosition
     * relies on this mapping.
     */
    private SparseArray<ViewGroup> mViews = new SparseArray<ViewGroup>();
    private final LayoutInflater mInflater;
    private final ViewPager mViewPager;
    /**
     * Pixel size used as padding on all four sides while the frame is shown.
     */
    private final int mFrameStrokeWidth;
    /**
     * Kept so that pages inflated after showPlayerFrame get the frame as well.
     */
    private boolean mShowFrame;
    private final VideoSurfaceView.VideoSurfaceListener mListener;
    private final boolean mIsScreenCaptureAllowed;

    PlayerPagerAdapter(Context context, ViewPager viewPager, VideoSurfaceView.VideoSurfaceListener listener,
                       boolean isScreenCaptureAllowed) {
        if (context == null || viewPager == null || listener == null) {
            throw new IllegalArgumentException("Parameters not allowed to be null.");
        }

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewPager = viewPager;
        mListener = listener;
        mIsScreenCaptureAllowed = isScreenCaptureAllowed;
        Resources resources = context.getResources();
        mFrameStrokeWidth = resources
                .getDimensionPixelSize(R.dimen.player_frame_stroke_width);

        // Page 0 exists with its surface visible before the pager asks for it, so
        // getVideoSurfaceView(0) works at once.
        setupFirstView();
    }

    void setCurrentTrackNumber(int trackNumber) {
        mViewPager.setCurrentItem(trackNumber);
    }

    /**
     * The pager is notified only when the count actually changes.
     */
    void setNumOfPages(int numOfPages) {
        if (numOfPages != mNumOfPages) {
            mNumOfPages = numOfPages;
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the current page's view to the key position and drops all other cache entries. For
     * example, with current 2 and position 5, the view cached at 2 becomes key 5. After
     * notifyDataSetChanged, getItemPosition then returns 5 for it and POSITION_NONE for the
     * others, so the pager destroys them.
     */
    void moveCurrentPositionTo(int position) {
        int current = mViewPager.getCurrentItem();
        if (position != current) {
            ViewGroup prevView = mViews.get(current);
            mViews.clear();
            mViews.append(position, prevView);
            if (prevView != null && prevView.getVisibility() != View.VISIBLE) {
                prevView.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
            // Runs after the notification, so the pager already sees the view at the new position.
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // SparseArray.indexOfValue compares by reference. An uncached view gets POSITION_NONE,
        // which makes the pager destroy it.
        int index = mViews.indexOfValue((ViewGroup)object);
        if (index >= 0) {
            return mViews.keyAt(index);
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reuses a page already built by the constructor or by getVideoSurfaceView.
        ViewGroup view = mViews.get(position);
        if (view == null) {
            view = createAndAddView(position);
        }
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewGroup viewGroup = (ViewGroup)object;
        if (viewGroup != null) {
            ImageView dummyView = (ImageView)viewGroup
                    .findViewById(R.id.dummy_view);
            dummyView.setVisibility(View.VISIBLE);
        }
        container.removeView(viewGroup);

        // Removing the entry means the next instantiateItem for this position inflates a fresh
        // page.
        int index = mViews.indexOfValue((ViewGroup)object);
        if (index >= 0) {
            mViews.removeAt(index);
        }
    }

    @Override
    public View getView(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mNumOfPages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key object.
        return view.equals(object);
    }

    /**
     * May build and cache a page the pager has not instantiated yet. It joins the container only
     * later, in instantiateItem.
     */
    VideoSurfaceView getVideoSurfaceView(int position) {
        ViewGroup root = mViews.get(position);
        if (root == null) {
            root = createAndAddView(position);
        }
        return (VideoSurfaceView)root.findViewById(R.id.video_surface_view);
    }

    void showVideoSurfaceView(int position) {
        ViewGroup root = mViews.get(position);
        if (root != null) {
            root.findViewById(R.id.dummy_view).setVisibility(View.GONE);
            root.findViewById(R.id.video_surface_view).setVisibility(View.VISIBLE);
        }
    }

    void hideVideoSurfaceView(int position) {
        ViewGroup root = mViews.get(position);
        if (root != null) {
            root.findViewById(R.id.dummy_view).setVisibility(View.VISIBLE);
            root.findViewById(R.id.video_surface_view).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the current item's surface, building that page if needed, and compares it with
     * equals.
     */
    boolean isCurrentSurfaceView(VideoSurfaceView videoSurfaceView) {
        int currentPosition = mViewPager.getCurrentItem();
        VideoSurfaceView currentVideoSurfaceView = getVideoSurfaceView(currentPosition);
        return currentVideoSurfaceView.equals(videoSurfaceView);
    }

    /**
     * Returns early if the frame is already on; otherwise it frames every cached page.
     */
    void showPlayerFrame() {
        if (mShowFrame) {
            return;
        }
        mShowFrame = true;
        for (int i = 0, size = mViews.size(); i < size; i++) {
            ViewGroup view = mViews.valueAt(i);
            if (view != null) {
                showFrame(view);
            }
        }
    }

    void hidePlayerFrame() {
        if (!mShowFrame) {
            return;
        }
        mShowFrame = false;
        for (int i = 0, size = mViews.size(); i < size; i++) {
            ViewGroup view = mViews.valueAt(i);
            if (view != null) {
                hideFrame(view);
            }
        }
    }

    private void showFrame(View view) {
        view.setPadding(mFrameStrokeWidth, mFrameStrokeWidth, mFrameStrokeWidth, mFrameStrokeWidth);
        view.setBackgroundResource(R.drawable.player_frame_selector);
        view.setFocusable(true);
    }

    private void hideFrame(View view) {
        view.setPadding(0, 0, 0, 0);
        view.setBackground(null);
        view.setFocusable(false);
    }

    /**
     * Detaches the listener from each cached surface, then empties the cache, so later lookups
     * build new pages.
     */
    void destroy() {
        ViewGroup view;
        VideoSurfaceView videoSurfaceView;
        for (int i = 0; i < mViews.size(); i++) {
            view = mViews.get(mViews.keyAt(i));
            if (view != null) {
                videoSurfaceView = (VideoSurfaceView) view.findViewById(R.id.video_surface_view);
                videoSurfaceView.setSurfaceListener(null);
            }
        }
        mViews.clear();
    }

    /**
     * Switches a whole cached page between VISIBLE and GONE. It does nothing if the position is
     * not cached.
     */
    void enableItemView(int index, boolean isEnable) {
        ViewGroup item = mViews.get(index);
        int visibility = isEnable ? View.VISIBLE : View.GONE;
        if (item != null && item.getVisibility() != visibility) {
            item.setVisibility(visibility);
        }
    }

    private ViewGroup createAndAddView(int position) {
        // Inflated with no parent. instantiateItem supplies MATCH_PARENT sizes when it adds the
        // page.
        ViewGroup viewGroup = (ViewGroup)mInflater.inflate(R.layout.player_page, null);
        ImageView dummyView = (ImageView)viewGroup.findViewById(R.id.dummy_view);
        dummyView.setVisibility(View.VISIBLE);
        VideoSurfaceView videoSurfaceView = (VideoSurfaceView)viewGroup
                .findViewById(R.id.video_surface_view);
        videoSurfaceView.setSurfaceListener(mListener);

        // When screen capture is not allowed, each new surface is marked secure.
        if (!mIsScreenCaptureAllowed) {
            videoSurfaceView.setSecure(true);
        }

        if (mShowFrame) {
            showFrame(viewGroup);
        }
        // Non-current pages start hidden, and moveCurrentPositionTo or enableItemView make them
        // visible.
        if (mViewPager.getCurrentItem() != position) {
            viewGroup.setVisibility(View.GONE);
        }

        mViews.append(position, viewGroup);
        return viewGroup;
    }

    private void setupFirstView() {
        createAndAddView(0);
        showVideoSurfaceView(0);
    }
}
