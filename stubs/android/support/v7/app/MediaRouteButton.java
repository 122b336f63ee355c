// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the cast button; pressed, it shows the route chooser
// (or, with a route selected, the controller) dialog of its dialog factory.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

/**
 * The cast button.
 */
public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable mRemoteIndicator;

    /** @param context the context */
    public MediaRouteButton(Context context) {
        this(context, null);
    }

    /** @param context the context @param attrs the attributes */
    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** @param context the context @param attrs the attributes @param defStyleAttr the style */
    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRouter = MediaRouter.getInstance(context);
        setClickable(true);
        setContentDescription("Cast button");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /** @return the routes the button chooses among */
    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    /** @param selector the routes the button chooses among */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
    }

    /** @return the factory of the dialogs */
    public MediaRouteDialogFactory getDialogFactory() {
        return mDialogFactory;
    }

    /** @param factory the factory of the dialogs */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        mDialogFactory = factory;
    }

    /** @param drawable the icon of the button */
    public void setRemoteIndicatorDrawable(Drawable drawable) {
        mRemoteIndicator = drawable;
        invalidate();
    }

    /**
     * Shows the chooser dialog, or the controller dialog if a route other than the default one
     * is selected.
     *
     * @return true if a dialog was shown
     */
    public boolean showDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        if (route.isDefault() || !route.matchesSelector(mSelector)) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteChooserDialogFragment f = mDialogFactory.onCreateChooserDialogFragment();
            f.setRouteSelector(mSelector);
            f.show(fm, CHOOSER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteControllerDialogFragment f =
                    mDialogFactory.onCreateControllerDialogFragment();
            f.show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            mRemoteIndicator.draw(canvas);
        }
    }
}
