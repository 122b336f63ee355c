package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.video.R;

/**
 * It's a Linear Layout that adds a text view with the Loading videos text
 * to let the user know a content is being prepared. It delays the visibility with one second.
 */
public class DelayedLoadingLinearLayout extends LinearLayout {

    /**
     * Delay before a VISIBLE request takes effect. Hiding is not delayed.
     */
    private static final int LOADING_VIDEOS_DELAYED_MILISECONDS = 1000;

    private View mChild;
    private TextView mTextView;
    /**
     * Requested visibility, as returned by getVisibility(). It can be VISIBLE while the view is
     * still drawn INVISIBLE during the delay.
     */
    private int mPseudoVisibility = VISIBLE;
    private final Handler mHandler;

    /**
     * Constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     */
    public DelayedLoadingLinearLayout(Context context) {
        super(context);
        // The handler runs on the main looper, so the real visibility always changes on the UI
        // thread.
        mHandler = new VisibleControlHandler(context.getMainLooper());
        init(context);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DelayedLoadingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new VisibleControlHandler(context.getMainLooper());
        init(context);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style.
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style
     *            resource that supplies default values for the view. Can be 0 to not look for
     *            defaults.
     */
    public DelayedLoadingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHandler = new VisibleControlHandler(context.getMainLooper());
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.loading_videos_internal, this, true);
        if (getChildCount() > 0) {
            // The first inflated child mirrors every real visibility change made by
            // setVisibilityInternal.
            mChild = getChildAt(0);
        }
        mTextView = (TextView) findViewById(R.id.loading_videos_text);
    }

    /**
     * Change the color of the loading text.
     * @param color The new color of the loading text
     */
    public void setTextColor(int color) {
        if (mTextView != null) {
            mTextView.setTextColor(color);
        }
    }

    /**
     * Called after the xml is inflated, since this view is only internal, the delayed loading
     * view should not be visible when the view is initialized. After that, the view can be
     * changed to visible again if the setVisibility() method is called with VISIBLE as argument.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // super.getVisibility() reads the real state, because getVisibility() is overridden to
        // return the requested one.
        mPseudoVisibility = super.getVisibility();
        if (mPseudoVisibility == View.VISIBLE) {
            // set to invisible temporary so it's possible to
            // become visible by calling setVisibility(View.VISIBLE)
            setVisibilityInternal(View.INVISIBLE);
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending show so it cannot fire after the view is detached.
        clearDelayedMessage();
    }

    @Override
    public void setVisibility(int visibility) {
        // Any value other than VISIBLE, INVISIBLE or GONE is ignored and the state is left
        // unchanged.
        if (visibility != View.VISIBLE
                && visibility != View.INVISIBLE
                && visibility != View.GONE) {
            return;
        }
        mPseudoVisibility = visibility;
        // Repeated VISIBLE calls each queue a message, so the view appears one second after the
        // earliest one.
        if (mPseudoVisibility == View.VISIBLE) {
            // what carries the visibility and obj carries this view. The static handler holds the
            // view only through queued messages.
            Message message = mHandler.obtainMessage(visibility, this);
            mHandler.sendMessageDelayed(message, LOADING_VIDEOS_DELAYED_MILISECONDS);
        } else {
            // Cancels pending shows so a later delayed message cannot undo this hide. The hide
            // itself is queued, not applied immediately.
            mHandler.removeMessages(VISIBLE);
            mHandler.obtainMessage(visibility, this).sendToTarget();
        }
    }

    @Override
    public int getVisibility() {
        // Returns the requested visibility, not what is currently drawn.
        return mPseudoVisibility;
    }

    private void setVisibilityInternal(int visibility) {
        super.setVisibility(visibility);
        if (mChild != null) {
            mChild.setVisibility(visibility);
        }
    }

    private void clearDelayedMessage() {
        mHandler.removeMessages(VISIBLE);
    }

    private static class VisibleControlHandler extends Handler {
        private VisibleControlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int visibility = msg.what;
            DelayedLoadingLinearLayout layout = (DelayedLoadingLinearLayout) msg.obj;
            layout.setVisibilityInternal(visibility);
        }
    }
}
