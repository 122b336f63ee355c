/*
 * Stacks two children, with the child at index 0 on top and the child at index 1 directly below
 * it. Measuring needs an exact width and height. The footer is measured first, and the top view
 * gets the height left over. The layout's bottom padding goes to the footer when it is visible and
 * to the top view otherwise. On landscape phones outside multi-window mode, the navigation bar
 * width is added to the measured width and can shift both children toward the end. init must run
 * before measuring, because the navigation bar check reads the resources it stores.
 */
package com.sonyericsson.album.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.drawer.DrawerAdapter;
import com.sonyericsson.album.util.BarUtils;

/**
 * Layout class with one top view and a footer view that is placed directly below the top view
 * and gets the bottom padding of this layout.
 */
public class FooterLayout extends ViewGroup {

    private static final int TOP_IX = 0;
    private static final int FOOTER_IX = 1;
    private Resources mResources;
    private View mTopView;
    private View mFooterView;
    private Activity mActivity;
    /**
     * Read once in init and returned as the width the navigation bar covers.
     */
    private int mNavigationbarHeightLandscape;

    /**
     * Constructor that is used when inflating the layout.
     *
     * @param context Context of the layout.
     * @param attrs AttributeSet, passed on to the super class.
     */
    public FooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor that is used when creating the layout programmatically.
     *
     * @param context Context of the layout.
     */
    public FooterLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        mFooterView = getChildAt(FOOTER_IX);
        mTopView = getChildAt(TOP_IX);
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // AT_MOST and UNSPECIFIED specs are rejected because the measured size is taken straight
        // from the specs.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalArgumentException("No support for dynamic view size");
        }
        // Widened by the covered navigation bar width; for example, a 1000 px spec with a 96 px
        // bar measures 1096 px.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec)
                + getCoveredNavigationBarWidth();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingBottom;
        int footerHeight = 0;
        if (mFooterView.getVisibility() != GONE) {
            mFooterView.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
            footerHeight = mFooterView.getMeasuredHeight();
        }

        // With a visible footer, the bottom padding moves to the footer and the top view gets
        // none.
        if (mFooterView.getVisibility() == GONE) {
            paddingBottom = this.getPaddingBottom();
        } else {
            paddingBottom = 0;
        }

        // Expects a ListView with id left_drawer among this layout's descendants whose adapter is
        // a DrawerAdapter.
        ListView listView = (ListView) findViewById(R.id.left_drawer);
        DrawerAdapter adapter = (DrawerAdapter) listView.getAdapter();
        // When the drawer adapter reports a header item, the top padding is left off the top view.
        if (adapter != null && adapter.hasHeaderItem()) {
            mTopView.setPadding(0, 0, 0, paddingBottom);
        } else {
            mTopView.setPadding(0, getPaddingTop(), 0, paddingBottom);
        }
        mFooterView.setPadding(0, 0, 0, getPaddingBottom());

        // The top view may use only the height left after the footer, for example 1920 - 300 =
        // 1620 px at most.
        mTopView.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(heightSize - footerHeight, MeasureSpec.AT_MOST));

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int topMeasuredHeight = mTopView.getMeasuredHeight();
        int layoutWidth = r - l;

        DeviceType deviceType = DeviceType.
                fromConfiguration(mResources.getConfiguration());
        int topStartInset = 0;
        int footerStartInset = 0;

        // Only phones in left-to-right layout shift the children's start edge by the covered
        // width.
        if (DeviceType.PHONE == deviceType) {
            if (!BidiHelper.isRtl(getContext())) {
                topStartInset = getCoveredNavigationBarWidth();
                footerStartInset = getCoveredNavigationBarWidth();
            }
        }
        mTopView.layout(topStartInset, 0, layoutWidth, topMeasuredHeight);
        // The footer starts at the top view's measured bottom, so the two do not overlap.
        mFooterView.layout(footerStartInset, topMeasuredHeight, layoutWidth,
                topMeasuredHeight + mFooterView.getMeasuredHeight());
    }

    /**
     * Init method setting Resources and Activity.
     *
     * @param activity The activity instance to set.
     */
    public void init(Activity activity) {
        mActivity = activity;
        mResources = activity.getResources();
        mNavigationbarHeightLandscape =
                (int) BarUtils.getNavigationbarHeightLandscape(activity);
    }

    /**
     * Method for cleaning up the layout.
     */
    public void destroy() {
        // With no activity, getCoveredNavigationBarWidth returns 0 from then on.
        mActivity = null;
    }

    /**
     * Returns the landscape navigation bar height only for a phone that is not in portrait, has an
     * activity set and is not in multi-window mode. Even then it needs seascape mode and
     * right-to-left layout to disagree: left-to-right in seascape, or right-to-left outside it.
     * Every other case gives 0.
     */
    private int getCoveredNavigationBarWidth() {
        Configuration conf = mResources.getConfiguration();
        DeviceType deviceType = DeviceType.fromConfiguration(conf);

        if (deviceType != DeviceType.PHONE) {
            return 0;
        }

        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        }

        if (mActivity == null) {
            return 0;
        }

        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            return 0;
        }

        if (BidiHelper.isRtl(getContext())) {
            if (!SeascapeModeUtil.isInSeascapeMode(mActivity)) {
                return mNavigationbarHeightLandscape;
            }
        } else {
            if (SeascapeModeUtil.isInSeascapeMode(mActivity)) {
                return mNavigationbarHeightLandscape;
            }
        }
        return 0;
    }
}
